package net.garmevex.tpv;

/** Recorta los bordes mudos de una grabación antes de convertirla a PCM16. */
final class RecorteSilencio {

    /** Por debajo de esto se cuenta como silencio (~-40 dB). */
    static final float UMBRAL = 0.01f;
    /** Holgura antes del primer pico. */
    static final int MARGEN_ANTES_MS = 40;
    /** Cola tras el último pico. */
    static final int MARGEN_DESPUES_MS = 120;

    private RecorteSilencio() {}

    /**
     * Recorta el silencio de ambos bordes con el umbral y conserva la zona intermedia
     * — los huecos entre palabras son parte de la frase. Si nada pasa el umbral,
     * devuelve el buffer tal cual.
     */
    static float[] recortar(float[] s, int sampleRate) {
        if (s == null || s.length == 0 || sampleRate <= 0) return s;
        int primero = -1;
        int ultimo = -1;
        for (int i = 0; i < s.length; i++) {
            if (Math.abs(s[i]) > UMBRAL) {
                if (primero < 0) primero = i;
                ultimo = i;
            }
        }
        // All silence returns the same array, not a copy.
        if (primero < 0) return s;
        // Example: 16000 Hz gives 640 samples before and 1920 after.
        int margenAntes = sampleRate * MARGEN_ANTES_MS / 1000;
        int margenDespues = sampleRate * MARGEN_DESPUES_MS / 1000;
        int inicio = Math.max(0, primero - margenAntes);
        // Both edges are clamped to the buffer bounds.
        int fin = Math.min(s.length, ultimo + 1 + margenDespues);
        float[] recortado = new float[fin - inicio];
        System.arraycopy(s, inicio, recortado, 0, recortado.length);
        return recortado;
    }

    /** float32 → PCM16, limitando a [-1, 1] antes de escalar y redondear. */
    static short[] aPcm16(float[] muestras) {
        short[] pcm = new short[muestras.length];
        for (int i = 0; i < muestras.length; i++) {
            float s = Math.max(-1.0f, Math.min(1.0f, muestras[i]));
            // Scaled by 32767, so -1 maps to -32767 and the range stays symmetric.
            pcm[i] = (short) Math.round(s * Short.MAX_VALUE);
        }
        return pcm;
    }
}
