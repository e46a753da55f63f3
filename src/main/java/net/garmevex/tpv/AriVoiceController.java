package net.garmevex.tpv;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Controlador de voz: espera la palabra de activación mientras no hay sesión,
 * abre una sesión al despertar, saluda (si hay voz disponible) y escucha el
 * turno con el motor de dictado.
 *
 * Estados:
 *   SLEEPING -> WAKE_ACK -> SPEAKING -> LISTENING -> PROCESSING -> ... -> CLOSING -> SLEEPING
 * Sin voz disponible, desde WAKE_ACK se escucha directamente. Un fallo del
 * turno deja el controlador en ACTIVE.
 */
public final class AriVoiceController {

    /** Estados del controlador. */
    public enum Estado {
        /**
         * ACTIVE means a session is open with no turn running; a failed turn leads there.
         */
        SLEEPING, WAKE_ACK, LISTENING, PROCESSING, SPEAKING, ACTIVE, CLOSING
    }

    private static final String TAG = "AriVoice";

    /** Preroll por defecto de los turnos que abre la web. */
    static final long PREROLL_WEB_MS = 200L;

    /** Saludo breve tras despertar. */
    static final String SALUDO = "¿Sí?";

    /** Idioma por defecto mientras la interfaz no lo indique. */
    public static final String LOCALE_POR_DEFECTO = "es-ES";

    /**
     * Decide si el entorno puede abrir una sesión (en Ari: el foco de audio).
     */
    public interface GuardiaSesion {
        /** Si la sesión puede abrirse. Se consulta una vez por despertar. */
        boolean permitirSesion();
    }

    /** Sin guardia, la sesión se abre siempre. */
    private volatile GuardiaSesion guardia = null;
    /** Cuántas sesiones ha denegado la guardia, para el diag. */
    private int sesionesDenegadas = 0;

    /** Destino de los eventos del turno. null = nadie. */
    public interface Oyente {
        /** Se detectó la palabra de activación y se abrió sesión. */
        void onWake(String sesion, long tWake);

        /** El wake-word pasa a estar armado o desarmado. */
        default void onWakeArmado(boolean armado) {}

        /** Hubo transcripción. */
        void onTranscripcion(String sesion, String turno, String texto, float confianza);

        /**
         * Transcripción con el resultado completo del reconocedor. Por
         * defecto delega en la versión corta.
         */
        default void onTranscripcion(String sesion, String turno, String texto,
                                     float confianza, SttResultado resultado) {
            onTranscripcion(sesion, turno, texto, confianza);
        }

        /** El micrófono detectó voz, todavía sin transcripción. */
        default void onVoz(String sesion, String turno, long tVoz) {}

        /**
         * Decide si la web puede hablar; devuelve el utterance asignado.
         * null = rechazado.
         */
        default String autorizarTts(Object contexto) { return null; }

        /** El TTS nativo cambió de estado. */
        default void onTts(String tipo, String utterance, String detalle) {}

        /** La web pide hablar con el id {@code idWeb}. null = rechazado. */
        default Object onTtsPedido(String idWeb, Object contexto) { return null; }

        /** La web pide ejecutar un comando. null = rechazado. */
        default Object onComandoPedido(EnlaceWeb.ComandoWeb comando, Object contexto, String sesion) {
            return null;
        }

        /** Cambio global de estado (para la UI). */
        void onEstado(Estado estado, String sesion);

        /**
         * By default every web command is rejected.
         */
        default boolean autorizarComando(Object contexto, String sesion) { return false; }

        /**
         * By default the action is not run.
         */
        default boolean ejecutarSiAutorizado(Object contexto, String sesion, Runnable permitido) {
            return false;
        }

        void onError(String sesion, String codigo, String mensaje);
    }

    private final Context context;
    private final WakeWordEngine wake;
    private final SpeechToTextEngine stt;
    private final MotorVoz voz;
    private final Handler principal = new Handler(Looper.getMainLooper());

    private Oyente oyente;

    /**
     * State and session are written only from the main thread. They are volatile because other
     * threads read them.
     */
    private volatile Estado estado = Estado.SLEEPING;
    private volatile String sesion = null;
    private String turno = null;
    private int nTurno = 0;
    private String locale = LOCALE_POR_DEFECTO;

    // Instantes para las métricas del despertar. 0 = no medido.
    private long tWake = 0, tDimeInicio = 0, tDimeFin = 0, tSttListo = 0;

