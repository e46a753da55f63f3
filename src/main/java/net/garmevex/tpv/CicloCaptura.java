/*
 * Runs a microphone capture cycle through three states: CLOSED, PREPARED and ACTIVE. In PREPARED,
 * incoming blocks go into a rolling buffer of recent audio. In ACTIVE, blocks pass through once
 * trimmed to a cut time. preparar opens the microphone and moves CLOSED to PREPARED. activar hands
 * back buffered audio from the cut time on and switches to ACTIVE. cerrarTurno drops back to
 * PREPARED, and cerrarMicrofono shuts everything. admitir routes each incoming block by the
 * current state, and the two generation counters let callers tell fresh captures and turns apart.
 */
package net.garmevex.tpv;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

final class CicloCaptura {
    static final int MUESTREO = 16000;
    /**
     * The buffer keeps blocks whose end time is within 1500 ms of the end of the newest block.
     */
    static final long COLCHON_MS = 1500L;
    private final Microfono mic;
    private final ArrayDeque<Bloque> colchon = new ArrayDeque<>();
    private Estado estado = Estado.CLOSED;
    /**
     * Incremented each time preparar newly opens the microphone.
     */
    private int generacionCaptura = 0;
    /**
     * Incremented on each successful activar.
     */
    private int generacionTurno = 0;
    /**
     * Records whether the microphone was already open when activar was called, before preparar
     * could open it.
     */
    private boolean reutilizada = false;
    private long tActivo = -1L;
    /**
     * Long.MAX_VALUE makes Bloque.desde return null for every block, so nothing passes until
     * activar sets a real cut.
     */
    private long desde = Long.MAX_VALUE;
    private int aperturasFallidas = 0;

    CicloCaptura(Microfono mic) {
        this.mic = mic;
    }

    Estado estado() { return estado; }

    int generacionCaptura() { return generacionCaptura; }

    int generacionTurno() { return generacionTurno; }

    boolean reutilizada() { return reutilizada; }

    long tActivo() { return tActivo; }

    long desde() { return desde; }

    int aperturasFallidas() { return aperturasFallidas; }

    /**
     * Only a failed open counts as a failure and returns false. A fresh open clears the buffer
     * because its blocks belong to the previous capture, while an existing PREPARED or ACTIVE
     * state is kept.
     */
    boolean preparar() {
        if (!mic.abierto()) {
            if (!mic.abrir()) {
                aperturasFallidas++;
                return false;
            }
            generacionCaptura++;
            colchon.clear();
        }
        if (estado == Estado.CLOSED) {
            estado = Estado.PREPARED;
            colchon.clear();
        }
        return true;
    }

    // Con msAtras > 0 se recupera audio del colchon anterior a tActivo; si no, se descarta hasta tActivo + msAdelante.
    List<Bloque> activar(long tActivo, long msAtras, long msAdelante) {
        // Read before preparar, which may open the microphone and change the answer.
        reutilizada = mic.abierto();
        if (!preparar()) {
            // A failed open returns null, which callers can tell apart from an empty list.
            return null;
        }
        generacionTurno++;
        this.tActivo = tActivo;
        // With tActivo 10000 and msAtras 500 the cut is 9500. With msAtras 0 and msAdelante 300 it
        // is 10300, and a negative msAdelante is clamped so the cut stays at 10000.
        desde = msAtras > 0 ? tActivo - msAtras : tActivo + Math.max(0L, msAdelante);
        List<Bloque> previos = new ArrayList<>();
        for (Bloque b : colchon) {
            Bloque trozo = b.desde(desde);
            if (trozo != null) {
                previos.add(trozo);
            }
        }
        // Cleared after copying out so the same buffered audio is never returned twice.
        colchon.clear();
        estado = Estado.ACTIVE;
        return previos;
    }

    /**
     * Has an effect only from ACTIVE; desde is left as is but is not used while PREPARED.
     */
    void cerrarTurno() {
        if (estado == Estado.ACTIVE) {
            estado = Estado.PREPARED;
            colchon.clear();
        }
    }

    void cerrarMicrofono() {
        mic.cerrar();
        estado = Estado.CLOSED;
        colchon.clear();
        desde = Long.MAX_VALUE;
    }

    Bloque admitir(Bloque bloque) {
        switch (estado) {
            case PREPARED:
                colchon.addLast(bloque);
                // If a new block ends at 5000, an oldest block ending at 3400 (gap 1600) is
                // dropped while one ending at 3600 (gap 1400) stays; the new block itself never
                // goes, since its gap is 0.
                while (!colchon.isEmpty() && bloque.tFin - colchon.peekFirst().tFin > COLCHON_MS) {
                    colchon.pollFirst();
                }
                return null;
            case ACTIVE:
                return bloque.desde(desde);
            // In CLOSED every block is discarded.
            default:
                return null;
        }
    }

    int enColchon() { return colchon.size(); }

    /**
     * Root mean square of the first n samples. The sum is kept in double so the squares cannot
     * overflow, and n of 0 or less gives 0.
     */
    static int rmsDe(short[] p, int n) {
        if (n <= 0) {
            return 0;
        }
        double suma = 0;
        for (int i = 0; i < n; i++) {
            suma += (double) p[i] * p[i];
        }
        return (int) Math.sqrt(suma / n);
    }

    enum Estado { CLOSED, PREPARED, ACTIVE }

    interface Microfono {
        boolean abierto();

        boolean abrir();

        void cerrar();
    }

    static final class Bloque {
        final short[] pcm;
        final int n;
        final long tFin;
        final int rms;

        Bloque(short[] pcm, int n, long tFin, int rms) {
            this.pcm = pcm;
            this.n = n;
            this.tFin = tFin;
            this.rms = rms;
        }

        long tIni() {
            // Block length in ms from the 16 kHz rate with integer division: 1600 samples give 100
            // ms, so a tFin of 2000 gives a tIni of 1900.
            return tFin - (1000L * n / MUESTREO);
        }

        Bloque desde(long tCorte) {
            if (tIni() >= tCorte) {
                return this;
            }
            if (tFin <= tCorte) {
                return null;
            }
            // With tIni 1900, tFin 2000 and a cut of 1950, the offset is 50 * 16000 / 1000 = 800
            // samples, so the last 800 samples are copied and their rms is recomputed.
            int desde = (int) ((tCorte - tIni()) * MUESTREO / 1000);
            // Guards against the rounded offset reaching the block end.
            if (desde >= n) {
                return null;
            }
            int largo = n - desde;
            short[] q = new short[largo];
            System.arraycopy(pcm, desde, q, 0, largo);
            return new Bloque(q, largo, tFin, rmsDe(q, largo));
        }
    }
}
