package net.garmevex.tpv;

/**
 * Silencia el wake word mientras la voz del panel suena, mas una cola
 * corta despues: lo que aun se oye por el aire un rato tras el final.
 */
final class GuardaEcoVoz {

    /** Lo que tarda la sala en callarse tras el ultimo sonido. */
    static final long COLA_MS = 400L;

    private boolean sonando = false;
    /**
     * -1 means nothing has finished yet, so no tail applies before the first termina().
     */
    private long fin = -1L;
    private int descartados = 0;

    synchronized void empieza() {
        sonando = true;
    }

    synchronized void termina(long ahora) {
        sonando = false;
        fin = ahora;
    }

    /** true si el wake word llega mientras suena la voz o en su cola; lo cuenta como descartado. */
    synchronized boolean descartarWake(long ahora) {
        // Example: if the voice ends at 1000 ms, a wake at 1399 ms is dropped and one at 1400 ms
        // is accepted. ahora must come from the same clock passed to termina().
        boolean descartar = sonando || (fin >= 0 && ahora - fin < COLA_MS);
        if (descartar) descartados++;
        return descartar;
    }

    synchronized boolean sonando() {
        return sonando;
    }

    /** Cuantos wake words se han descartado. */
    synchronized int descartados() {
        return descartados;
    }
}
