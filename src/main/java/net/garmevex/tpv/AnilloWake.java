package net.garmevex.tpv;

import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * Anillo de los últimos ~4 s del micro con los instantes absolutos de cada bloque,
 * para medir por RMS si hay voz tras la palabra.
 */
final class AnilloWake {

    /**
     * At 16000 Hz there are 16 samples per ms. For example, a word ending at 1.5 s is sample
     * 24000.
     */
    static final int MUESTREO = 16000;
    static final long ANILLO_MS = 4000L;
    /** Margen tras la palabra antes de mirar si hay voz. */
    static final long MARGEN_TRAS_PALABRA_MS = 100L;
    /** Bloques de voz mínimos tras el margen para dar la cola por “sigue”. */
    static final int VOZ_BLOQUES = 1;
    /** Umbral mínimo de voz; el umbral propio es el suelo del anillo por VOZ_FACTOR. */
    static final int VOZ_MIN = 300;
    static final int VOZ_FACTOR = 4;
    /** Una racha de voz ya terminada debe durar más que esto para contar como “sigue”. */
    static final long TOLERANCIA_RUIDO_MS = 300L;

    /** Resultado de medir la cola tras la palabra. */
    static final class Cola {
        final boolean sigue;  // ¿hay habla después del margen?
        final int voz;        // bloques con voz fuerte tras el margen
        final int suelo;      // suelo de ruido del anillo
        final long tFinPalabra; // cierre de la palabra
        final java.util.List<CicloCaptura.Bloque> bloques; // desde la palabra en adelante
        /** Duración de la racha de voz aún viva al final del anillo (0 si ya terminó). */
        final long rachaVivaMs;

        Cola(boolean sigue, int voz, int suelo, long tFinPalabra, java.util.List<CicloCaptura.Bloque> bloques) {
            this(sigue, voz, suelo, tFinPalabra, bloques, 0L);
        }
        Cola(boolean sigue, int voz, int suelo, long tFinPalabra, java.util.List<CicloCaptura.Bloque> bloques,
             long rachaVivaMs) {
            this.sigue = sigue;
            this.voz = voz;
            this.suelo = suelo;
            this.tFinPalabra = tFinPalabra;
            this.bloques = bloques;
            this.rachaVivaMs = rachaVivaMs;
        }

        /** Dudoso: hay “sigue” pero la racha viva aún no pasa de TOLERANCIA_RUIDO_MS. */
        boolean dudosa() {
            return sigue && rachaVivaMs > 0 && rachaVivaMs <= TOLERANCIA_RUIDO_MS;
        }

        /** Espera extra si es dudosa: lo que falta a la racha para superar la tolerancia, más el margen; si no, 0. */
        long esperaDudaMs() {
            // Example: a live streak of 200 ms waits (300 − 200) + 100 = 200 ms.
            return dudosa() ? (TOLERANCIA_RUIDO_MS - rachaVivaMs) + MARGEN_TRAS_PALABRA_MS : 0L;
        }
    }
    private final ArrayDeque<Entrada> anillo = new ArrayDeque<Entrada>();
    private long muestras = 0;

    /**
     * This resets the sample counter, so word positions in seconds must be counted from the same
     * restart.
     */
    synchronized void reiniciar() {
        anillo.clear();
        muestras = 0;
    }

    synchronized void anadir(CicloCaptura.Bloque b) {
        // Each entry records the cumulative sample offset at its block start. Older blocks whose
        // end is more than 4000 ms before the newest block's end are evicted.
        anillo.addLast(new Entrada(b, muestras));
        muestras += b.n;
        while (!anillo.isEmpty() && b.tFin - anillo.peekFirst().b.tFin > ANILLO_MS) anillo.pollFirst();
    }

    synchronized int bloques() { return anillo.size(); }

