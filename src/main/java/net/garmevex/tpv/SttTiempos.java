package net.garmevex.tpv;

/** maquina de tiempos de la escucha libre, sin dependencias de android; el reloj lo
 *  pasa quien la usa */
final class SttTiempos {

    /** tras este silencio con energia por medio, se cierra la frase */
    static final long SILENCIO_FIN_MS = 700L;
    /** si tras activarse no asoma ninguna voz se abandona */
    static final long SIN_VOZ_MS = 6000L;
    /** una vez que se oyo, tope por frase: si el silencio de cierre no llega nunca
     *  la escucha no puede quedarse abierta */
    static final long MAX_FRASE_MS = 6000L;
    /** tope duro desde la activacion, por muchas voces que vaya habiendo */
    static final long TOPE_DURO_MS = 14500L;

    enum Decision { NADA, SIN_HABLA, TOPE, FIN_FRASE }

    /**
     * -1 means unset; activar resets every mark
     */
    private long activado = -1;
    private long primeraVoz = -1;
    /** ultima marca de actividad */
    private long ultimaVoz = -1;
    /** arma el fin de frase: true tras el primer bloque con energia */
    private boolean vozConEnergia = false;

    void activar(long ahora) {
        activado = ahora;
        primeraVoz = -1;
        ultimaVoz = -1;
        vozConEnergia = false;
    }

    /** alimenta un bloque ya juzgado. true si con el cierra la frase */
    boolean bloque(long ahora, boolean conEnergia) {
        if (activado < 0) return false;
        if (conEnergia) {
            // max, so an older timestamp never moves ultimaVoz backwards
            ultimaVoz = Math.max(ultimaVoz, ahora);
            vozConEnergia = true;
            return false;
        }
        return finDeFrase(ahora);
    }

    /** actividad sin energia garantizada: renueva la ultima voz pero NO arma el fin de frase */
    void actividad(long ahora) {
        if (activado < 0) return;
        ultimaVoz = Math.max(ultimaVoz, ahora);
    }

    /** cierra la frase si lleva SILENCIO_FIN_MS sin energia tras una voz ya armada */
    boolean finDeFrase(long ahora) {
        // needs both voz() and an energy block. with the last voice at 1000, a silent block at
        // 1700 closes the phrase and one at 1699 does not
        return activado >= 0 && primeraVoz >= 0 && vozConEnergia
                && ultimaVoz >= 0 && ahora - ultimaVoz >= SILENCIO_FIN_MS;
    }

    /** marca el instante en que asomo la voz. false si no esta activada o ya estaba marcada */
    boolean voz(long ahora) {
        if (activado < 0 || primeraVoz >= 0) return false;
        // a voice stamped before activation counts from the activation instant
        primeraVoz = Math.max(ahora, activado);
        return true;
    }

    boolean hayVoz() { return primeraVoz >= 0; }

    long primeraVoz() { return primeraVoz; }

    /** instante absoluto (mismo reloj que las marcas) en que la maquina deja de esperar:
     *  Long.MAX_VALUE si no esta activada */
    long vencimiento() {
        if (activado < 0) return Long.MAX_VALUE;
        // uses the same limits as revisar(). example: activated at 0 with voice at 10000 gives
        // min(16000, 14500) = 14500
        long topeDuro = activado + TOPE_DURO_MS;
        if (primeraVoz < 0) return Math.min(activado + SIN_VOZ_MS, topeDuro);
        return Math.min(primeraVoz + MAX_FRASE_MS, topeDuro);
    }

    Decision revisar(long ahora) {
        if (activado < 0) return Decision.NADA;
        // the hard cap is checked first, so it wins over the other limits
        if (ahora - activado >= TOPE_DURO_MS) {
            return primeraVoz < 0 ? Decision.SIN_HABLA : Decision.TOPE;
        }
        if (primeraVoz < 0) {
            return ahora - activado >= SIN_VOZ_MS ? Decision.SIN_HABLA : Decision.NADA;
        }
        // measured from the first voice, not the last, so continuous speech still closes at
        // MAX_FRASE_MS
        return ahora - primeraVoz >= MAX_FRASE_MS ? Decision.TOPE : Decision.NADA;
    }
}
