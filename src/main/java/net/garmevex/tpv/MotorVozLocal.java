package net.garmevex.tpv;

import android.content.Context;
import android.media.ToneGenerator;
import android.os.Debug;
import android.os.SystemClock;
import android.util.Log;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.GenerationConfig;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsSupertonicModelConfig;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Voz local de A.R.I.: Supertonic 3 (sherpa-onnx), offline.
 *
 * Clase interna: la app solo usa {@link MotorVoz}. Ofrece frases
 * pregeneradas, audio cacheado de generaciones anteriores, generación
 * con el motor y, si no hay voz, un aviso corto.
 */
final class MotorVozLocal implements MotorVoz {

    private static final String TAG = "AriVozLocal";

    /** Voz (estilo) de Supertonic. */
    static final int SID = 1;
    /** Velocidad de generación. */
    static final float VELOCIDAD = 1.0f;
    /** Pasos del estimador de vectores por generación. */
    static final int NUM_STEPS = 8;
    // Supertonic 3 es multilingüe: el idioma se pasa en cada generación.
    static final String LANG = "es";

    /** Tiempo máximo que una generación espera a que cargue el modelo. */
    static final long ESPERA_MODELO_MS = 3_000L;

    /** Máximo de entradas de la caché en disco. */
    static final int CACHE_MAX_ENTRADAS = 400;
    /** Máximo de bytes de la caché en disco (48 MiB). */
    static final long CACHE_MAX_BYTES = 48L * 1024L * 1024L;

    private static MotorVozLocal instancia;

    /**
     * Lazy singleton kept for the whole process. It holds the application context, so it never
     * keeps an Activity alive; only the first caller's context is used.
     */
    static synchronized MotorVozLocal global(Context ctx) {
        if (instancia == null) {
            instancia = new MotorVozLocal(ctx.getApplicationContext());
        }
        return instancia;
    }

    final Context app;
    final MedicionVoz medicion = new MedicionVoz();
    final GuardaEcoVoz eco = new GuardaEcoVoz();