    /** Instante absoluto (ms) de una muestra que siga en el anillo, o -1. */
    synchronized long horaDeMuestra(long muestra) {
        for (Entrada e : anillo) {
            // Both ends are inclusive, so a boundary sample maps to the earlier block. Example:
            // offset 16000, tIni 2000 ms, sample 16800 → 2000 + 800·1000/16000 = 2050 ms.
            if (muestra >= e.muestra && muestra <= e.muestra + e.b.n)
                return e.b.tIni() + (muestra - e.muestra) * 1000L / MUESTREO;
        }
        return -1;
    }

    /**
     * Mide la cola tras la palabra. El suelo de ruido es el percentil 20 del RMS de
     * los bloques fuera de la palabra; el umbral de voz es ese suelo por VOZ_FACTOR,
     * con VOZ_MIN como mínimo. Devuelve null si la palabra ya no está en el anillo.
     */
    synchronized Cola tras(double inicioPalabraSeg, double finPalabraSeg) {
        long tIni = horaDeMuestra(Math.round(inicioPalabraSeg * MUESTREO));
        long tFin = horaDeMuestra(Math.round(finPalabraSeg * MUESTREO));
        // Returns null when either end of the word has been evicted or has not been added yet.
        if (tIni < 0 || tFin < 0 || tFin < tIni) return null;

        // ruido del anillo fuera de la palabra → suelo propio de la cola.
        java.util.List<Integer> rmsFresco = new java.util.ArrayList<Integer>();
        for (Entrada e : anillo) {
            if (e.b.tFin <= tIni || e.b.tIni() >= tFin) rmsFresco.add(e.b.rms);
        }
        int suelo = 1;
        if (!rmsFresco.isEmpty()) {
            Integer[] r = rmsFresco.toArray(new Integer[0]);
            Arrays.sort(r);
            // Index length/5 is the 20th percentile; with 10 blocks it is the third-lowest value.
            // The floor of 1 keeps the threshold positive.
            suelo = Math.max(1, r[r.length / 5]);
        }
        // Example: a floor of 50 gives 200, which is raised to 300; a floor of 100 gives 400.
        int umbral = Math.max(VOZ_MIN, suelo * VOZ_FACTOR);

        java.util.List<CicloCaptura.Bloque> desde = new java.util.ArrayList<CicloCaptura.Bloque>();
        long rachaMax = 0, racha = 0;
        boolean viva = false;
        int voz = 0;
        for (Entrada e : anillo) {
            // Blocks for which desde returns null are neither listed nor measured.
            CicloCaptura.Bloque t = e.b.desde(tFin);
            if (t == null) continue;
            desde.add(t);
            // Blocks starting within 100 ms of the word's end stay in bloques but are never
            // counted as voice.
            if (e.b.tIni() < tFin + MARGEN_TRAS_PALABRA_MS) continue;
            viva = e.b.rms > umbral;
            // A streak sums the durations of consecutive loud blocks, and a quiet block resets it.
            // After the loop, viva reflects the last measured block.
            if (viva) { voz++; racha += e.b.tFin - e.b.tIni(); rachaMax = Math.max(rachaMax, racha); } else racha = 0;
        }
        return new Cola(sigue(voz, rachaMax, viva, racha), voz, suelo, tFin, desde, viva ? racha : 0L);
    }

    /** “Sigue” si hay voz tras el margen y, o bien su racha sigue viva, o alguna racha pasó de TOLERANCIA_RUIDO_MS. */
    static boolean sigue(int voz, long rachaMax, boolean viva, long racha) {
        // A live streak counts at any length, but a finished one must exceed 300 ms.
        if (voz < VOZ_BLOQUES) return false;
        if (viva && racha > 0) return true;
        return rachaMax > TOLERANCIA_RUIDO_MS;
    }

    private static final class Entrada {
        final CicloCaptura.Bloque b;
        final long muestra;
        Entrada(CicloCaptura.Bloque b, long muestra) { this.b = b; this.muestra = muestra; }
    }
}
