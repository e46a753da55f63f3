/*
 * Runs on-device speech-to-text for dictation turns on a single handler thread ("ari-stt"). The
 * public methods only post work to that thread, audio blocks arrive from the capture thread
 * through bloque, and every listener callback goes out through the main-looper handler. Two
 * recognizers share the wake-word engine's model: recCtx is built from a context grammar and
 * recLibre handles free text. Each block is fed to the recognizer the turn selected, and the
 * turn's PCM is also saved so PEDIR_LIBRE can decode it again with recLibre. SttTurno turns
 * partials, results and timers into Accion values, which aplicar dispatches to the grace and cap
 * timers, to delivery or to failure. The microphone lifecycle lives in CicloCaptura, the
 * microphone can be borrowed from the wake engine, and between turns it can be watched for
 * barge-in.
 */
package net.garmevex.tpv;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;

/**
 * STT on-device por Vosk enchufado al dictado del asistente · el mismo modelo
 * que la voz de "Oye Ari". Dos reconocedores sobre UN modelo compartido:
 * gramatica (plantillas del contexto + vocabulario) y texto libre. Las decisiones
 * del turno son {@link SttTurno} · la captura es {@link AudioCaptura} · las medidas
 * {@link SttTraza} · este fichero cablea todo en un hilo stt único.
 */
public final class VoskSpeechToTextEngine implements SpeechToTextEngine, AudioCaptura.Receptor {

    /**
     * Passed to ciclo.activar at every turn start; when the turn has no preroll, the ACTIVADO
     * trace reports it as eco_ms.
     */
    static final long ECO_MS = 120L;
    /**
     * Capacity of audioTurno in samples, which is 15 s at 16 kHz. Audio past this point is still
     * decoded live but not kept, so the free re-decode only sees the start of a long turn.
     */
    private static final int MAX_TURNO_MUESTRAS = 240000;
    /**
     * Sample rate handed to every Recognizer built here; it is a float because that is the type
     * the Recognizer constructor takes.
     */
    private static final float MUESTREO = 16000f;
    /**
     * Lead-in kept before the first detected voice when re-decoding with recLibre, so the onset of
     * the first word is not cut off.
     */
    private static final long RECORTE_PREVIO_MS = 300L;
    private static final String TAG = "AriStt";

    /**
     * Handler of the ari-stt thread. All recognizer calls and turn-state changes run on it, which
     * is why most non-volatile fields are only touched there.
     */
    private final Handler dec;
    /**
     * Posts listener callbacks (Senales, Interrupcion, alSoltarMicro) to the UI thread, in the
     * order they were posted.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SttTraza traza = SttTraza.global();

    /**
     * Source of the shared model and of the borrowed microphone; when it is null, the engine
     * reports NO_DISPONIBLE.
     */
    private final VoskWakeWordEngine wake;
    /**
     * Fixed at construction. It enables voice processing on the microphone and the barge-in
     * methods; without it, vigilarInterrupcion and ttsSonando do nothing.
     */
    private final boolean bargeIn;

    /** rec contextual / fija (instalado por SttContextoGestor en dec). */
    private Recognizer recCtx;
    /**
     * Listener of the current turn. It is set at turn start and nulled before delivery or error,
     * so each turn reports to it at most once.
     */
    private Senales senales;
    /**
     * Decision state of the latest turn. It stays referenced after closing, so the checks compare
     * its fase against CERRADO rather than only testing for null.
     */
    private SttTurno turno;

    /**
     * Own microphone; it delivers blocks and errors back through this object's Receptor methods.
     */
    private final AudioCaptura captura = new AudioCaptura(this);
    /** captura cedida por el wake; null cuando el micro es el propio. */
    private volatile AudioCaptura prestada = null;
    /**
     * Microphone adapter for CicloCaptura. A running borrowed capture counts as open; a borrowed
     * capture that has stopped is dropped, and the own capture is opened instead.
     */
    private final CicloCaptura ciclo = new CicloCaptura(new CicloCaptura.Microfono() {
        @Override public boolean abrir() {
            AudioCaptura p = prestada;
            if (p != null) {
                if (p.corriendo()) return true;
                prestada = null;
            }
            // Opening time, sample rate, source and open count go to the trace whether the open
            // succeeds or fails.
            long t0 = ahora();
            boolean ok = captura.abrir();
            traza.ev(ahora(), ok ? "MICRO_ABIERTO" : "MICRO_FALLO",
                    "abrir_ms=" + (ahora() - t0) + " muestreo=" + captura.muestreoReal
                    + " fuente=" + captura.fuente + " aperturas=" + captura.aperturas);
            return ok;
        }

        // Closes both captures, waiting up to 1500 ms for each. prestada is cleared first, so
        // cap() falls back to the own capture from then on.
        @Override public void cerrar() {
            AudioCaptura p = prestada;
            prestada = null;
            if (p != null) p.cerrarYEsperar(1500L);
            captura.cerrarYEsperar(1500L);
        }

        // && binds tighter than ||, so this reads: borrowed and running, or own capture running.
        @Override public boolean abierto() {
            AudioCaptura p = prestada;
            return p != null && p.corriendo() || captura.corriendo();
        }
    });
    /**
     * Last capture snapshot. publicarDiag builds it on dec and diagCaptura reads it from any
     * thread, hence volatile.
     */
    private volatile JSONObject diag = null;
    /**
     * Preroll requested for the current turn, kept only so it can be reported as preroll_ms.
     */
    private long prerollTurno = 0L;
    /**
     * CERRADO means no microphone is kept, PREPARADO means ready without a turn, and ACTIVO means
     * a turn is decoding; decodificar feeds audio only in ACTIVO.
     */
    private EstadoMotor estado = EstadoMotor.CERRADO;
    /**
     * Turn start on the elapsedRealtime clock. It is taken when escuchar was called, not when dec
     * got to run it.
     */
    private long tActivo = -1L;
    /** grabacion del turno para la segunda decodificacion libre. */
    private short[] audioTurno = new short[MAX_TURNO_MUESTRAS];
    /**
     * Samples stored in audioTurno for this turn; a value of zero also means PRIMER_AUDIO has not
     * been traced yet.
     */
    private int muestrasTurno = 0;
    /**
     * Index in audioTurno where the first clearly voiced block starts, or -1; it sets where the
     * free re-decode begins.
     */
    private int idxPrimeraVoz = -1;
    private final VozSostenida vad = new VozSostenida();
    private final SttTiempos tiempos = new SttTiempos();
    /**
     * Lowest block rms of the turn. It starts at MAX_VALUE so the first block sets it, and it is
     * reported as -1 if no block was decoded.
     */
    private int sueloRms = Integer.MAX_VALUE;
    private int picoRms = 0;
    /**
     * Time spent inside recognizer calls during this turn, in ms.
     */
    private long decodMs = 0L;
    /**
     * Worst delay, in ms, between the end of a block and the end of its decode.
     */
    private long backlogMaxMs = 0L;
    /**
     * Capture sample counter at turn start; medidas subtracts it to get the samples captured
     * during the turn.
     */
    private long muestrasAlActivar = 0L;
    /**
     * Last distinct non-empty partial. It is used to skip repeated partials and to tell whether
     * there is text before a pause close.
     */
    private String ultimoParcial = null;
    /**
     * Grammar decode time, frozen when the free re-decode starts; an msLibre of -1 means no
     * re-decode happened this turn.
     */
    private long msGramatica = 0L;
    private long msLibre = -1L;
    private volatile JSONObject diagCtx = null;
    /**
     * Holds the installed and pending contexts together with their authorization; aplicarContexto,
     * asegurarReconocedores and empezarTurno consult it on dec.
     */
    private final SttContextoGestor gestorCtx = new SttContextoGestor();
    /**
     * Lexicon diagnostic. It is written on the lexico thread and read by diagLexico, hence
     * volatile.
     */
    private volatile JSONObject diagLex = null;
    /**
     * Grammar JSON last sent for a lexicon check; the same grammar is not checked twice in a row.
     */
    private String gramaticaLexico = null;
    /**
     * Single low-priority daemon thread for the lexicon check, so reading model files does not
     * hold up dec; liberar shuts it down.
     */
    private final ExecutorService lexico = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ari-stt-lexico");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * ON_DEVICE only while the wake engine exists and reports LISTO; the other methods treat that
     * state as the sign that the shared model can be used.
     */
    @Override public Modo modo() {
        return wake != null && wake.estado() == WakeWordEngine.Estado.LISTO ? Modo.ON_DEVICE : Modo.NO_DISPONIBLE;
    }

