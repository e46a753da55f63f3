/*
 * Stand-in for the microphone, for the start and the tests: a source for Robolectric's AudioRecord
 * that takes as long as a real one to fill each read (n samples at the recording's sample rate),
 * so that the app's capture loop runs at the pace of real time. It gives silence unless
 * `muestra` says otherwise.
 */
package net.garmevex.tpv.consola;

import org.robolectric.shadows.ShadowAudioRecord;

public class Microfono implements ShadowAudioRecord.AudioRecordSource {

    private final int muestreo;

    public Microfono(int muestreo) {
        this.muestreo = muestreo;
    }

    /** Cada AudioRecord que abra la app graba de un microfono en silencio. */
    public static void instalar() {
        ShadowAudioRecord.setSourceProvider(r -> new Microfono(r.getSampleRate()));
    }

    /** La muestra {@code i} de cada lectura; 0 = silencio. */
    protected short muestra(int i) {
        return 0;
    }

    @Override
    public int readInShortArray(short[] buf, int offset, int n, boolean bloqueante) {
        for (int i = 0; i < n; i++) buf[offset + i] = muestra(i);
        try {
            Thread.sleep(n * 1000L / muestreo);
        } catch (InterruptedException e) {
            return 0;
        }
        return n;
    }
}