    // Aviso de «ya puedes hablar» (vibración). Se cancela en cada salida
    // del estado LISTENING.
    private final AvisoEscucha aviso = new AvisoEscucha(new AvisoEscucha.Entorno() {
        public boolean pantallaApagada() {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm != null && !pm.isInteractive();
        }
        public boolean vibrador() {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            return v != null && v.hasVibrator();
        }
        public void vibrar(long ms) {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(ms);
            }
        }
        public boolean demo() { return true; }
    });

    // El lazo del wake: armado, rearme y reintentos de micrófono.
    private final ArmadoWake armado = new ArmadoWake(new ArmadoWake.Puertos() {
        public void trasSoltarMicro(Runnable accion) {
            stt.alSoltarMicro(accion);
        }
        public boolean puedeArmar() {
            // Solo se arma sin suspensión y sin sesión abierta.
            return !suspendido && estado == Estado.SLEEPING;
        }
        public void arrancarMotor(int gen) { arrancarMotorWake(gen); }
        public void pararMotor() { wake.parar(); }
        public void despues(Runnable accion, long espera) {
            principal.postDelayed(accion, espera);
        }
        public void armado(boolean vivo) { avisarWakeArmado(vivo); }
        public void agotado(String detalle) {
            Log.w(TAG, "wake: microfono sin recuperar tras "
                    + ArmadoWake.MAX_REINTENTOS + " reintentos; sigue cada 5000 ms");
            SttTraza.global().ev(SystemClock.elapsedRealtime(),
                    "WAKE_MIC_AGOTADO", detalle);
            emitirError("WAKE_" + WakeWordEngine.Estado.NO_DISPONIBLE.name(), detalle);
        }
        public long ahora() { return SystemClock.elapsedRealtime(); }
    });
    /** Último valor comunicado sobre el wake armado. */
    private volatile boolean wakeArmado = false;
    /** Oyente opcional de la actividad de voz. */
    private volatile Actividad actividad = null;

    /** Utterance del saludo tras despertar. */
    private static final String UTT_DIME = "ari-dime";
    /** Estado y diagnóstico de la voz nativa. */
    private volatile String ttsEstado = "IDLE";
    private volatile int ttsDescartadas = 0;
    private volatile String ttsUtterance = null;
    private volatile String ttsUltimoTexto = null;
    private volatile String ttsUltimoError = null;
    private volatile long ttsInicio = -1, ttsFin = -1, ttsPedido = -1;

    /** Utterance cortada por una interrupción del usuario. */
    private volatile String ttsCortada = null;
    /** Instante de la voz que provocó la última interrupción; -1 = ninguna. */
    private long tVozInterrupcion = -1;

    private int interrupciones = 0;

    /** Cómo siguió el último despertar: una_frase, dime o dime_sin_cola (diag). */
    private volatile String ultimoDespertar = null;

    private volatile int comandosWebDescartados = 0;

    /** Cómo siguió el último despertar (diagnóstico). */
    public String ultimoDespertar() { return ultimoDespertar; }

    /** Comandos web rechazados por falta de autorización (diagnóstico). */
    public int comandosWebDescartados() { return comandosWebDescartados; }

    public AriVoiceController(Context context, WakeWordEngine wake, SpeechToTextEngine stt) {
        // Only the application context is kept, so the controller never holds a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        this.wake = wake;
        this.stt = stt;
        this.voz = FabricaMotorVoz.crear(this.context);
    }

    public void setGuardia(GuardiaSesion guardia) {
        this.guardia = guardia;
    }

    /** Sesiones denegadas por la guardia. */
    public int sesionesDenegadas() { return sesionesDenegadas; }

    public void setOyente(Oyente o) { this.oyente = o; }

    public Estado estado() { return estado; }

    public String sesion() { return sesion; }

    /** El motor del wake-word. */
    public WakeWordEngine motorWake() { return wake; }

    /** El motor de dictado del turno. */
    public SpeechToTextEngine motorStt() { return stt; }

    /** Cambia el idioma del dictado; se ignoran valores vacíos. */
    public void setLocale(String s) {
        if (s != null && !s.trim().isEmpty()) {
            // The value is stored trimmed; for example, " es-MX " becomes "es-MX".
            locale = s.trim();
        }
    }

    /** Prepara el motor de voz y conecta sus eventos al hilo principal. */
    public void preparar() {
        voz.preparar(new MotorVoz.Oyente() {
            public void inicio(String u, long t) {
                principal.post(() -> {
                    // Start events of non-native utterances, such as the greeting, are ignored
                    // here.
                    if (!TextoTts.esNativo(u)) return;
                    eventoTts("TTS_STARTED", u, null);
                    vigilarInterrupcion(u, t);
                    // The dictation engine is told about sound only for the utterance the web was
                    // authorized to speak.
                    if (u.equals(ttsUtterance)) stt.ttsSonando(t);
                });
            }
            public void fin(String u, boolean cortada) {
                // End events of native utterances always reach finDeHabla. A non-native utterance
                // that was cut (the greeting stopped by voz.parar) is dropped here, so a cut
                // greeting never opens a listening turn.
                if (!cortada || TextoTts.esNativo(u)) principal.post(() -> finDeHabla(u));
            }
            public void error(String u, String m) { principal.post(() -> errorDeHabla(u, m)); }
        });
    }

    /** Diag: cuántos avisos de escucha se han lanzado. */
    public int avisosEscucha() { return aviso.vibraciones(); }

    private volatile boolean suspendido = false;

    /** Suspendido, el wake-word no se arma. */
    public void suspender(boolean s) { this.suspendido = s; }

    public boolean suspendido() { return suspendido; }

    /**
     * Arma el wake-word si no está suspendido y no hay sesión abierta.
     */
    public void startWake() {
        principal.post(() -> startWakeEnMain());
    }

    public JSONObject diagArmadoWake() {
        return armado.diag();
    }

    private void startWakeEnMain() {
        if (suspendido) { Log.d(TAG, "startWake ignorado: sin web"); return; }
        if (estado != Estado.SLEEPING) { Log.d(TAG, "startWake ignorado en " + estado); return; }
        armado.pedir();
    }

    /**
     * Arranca el motor del wake-word para la generación {@code gen} del armado.
     */
    private void arrancarMotorWake(int gen) {
        wake.arrancar(new WakeWordEngine.Senales() {
            public void listo() {
                Log.d(TAG, "wake escuchando");
                principal.post(() -> armado.listo(gen));
            }
            public void despertar(long tDespertado) {
                // Descarta el eco de la propia voz del agente.
                if (voz.ecoDeVoz(SystemClock.elapsedRealtime())) {
                    SttTraza.global().ev(SystemClock.elapsedRealtime(),
                            "WAKE_ECO_ARI", null);
                    return;
                }
                // despertar must run on the main thread. It is called directly only when already
                // there.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    AriVoiceController.this.despertar(tDespertado);
                } else {
                    principal.post(() -> AriVoiceController.this.despertar(tDespertado));
                }
            }
            public void error(WakeWordEngine.Estado estado, String detalle) {
                principal.post(() -> {
                    // Un fallo de micrófono de esta generación se reintenta.
                    if (estado == WakeWordEngine.Estado.NO_DISPONIBLE
                            && armado.falloMicro(gen, detalle)) {
                        SttTraza.global().ev(SystemClock.elapsedRealtime(),
                                "WAKE_MIC_REINTENTO", detalle);
                        return;
                    }
                    emitirError("WAKE_" + estado.name(), detalle);
                });
            }
        });
    }

    /**
     * Para el wake-word.
     *
     * @see #startWake()
     */
    public void stopWake() { principal.post(this::stopWakeEnMain); }

    private void stopWakeEnMain() {
        armado.parar();
    }

    /**
     * Si el wake-word está armado y escuchando.
     *
     * @see #startWake()
     */
    public boolean wakeArmado() { return wakeArmado; }

    private void avisarWakeArmado(boolean armado) {
        // Only changes are reported; repeating the same value does nothing.
        if (wakeArmado == armado) return;
        wakeArmado = armado;
        Oyente o = oyente;
        // Listener exceptions are swallowed so they cannot interrupt arming or session handling.
        if (o != null) { try { o.onWakeArmado(armado); } catch (Exception ignored) {} }
        avisarActividad();
    }

    /** Recibe si el wake está armado y si hay un turno vivo. */
    public interface Actividad {
        void cambio(boolean wakeArmado, boolean turnoVivo);
    }

    /** Registra el oyente de actividad y le avisa del estado actual. */
    public void setActividad(Actividad a) {
        actividad = a;
        avisarActividad();
    }

    private void avisarActividad() {
        final Actividad a = actividad;
        if (a == null) return;
        // A turn counts as live in every state except SLEEPING, including WAKE_ACK and CLOSING.
        try { a.cambio(wakeArmado, estado != Estado.SLEEPING); } catch (Exception ignored) {}
    }

    /**
     * El motor oyó la palabra: abre la sesión si la guardia lo permite.
     * Corre en el hilo principal.
     */
    private void despertar(long tWake) {
        // Both the engine and manual taps lead here. Only the first call while SLEEPING opens a
        // session; later ones return.
        if (estado != Estado.SLEEPING) return; // Ya atendido.
        aviso.cancelar();

        // The volatile field is read once so the null check and the call use the same guard.
        GuardiaSesion g = guardia; // Una sola lectura del campo.
        boolean permitida;
        // A guard that throws is treated as a denial. The denial is counted and reported as
        // SESION_DENEGADA, and the state stays SLEEPING.
        try { permitida = g == null || g.permitirSesion(); } catch (Exception e) { permitida = false; }
        if (!permitida) {
            sesionesDenegadas++;
            Log.d(TAG, "wake sin sesion: foco de audio no concedido");
            emitirError("SESION_DENEGADA", "audio_focus");
            return;
        }

        Log.d(TAG, "wake recibido en controlador");
        armado.sesion();
        // The id is "vs-" plus the first 12 characters of a random UUID, hyphen included. For
        // example, "123e4567-e89b-..." gives "vs-123e4567-e89".
        sesion = "vs-" + UUID.randomUUID().toString().substring(0, 12);
        nTurno = 0;
        this.tWake = tWake;
        SttTraza.global().ev(SystemClock.elapsedRealtime(), "WAKE", sesion);
        // Leaving SLEEPING makes puedeArmar return false, so the wake cannot be rearmed while the
        // session is open.
        ir(Estado.WAKE_ACK);
        avisarWakeArmado(false);
        Oyente o = oyente;
        if (o != null) o.onWake(sesion, tWake);
        // Parar el wake bloquea: se hace fuera del hilo principal.
        new Thread(() -> {
            AnilloWake.Cola cola = null;
            try { cola = wake.colaTrasPalabra(); } catch (Exception ignored) {}
            // Si la cola es dudosa, se espera y se vuelve a mirar.
            if (cola != null && cola.dudosa()) {
                // The sleep length comes from the tail itself. If the second reading fails or
                // returns null, the first reading is kept, and an interrupted sleep still goes on
                // to the decision.
                try { Thread.sleep(cola.esperaDudaMs()); } catch (InterruptedException ignored) {}
                try {
                    AnilloWake.Cola tras = wake.colaTrasPalabra();
                    if (tras != null) cola = tras;
                } catch (Exception ignored) {}
            }
            // Si el usuario sigue hablando tras la palabra y el motor lo
            // admite, se escucha sin saludo.
            boolean seguirHablando = cola != null && cola.sigue
                    && stt.admiteTrasWake();
            String decision = seguirHablando ? "una_frase" : "dime";
            // The trace has only two outcomes, but the diagnostic value splits "dime" into
            // "dime_sin_cola" when no tail could be read at all.
            ultimoDespertar = seguirHablando ? "una_frase" : cola == null ? "dime_sin_cola" : "dime";
            SttTraza.global().ev(SystemClock.elapsedRealtime(), "WAKE_DECIDE",
                    decision + (cola != null
                            ? " voz_tras=" + cola.voz + " suelo=" + cola.suelo
                            : " sin_cola"));
            if (seguirHablando) {
                principal.post(() -> {
                    // On this path the wake engine was never stopped before posting. If the
                    // session has already left WAKE_ACK, the engine is stopped here on a separate
                    // thread, because stopping blocks, and no turn is opened.
                    if (estado != Estado.WAKE_ACK) {
                        new Thread(() -> {
                            try { wake.parar(); } catch (Exception ignored) {}
                        }, "ari-wake-stop").start();
                        return;
                    }
                    Log.d(TAG, "wake · el camarero sigue hablando: turno sin «Dime»");
                    escucharTurno(0, SystemClock.elapsedRealtime(), true);
                });
                return;
            }

            Log.d(TAG, "parando wake fuera de main");
            try {
                wake.parar();
            } catch (Exception e) {
                Log.w(TAG, "error parando wake: " + e.getClass().getSimpleName());
            }
            principal.post(() -> {
                // Stopping the engine can take longer than the session lasts. The greeting is only
                // spoken if nothing moved the state on meanwhile.
                if (estado != Estado.WAKE_ACK) return;
                Log.d(TAG, "wake parado · continuando a Dime");
                decirDime();
            });
        }, "ari-wake-stop").start();
    }

    /**
     * Despertar manual: equivale a haber oído la palabra. Devuelve si se
     * aceptó ({@code false} si no estaba durmiendo).
     */
    public boolean dispararToque() {
        if (estado != Estado.SLEEPING) {
            Log.d(TAG, "toque ignorado en " + estado);
            return false;
        }
        principal.post(() -> {
            // Checked again on main, because another wake may have been handled between the first
            // check and this task. A true return means the wake was queued, not that a session
            // opened.
            if (estado != Estado.SLEEPING) return; // se adelantó otro despertar
            despertar(SystemClock.elapsedRealtime());
        });
        return true;
    }

    /** Saludo + paso a LISTENING al terminar; sin voz, escucha directamente. */
    private void decirDime() {
        tDimeInicio = SystemClock.elapsedRealtime();
        // Without a voice the state goes straight from WAKE_ACK to LISTENING, with no preroll.
        if (!voz.disponible()) {
            Log.w(TAG, "sin tts: se pasa a escuchar sin decir Dime");
            escucharTurno(0L, SystemClock.elapsedRealtime());
            return;
        }
        ir(Estado.SPEAKING);
        stt.preparar();
        SttTraza.global().ev(tDimeInicio, "DIME_INICIO", null);
        voz.hablar(SALUDO, UTT_DIME);
    }

    /** El TTS terminó de hablar. */
    private void finDeHabla(String utterance) {
        if (TextoTts.esNativo(utterance)) {
            // An end that matches the utterance cut by a barge-in is reported with detail
            // "barge_in". The mark is cleared so only that one end carries it.
            boolean barge = utterance.equals(ttsCortada);
            if (barge) {
                ttsCortada = null;
            }
            if (utterance.equals(ttsUtterance)) {
                stt.dejarDeVigilar();
            }
            eventoTts("TTS_ENDED", utterance, barge ? "barge_in" : null);
            // A native utterance's end never opens a turn here. The web reopens listening through
            // setSpeaking(false).
            return;
        }
        if (UTT_DIME.equals(utterance)) {
            tDimeFin = SystemClock.elapsedRealtime();
            SttTraza.global().ev(tDimeFin, "DIME_FIN", null);
            escucharTurno(0L, tDimeFin);
        } else if (estado == Estado.SPEAKING) {
            escucharTurno(0L, SystemClock.elapsedRealtime());
        }
    }

    private void errorDeHabla(String u, String motivo) {
        if (TextoTts.esNativo(u)) eventoTts("TTS_ERROR", u, motivo);
        else finDeHabla(u);
    }

    /** Peticiones de habla rechazadas. */
    public int ttsDescartadas() { return ttsDescartadas; }

    /** La web pide que el TTS nativo diga {@code text}. */
    public boolean hablarWeb(String text, String id) {
        return hablarWeb(text, id, null);
    }

    /** Igual, con contexto de autorización. Devuelve si se aceptó el pedido. */
    public boolean hablarWeb(String text, String id, Object contexto) {
        // Authorization takes two steps. onTtsPedido runs on the calling thread, then autorizarTts
        // runs on main with its result. A null at either step counts as discarded. Returning true
        // only means the request was queued; it can still be discarded on main.
        String txt = TextoTts.limpiar(text), idWeb = TextoTts.idWeb(id);
        if (txt == null || idWeb == null) return false;
        Oyente o = oyente;
        Object autorizado = null;
        if (o != null) { try { autorizado = o.onTtsPedido(idWeb, contexto); } catch (Exception ignored) {} }
        if (autorizado == null) { ttsDescartadas++; return false; }
        final Object autorizadoFinal = autorizado;
        principal.post(() -> {
            Oyente actual = oyente;
            String u = null;
            if (actual != null) { try { u = actual.autorizarTts(autorizadoFinal); } catch (Exception ignored) {} }
            if (u == null) { ttsDescartadas++; return; }
            ttsUtterance = u;
            ttsUltimoTexto = txt;
            ttsPedido = SystemClock.elapsedRealtime();
            // Timings are reset per request so diagTts never mixes two utterances. -1 means not
            // measured yet.
            ttsInicio = ttsFin = -1;
            ttsUltimoError = null;
            if (!voz.disponible()) {
                eventoTts("TTS_ERROR", u, "TTS_NO_LISTO");
                return;
            }
            // Speaking in the middle of a turn stops the dictation and moves to SPEAKING. In
            // SLEEPING, WAKE_ACK or SPEAKING the state is left as it is.
            if (estado == Estado.LISTENING || estado == Estado.PROCESSING || estado == Estado.ACTIVE) {
                SttTraza.global().sttInactivo();
                aviso.cancelar();
                if (sesion != null) stt.prepararSiguienteTurno();
                ir(Estado.SPEAKING);
            }
            SttTraza.global().ev(ttsPedido, "TTS_WEB_PEDIDO", u);
            if (!voz.hablar(txt, u)) eventoTts("TTS_ERROR", u, "TTS_SPEAK_RECHAZADA");
        });
        return true;
    }

    public int interrupciones() { return interrupciones; }

    /** Vigila si el usuario habla encima del TTS y, si es así, lo corta. */
    private void vigilarInterrupcion(String u, long tSonido) {
        // Barge-in is watched only for the authorized web utterance, during a session, while
        // SPEAKING.
        if (sesion == null || estado != Estado.SPEAKING || !u.equals(ttsUtterance)) return;
        stt.vigilarInterrupcion(tSonido, t -> {
            // Everything is checked again when the voice arrives, because the state may have
            // changed. The cut also requires the native TTS to have actually started.
            if (sesion == null || estado != Estado.SPEAKING || !u.equals(ttsUtterance)
                    || !"SPEAKING".equals(ttsEstado)) return;
            interrupciones++;
            // setSpeakingEnMain(false) reads this instant to size the preroll of the next turn,
            // then resets it.
            tVozInterrupcion = t;
            ttsCortada = u;
            SttTraza.global().ev(SystemClock.elapsedRealtime(), "BARGE_IN_CORTA", u);
            voz.parar();
        });
    }

    private void eventoTts(String tipo, String u, String error) {
        long t = SystemClock.elapsedRealtime();
        // Status and timing fields follow only the current web utterance. Events of other
        // utterances are still traced and forwarded to the listener.
        if (u != null && u.equals(ttsUtterance)) {
            if ("TTS_STARTED".equals(tipo)) { ttsEstado = "SPEAKING"; ttsInicio = t; }
            else if ("TTS_ENDED".equals(tipo)) { ttsEstado = "IDLE"; ttsFin = t; }
            else { ttsEstado = "ERROR"; ttsFin = t; ttsUltimoError = error; }
        }
        SttTraza.global().ev(t, tipo, u + (error == null ? "" : " " + error));
        Oyente o = oyente;
        if (o != null) o.onTts(tipo, u, error);
    }

    public JSONObject diagTts() {
        JSONObject j = new JSONObject();
        try {
            j.put("provider", "voz-local");
            j.put("listo", voz.disponible());
            j.put("state", ttsEstado);
            j.put("utterance", ttsUtterance == null ? JSONObject.NULL : ttsUtterance);
            j.put("last_text", ttsUltimoTexto == null ? JSONObject.NULL
                    : ttsUltimoTexto.length() > 60 ? ttsUltimoTexto.substring(0, 60) : ttsUltimoTexto);
            j.put("pedido_a_inicio_ms", ttsPedido > 0 && ttsInicio > 0 ? ttsInicio - ttsPedido : -1);
            j.put("duracion_ms", ttsInicio > 0 && ttsFin > 0 ? ttsFin - ttsInicio : -1);
            j.put("hace_inicio_ms", ttsInicio > 0 ? SystemClock.elapsedRealtime() - ttsInicio : -1);
            j.put("hace_fin_ms", ttsFin > 0 ? SystemClock.elapsedRealtime() - ttsFin : -1);
            j.put("error", ttsUltimoError == null ? JSONObject.NULL : ttsUltimoError);
            j.put("voz", voz.diag());
            j.put("avisos_escucha", aviso.vibraciones());
        } catch (Exception ignored) {}
        return j;
    }

    /**
     * Abre un turno de escucha; {@code prerollMs} es el preroll en ms y
     * {@code tAhora} el instante en que se pidió.
     */
    private void escucharTurno(long prerollMs, long tAhora) {
        escucharTurno(prerollMs, tAhora, false);
    }

    /** {@code yaArmado}: el turno sigue a la palabra de activación sin saludo. */
    private void escucharTurno(long prerollMs, long tAhora, boolean yaArmado) {
        // No turn opens while closing or asleep. The counter advances before each turn.
        if (estado == Estado.CLOSING || estado == Estado.SLEEPING) return;
        aviso.cancelar();
        stt.dejarDeVigilar();
        nTurno++;
        // The turn id is the session plus a counter; for example, the second turn of
        // "vs-123e4567-e89" is "vs-123e4567-e89#t2". Every signal below compares against it, so
        // late events from an earlier turn are dropped.
        final String miTurno = sesion + "#t" + nTurno;
        turno = miTurno;
        SttTraza.global().turno(sesion, miTurno, SystemClock.elapsedRealtime());
        SttTraza.global().pideEscuchar(tAhora);
        ir(Estado.LISTENING);
        // Cada señal solo cuenta si sigue siendo el turno vigente.
        SpeechToTextEngine.Senales senales = new SpeechToTextEngine.Senales() {
            @Override
            public void escuchando() {
                principal.post(() -> {
                    if (!miTurno.equals(turno)) return;
                    aviso.escuchando(miTurno, estado == Estado.LISTENING);
                    tSttListo = SystemClock.elapsedRealtime();
                    SttTraza.global().sttActivo(tSttListo);
                    SttTraza.global().ev(tSttListo, "STT_LISTO", "preroll_ms=" + prerollMs);
                });
            }
            @Override
            public void voz(long t) {
                principal.post(() -> {
                    // Voice is reported only while this turn is current and still LISTENING.
                    if (!miTurno.equals(turno) || estado != Estado.LISTENING) return;
                    SttTraza.global().vozTurno(t);
                    Oyente a = oyente;
                    if (a != null) a.onVoz(sesion, miTurno, SttTraza.global().primeraVozMs());
                });
            }
            public void transcripcion(String t, float c) {
                principal.post(() -> {
                    if (miTurno.equals(turno)) entregarTexto(t, c, null);
                });
            }
            public void transcripcion(SttResultado resultado) {
                principal.post(() -> {
                    if (miTurno.equals(turno)) entregarTexto(resultado.texto, resultado.confianza, resultado);
                });
            }
            public void error(String codigo, String detalle) {
                principal.post(() -> {
                    // The listening notice is cancelled if it was requested for this turn, even
                    // when the turn is no longer current.
                    if (aviso.pedido() != null && aviso.pedido().equals(miTurno)) aviso.cancelar();
                    if (miTurno.equals(turno)) falloDeTurno(codigo, detalle);
                });
            }
        };
        // A turn that follows the wake word directly uses the after-wake entry point, which takes
        // no preroll.
        if (yaArmado) stt.escucharTrasWake(locale, senales);
        else stt.escuchar(locale, senales, prerollMs);
    }

    /** Llegó texto del dictado: pasa a PROCESSING y lo entrega. */
    private void entregarTexto(String texto, float confianza, SttResultado resultado) {
        // Only the first transcription of a turn is delivered. Once the state is PROCESSING, later
        // ones are ignored.
        if (estado != Estado.LISTENING) return;
        aviso.cancelar();
        SttTraza.global().sttInactivo();
        ir(Estado.PROCESSING);
        Oyente a = oyente;
        if (a != null) a.onTranscripcion(sesion, turno, texto, confianza, resultado);
    }

    /** El dictado del turno falló antes de haber texto. */
    private void falloDeTurno(String codigo, String detalle) {
        aviso.cancelar();
        SttTraza.global().sttInactivo();
        // ACTIVE keeps the session open with no turn running. A new turn needs startListening or
        // setSpeaking(false).
        ir(Estado.ACTIVE);
        emitirError(codigo, detalle);
    }

    /**
     * La web avisa de que el agente empieza ({@code true}) o termina de
     * hablar. Al empezar se corta el dictado; al terminar se abre un turno
     * de escucha.
     */
    public void setSpeaking(boolean hablando) { principal.post(() -> { setSpeakingEnMain(hablando); }); }

    private void setSpeakingEnMain(boolean hablando) {
        SttTraza.global().ev(SystemClock.elapsedRealtime(), "WEB_SET_SPEAKING",
                hablando + " en " + estado);
        // With no session open and the controller asleep or closing, the call does nothing except
        // trace.
        if (sesion == null && (estado == Estado.SLEEPING || estado == Estado.CLOSING)) return;
        if (hablando) {
            aviso.cancelar();
            SttTraza.global().sttInactivo();
            // With a session the next turn is prepared. Without one the dictation is aborted.
            if (sesion != null) stt.prepararSiguienteTurno();
            else stt.abortar();
            ir(Estado.SPEAKING);
        } else if (estado == Estado.SPEAKING) {
            // El preroll recupera el audio desde una interrupción reciente.
            long ahora = SystemClock.elapsedRealtime();
            long prerollMs = DetectorInterrupcion.prerollTras(ahora, tVozInterrupcion, PREROLL_WEB_MS);
            // The interruption instant is used once, so a later end of speech cannot reuse an old
            // interruption.
            tVozInterrupcion = -1;
            escucharTurno(prerollMs, ahora);
            // The notice is requested only if the turn actually opened.
            if (estado == Estado.LISTENING) {
                String t = turno;
                if (t != null) aviso.pedir(t);
            }
        }
    }

    public void startListening() { principal.post(this::startListeningEnMain); }

    private void startListeningEnMain() {
        SttTraza.global().ev(SystemClock.elapsedRealtime(), "WEB_START_LISTENING", "en " + estado);
        if (estado == Estado.SLEEPING || estado == Estado.CLOSING) return;
        // A turn opens in any state except SLEEPING and CLOSING, including SPEAKING, with the
        // default web preroll.
        escucharTurno(PREROLL_WEB_MS, SystemClock.elapsedRealtime());
    }

    public void stopListening() { principal.post(this::stopListeningEnMain); }

    private void stopListeningEnMain() {
        SttTraza.global().ev(SystemClock.elapsedRealtime(), "WEB_STOP_LISTENING", "en " + estado);
        aviso.cancelar();
        SttTraza.global().sttInactivo();
        if (sesion != null) stt.prepararSiguienteTurno();
        else stt.abortar();
    }

    /** Si el oyente autoriza el comando web con este contexto. */
    public boolean autorizadoWeb(Object contexto) {
        // A null context is rejected without asking the listener. Every rejection is counted.
        if (contexto == null) { comandosWebDescartados++; return false; }
        boolean ok = false;
        Oyente o = oyente;
        if (o != null) { try { ok = o.autorizarComando(contexto, sesion); } catch (Exception ignored) {} }
        if (!ok) comandosWebDescartados++;
        return ok;
    }

    public Object pedidoWeb(EnlaceWeb.ComandoWeb comando, Object contexto) {
        Oyente o = oyente;
        Object autorizado = null;
        if (o != null) { try { autorizado = o.onComandoPedido(comando, contexto, sesion); } catch (Exception ignored) {} }
        if (autorizado == null) comandosWebDescartados++;
        return autorizado;
    }

    /** El oyente verifica y ejecuta la acción en un mismo paso. */
    public boolean ejecutarWebAutorizado(Object contexto, Runnable accion) {
        if (contexto == null) { comandosWebDescartados++; return false; }
        boolean ok = false;
        Oyente o = oyente;
        if (o != null) {
            try { ok = o.ejecutarSiAutorizado(contexto, sesion, accion); }
            catch (Exception ignored) {}
        }
        if (!ok) comandosWebDescartados++;
        return ok;
    }

    public SttContextoGestor.Autorizacion autorizacionWeb(Object contexto) {
        // The check is deferred until the action runs, then verified and executed in one step.
        return accion -> ejecutarWebAutorizado(contexto, accion);
    }

    /** Los comandos web se autorizan y ejecutan en el hilo principal. */
    public void startWakeWeb(Object contexto) {
        // Authorization and the action run in the same main-thread task, so the state cannot
        // change between them.
        principal.post(() -> {
            if (autorizadoWeb(contexto)) startWakeEnMain();
        });
    }

    public void stopWakeWeb(Object contexto) {
        principal.post(() -> {
            if (autorizadoWeb(contexto)) stopWakeEnMain();
        });
    }

    public void startListeningWeb(Object contexto) {
        principal.post(() -> {
            if (autorizadoWeb(contexto)) startListeningEnMain();
        });
    }

    public void stopListeningWeb(Object contexto) {
        principal.post(() -> {
            if (autorizadoWeb(contexto)) stopListeningEnMain();
        });
    }

    public void closeSessionWeb(Object contexto) {
        principal.post(() -> {
            if (autorizadoWeb(contexto)) closeSessionEnMain();
        });
    }

    public void setSpeakingWeb(Object contexto, boolean hablando) {
        principal.post(() -> {
            if (autorizadoWeb(contexto)) setSpeakingEnMain(hablando);
        });
    }

    public boolean dispararToqueWeb(Object contexto) {
        // The quick check runs on the calling thread and does not count a rejection. The real
        // authorization runs on main, immediately before the wake.
        if (contexto == null || estado != Estado.SLEEPING) return false;
        principal.post(() -> {
            if (!autorizadoWeb(contexto)) return;
            if (estado != Estado.SLEEPING) return;
            despertar(SystemClock.elapsedRealtime());
        });
        return true;
    }

    public void closeSession() { principal.post(this::closeSessionEnMain); }

    private void closeSessionEnMain() {
        aviso.cancelar();
        // The notice is cancelled even when there is no session to close.
        if (estado == Estado.SLEEPING) return;
        SttTraza.global().ev(SystemClock.elapsedRealtime(), "CLOSE_SESSION", sesion);
        // CLOSING is entered first so escucharTurno refuses to open turns while tearing down.
        // onEstado(CLOSING) still receives the old session; onEstado(SLEEPING) receives null.
        ir(Estado.CLOSING);
        SttTraza.global().sttInactivo();
        stt.dejarDeVigilar();
        stt.abortar();
        voz.parar();
        sesion = null;
        turno = null;
        nTurno = 0;
        tVozInterrupcion = -1;
        ttsCortada = null;
        ir(Estado.SLEEPING);
        // This must run after SLEEPING is set, because startWakeEnMain rejects every other state.
        // It does nothing while suspended.
        startWakeEnMain();
    }

    public void liberar() {
        principal.post(() -> {
            aviso.cancelar();
            try { stt.liberar(); } catch (Exception ignored) {}
            try { wake.liberar(); } catch (Exception ignored) {}
            voz.liberar();
            avisarWakeArmado(false);
            ir(Estado.SLEEPING);
        });
    }

    /** Métrica: del despertar al inicio del saludo. -1 si no hay medida. */
    public long wakeToDimeStartMs() {
        // Timestamps are not reset per session. After a wake with no greeting, these values can
        // refer to an earlier greeting.
        return tWake > 0 && tDimeInicio > 0 ? tDimeInicio - tWake : -1L;
    }

    /** Métrica: del fin del saludo al dictado listo. -1 si no hay medida. */
    public long dimeEndToSttReadyMs() {
        return tDimeFin > 0 && tSttListo > 0 ? tSttListo - tDimeFin : -1L;
    }

    public boolean sttListo() { return estado == Estado.LISTENING && SttTraza.global().sttListo(); }

    public long ttsEndToSttActiveMs() { return SttTraza.global().finVozASttActivoMs(); }

    public boolean vozEmpezada() { return estado == Estado.LISTENING && SttTraza.global().vozEmpezada(); }

    public long primeraVozMs() { return SttTraza.global().primeraVozMs(); }

    private void ir(Estado nuevo) {
        if (estado == nuevo) return;
        estado = nuevo;
        Log.d(TAG, "estado -> " + nuevo);
        Oyente o = oyente;
        if (o != null) o.onEstado(nuevo, sesion);
        avisarActividad();
    }

    private void emitirError(String codigo, String detalle) {
        Oyente o = oyente;
        if (o != null) o.onError(sesion, codigo, detalle);
    }
}
