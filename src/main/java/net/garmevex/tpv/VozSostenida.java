package net.garmevex.tpv;

/**
 * Detector de voz <b>sostenida</b> en el flujo de bloques del micrófono: distingue voz que dura
 * de un ruido suelto que rompe el silencio un instante.
 *
 * <p>Cada bloque cuenta como voz si su RMS supera el mayor entre {@link #UMBRAL_MIN} y cuatro veces
 * el suelo del ambiente (el mínimo RMS visto). Un parcial con texto también marca voz.
 */
final class VozSostenida {

    /** Lo que tiene que durar la voz seguida para darla por empezada. */
    static final long SOSTENIDA_MS = 200;

    /** Umbral mínimo de voz en escala int16; manda por encima del adaptativo. */
    static final int UMBRAL_MIN = 300;

    /** Suelo del ambiente (mínimo RMS visto). */
    private int suelo = Integer.MAX_VALUE;
    /** Duración acumulada por encima del umbral, desde el último bloque en silencio. */
    private long seguidaMs = 0;
    private boolean empezada = false;
    private long tVoz = -1;

    /** Borrón al empezar un escuchar. */
    void reiniciar() {
        suelo = Integer.MAX_VALUE;
        seguidaMs = 0;
        empezada = false;
        tVoz = -1;
    }

    boolean empezada() {
        return empezada;
    }

    /** Instante con el que se marcó la voz. −1 si aún no hay. */
    long tVoz() {
        return tVoz;
    }

    /**
     * Recibe el RMS de un bloque. Acumula la duración por encima del umbral; si el silencio lo corta,
     * arranca de cero. Al llegar a {@link #SOSTENIDA_MS} devuelve {@code true} (solo esa vez).
     *
     * @param tFin marca del bloque que se guarda como instante de la voz
     */
    boolean bloque(int rms, long dt, long tFin) {
        // The floor keeps tracking even after the start is marked. Since it includes the current
        // block, the first block can never count as voice.
        if (rms < suelo) {
            suelo = rms;
        }
        if (empezada) {
            return false; // una vez
        }
        // Floor 50 gives threshold max(300, 200) = 300; floor 120 gives 480.
        boolean voz = rms > Math.max(UMBRAL_MIN, Math.max(1, suelo) * 4);
        // Any quiet block resets the run, so with 20 ms blocks it takes 10 loud ones in a row.
        seguidaMs = voz ? seguidaMs + dt : 0;
        if (seguidaMs >= SOSTENIDA_MS) {
            return marcar(tFin);
        }
        return false;
    }

    /**
     * Un parcial con texto no vacío cuenta como voz: la marca con {@code ahoraMs} si aún no había
     * empezado.
     */
    boolean parcial(String texto, long ahoraMs) {
        if (empezada || texto == null) {
            return false;
        }
        // Any non-blank string counts as voice; its content is not parsed.
        if (texto.trim().isEmpty()) {
            return false;
        }
        return marcar(ahoraMs);
    }

    private boolean marcar(long ms) {
        empezada = true;
        tVoz = ms;
        return true;
    }
}