    @Override public Estado estado() {
        return modo() == Modo.ON_DEVICE ? Estado.LISTO : Estado.NO_DISPONIBLE;
    }

    /**
     * Without barge-in, the microphone stays raw and interruption watching is disabled.
     */
    public VoskSpeechToTextEngine(VoskWakeWordEngine wake) {
        this(wake, false);
    }

    public VoskSpeechToTextEngine(VoskWakeWordEngine wake, boolean bargeIn) {
        this.wake = wake;
        this.bargeIn = bargeIn;
        // Con barge-in el microfono nace con procesado de voz desde la apertura;
        // sin barge-in queda crudo.
        this.captura.procesarVoz(bargeIn);
        // Dedicated looper thread for decoding; it runs until liberar quits its looper.
        HandlerThread t = new HandlerThread("ari-stt");
        t.start();
        this.dec = new Handler(t.getLooper());
    }

    /**
     * Capture that is currently feeding blocks: the borrowed one while it is set, otherwise the
     * own. Reading the volatile once keeps the null check and the returned value consistent.
     */
    private AudioCaptura cap() {
        AudioCaptura p = prestada;
        return p == null ? captura : p;
    }

    /**
     * Asynchronous. It builds the recognizers if the model is ready and warms up the microphone
     * unless a turn is active; CERRADO becomes PREPARADO, but ACTIVO is left untouched.
     */
    @Override public void preparar() {
        dec.post(() -> {
            traza.ev(ahora(), "PREPARAR", "modo=" + AriSttModo.actual());
            asegurarReconocedores();
            if (estado != EstadoMotor.ACTIVO) {
                ciclo.preparar();
                if (estado == EstadoMotor.CERRADO) estado = EstadoMotor.PREPARADO;
            }
            publicarDiag();
        });
    }

    /**
     * Cancels any open turn without notifying its listener, closes the turn in the cycle and
     * prepares again. The engine state then follows the cycle, so a prepare that leaves the cycle
     * CLOSED yields CERRADO.
     */
    @Override public void prepararSiguienteTurno() {
        dec.post(() -> {
            cancelarTurnoLogico("siguiente_turno");
            asegurarReconocedores();
            ciclo.cerrarTurno();
            ciclo.preparar();
            estado = ciclo.estado() == CicloCaptura.Estado.CLOSED
                    ? EstadoMotor.CERRADO : EstadoMotor.PREPARADO;
            traza.ev(ahora(), "SIGUIENTE_TURNO",
                    "captura=" + ciclo.estado() + " gen_captura=" + ciclo.generacionCaptura());
            publicarDiag();
        });
    }

    /**
     * Clock shared by every timestamp here; the tFin values of blocks are subtracted from it in
     * decodificar and vigilar.
     */
    private static long ahora() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Same as the three-argument escuchar with no preroll.
     */
    @Override public void escuchar(String lenguaje, Senales s) {
        escuchar(lenguaje, s, 0L);
    }

    // El instante de activacion se toma ANTES del post al hilo dec.
    @Override public void escuchar(String lenguaje, Senales s, long prerollTurno) {
        long tCaptura = ahora();
        // The turn itself starts on dec; if another turn is still open there, it is cancelled
        // first.
        dec.post(() -> empezarTurno(s, tCaptura, prerollTurno));
    }

    /**
     * True only when a wake engine exists and the model is ready; it does not promise that the
     * wake will actually cede its capture.
     */
    @Override public boolean admiteTrasWake() {
        return wake != null && modo() == Modo.ON_DEVICE;
    }

