package net.garmevex.tpv;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.StorageService;

/**
 * Wake word {@code "oye ari"} con Vosk en español.
 *
 * <p>Trae su <b>propio</b> micrófono ({@link AudioCaptura}, 16 kHz) que sirve dos propósitos:
 * decodifica el wake <b>restringido por gramática</b> a la sola frase, y mantiene el
 * <b>anillo de audio</b> ({@link AnilloWake}) con lo dicho tras la palabra.
 *
 * <p>Visibilidad en el log, {@code tag AriWake}: {@code "diag"} con contadores
 * partial/result/final/exact/discard y clasificación del último texto ({@code EXACT}/{@code PAIR}/
 * {@code UNK}/{@code OTHER}/{@code EMPTY}), y {@code "wake candidato"} con la decisión de la
 * compuerta. Ningún audio persiste. + consulta por app ({@link #msCargaModelo()},
 * {@link #despertares()}).
 *
 * <p>Hilos: el {@link Receptor} corre en el micro y reparte bloques al anillo y a la cola
 * {@code dec} (un solo hilo) que decodifica.
 */
public final class VoskWakeWordEngine implements WakeWordEngine {

    private static final String TAG = "AriWake";

    /** Micrófono del wake a 16 kHz. */
    private static final float MUESTREO = 16000f;

    /** Tiempo durante el que la palabra aceptada sigue valiendo para pedir la cola del anillo. */
    static final long VIGENCIA_PALABRA_MS = 2000L;

    /** Gramática de Vosk restringida a la palabra (la construye {@link WakeGate}). */
    static final String GRAMATICA = WakeGate.gramatica();

    private final Context context;
    private final AriWakeConfig config;
    private final Handler dec;

    // ── estado propio del wake: anillo + su micrófono ────────────────────────
    private final AnilloWake anillo = new AnilloWake();
    private AudioCaptura captura;                   // creado/destruido bajo synchronized
    /**
     * Every open, failed open, release, stop or hand-over bumps this; blocks and recognizer
     * installs carry the value they were made with and are dropped once it no longer matches.
     * Volatile because the mic thread and dec read it.
     */
    private volatile int generacion = 0;            // invalida los bloques de capturas anteriores

    // Última palabra aceptada pendiente de coger la cola (segundos del decodificador).
    // Los pone el despertar confirmado; los leen colaTrasPalabra() y ceder().
    private volatile double palabraIniS = -1;
    private volatile double palabraFinS = -1;

    // Cuándo se aceptó (elapsedRealtime). −1 = sin palabra pendiente.
    private volatile long tAceptada = -1;

    /**
     * Cerrojo del traspaso wake↔STT. Cualquier {@code Receptor} lo toma para mirar y repartir un
     * bloque, y {@link #ceder} lo toma para sacar la cola y enchufar el del STT. Así un bloque
     * NUNCA va a los dos: el que cae antes del relevo va (y entra al anillo) por el wake, y el que
     * cae después va por el STT y no toca el anillo.
     */
    private final Object relevo = new Object();

    private Model modelo;
    private Recognizer rec;             // gramática; solo se toca desde dec
    private WakeWordEngine.Senales senales;
    private boolean escuchando = false;

    /** Compuerta anti falso-despertar. */
    private final WakeGate gate = new WakeGate();

    private long msCargaModelo = -1;
    private int despertares = 0;
    private int descartados = 0;        // finales cuyo texto no tenía forma de la palabra
    private int partialCount = 0; private int resultCount = 0; private int finalCount = 0;
    private int exactMatchCount = 0;    // finales con forma de "oye ari" (entraron a la compuerta)
    private String lastClass = "NONE";  // EXACT/PAIR/UNK/OTHER/EMPTY del último texto
    private int microFallos = 0;        // caídas del micro del wake
    private boolean liberado = false;   // liberar corrió (sin vuelta atrás: su hilo dec ya no existe)

