package net.garmevex.tpv;

import android.annotation.SuppressLint;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.NoiseSuppressor;
import android.os.SystemClock;
import android.util.Log;

/**
 * Microfono a 16 kHz, mono, PCM16, leido en un hilo propio y entregado por bloques al
 * {@link Receptor}. Cada bloque es un array nuevo; {@code reloj} es elapsedRealtime al final del
 * bloque y {@code nivel} su RMS. Se puede abrir de nuevo tras cerrarla. Con procesado de voz se
 * graba como comunicacion con cancelacion de eco y supresion de ruido.
 */
final class AudioCaptura {

    private static final String TAG = "AriCaptura";
    static final int MUESTREO = CicloCaptura.MUESTREO;
    /** Muestras por bloque: 20 ms. */
    static final int BLOQUE = MUESTREO / 50;

    interface Receptor {
        void bloque(short[] muestras, int cuenta, long reloj, int nivel);
        /** Fallo del microfono; el codigo empieza por MIC_. */
        void error(String codigo, String detalle);
    }

    private volatile Receptor receptor;
    private volatile boolean conProcesado = false;
    private volatile boolean parar = false;
    private AudioRecord grabacion;
    private Thread hilo;
    private AcousticEchoCanceler aec;
    private NoiseSuppressor ns;

    volatile int muestreoReal = 0;
    volatile int fuente = MediaRecorder.AudioSource.VOICE_RECOGNITION;
    volatile String dispositivo = "";
    volatile int aperturas = 0;
    volatile long muestras = 0L;
    volatile boolean aecActivo = false;
    volatile boolean nsActivo = false;

    AudioCaptura(Receptor receptor) {
        this.receptor = receptor;
    }

    /** Con procesado de voz desde la apertura (efecto en la proxima apertura). */
    void procesarVoz(boolean activar) {
        conProcesado = activar;
    }

    /** Entrega los bloques siguientes a otro receptor. */
    void enchufar(Receptor nuevo) {
        receptor = nuevo;
    }

    synchronized boolean corriendo() {
        return hilo != null && hilo.isAlive() && !parar;
    }

    /** Abre el microfono y arranca la lectura; false si no se pudo. */
    @SuppressLint("MissingPermission")
    synchronized boolean abrir() {
        if (corriendo()) return true;
        cerrarYEsperar(1500L);
        int fuenteNueva = conProcesado ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                : MediaRecorder.AudioSource.VOICE_RECOGNITION;
        AudioRecord r = null;
        try {
            int minimo = AudioRecord.getMinBufferSize(MUESTREO, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            r = new AudioRecord(fuenteNueva, MUESTREO, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minimo, BLOQUE * 2 * 4));
            if (r.getState() != AudioRecord.STATE_INITIALIZED) throw new IllegalStateException("sin iniciar");
            PinganilloBt.alAbrir(r);
            r.startRecording();
            if (r.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException("sin grabar");
            }
        } catch (Exception e) {
            Log.w(TAG, "abrir: " + e.getClass().getSimpleName() + " " + e.getMessage());
            if (r != null) {
                PinganilloBt.alCerrar(r);
                r.release();
            }
            return false;
        }
        grabacion = r;
        fuente = fuenteNueva;
        muestreoReal = r.getSampleRate();
        AudioDeviceInfo d = r.getRoutedDevice();
        dispositivo = d == null || d.getProductName() == null ? "" : d.getProductName().toString();
        aperturas++;
        if (conProcesado) activarProcesadoVoz();
        parar = false;
        final AudioRecord leer = r;
        hilo = new Thread(() -> leer(leer), "ari-captura");
        hilo.start();
        return true;
    }

    /** Activa eco y ruido sobre la grabacion abierta, donde el equipo los tenga. */
    synchronized void activarProcesadoVoz() {
        AudioRecord r = grabacion;
        if (r == null) return;
        try {
            if (aec == null && AcousticEchoCanceler.isAvailable()) {
                aec = AcousticEchoCanceler.create(r.getAudioSessionId());
                if (aec != null) aec.setEnabled(true);
            }
            aecActivo = aec != null && aec.getEnabled();
        } catch (Throwable t) {
            aecActivo = false;
        }
        try {
            if (ns == null && NoiseSuppressor.isAvailable()) {
                ns = NoiseSuppressor.create(r.getAudioSessionId());
                if (ns != null) ns.setEnabled(true);
            }
            nsActivo = ns != null && ns.getEnabled();
        } catch (Throwable t) {
            nsActivo = false;
        }
    }

    /** Para la lectura, espera al hilo como mucho {@code ms} y suelta el microfono. */
    void cerrarYEsperar(long ms) {
        Thread h;
        synchronized (this) {
            parar = true;
            h = hilo;
        }
        if (h != null && h != Thread.currentThread()) {
            try {
                h.join(Math.max(1L, ms));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (this) {
            if (hilo != h) return;
            hilo = null;
            soltar();
        }
    }

    private void soltar() {
        AudioRecord r = grabacion;
        grabacion = null;
        if (aec != null) aec.release();
        if (ns != null) ns.release();
        aec = null;
        ns = null;
        aecActivo = false;
        nsActivo = false;
        if (r == null) return;
        PinganilloBt.alCerrar(r);
        try {
            r.stop();
        } catch (Exception ignored) {
            // ya parada
        }
        r.release();
    }

    private void leer(AudioRecord r) {
        short[] buf = new short[BLOQUE];
        while (!parar) {
            int n;
            try {
                n = r.read(buf, 0, buf.length);
            } catch (Exception e) {
                fallo("MIC_LECTURA", e.getClass().getSimpleName());
                return;
            }
            if (n < 0) {
                fallo("MIC_LECTURA", "read=" + n);
                return;
            }
            if (n == 0 || parar) continue;
            short[] bloque = new short[n];
            System.arraycopy(buf, 0, bloque, 0, n);
            muestras += n;
            Receptor destino = receptor;
            if (destino != null) {
                destino.bloque(bloque, n, SystemClock.elapsedRealtime(), CicloCaptura.rmsDe(bloque, n));
            }
        }
    }

    private void fallo(String codigo, String detalle) {
        parar = true;
        Receptor destino = receptor;
        if (destino != null) destino.error(codigo, detalle);
    }
}