    // En el hilo dec: intenta que el wake ceda su microfono y su cola de bloques. Si no
    // hay cesion, el wake se para y el turno arranca por el camino normal.
    @Override
    public void escucharTrasWake(String lenguaje, Senales s) {
        long tCaptura = ahora();
        dec.post(() -> {
            // When ceder returns null, the wake is stopped and the turn opens the microphone
            // through the normal path.
            VoskWakeWordEngine.Cesion cesion = wake != null ? wake.ceder(this) : null;
            if (cesion == null) {
                traza.ev(ahora(), "RELEVO_WAKE", "no_cedido");
                if (wake != null) wake.parar();
                empezarTurno(s, tCaptura, 0L);
                return;
            }
            // From here on, cap() and the Microfono adapter use the wake's capture until cerrar
            // runs or that capture stops running.
            prestada = cesion.captura;
            // Con barge-in el microfono prestado activa el procesado de voz.
            if (bargeIn) cesion.captura.activarProcesadoVoz();
            traza.ev(ahora(), "RELEVO_WAKE",
                    "cedido voz_tras=" + cesion.cola.voz + " suelo=" + cesion.cola.suelo
                            + " bloques=" + cesion.cola.bloques.size());
            // A prerollTurno of 1 is passed to ciclo.activar. Being above zero, it makes the
            // ACTIVADO trace report preroll_ms and previos instead of eco_ms, and the ceded blocks
            // are decoded ahead of the cycle's blocks.
            empezarTurno(s, tCaptura, 1L, cesion.cola.bloques);
        });
    }

    // Inicio de vigilancia de barge-in desde el instante t0.
    @Override public boolean vigilarInterrupcion(long t0, Interrupcion alInterrumpir) {
        // Returns false without arming when barge-in is off or no callback is given. Otherwise
        // arming happens later on dec, so true only means the request was queued.
        if (!bargeIn || alInterrumpir == null) return false;
        dec.post(() -> {
            detector.armar(t0);
            this.alInterrumpir = alInterrumpir;
            traza.ev(ahora(), "BARGE_VIGILA", "t0=" + t0);
        });
        return true;
    }

    // El runtime avisa del instante en que el TTS empieza a sonar (solo el primer aviso cuenta).
    @Override public void ttsSonando(long t) {
        // Only the first notice counts: detector.sonando is called only while the detector is
        // armed and has no TTS start recorded yet.
        if (!bargeIn) return;
        dec.post(() -> {
            if (detector.armado() && !detector.conSenalSuena()) {
                detector.sonando(t);
                traza.ev(ahora(), "BARGE_SUENA", "t=" + t);
            }
        });
    }

    /**
     * Disarms on dec, so it is ordered after any vigilarInterrupcion still queued there.
     */
    @Override public void dejarDeVigilar() {
        dec.post(() -> {
            detector.desarmar();
            alInterrumpir = null;
        });
    }

    // Barge-in sobre cada bloque capturado mientras el ciclo esta preparado (sin turno activo).
    private void vigilar(long tIni, long tFin, int rms) {
        // Watching only happens between turns. During a turn the cycle is not PREPARED, and blocks
        // go straight to decoding.
        if (!detector.armado() || ciclo.estado() != CicloCaptura.Estado.PREPARED) return;
        if (!detector.bloque(tIni, tFin, rms)) return;
        // The callback is copied before the field is cleared, because the post to the main thread
        // runs later.
        Interrupcion alInterrumpir = this.alInterrumpir;
        long tVoz = detector.tVoz();
        // Disarmed at once, so one interruption fires the callback only once; a new
        // vigilarInterrupcion is needed to watch again.
        detector.desarmar();
        this.alInterrumpir = null;
        interrupciones++;
        traza.ev(tFin, "BARGE_IN", "eco=" + detector.eco() + " umbral=" + detector.umbral()
                + " rms=" + rms + " recal=" + detector.recalibraciones()
                + " suena=" + detector.conSenalSuena() + " desde_ms=" + (tFin - tVoz));
        // tVoz is the detector's voice onset, which precedes tFin; desde_ms in the trace is the
        // gap between the two.
        if (alInterrumpir != null) main.post(() -> alInterrumpir.voz(tVoz));
    }

    /**
     * Count of fired interruptions; it is volatile so reads from other threads see the updates
     * made on dec.
     */
    int interrupciones() { return interrupciones; }

    /**
     * Full stop on dec. It disarms barge-in, forgets any pending web free-text request, cancels
     * the turn without notifying its listener and closes the microphone, leaving the engine
     * CERRADO.
     */
    @Override public void abortar() {
        dec.post(() -> {
            detector.desarmar();
            alInterrumpir = null;
            SttLibre.olvidarPedidoWeb();
            cancelarTurnoLogico("abortar");
            estado = EstadoMotor.CERRADO;
            ciclo.cerrarMicrofono();
            traza.ev(ahora(), "MICRO_CERRADO", "gen_captura=" + ciclo.generacionCaptura());
            publicarDiag();
        });
    }

    /**
     * Aborts and traces the turn only if it is still open. The listener is always cleared before
     * cerrarTurno, so no transcription or error is sent for this turn.
     */
    private void cancelarTurnoLogico(String motivo) {
        if (turno != null && turno.fase() != SttTurno.Fase.CERRADO) {
            turno.abortar(ahora(), motivo);
            traza.cierre(ahora(), "abortado:" + motivo);
        }
        senales = null;
        cerrarTurno();
    }

    /**
     * Returns null until publicarDiag has run once.
     */
    @Override public JSONObject diagCaptura() {
        return diag;
    }

    @Override
    public String contextoStt(String body) {
        return contextoStt(body, SttContextoGestor.SIEMPRE);
    }