    /** Hilo de carga del modelo y de las frases. */
    private final ExecutorService carga = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "ari-voz-carga"));
    /** Una sola generación a la vez. */
    final ExecutorService genera = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "ari-voz-genera"));

    private volatile FrasesPregeneradas frases;
    private final Object cerrojoModelo = new Object();
    private volatile OfflineTts tts;
    private volatile String estadoModelo = "SIN_CARGAR";
    private volatile long calentamientoMs = -1L;
    private volatile long pssKb = -1L;
    private volatile boolean preparado = false;

    /** Última locución (se cancela la anterior). */
    private Locucion actual;
    private volatile MotorVoz.Oyente oyente;

    /** Caché en memoria de las pregeneradas ya decodificadas. */
    private final Map<String, DescodificadorOgg.Audio> cache = new HashMap<>();

    private MotorVozLocal(Context app) {
        this.app = app;
    }

    /**
     * Only the first call, or the first after liberar has finished, queues loading. Later calls
     * only replace the listener, and a null listener keeps the previous one.
     */
    @Override
    public void preparar(Oyente l) {
        if (l != null) oyente = l;
        synchronized (this) {
            if (preparado) return;
            preparado = true;
        }
        // Phrases are read before the model on the same single thread, so pre-generated audio is
        // available while the slow model load runs. recargar and liberar queue behind this task.
        carga.execute(() -> {
            leerFrases();
            cargarModelo();
        });
    }

    @Override
    public boolean disponible() {
        // Sin modelo, bastan las pregeneradas.
        return frases != null || tts != null;
    }

    @Override
    public boolean hablar(String texto, String origen) {
        if (texto == null || texto.trim().isEmpty() || origen == null) return false;
        // The new locution is published under the lock before the old one is cancelled. That way
        // the old one's terminada call cannot clear the new one.
        Locucion l = new Locucion(this, texto, origen);
        Locucion vieja;
        synchronized (this) {
            vieja = actual;
            actual = l;
        }
        if (vieja != null) vieja.cancelar();   // la nueva mata a la vieja
        l.empezar();
        return true;
    }

    @Override
    public void parar() {
        Locucion vieja;
        synchronized (this) {
            vieja = actual;
            actual = null;
        }
        if (vieja != null) vieja.cancelar();
    }

    @Override
    public boolean ecoDeVoz(long ahora) {
        return eco.descartarWake(ahora);
    }

    @Override
    public JSONObject diag() {
        JSONObject d = new JSONObject();
        try {
            d.put("provider", "sherpa-onnx-supertonic3");
            d.put("modelo", "supertonic-3-tts-int8-2026-05-11");
            d.put("modelo_estado", estadoModelo);
            d.put("sid", SID);
            d.put("num_steps", NUM_STEPS);
            d.put("num_threads", hilos());
            FrasesPregeneradas f = frases;
            d.put("frases_pregeneradas", f == null ? 0 : f.total());
            d.put("calentamiento_ms", calentamientoMs);
            CacheFrasesVoz cf = cacheFrases;
            if (cf != null) {
                d.put("cache_aciertos", cf.aciertos());
                d.put("cache_fallos", cf.fallos());
                d.put("cache_guardados", cf.guardados());
            }
            d.put("pss_kb_tras_carga", pssKb);
            d.put("eco_wake_descartados", eco.descartados());
            JSONObject m = medicion.json();
            // get throws if MedicionVoz lacks the key. The catch then returns the object filled so
            // far, so diag never throws.
            d.put("carga_modelo_ms", m.get("carga_modelo_ms"));
            d.put("memoria_modelo_kb", m.get("memoria_modelo_kb"));
            MedicionVoz.Medida u = medicion.ultima();
            d.put("ultima", u == null ? JSONObject.NULL : u.json());
        } catch (Exception ignorado) {
            Log.w(TAG, "diag: " + ignorado.getClass().getSimpleName());
        }
        return d;
    }

    @Override
    public void liberar() {
        parar();
        // The release waits behind any pending load on the carga thread. preparado is reset only
        // afterwards, so a later preparar loads the model again.
        carga.execute(() -> {
            soltarModelo("LIBERADO");
            synchronized (this) {
                preparado = false;
            }
        });
    }

    /** Suelta el modelo cargado y lo vuelve a cargar de disco. */
    void recargar() {
        carga.execute(() -> {
            soltarModelo("SIN_CARGAR");
            cargarModelo();
        });
    }

    /**
     * The model is set to null first, so esperarModelo stops handing out the old instance before
     * it is released. This blocks the carga thread until the release has run.
     */
    private void soltarModelo(String nuevoEstado) {
        OfflineTts viejo;
        synchronized (cerrojoModelo) {
            viejo = tts;
        }
        fijarModelo(null, nuevoEstado);
        if (viejo == null) return;
        try {
            // release() se encola detrás de la generación en curso y se espera.
            genera.submit(viejo::release).get();
        } catch (Exception ignorado) {
            Log.w(TAG, "release: " + ignorado.getClass().getSimpleName());
        }
    }

    // ── Colaboración con Locucion ──────────────────────────────

    Oyente oyente() {
        return oyente;
    }

    /**
     * Only clears the current locution if it is still this one. A late end of a replaced locution
     * leaves the newer one in place.
     */
    synchronized void terminada(Locucion l) {
        if (actual == l) actual = null;
    }

    /**
     * La pregenerada exacta de la frase, o null. El audio se decodifica
     * la primera vez y queda en caché.
     */
    DescodificadorOgg.Audio pregenerada(String frase) {
        FrasesPregeneradas f = frases;
        if (f == null || soloMotor) return null;
        FrasesPregeneradas.Entrada e = f.buscar(frase);
        if (e == null) return null;
        // The lookup and the decode happen outside the lock, so two threads may decode the same
        // file. The second put just overwrites the first with equal audio.
        synchronized (cache) {
            DescodificadorOgg.Audio en = cache.get(e.fichero);
            if (en != null) return en;
        }
        try {
            DescodificadorOgg.Audio a =
                    DescodificadorOgg.leer(app.getAssets(), e.ruta());
            synchronized (cache) {
                // Past 16 entries nothing is evicted; further phrases are decoded again on every
                // call.
                if (cache.size() < 16) cache.put(e.fichero, a);  // acotado
            }
            return a;
        } catch (Exception ignorado) {
            // Una pregenerada rota no tapa a las demás.
            Log.w(TAG, "pregenerada ilegible " + e.fichero + ": "
                    + ignorado.getClass().getSimpleName());
            return null;
        }
    }

    private volatile CacheFrasesVoz cacheFrases;
    /**
     * Con {@code true} se ignoran pregeneradas y caché: todo lo genera
     * el motor y nada se guarda en caché.
     */
    volatile boolean soloMotor = false;

    /**
     * Double-checked lazy creation; the volatile field makes the unlocked fast path see a fully
     * built instance.
     */
    CacheFrasesVoz cacheFrases() {
        CacheFrasesVoz c = cacheFrases;
        if (c != null) return c;
        synchronized (this) {
            if (cacheFrases == null) {
                // The second argument joins the model name, SID, NUM_STEPS, VELOCIDAD and LANG
                // with "|", ending for example in "|1|8|1.0|es". Changing any of these constants
                // changes the string.
                cacheFrases = new CacheFrasesVoz(
                        new File(app.getFilesDir(), "ari-voz-cache"),
                        "supertonic-3-tts-int8-2026-05-11" + "|" + SID + "|" + NUM_STEPS
                                + "|" + VELOCIDAD + "|" + LANG,
                        CACHE_MAX_ENTRADAS, CACHE_MAX_BYTES);
            }
            return cacheFrases;
        }
    }

    /** PCM cacheado de esta clave (de generaciones anteriores), o null. */
    DescodificadorOgg.Audio cacheada(String clave) {
        if (soloMotor) return null;   // que regenere
        try {
            CacheFrasesVoz.Pcm p = cacheFrases().leer(clave);
            return p == null ? null
                    : new DescodificadorOgg.Audio(p.pcm, p.tasa);
        } catch (Exception ignorado) {
            Log.w(TAG, "cache: " + ignorado.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Genera audio con el motor. Bloqueante. Cachea el resultado por la
     * clave recibida.
     */
    DescodificadorOgg.Audio generar(String clave) {
        // Waits at most ESPERA_MODELO_MS. Returns null at once if loading already failed or the
        // model was released.
        OfflineTts t = esperarModelo();
        if (t == null) return null;
        GenerationConfig cfg = new GenerationConfig();
        cfg.setSid(SID);
        cfg.setSpeed(VELOCIDAD);
        cfg.setNumSteps(NUM_STEPS);
        Map<String, String> extra = new HashMap<>();
        extra.put("lang", LANG);
        cfg.setExtra(extra);
        GeneratedAudio g = t.generateWithConfig(clave, cfg);
        // Empty output counts as no audio and is never cached.
        if (g == null || g.getSamples() == null || g.getSamples().length == 0) return null;
        // Se recorta el silencio antes de convertir y cachear.
        float[] recortado = RecorteSilencio.recortar(g.getSamples(), g.getSampleRate());
        DescodificadorOgg.Audio a = new DescodificadorOgg.Audio(
                RecorteSilencio.aPcm16(recortado), g.getSampleRate());
        // A failed cache write is only logged; the generated audio is still returned.
        if (!soloMotor) {
            try {
                cacheFrases().guardar(clave, a.pcm, a.tasa);
            } catch (Exception ignorado) {
                Log.w(TAG, "cache sin guardar: " + ignorado.getClass().getSimpleName());
            }
        }
        return a;
    }

    /** Aviso corto cuando no hay voz, con log de qué faltó. */
    void sinVoz(String clave, String motivo) {
        Log.w(TAG, "sin voz (" + motivo + "): " + clave);
        ToneGenerator g = null;
        try {
            g = new ToneGenerator(PinganilloBt.streamTonos(), 80);
            g.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            Thread.sleep(200);   // que salga antes de soltarlo
        } catch (Exception ignorado) {
            Log.w(TAG, "aviso corto: " + ignorado.getClass().getSimpleName());
        } finally {
            if (g != null) g.release();
        }
    }

    void guardarMedida(MedicionVoz.Medida m) {
        medicion.guardar(m);
    }

    // ── Carga ──────────────────────────────────────────────────

    private void leerFrases() {
        try (Reader r = new InputStreamReader(
                app.getAssets().open("ari-voz/index.tsv"), StandardCharsets.UTF_8)) {
            frases = FrasesPregeneradas.leer(r);
            // Deja decodificada de antemano la «¿Sí?».
            pregenerada("¿Sí?");
        } catch (Exception ignorado) {
            // Sin índice no hay pregeneradas; el motor sigue vivo.
            Log.w(TAG, "sin frases pregeneradas: " + ignorado.getClass().getSimpleName());
        }
    }

    private void cargarModelo() {
        File carpeta = ModeloVoz.carpeta(app.getFilesDir());
        String motivo = instalarSiFalta(carpeta);
        if (motivo != null) {
            // Any state other than SIN_CARGAR or CARGANDO ends esperarModelo waits, so generations
            // stop waiting at once.
            fijarModelo(null, "SIN_MODELO:" + motivo);
            return;
        }
        // Set without the lock or a notify. Waiters keep waiting anyway, because CARGANDO is still
        // a wait state.
        estadoModelo = "CARGANDO";
        // Memoria nativa antes y después de cargar, y PSS tras la carga.
        long nativoAntes = Debug.getNativeHeapAllocatedSize();
        long t0 = SystemClock.elapsedRealtime();
        try {
            OfflineTts modelo = new OfflineTts(null, configuracion(carpeta));
            long ms = SystemClock.elapsedRealtime() - t0;
            // Native heap growth in KiB, measured before the warm-up generation. pssKb comes from
            // Debug.getPss, also in KB.
            long nativoDiff = (Debug.getNativeHeapAllocatedSize() - nativoAntes) / 1024L;
            medicion.modeloCargado(ms, nativoDiff);
            pssKb = Debug.getPss();
            // La primera generación se hace aquí, antes de dar el modelo por listo.
            calentar(modelo);
            fijarModelo(modelo, "LISTO");
            Log.d(TAG, "modelo cargado en " + ms + " ms");
        } catch (Throwable error) {
            // Throwable: también errores nativos o de enlace.
            fijarModelo(null, "ERROR:" + error.getClass().getSimpleName());
            Log.w(TAG, "modelo no carga: " + error);
        }
    }

    /** {@code null} si ya estaba listo o se instaló; si no, el motivo. */
    private String instalarSiFalta(File carpeta) {
        // Returns null when the files are already complete. Otherwise installing or downloading
        // gives the reason as text.
        if (ModeloVoz.listo(carpeta)) return null;
        // Si ya hay ficheros copiados en la carpeta interna, se instala desde ella;
        // si no, se descarga.
        File usb = new File(carpeta, ModeloVoz.FICHEROS[0].nombre);
        if (usb.isFile()) {
            return ModeloVoz.instalarDesde(carpeta, carpeta);
        }
        File flash = app.getExternalFilesDir(null);
        if (flash != null) {
            File copia = ModeloVoz.carpeta(flash);
            if (new File(copia, ModeloVoz.FICHEROS[0].nombre).isFile()) {
                return ModeloVoz.instalarDesde(copia, carpeta);
            }
        }
        return ModeloVoz.descargar(
                "https://apk.tpv-fabricante.example/modelos/supertonic-3-tts-int8-2026-05-11/", carpeta);
    }

    private OfflineTtsConfig configuracion(File carpeta) {
        OfflineTtsSupertonicModelConfig supertonic = new OfflineTtsSupertonicModelConfig();
        supertonic.setDurationPredictor(new File(carpeta, "duration_predictor.int8.onnx").getAbsolutePath());
        supertonic.setTextEncoder(new File(carpeta, "text_encoder.int8.onnx").getAbsolutePath());
        supertonic.setVectorEstimator(new File(carpeta, "vector_estimator.int8.onnx").getAbsolutePath());
        supertonic.setVocoder(new File(carpeta, "vocoder.int8.onnx").getAbsolutePath());
        supertonic.setTtsJson(new File(carpeta, "tts.json").getAbsolutePath());
        supertonic.setUnicodeIndexer(new File(carpeta, "unicode_indexer.bin").getAbsolutePath());
        supertonic.setVoiceStyle(new File(carpeta, "voice.bin").getAbsolutePath());
        OfflineTtsModelConfig modelo = new OfflineTtsModelConfig();
        modelo.setSupertonic(supertonic);
        modelo.setNumThreads(hilos());
        modelo.setProvider("cpu");
        OfflineTtsConfig cfg = new OfflineTtsConfig();
        cfg.setModel(modelo);
        return cfg;
    }

    /** Hilos del motor: los procesadores disponibles, entre 1 y 4. */
    static int hilos() {
        // Clamped to 1..4: 8 cores give 4 threads, 2 cores give 2.
        return Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors()));
    }

    private void calentar(OfflineTts m) {
        long t0 = SystemClock.elapsedRealtime();
        GenerationConfig cfg = new GenerationConfig();
        cfg.setSid(SID);
        cfg.setNumSteps(NUM_STEPS);
        Map<String, String> extra = new HashMap<>();
        extra.put("lang", LANG);
        cfg.setExtra(extra);
        // The output is discarded; unlike generar, no speed is set here.
        m.generateWithConfig("Hola.", cfg);
        calentamientoMs = SystemClock.elapsedRealtime() - t0;
    }

    /**
     * Model and state change together under the lock. notifyAll wakes every esperarModelo caller
     * so it can re-check both.
     */
    private void fijarModelo(OfflineTts recien, String nuevoEstado) {
        synchronized (cerrojoModelo) {
            tts = recien;
            estadoModelo = nuevoEstado;
            cerrojoModelo.notifyAll();
        }
    }

    /** El modelo si termina de cargar a tiempo; si no, {@code null}. */
    private OfflineTts esperarModelo() {
        // elapsedRealtime is monotonic, so wall-clock changes do not shorten or stretch the wait.
        long fin = SystemClock.elapsedRealtime() + ESPERA_MODELO_MS;
        synchronized (cerrojoModelo) {
            while (tts == null
                    && ("SIN_CARGAR".equals(estadoModelo) || "CARGANDO".equals(estadoModelo))) {
                long resto = fin - SystemClock.elapsedRealtime();
                // Stops at resto <= 0, because wait(0) would wait with no time limit.
                if (resto <= 0) break;
                try {
                    cerrojoModelo.wait(resto);
                } catch (InterruptedException ignorado) {
                    // The interrupt flag is restored and whatever model is present is returned,
                    // possibly null.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return tts;
        }
    }

    String estadoModelo() {
        return estadoModelo;
    }
}