    public VoskWakeWordEngine(Context context, AriWakeConfig config) {
        this.context = context.getApplicationContext();
        this.config = config;
        // All Recognizer calls, the counters' callers and the cleanup posts run on this one
        // thread, so they stay in order and rec needs no lock.
        HandlerThread hilo = new HandlerThread("ari-wake-dec");
        hilo.start();
        dec = new Handler(hilo.getLooper());
    }

    @Override
    public Estado estado() {
        return config.estado();
    }

    /** Milisegundos empleados en desempaquetar y cargar el modelo (−1 hasta cargarlo). */
    public synchronized long msCargaModelo() {
        return msCargaModelo;
    }

    /** Despertares confirmados por la compuerta. */
    public synchronized int despertares() {
        return despertares;
    }

    /** Finales descartados por no tener forma de la palabra. */
    public synchronized int descartados() {
        return descartados;
    }

    /** Depuración · bloques decodificados que no cerraron un final. */
    public synchronized int partialCount() { return partialCount; }
    /** Depuración · bloques que cerraron un final. */
    public synchronized int resultCount() { return resultCount; }
    /** Depuración · contador de finales (este motor no lo incrementa). */
    public synchronized int finalCount() { return finalCount; }
    /** Depuración · finales con forma de "oye ari" (exacto o con el par) que entraron a la compuerta. */
    public synchronized int exactMatchCount() { return exactMatchCount; }
    /** Depuración · clasificación del último texto: NONE/EMPTY/EXACT/PAIR/UNK/OTHER. */
    public synchronized String lastClass() { return lastClass; }
    /** Depuración · estado detallado de la compuerta. */
    public JSONObject gateDiag() { return gate.diag(); }

    /** Modelo cargado (null hasta desempaquetarlo). */
    synchronized Model modeloCompartido() {
        return modelo;
    }