    // El contexto se valida al recibirlo; su aplicacion la decide el gestor en el hilo dec
    // (al momento o pendiente del siguiente turno).
    @Override
    public String contextoStt(String body, SttContextoGestor.Autorizacion autorizacion) {
        final SttContexto ctx;
        try {
            // Parsing happens on the caller's thread, so a malformed body is answered at once with
            // ok false and the reason.
            ctx = SttContexto.desdeJson(body);
        } catch (IllegalArgumentException e) {
            final String motivo = e.getMessage();
            // The parse failure is recorded in diagCtx only if the authorization is still current.
            autorizacion.siVigente(() -> ponerDiagCtx(false, motivo, null));
            // String.valueOf turns a null message into the text null, so quote always receives a
            // string.
            return "{\"ok\":false,\"motivo\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        dec.post(() -> {
            // During an active turn, the gestor may defer the context to the next turn boundary;
            // diagCtx then shows pendiente_turno.
            boolean enTurno = estado == EstadoMotor.ACTIVO;
            if (gestorCtx.recibir(ctx, enTurno, autorizacion, () ->
                    ponerDiagCtx(false, "pendiente_turno", ctx))
                    == SttContextoGestor.Accion.APLICAR) aplicarContexto(ctx, autorizacion);
        });
        // The reply describes the parsed context, not whether it was applied; the outcome of
        // applying it appears later in diagContexto.
        JSONObject r = ctx.diag();
        try { r.put("ok", true); } catch (Exception ignored) {}
        return r.toString();
    }

    @Override public JSONObject diagContexto() {
        return diagCtx;
    }

    // Higiene lexica de la gramatica del contexto: palabras que el modelo no conoce.
    @Override public JSONObject diagLexico() {
        return diagLex;
    }

    /**
     * Runs on dec and only schedules the check; the check itself reads the model's files through
     * the wake engine on the lexico thread.
     */
    private void comprobarLexico(String gramaticaJson) {
        if (gramaticaJson == null || gramaticaJson.equals(gramaticaLexico)) return;
        VoskWakeWordEngine w = wake;
        if (w == null) return;
        // The grammar is recorded before submitting, so even a rejected submission counts as
        // checked for it.
        gramaticaLexico = gramaticaJson;
        try {
            lexico.execute(() -> {
                long t0 = ahora();
                SttLexico.Resultado r;
                try {
                    r = SttLexico.desconocidas(w::abrirFicheroModelo,
                            SttLexico.palabrasDeGramatica(gramaticaJson));
                } catch (Throwable t) {
                    // Any failure still yields a result, built from the exception's class name and
                    // an empty word list, so diagLex is refreshed in every case.
                    r = new SttLexico.Resultado(null, t.getClass().getSimpleName(),
                            0, new ArrayList<>());
                }
                JSONObject d = r.diag(SttLexico.palabrasDeGramatica(SttGramatica.json()));
                try { d.put("ms", ahora() - t0); } catch (Exception ignored) {}
                diagLex = d;
                // desconocidas is -1 when the result is not legible, which tells an unreadable
                // check apart from one that found zero unknown words.
                traza.ev(ahora(), "LEXICO_STT", "origen=" + r.origen
                        + " palabras=" + r.comprobadas
                        + " desconocidas=" + (r.legible() ? r.desconocidas.size() : -1));
            });
        } catch (RejectedExecutionException ignored) {
            // Ejecutor ya cerrado: sin comprobacion.
        }
    }

    // Compila el reconocedor del contexto y lo instala solo si la autorizacion sigue vigente;
    // el reconocedor sustituido se cierra despues.
    private void aplicarContexto(SttContexto ctx, SttContextoGestor.Autorizacion autorizacion) {
        // With no model yet, the context is only recorded; diagCtx says pendiente_modelo when the
        // gestor accepted it and the authorization is current.
        Model m = wake == null ? null : wake.modeloCompartido();
        if (m == null) {
            autorizacion.siVigente(() -> {
                // Snapshot sin reconocedor (modelo aun no cargado).
                if (gestorCtx.instalarSinReconocedor(ctx)) {
                    ponerDiagCtx(false, "pendiente_modelo", ctx);
                }
            });
            return;
        }
        long t0 = ahora();
        // One-element array so the lambda can hand back the grammar text it compiled, which the
        // lexicon check uses later.
        String[] gramaticaConstruida = {null};
        // Compiles on dec without installing; installation waits for the authorization check
        // below.
        SttContextoGestor.Creado cr = gestorCtx.crearSinInstalar(g -> {
            Recognizer nuevo = conPalabras(new Recognizer(m, MUESTREO, g));
            gramaticaConstruida[0] = g;
            return nuevo;
        }, ctx);
        // Compilation failed: the current recognizer stays in place, and the error is shown only
        // if the authorization is still current.
        if (cr.rec == null) {
            autorizacion.siVigente(() -> {
                traza.ev(ahora(), "CONTEXTO_STT_FALLO", cr.error);
                ponerDiagCtx(false, cr.error, ctx);
            });
            return;
        }
        Recognizer[] expirada = {null};
        // If the authorization lapsed meanwhile, the new recognizer is closed and nothing else
        // changes.
        if (!autorizacion.siVigente(() -> {
            gestorCtx.instalar(cr);
            expirada[0] = recCtx;
            recCtx = (Recognizer) cr.rec;
            ponerDiagCtx(cr.usado != null, cr.error, ctx);
        })) {
            try { ((Recognizer) cr.rec).close(); } catch (Exception ignored) {}
            return;
        }
        // The replaced recognizer is closed only after recCtx points to the new one, and never
        // when both are the same object.
        try { if (expirada[0] != null && expirada[0] != cr.rec) expirada[0].close(); } catch (Exception ignored) {}
        comprobarLexico(gramaticaConstruida[0]);
        traza.ev(ahora(), cr.usado != null ? "CONTEXTO_STT" : "CONTEXTO_STT_FIJA",
                "frases=" + ctx.plantillas().size() + " ms=" + (ahora() - t0)
                + (cr.error != null ? " " + cr.error : ""));
    }

    /**
     * Builds diagCtx from the given context, or from an empty object, and adds the gestor's
     * generation and the installed context's huella; activo is JSON null when nothing is
     * installed.
     */
    private void ponerDiagCtx(boolean compilada, String error, SttContexto contexto) {
        JSONObject o = contexto == null ? new JSONObject() : contexto.diag();
        try {
            o.put("aplicado", compilada);
            o.put("error", error == null ? JSONObject.NULL : error);
            SttContexto activo = gestorCtx.instalado();
            o.put("generacion", gestorCtx.generacion);
            o.put("activo", activo == null ? JSONObject.NULL : activo.huella);
        } catch (Exception ignored) {}
        diagCtx = o;
    }

    /**
     * Snapshot of capture and barge-in state for diagCaptura and for the trace; aec, ns and
     * audio_source describe whichever capture cap() returns.
     */
    private void publicarDiag() {
        JSONObject o = new JSONObject();
        try {
            o.put("capture_state", ciclo.estado().name());
            o.put("capture_generation", ciclo.generacionCaptura());
            o.put("audiorecord_opens", captura.aperturas);
            o.put("microfono_del_wake", prestada != null);
            o.put("turn_generation", ciclo.generacionTurno());
            o.put("prepared_reused", ciclo.reutilizada());
            o.put("preroll_ms", prerollTurno);
            o.put("open_failures", ciclo.aperturasFallidas());
            o.put("barge_in", bargeIn);
            o.put("barge_in_count", interrupciones);
            AudioCaptura c = cap();
            o.put("aec", c.aecActivo);
            o.put("ns", c.nsActivo);
            o.put("audio_source", c.fuente);
        } catch (Exception ignored) {}
        diag = o;
        traza.captura(o);
    }

    /** rec de texto libre. */
    private Recognizer recLibre;

    // ---- thread dec --------------------------------------------------------
    private final Runnable gracia = this::venceGracia;
    private final Runnable tope = this::venceTope;
    /** vigilancia barge-in (TTS sonando) · dec */
    private final DetectorInterrupcion detector = new DetectorInterrupcion();
    /**
     * Callback of the armed watch; it is only set and cleared on dec.
     */
    private Interrupcion alInterrumpir = null;
    private volatile int interrupciones = 0;

    /**
     * Goes through dec and then main, so the callback runs on the UI thread after all work already
     * queued on dec, including an earlier abortar.
     */
    @Override public void alSoltarMicro(Runnable andar) {
        if (andar == null) return;
        dec.post(() -> main.post(andar));
    }

    /**
     * abortar is posted first, so on the single dec thread the turn is closed before the
     * recognizers are closed and the looper quits. quitSafely still runs messages that are already
     * due.
     */
    @Override public void liberar() {
        abortar();
        dec.post(() -> {
            try {
                if (recCtx != null) recCtx.close();
            } catch (Exception ignored) {}
            try {
                if (recLibre != null) recLibre.close();
            } catch (Exception ignored) {}
            recCtx = null;
            recLibre = null;
            gestorCtx.liberar();
            diagCtx = null;
            lexico.shutdownNow();
            dec.getLooper().quitSafely();
        });
    }

    /**
     * Builds whichever recognizer is missing. Without a model it returns silently, and
     * empezarTurno then fails with STT_MODELO_NO_LISTO.
     */
    private void asegurarReconocedores() {
        if (recCtx != null && recLibre != null) return;
        VoskWakeWordEngine w = wake;
        Model m = w == null ? null : w.modeloCompartido();
        if (m == null) return;
        try {
            long t0 = ahora();
            if (recLibre == null) {
                recLibre = new Recognizer(m, MUESTREO);
            }
            long t1 = ahora();
            if (recCtx == null) {
                String[] gramaticaConstruida = {null};
                SttContextoGestor.Creado cr = gestorCtx.crear(g -> {
                    Recognizer nuevo = conPalabras(new Recognizer(m, MUESTREO, g));
                    gramaticaConstruida[0] = g;
                    return nuevo;
                }, gestorCtx.instalado());
                // recCtx stays null when cr.rec is null, and the next call tries to build it
                // again.
                recCtx = (Recognizer) cr.rec;
                if (cr.rec != null) comprobarLexico(gramaticaConstruida[0]);
                if (cr.error != null) traza.ev(ahora(), "CONTEXTO_STT_FIJA", cr.error);
                // diagCtx is updated only when a context was used or an error occurred.
                if (cr.usado != null || cr.error != null) {
                    ponerDiagCtx(cr.usado != null, cr.error, cr.usado);
                }
            }
            traza.ev(ahora(), "RECONOCEDORES", "libre_ms=" + (t1 - t0)
                    + " ctx_ms=" + (ahora() - t1));
        } catch (Exception e) {
            traza.ev(ahora(), "RECONOCEDORES_FALLO", e.getClass().getSimpleName());
        }
    }

    /**
     * Word-level output is requested for every recognizer built here. If that call throws, the
     * recognizer is still returned without it and the failure is traced.
     */
    private Recognizer conPalabras(Recognizer rec) {
        try {
            rec.setWords(true);
        } catch (Throwable t) {
            traza.ev(ahora(), "PALABRAS_STT_FALLO", t.getClass().getSimpleName());
        }
        return rec;
    }

    /**
     * Turn without a queue from the wake engine.
     */
    private void empezarTurno(Senales s, long tActivo, long prerollTurno) {
        empezarTurno(s, tActivo, prerollTurno, null);
    }

    // colaWake: bloques cedidos por el wake, que se decodifican antes que los del ciclo;
    // null en los demas caminos.
    private void empezarTurno(Senales s, long tActivo, long prerollTurno,
                              List<CicloCaptura.Bloque> colaWake) {
        // Un contexto pendiente y autorizado se aplica en la frontera del turno.
        SttContextoGestor.Pendiente p = gestorCtx.tomarPendienteAutorizado();
        if (p != null) aplicarContexto(p.contexto, p.aut);
        // A turn that is still open is aborted without telling its listener.
        if (turno != null && turno.fase() != SttTurno.Fase.CERRADO) {
            cancelarTurnoLogico("turno_nuevo");
        }
        ciclo.cerrarTurno();
        dec.removeCallbacks(gracia);
        dec.removeCallbacks(tope);
        // The listener is set before the readiness checks so that fallar can report to it.
        senales = s;
        // Each early exit goes through fallar, which posts error to this listener and leaves the
        // turn closed.
        if (modo() != Modo.ON_DEVICE) {
            fallar("STT_NO_ON_DEVICE", "modelo Vosk no disponible"); return;
        }
        asegurarReconocedores();
        if (recCtx == null || recLibre == null) {
            fallar("STT_MODELO_NO_LISTO", "modelo Vosk aun no cargado"); return;
        }
        // Returns the blocks buffered before activation, or null when the microphone could not be
        // opened.
        List<CicloCaptura.Bloque> previos = ciclo.activar(tActivo, prerollTurno, ECO_MS);
        if (previos == null) { fallar("STT_ARRANQUE", "microfono no disponible"); return; }
        // Cola del wake delante de la del ciclo (orden cronologico).
        if (colaWake != null && !colaWake.isEmpty()) {
            List<CicloCaptura.Bloque> merged = new ArrayList<>(colaWake);
            merged.addAll(previos);
            previos = merged;
        }
        final boolean reused = ciclo.reutilizada();
        this.prerollTurno = prerollTurno;
        final boolean contextual = AriSttModo.contextual();
        // Both recognizers are reset so nothing from an earlier turn or an earlier re-decode
        // carries over; a reset that throws is ignored.
        try {
            recCtx.reset();
            recLibre.reset();
        } catch (Exception ignored) {}
        // A fresh SttTurno for every turn; its contextual flag picks recCtx or recLibre for live
        // decoding.
        turno = new SttTurno(SttTurno.Regla.V3, contextual, false);
        // When SttLibre hands over a web request, the turn is told to use free text;
        // decodificarLibre reads this back through libreOpcional.
        final boolean conLibre = SttLibre.tomarPedidoWeb();
        if (conLibre) turno.pedirLibreWeb();
        msGramatica = 0;
        msLibre = -1;
        turno.activar(tActivo);
        this.tActivo = tActivo;
        muestrasTurno = 0;
        idxPrimeraVoz = -1;
        sueloRms = Integer.MAX_VALUE;
        picoRms = 0;
        vad.reiniciar();
        decodMs = 0;
        backlogMaxMs = 0;
        ultimoParcial = null;
        // Baseline for medidas, taken from whichever capture is current.
        muestrasAlActivar = cap().muestras;
        // Set before the buffered blocks are replayed, because decodificar drops audio unless the
        // engine is ACTIVO.
        estado = EstadoMotor.ACTIVO;
        traza.ev(tActivo, "ACTIVADO", "preparado=" + (reused ? "si" : "no")
                + " modo=" + (contextual ? "ctx" : "libre")
                + " gen_captura=" + ciclo.generacionCaptura()
                + " gen_turno=" + ciclo.generacionTurno()
                + (prerollTurno > 0 ? " preroll_ms=" + prerollTurno + " previos="
                + previos.size() : " eco_ms=" + ECO_MS)
                + (colaWake != null ? " tras_wake=" + colaWake.size() : "")
                + (conLibre ? " libre_web=si" : "")
                + " muestreo=" + cap().muestreoReal
                + " fuente=" + cap().fuente
                + " disp=" + cap().dispositivo);
        publicarDiag();
        // Posted before any buffered audio is decoded, so escuchando reaches the listener ahead of
        // any voz or result from this turn.
        if (s != null) main.post(s::escuchando);
        tiempos.activar(tActivo);
        // Schedules the cap timer from the deadline that tiempos computed at activation.
        programarTope();
        // Buffered blocks are decoded synchronously, and the loop stops as soon as one of them
        // ends the turn.
        for (CicloCaptura.Bloque pr : previos) {
            if (estado != EstadoMotor.ACTIVO) break;
            decodificar(pr.pcm, pr.n, pr.tFin, pr.rms);
        }
    }

    // ---- callbacks del micro (hilo aud) ------------------------------------

    @Override public void bloque(short[] pcm, int n, long tFin, int rms) {
        // Runs on the capture thread and only posts, so dec processes blocks in their order of
        // arrival.
        dec.post(() -> procesar(pcm, n, tFin, rms));
    }

    @Override public void error(String codigo, String detalle) {
        dec.post(() -> {
            traza.ev(ahora(), "MICRO_ERROR", codigo + " " + detalle);
            // Errors between turns are only traced; during a turn they fail it with the capture's
            // code.
            if (estado == EstadoMotor.ACTIVO) fallar(codigo, detalle);
        });
    }

    /**
     * Every block passes the barge-in watch first; ciclo.admitir then decides whether it reaches
     * the decoder now, with null meaning it does not.
     */
    private void procesar(short[] pcm, int n, long tFin, int rms) {
        CicloCaptura.Bloque bloque = new CicloCaptura.Bloque(pcm, n, tFin, rms);
        // Barge-in sobre cada bloque, antes de que el ciclo lo admita o lo descarte.
        vigilar(bloque.tIni(), tFin, rms);
        CicloCaptura.Bloque admitido = ciclo.admitir(bloque);
        if (admitido == null) return;
        decodificar(admitido.pcm, admitido.n, admitido.tFin, admitido.rms);
    }

    private void decodificar(short[] pcm, int n, long tFin, int rms) {
        // Decodes only while both the engine and the turn are active, so blocks that arrive after
        // closing are ignored.
        if (estado != EstadoMotor.ACTIVO || turno == null || turno.fase() != SttTurno.Fase.ACTIVO) return;
        if (muestrasTurno == 0) traza.ev(tFin, "PRIMER_AUDIO", "rms=" + rms);
        if (rms < sueloRms) sueloRms = rms;
        if (rms > picoRms) picoRms = rms;
        // primera voz: energia claramente por encima del suelo del turno
        if (idxPrimeraVoz < 0 && rms > Math.max(VozSostenida.UMBRAL_MIN, Math.max(1, sueloRms) * 4)) {
            idxPrimeraVoz = muestrasTurno;
            traza.ev(tFin, "PRIMERA_VOZ", "rms=" + rms + " suelo=" + sueloRms);
        }
        // Block length in ms is n*1000/AudioCaptura.MUESTREO. When vad reports sustained voice,
        // listeners are notified and the phrase timer may change.
        if (vad.bloque(rms, n * 1000L / AudioCaptura.MUESTREO, tFin)) avisarVoz("rms=" + rms);
        // cola flags this block as a trailing pause by tiempos' rules; the same voice threshold as
        // for first voice is used, and a new partial below overrides it.
        boolean cola = tiempos.bloque(tFin, rms > Math.max(VozSostenida.UMBRAL_MIN, Math.max(1, sueloRms) * 4));
        // El audio del turno se guarda para la decodificacion libre (hasta llenar el buffer).
        if (muestrasTurno + n <= audioTurno.length) {
            System.arraycopy(pcm, 0, audioTurno, muestrasTurno, n);
            muestrasTurno += n;
        }
        // Live decoding uses the recognizer chosen when the turn was created.
        Recognizer rec = turno.contextual() ? recCtx : recLibre;
        long tDec = ahora();
        boolean end;
        String json;
        try {
            end = rec.acceptWaveForm(pcm, n);
            // acceptWaveForm returns true at an endpoint; getResult then gives the completed
            // segment, and otherwise the partial so far is read.
            json = end ? rec.getResult() : rec.getPartialResult();
        } catch (Exception e) {
            fallar("STT_ERROR", e.getClass().getSimpleName());
            return;
        }
        long tDecFin = ahora();
        decodMs += tDecFin - tDec;
        // Lag of decoding behind capture time; a growing value means dec is falling behind the
        // microphone.
        long retraso = tDecFin - tFin;
        if (retraso > backlogMaxMs) backlogMaxMs = retraso;
        if (end) {
            traza.ev(tDecFin, "RESULT", SttTurno.resumenResult(json));
            aplicar(turno.resultado(json, tDecFin));
        } else {
            String p = SttTurno.campo(json, "partial");
            // Only a new, non-empty partial counts as speech activity and cancels the pause flag
            // for this block.
            if (!p.isEmpty() && !p.equals(ultimoParcial)) {
                ultimoParcial = p;
                traza.parcial(tDecFin, p);
                cola = false; // hablo durante la cola: no era pausa
                tiempos.actividad(tFin);
            }
            if (vad.parcial(p, tFin)) avisarVoz("parcial");
            aplicar(turno.parcial(json, tDecFin));
        }
        // Pausa tras texto y la frase no queda colgando -> cierre por fin de frase.
        boolean texto = ultimoParcial != null
                || (turno != null && !turno.texto().isEmpty());
        // A pause close also needs the turn to be still ACTIVO after aplicar, and neither text may
        // be judged colgante by SttGramatica.
        if (cola && texto && turno != null && turno.fase() == SttTurno.Fase.ACTIVO
                && !SttGramatica.colgante(ultimoParcial)
                && !SttGramatica.colgante(turno.texto())) {
            cerrarPorTiempo(SttTiempos.Decision.FIN_FRASE, ahora());
        }
    }

    // ---- tiempos y VAD -----------------------------------------------------

    private void programarTope() {
        // Replaces any pending cap post; a deadline that has already passed runs it on the next
        // loop pass.
        dec.removeCallbacks(tope);
        long espera = Math.max(0, tiempos.vencimiento() - ahora());
        dec.postDelayed(tope, espera);
    }

    private void avisarVoz(String detalle) {
        // When tiempos moves the deadline on voice onset, the cap timer is rescheduled to match.
        if (tiempos.voz(vad.tVoz())) {
            traza.ev(ahora(), "TIEMPOS", "voz: frase_max_ms=6000");
            programarTope();
        }
        traza.ev(vad.tVoz(), "VOZ", detalle);
        Senales s = senales;
        long tVoz = vad.tVoz();
        // tVoz is copied into a local so the main-thread post uses this call's value.
        if (s != null) main.post(() -> s.voz(tVoz));
    }

    private void aplicar(SttTurno.Accion a) {
        switch (a) {
            case PROGRAMAR_CIERRE:
                dec.removeCallbacks(gracia);
                // Reposting restarts the grace period.
                dec.postDelayed(gracia, SttTurno.GRACIA_MS); break;
            case CANCELAR_CIERRE:
                dec.removeCallbacks(gracia); break;
            case ENTREGAR:
                // Builds the result from the turn and delivers it, which also closes the turn.
                entregar(SttResultado.de(turno)); break;
            case SIN_HABLA:
                fallar("STT_SIN_HABLA", "silencio"); break;
            case PEDIR_LIBRE:
                decodificarLibre(); break;
            default: break;
        }
    }

    // Segunda decodificacion: la grabacion del turno contra el reconocedor de texto libre.
    private void decodificarLibre() {
        // Runs synchronously on dec inside aplicar, so live blocks queue up behind it; msGramatica
        // first freezes the grammar-only decode time.
        long t0 = ahora();
        msGramatica = decodMs;
        final boolean llegoWeb = turno != null && turno.libreOpcional();
        // Se decodifica desde RECORTE_PREVIO_MS antes de la primera voz detectada.
        final int desde = this.idxPrimeraVoz >= 0
                ? (int) Math.max(0L, this.idxPrimeraVoz - RECORTE_PREVIO_MS * AudioCaptura.MUESTREO / 1000) : 0;
        StringBuilder texto = new StringBuilder();
        try {
            recLibre.reset();
            // Fed in chunks of 1600 samples; each endpoint result is appended, and getFinalResult
            // then flushes whatever is left.
            short[] bloque = new short[1600];
            for (int i = desde; i < muestrasTurno; i += bloque.length) {
                int n = Math.min(bloque.length, muestrasTurno - i);
                System.arraycopy(audioTurno, i, bloque, 0, n);
                if (recLibre.acceptWaveForm(bloque, n)) {
                    juntar(texto, SttTurno.campo(recLibre.getResult(), "text"));
                }
            }
            String fin = recLibre.getFinalResult();
            traza.ev(ahora(), "LIBRE_FINAL", fin);
            juntar(texto, SttTurno.campo(fin, "text"));
        } catch (Exception e) {
            if (llegoWeb) {
                // Libre opcional: el fallo se entrega como texto libre vacio.
                long tWeb = ahora();
                msLibre = tWeb - t0;
                traza.ev(tWeb, "LIBRE_FALLO", e.getClass().getSimpleName() + " opcional");
                aplicar(turno.libre("", tWeb));
                return;
            }
            // When the re-decode is required rather than optional, an exception fails the whole
            // turn.
            fallar("STT_ERROR", e.getClass().getSimpleName());
            return;
        }
        long tLibre = ahora();
        // decodMs now includes the re-decode, while msGramatica keeps the grammar-only part for
        // entregar.
        decodMs += tLibre - t0;
        msLibre = tLibre - t0;
        traza.ev(tLibre, "LIBRE", "ms=" + msLibre + " desde_ms=" + (desde * 1000L / AudioCaptura.MUESTREO)
                + " motivo=" + (turno == null ? "?" : turno.motivoLibre().name())
                + (llegoWeb ? " opcional" : ""));
        // The turn's answer goes back through aplicar like any other action.
        aplicar(turno.libre(texto.toString(), tLibre));
    }

    /**
     * Joins non-empty pieces with one space; null and empty pieces are skipped.
     */
    private static void juntar(StringBuilder sb, String trozo) {
        if (trozo == null || trozo.isEmpty()) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(trozo);
    }

    /**
     * When the grace period expires, the turn decides whether to close now.
     */
    private void venceGracia() {
        if (turno != null) aplicar(turno.venceGracia(ahora()));
    }

    /**
     * Cap timer: while tiempos answers NADA it reschedules itself from the new deadline, and any
     * other decision closes the turn.
     */
    private void venceTope() {
        if (turno == null || turno.fase() != SttTurno.Fase.ACTIVO) return;
        long ahora = ahora();
        SttTiempos.Decision d = tiempos.revisar(ahora);
        if (d == SttTiempos.Decision.NADA) { programarTope(); return; }
        cerrarPorTiempo(d, ahora);
    }

    // Cierre por tiempo: se pide el resultado final al reconocedor y el turno decide.
    private void cerrarPorTiempo(SttTiempos.Decision d, long t) {
        if (turno == null || turno.fase() != SttTurno.Fase.ACTIVO) return;
        traza.ev(t, "TOPE", d.name() + " ms=" + (t - tActivo));
        // getFinalResult flushes the recognizer; if it fails, json stays null and alVencer decides
        // without it.
        Recognizer rec = turno.contextual() ? recCtx : recLibre;
        String json = null;
        if (rec != null) {
            try { json = rec.getFinalResult(); } catch (Exception ignored) {}
        }
        if (json != null) traza.ev(t, "FINAL_AL_VENCER", SttTurno.resumenResult(json));
        aplicar(turno.alVencer(json, t));
    }

    // ---- entrega / cierre --------------------------------------------------

    // Medidas del turno: duracion grabada, tiempo de decodificacion, peor retraso de
    // decodificacion y audio aun no capturado respecto al reloj (con 100 ms de margen).
    private void medidas() {
        // msTurno counts only stored samples, so it is bounded by the size of audioTurno.
        long msTurno = muestrasTurno * 1000L / AudioCaptura.MUESTREO;
        long capturadas = cap().muestras - muestrasAlActivar;
        long procesadas = (ahora() - tActivo) * AudioCaptura.MUESTREO / 1000L;
        // Example with AudioCaptura.MUESTREO at 16000: 2000 ms since activation means 32000
        // expected samples. With 28800 captured, (32000-28800-1600)*1000/16000 gives 100 ms
        // behind, and anything within the 1600-sample margin gives 0.
        long retrasoSiguiente = Math.max(0, (procesadas - capturadas - 1600L) * 1000L / AudioCaptura.MUESTREO);
        traza.medidas(tActivo, msTurno, decodMs, backlogMaxMs, retrasoSiguiente,
                sueloRms == Integer.MAX_VALUE ? -1 : sueloRms, picoRms,
                cap().muestreoReal, cap().fuente, cap().dispositivo,
                turno == null ? null : turno.via(), AriSttModo.actual());
    }

    /**
     * Order matters here. Timers are cancelled and measures taken while the turn data is intact,
     * the listener is cleared before cerrarTurno, and transcripcion is posted last.
     */
    private void entregar(SttResultado r) {
        dec.removeCallbacks(gracia);
        dec.removeCallbacks(tope);
        medidas();
        // Si hubo decodificacion libre, "ms" es solo la de la gramatica.
        long msTotal = msLibre >= 0 ? msGramatica : decodMs;
        traza.libre(ahora(), r, msTotal, msLibre);
        traza.entrega(ahora(), (turno == null ? "?" : turno.motivoCierre) + " via=" + r.via, r.texto);
        Log.d(TAG, "vosk resultado entregado · via=" + r.via + " libre="
                + (r.conLibre() ? "si" : "no"));
        Senales s = senales;
        senales = null;
        cerrarTurno();
        if (s != null) main.post(() -> s.transcripcion(r));
    }

    /**
     * Closes the turn with an error code. turno may be null before the first turn, and the
     * listener gets error at most once because senales is cleared.
     */
    private void fallar(String codigo, String detalle) {
        dec.removeCallbacks(gracia);
        dec.removeCallbacks(tope);
        if (turno != null) turno.abortar(ahora(), codigo);
        medidas();
        traza.cierre(ahora(), codigo);
        Log.d(TAG, "vosk turno cerrado · codigo=" + codigo);
        Senales s = senales;
        senales = null;
        cerrarTurno();
        if (s != null) main.post(() -> s.error(codigo, detalle));
    }

    /**
     * Shared tail of delivery, failure and cancellation; the turn object itself is left in place.
     */
    private void cerrarTurno() {
        dec.removeCallbacks(gracia);
        dec.removeCallbacks(tope);
        // Only an active turn returns to PREPARADO; the microphone stays open, and resetting
        // muestrasTurno reuses the recording buffer.
        if (estado == EstadoMotor.ACTIVO) estado = EstadoMotor.PREPARADO;
        ciclo.cerrarTurno();
        muestrasTurno = 0;
    }

    /**
     * Extracts the text field from a recognizer result JSON.
     */
    static String textoFinal(String json) {
        return SttTurno.campo(json, "text");
    }

    /**
     * Recognition here runs on the device, so no remote audio is involved.
     */
    @Override public boolean audioRemoto() {
        return false;
    }

    @Override public String nombre() {
        return "vosk-on-device";
    }

    /**
     * CERRADO until preparar or a turn starts; ACTIVO only between empezarTurno and cerrarTurno.
     */
    private enum EstadoMotor { CERRADO, PREPARADO, ACTIVO }
}