    /** Abre un fichero del modelo en assets ({@code null} si no se puede). */
    InputStream abrirFicheroModelo(String nombreFichero) {
        try {
            return context.getAssets().open(AriWakeConfig.ASSET_MODELO + "/" + nombreFichero);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public synchronized void arrancar(Senales senales) {
        this.senales = senales;
        // Idempotent while the own mic is alive: only the listener is replaced.
        if (escuchando && captura != null && captura.corriendo()) {
            return;
        }
        // Flagged as listening but the capture died: it has to be released first, because
        // abrirMicrofono returns early while escuchando is true.
        if (escuchando) {
            soltarCapturaMuerta("arrancar");
        }
        Estado t = config.estado();
        if (t != Estado.LISTO) {
            if (senales != null) {
                senales.error(t, "falta el modelo en assets/model-es");
            }
            return;
        }
        if (modelo != null) {
            abrirMicrofono();
            return;
        }
        long tIni = SystemClock.elapsedRealtime();
        // parar and liberar bump the generation: an unpack that ends after them opens no mic.
        int genIni = generacion;
        // Unpacking is asynchronous; the callback takes the engine lock because modelo and the mic
        // state are also read under it.
        StorageService.unpack(context, AriWakeConfig.ASSET_MODELO, "vosk",
                modelo -> {
                    synchronized (VoskWakeWordEngine.this) {
                        // After liberar the model is closed instead of kept.
                        if (liberado) { try { modelo.close(); } catch (Exception ignored) { } return; }
                        this.modelo = modelo;
                        this.msCargaModelo = SystemClock.elapsedRealtime() - tIni;
                        Log.d(TAG, "modelo vosk listo en " + msCargaModelo + " ms");
                        if (genIni == generacion) abrirMicrofono();
                    }
                },
                e -> {
                    Log.e(TAG, "no se pudo desempaquetar el modelo: " + e.getClass().getSimpleName());
                    Senales s = this.senales;
                    if (s != null) {
                        s.error(Estado.SIN_MODELO_IDIOMA, e.getClass().getSimpleName());
                    }
                });
    }

    // ── micrófono + decodificador ─────────────────────────────────────────────

    private synchronized void abrirMicrofono() {
        if (escuchando || modelo == null) {
            return;
        }
        try {
            Recognizer r = new Recognizer(modelo, MUESTREO, GRAMATICA);
            r.setWords(true);
            // The generation is taken before posting the install, so a later stop or failure makes
            // the install close r instead of using it.
            int gen = ++generacion;
            palabraIniS = -1;
            palabraFinS = -1;
            tAceptada = -1;
            anillo.reiniciar();
            // Closes whatever recognizer was left and installs r only if no newer generation
            // exists; otherwise r is closed at once and never used.
            dec.post(() -> { cerrarReconocedor(); if (gen == generacion) rec = r; else cerrar(r); });
            Receptor receptor = new Receptor(gen);
            AudioCaptura c = new AudioCaptura(receptor);
            if (!c.abrir()) {
                // no se pudo abrir el micro: se invalida esta generación y se avisa
                ++generacion;
                microFallos++;
                dec.post(this::cerrarReconocedor);
                Senales s = senales;
                if (s != null) {
                    // Posted so the error reaches the listener on dec, after the recognizer
                    // cleanup and outside this lock.
                    dec.post(() -> s.error(Estado.NO_DISPONIBLE, "MIC_ABRIR"));
                }
                return;
            }
            captura = c;
            receptorActual = receptor;
            escuchando = true;
            Log.d(TAG, "vosk escuchando · gramatica restringida a la palabra · captura propia");
            Senales s = senales;
            // Called while holding the engine lock.
            if (s != null) s.listo();
        } catch (Exception e) {
            Log.e(TAG, "vosk no arranco: " + e.getClass().getSimpleName());
            Senales s = senales;
            if (s != null) {
                s.error(Estado.NO_DISPONIBLE, e.getClass().getSimpleName());
            }
        }
    }

    /** {@code true} solo si el micrófono del wake está vivo y escuchando. */
    public synchronized boolean escuchandoDeVerdad() {
        return escuchando && captura != null && captura.corriendo();
    }

    /** Cuántas veces ha caído el micrófono del wake. */
    public synchronized int microFallos() {
        return microFallos;
    }

    private void decodificar(int gen, short[] muestras, int cuenta) {
        Recognizer r = rec;
        // Drops blocks queued by a stopped, failed or handed-over capture, and blocks that arrive
        // before the install has run.
        if (gen != generacion || r == null) {
            return; // bloque de una captura muerta, o reconocedor aún sin poner
        }
        String js;
        final boolean esFinal;
        try {
            esFinal = r.acceptWaveForm(muestras, cuenta);
            js = esFinal ? r.getResult() : null;
        } catch (Exception e) {
            Log.w(TAG, "vosk: " + e.getClass().getSimpleName());
            Senales s = senales;
            if (s != null) {
                s.error(Estado.NO_DISPONIBLE, e.getClass().getSimpleName());
            }
            // A block that throws is not counted as partial or result.
            return;
        }
        // Contadores para el diag.
        if (esFinal) { synchronized (this) { resultCount++; } }
        else         { synchronized (this) { partialCount++; } }
        if (esFinal) {
            // Solo los finales son candidatos a wake: van a la compuerta.
            evaluarFinal(js, "result");
        }
    }

    private void cerrarReconocedor() {
        Recognizer r = rec;
        rec = null;
        cerrar(r);
    }

    private static void cerrar(Recognizer r) {
        if (r != null) {
            try {
                r.close();
            } catch (Exception e) {
                // best-effort
            }
        }
    }

    /** El micrófono del wake ha muerto: suelta la captura e invalida su generación. */
    private void soltarCapturaMuerta(String motivo) {
        // Called with the engine lock held, from arrancar and from the dec error handler. The
        // generation is bumped before closing, so blocks still in flight are neither stored in the
        // ring nor decoded.
        AudioCaptura c = captura;
        captura = null;
        receptorActual = null;
        escuchando = false;
        ++generacion;
        palabraIniS = -1;
        palabraFinS = -1;
        tAceptada = -1;
        microFallos++;
        // Only a short wait here, compared with parar.
        if (c != null) c.cerrarYEsperar(1);
        dec.post(this::cerrarReconocedor);
        Log.d(TAG, "captura del wake soltada (" + motivo + ")");
    }

    /** Receptor de la captura propia vigente ({@code null} sin captura). */
    private Receptor receptorActual;

    /** Recibe los bloques propios y, tras una cesión, los reparte al receptor del STT. */
    private final class Receptor implements AudioCaptura.Receptor {
        final int gen;
        AudioCaptura.Receptor cedidaA = null; // receptor AJENO que recibe lo que cae después de la cesión

        Receptor(int gen) {
            this.gen = gen;
        }

        @Override
        public void bloque(short[] muestras, int cuenta, long reloj, int nivel) {
            AudioCaptura.Receptor ajeno;
            synchronized (relevo) {
                ajeno = cedidaA;
                if (ajeno == null) {
                    // The generation is checked only while not handed over: ceder bumps it, and
                    // blocks for the STT must keep flowing after that.
                    if (gen != generacion) {
                        return; // captura muerta
                    }
                    // The ring gets the block before its decode is posted, so it always holds at
                    // least the audio the decoder has seen.
                    anillo.anadir(new CicloCaptura.Bloque(muestras, cuenta, reloj, nivel));
                }
            }
            // Cedida: entregarlo tal cual y sin tocar el anillo.
            if (ajeno != null) {
                // Forwarded outside relevo, so a slow STT receiver does not hold up ceder or the
                // next block.
                ajeno.bloque(muestras, cuenta, reloj, nivel);
                return;
            }
            dec.post(() -> decodificar(gen, muestras, cuenta));
        }

        @Override
        public void error(String mensaje, String detalle) {
            AudioCaptura.Receptor ajeno;
            synchronized (relevo) {
                ajeno = cedidaA;
            }
            if (ajeno != null) { // el STT conduce sus propios fallos
                ajeno.error(mensaje, detalle);
                return;
            }
            // Handled on dec, so it lands after the decodes already queued; the generation check
            // ignores errors from a capture that was already replaced or stopped.
            dec.post(() -> {
                Senales s;
                synchronized (VoskWakeWordEngine.this) {
                    if (gen != generacion) {
                        return;
                    }
                    Log.w(TAG, "microfono del wake: " + mensaje);
                    soltarCapturaMuerta(mensaje);
                    s = senales;
                }
                if (s != null) {
                    s.error(Estado.NO_DISPONIBLE, mensaje);
                }
            });
        }
    }

    /** Resultado de {@link #ceder}: el micrófono propio ya enchufado al STT y la cola del anillo. */
    static final class Cesion {
        final AudioCaptura captura;       // micro propio, ya cedido
        final AnilloWake.Cola cola;       // lo grabado tras la palabra

        Cesion(AudioCaptura captura, AnilloWake.Cola cola) {
            this.captura = captura;
            this.cola = cola;
        }
    }

    private void evaluarFinal(String json, String origen) {
        String clase = clasificarTexto(textoDe(json));
        synchronized (this) {
            lastClass = clase;
            if ("EXACT".equals(clase) || "PAIR".equals(clase)) {
                exactMatchCount++;
            } else {
                descartados++;
            }
            Log.d(TAG, "diag " + origen + " class=" + clase + " partial=" + partialCount
                    + " result=" + resultCount + " final=" + finalCount
                    + " exact=" + exactMatchCount + " discard=" + descartados);
        }

        // Solo los textos con forma de la palabra llegan a la compuerta.
        if (!"EXACT".equals(clase) && !"PAIR".equals(clase)) {
            return;
        }

        long ahoraMs = SystemClock.elapsedRealtime();
        long t0 = System.nanoTime();
        Senales s = senales;
        // Tiempos de la palabra: se calculan ya y se PUBLICAN solo si se confirma el candidato.
        double[] tiempos = tiemposPalabra(json);
        // The callback runs only when the gate confirms. tAceptada is written after start and end,
        // so a reader that sees a fresh tAceptada also sees this word's times.
        WakeGate.Decision d = gate.procesarCandidato(json, ahoraMs, tMs -> {
            // Wake confirmado: publicar la zona de la palabra para sacar la cola del anillo.
            synchronized (VoskWakeWordEngine.this) {
                ++despertares;
            }
            // Without per-word times the wake is still reported, but no new span is published for
            // the ring.
            if (tiempos != null) {
                palabraIniS = tiempos[0];
                palabraFinS = tiempos[1];
                tAceptada = SystemClock.elapsedRealtime();
            }
            if (s != null) {
                // Runs on dec, not on the caller's thread.
                s.despertar(tMs);
            }
        });
        long gateUs = (System.nanoTime() - t0) / 1000;

        Log.d(TAG, "wake candidato " + d.motivo
                + " min_conf=" + d.minConf
                + " avg_conf=" + d.avgConf
                + " dur_ms=" + d.duracionMs
                + " gate_us=" + gateUs);
    }

    // ── palabra restringida: clasificación + tiempos de la palabra ───────────

    /** Normaliza para comparar: recorta, minúsculas y espacios colapsados. */
    static String normalizar(String texto) {
        if (texto == null) {
            return "";
        }
        // Locale.ROOT keeps the lowercasing independent of the device language.
        return texto.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    /** ¿El texto del final ES la palabra despertar (tras normalizar)? */
    static boolean esLaPalabra(String texto) {
        return AriWakeConfig.PALABRA.equals(normalizar(texto));
    }

    /**
     * Clasifica el texto del último final (solo texto, sin confianza — esa la mira la compuerta):
     * {@code EMPTY} = vacío, {@code EXACT} = "oye ari", {@code PAIR} = contiene el par,
     * {@code UNK} = solo {@code [unk]}, {@code OTHER} = resto.
     */
    static String clasificarTexto(String texto) {
        String norm = normalizar(texto);
        if (norm.isEmpty()) {
            return "EMPTY";
        }
        if (AriWakeConfig.PALABRA.equals(norm)) {
            return "EXACT";
        }
        // Splitting on a single space is enough because normalizar has already collapsed the
        // whitespace. PAIR means the pair appears among other words.
        if (WakeGate.posicionPar(norm.split(" ")) >= 0) {
            return "PAIR";
        }
        // One or more [unk] tokens and nothing else: "[unk] [unk]" is UNK, "[unk] hola" is OTHER.
        if (norm.matches("(?:\\[unk\\](?:\\s+|$))+")) {
            return "UNK";
        }
        return "OTHER";
    }

    /**
     * Instantes (segundos del decodificador) de la palabra en el JSON del final: el inicio de
     * "oye" y el fin de "ari", o de todo el final si no trae el par. {@code null} si el final no
     * trajo tiempos por palabra o no son válidos.
     */
    static double[] tiemposPalabra(String json) {
        try {
            JSONArray result = new JSONObject(json).optJSONArray("result");
            if (result == null || result.length() == 0) {
                return null;
            }
            String[] palabras = new String[result.length()];
            for (int i = 0; i < palabras.length; i++) {
                palabras[i] = normalizar(result.getJSONObject(i).optString("word", ""));
            }
            int p = WakeGate.posicionPar(palabras);
            // With words "bueno oye ari", p = 1, so the span runs from start of index 1 to end of
            // index 2; without the pair it runs from the first token to the last.
            int ini = p >= 0 ? p : 0;                 // inicio del par (oye), o de todo si no lo hay
            int fin = p >= 0 ? p + 1 : result.length() - 1;   // fin de "ari", o del último token
            double t0 = result.getJSONObject(ini).getDouble("start");
            double t1 = result.getJSONObject(fin).getDouble("end");
            // An end before the start gives null, so no span is published.
            return t1 >= t0 ? new double[]{t0, t1} : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Cola del anillo tras la palabra del último despertar confirmado. {@code null} si no hay
     * captura propia, no hubo wake, ya pasó {@link #VIGENCIA_PALABRA_MS} o el anillo no la da.
     */
    @Override
    public synchronized AnilloWake.Cola colaTrasPalabra() {
        // A null capture means it was stopped or already handed to the STT.
        if (captura == null || palabraFinS < 0) {
            return null;
        }
        if (tAceptada < 0
                || SystemClock.elapsedRealtime() - tAceptada > VIGENCIA_PALABRA_MS) {
            return null;
        }
        return anillo.tras(palabraIniS, palabraFinS);
    }

    // ── cesión del micrófono al STT ──────────────────────────────────────────

    /**
     * Traspasa el micrófono PROPIO del wake al STT y entrega a la vez la cola del anillo. El relevo
     * ocurre bajo el cerrojo que {@link Receptor#bloque} también toma: ningún bloque cae en medio.
     * Tras la cesión la captura pertenece al STT y {@code dec} no recibe nada más del wake.
     *
     * <p>{@code null} —y NO se cede— si no hay receptor, la captura no corre, no hay palabra
     * aceptada en los últimos 3000 ms o el anillo no da la cola.
     */
    synchronized Cesion ceder(AudioCaptura.Receptor ajeno) {
        AudioCaptura c = captura;
        Receptor r = receptorActual;
        // The cheap checks run before relevo, so blocks are held up only for the ring read and the
        // switch.
        if (ajeno == null || c == null || r == null || !c.corriendo()) {
            return null;
        }
        if (palabraFinS < 0) {
            return null;
        }
        if (tAceptada < 0
                || SystemClock.elapsedRealtime() - tAceptada > 3000L) {
            return null;
        }
        AnilloWake.Cola cola;
        // Lock order is always engine then relevo; Receptor.bloque takes only relevo, so the two
        // cannot deadlock.
        synchronized (relevo) {
            // Dentro del cerrojo: la cola y el corte, sin que entre ningún bloque entre medias.
            cola = anillo.tras(palabraIniS, palabraFinS);
            if (cola == null) {
                return null;
            }
            // Both are set under relevo, so any block that still reaches the old receiver after
            // this is forwarded to ajeno and never added to the ring.
            r.cedidaA = ajeno;
            c.enchufar(ajeno);
        }
        // The capture is not closed here: it now belongs to whoever receives the Cesion.
        captura = null;
        receptorActual = null;
        escuchando = false;
        ++generacion;
        palabraIniS = -1;
        palabraFinS = -1;
        tAceptada = -1;
        // Posted, so the recognizer closes only after the decodes already queued have been
        // dropped.
        dec.post(this::cerrarReconocedor);
        Log.d(TAG, "microfono cedido al STT · voz_tras=" + cola.voz
                + " suelo=" + cola.suelo + " bloques=" + cola.bloques.size());
        return new Cesion(c, cola);
    }

    /** Texto reconocido en un JSON de final de Vosk ({@code ""} si no lo hay). */
    static String textoDe(String json) {
        if (json == null) {
            return "";
        }
        try {
            return new JSONObject(json).optString("text", "");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public synchronized void parar() {
        AudioCaptura c = captura;
        captura = null;
        receptorActual = null;
        escuchando = false;
        ++generacion; // los bloques ya encolados se ignoran en el decode
        palabraIniS = -1;
        palabraFinS = -1;
        tAceptada = -1;
        if (c != null) {
            // Waits while holding the engine lock, so other synchronized calls block until the
            // capture closes.
            c.cerrarYEsperar(1500);
        }
        dec.post(this::cerrarReconocedor); // el reconocedor se cierra tras lo ya encolado
    }

    @Override
    public synchronized void liberar() {
        parar();
        liberado = true;
        dec.getLooper().quitSafely(); // tras el cierre del reconocedor ya encolado
        Model m = modelo;
        if (m != null) {
            try {
                m.close();
            } catch (Exception e) {
                // best-effort
            }
            modelo = null;
        }
        senales = null;
    }

    @Override
    public boolean esLocal() {
        return true;
    }

    @Override
    public String nombre() {
        return "vosk";
    }

    @Override
    public String palabra() {
        return AriWakeConfig.PALABRA;
    }
}
