package net.garmevex.tpv;

/**
 * Detector puro de interrupción por voz: decide cuándo, estando ARI sonando,
 * la energía del micro supera lo bastante al eco como para cortarle.
 *
 * Recibe un nivel por bloque del micro, con su inicio y su fin, y no depende
 * de Android, así que se prueba en JVM pura.
 */
final class DetectorInterrupcion {

    // ── Umbral de energía adaptativo ──
    /** Duración de la ventana de calibración del eco. */
    static final long CALIBRA_MS = 200L;
    /** Máximo de recalibraciones cuando el eco medido es demasiado bajo. */
    static final int MAX_RECALIBRA = 3;
    /** Un eco menor que esto no se acepta como calibración. */
    static final int ECO_MIN = 150;
    /** Umbral = eco × FACTOR_ECO, nunca por debajo de UMBRAL_MIN. */
    static final int UMBRAL_MIN = 300;
    /**
     * Example: an echo of 200 gives a threshold of ceil(200 × 2.5) = 500; the minimum accepted
     * echo of 150 gives 375.
     */
    static final double FACTOR_ECO = 2.5;

    // ── Anti-autocorte ──
    /** Racha sostenida por encima del umbral que dispara el corte. */
    static final long SOSTENIDA_MS = 300L;
    /** Los bloques que empiezan antes de este margen tras el inicio del sonido
     *  no pueden disparar. */
    static final long GUARDA_MS = 500L;
    /** Latencia de salida: sin señal de sonando, la calibración empieza este
     *  tiempo después de t0. */
    static final long LATENCIA_SALIDA_MS = 250L;
    /** Margen que se añade al preroll sobre el instante detectado. */
    static final long MARGEN_PREROLL_MS = 100L;
    /** Margen tras la señal de sonando antes de empezar a calibrar. */
    static final long MARGEN_SUENA_MS = 50L;
    /** Tope del preroll. */
    static final long PREROLL_MAX_MS = 700L + 800L;

    private boolean armado = false;
    private long t0 = -1L;            // arranque previsto del audio
    private long tSuena = -1L;        // primer instante con ARI sonando (real)
    private long iniCal = -1L;        // inicio de la ventana de calibración vigente
    private int ecoVentana = -1;      // máximo de energía medido en la ventana vigente
    private int eco = -1;             // eco fijado por la calibración
    private int recalibraciones = 0;  // recalibraciones ya gastadas (tope MAX_RECALIBRA)
    private long seguidaMs = 0L;      // ms consecutivos por encima del umbral
    private long tIniRacha = -1L;     // inicio de la racha en curso
    /**
     * Once true, bloque and sonando do nothing until the next armar.
     */
    private boolean disparado = false;
    private long tVoz = -1L;          // inicio de la racha que disparó el corte

    /**
     * Arma el detector con el arranque previsto del audio y reinicia todo su
     * estado; la calibración empieza LATENCIA_SALIDA_MS después.
     */
    void armar(long t0Mezclador) {
        armado = true;
        t0 = t0Mezclador;
        tSuena = -1L;
        // Example: t0 = 1000 opens the window at 1250, and it closes for blocks starting at 1450
        // or later.
        iniCal = t0Mezclador + LATENCIA_SALIDA_MS;
        ecoVentana = -1;
        eco = -1;
        recalibraciones = 0;
        seguidaMs = 0L;
        tIniRacha = -1L;
        disparado = false;
        tVoz = -1L;
    }

    /**
     * ARI está sonando de verdad: reinicia la calibración a partir de ese
     * instante. Solo cuenta la primera señal posterior a t0.
     */
    void sonando(long tReal) {
        if (!armado || disparado) return;
        // The count of recalibrations is not reset here, so retries already spent still count
        // against MAX_RECALIBRA.
        if (tSuena >= 0L) return;
        if (tReal < t0) return;
        tSuena = tReal;
        // Any fixed echo and any streak are discarded, so calibration starts over from the real
        // sound.
        iniCal = tReal + MARGEN_SUENA_MS;
        ecoVentana = -1;
        eco = -1;
        seguidaMs = 0L;
        tIniRacha = -1L;
    }

    /**
     * Preroll que hay que leer en {@code tAhora} para cubrir desde el instante
     * detectado, con MARGEN_PREROLL_MS de más y como mucho PREROLL_MAX_MS. Sin
     * instante válido se devuelve lo pedido sin más.
     */
    static long prerollTras(long tAhora, long tDetectado, long prerollPedido) {
        // A negative instant, or one later than now, cannot extend the preroll.
        if (tDetectado < 0L || tDetectado > tAhora) return prerollPedido;
        // Example: now 5000, detected 4200, requested 300 gives max(300, min(1500, 900)) = 900.
        return Math.max(prerollPedido,
                Math.min(PREROLL_MAX_MS, tAhora - tDetectado + MARGEN_PREROLL_MS));
    }

    /** El detector solo actúa si ambas condiciones están activas. */
    static boolean activoPara(boolean gateActivo, boolean duckActivo) {
        return gateActivo && duckActivo;
    }

    /** Desarma el detector; el resto del estado se conserva hasta el próximo armado. */
    void desarmar() {
        armado = false;
    }

    boolean armado() {
        return armado;
    }

    boolean disparado() {
        return disparado;
    }

    /** Inicio de la racha que disparó el corte (-1 si no hubo). */
    long tVoz() {
        return tVoz;
    }

    /** Última calibración fijada (-1 si aún está calibrando). */
    int eco() {
        return eco;
    }

    int recalibraciones() {
        return recalibraciones;
    }

    boolean conSenalSuena() {
        return tSuena >= 0L;
    }

    /**
     * Procesa un bloque de audio entre {@code t0Bloque} y {@code t1Bloque} con
     * su {@code energia}. Devuelve true en el bloque que dispara el corte.
     */
    boolean bloque(long t0Bloque, long t1Bloque, int energia) {
        if (!armado || disparado) return false;
        // Blocks of zero or negative length would add nothing to the streak.
        if (t1Bloque <= t0Bloque) return false;

        // Fase 1 — calibración: el eco = máximo en ventana, sin votar.
        if (eco < 0) {
            if (t0Bloque < iniCal) return false;
            // Membership is judged by the block's start only, so a block starting at iniCal + 199
            // counts in full.
            if (t0Bloque < iniCal + CALIBRA_MS) {
                ecoVentana = Math.max(ecoVentana, energia);
                return false;
            }
            // The first block past the window closes it. If the echo is accepted, that same block
            // goes on to the guard and streak phases.
            if (ecoVentana >= ECO_MIN) {
                eco = ecoVentana;
            } else if (recalibraciones < MAX_RECALIBRA) {
                recalibraciones++;
                iniCal = t0Bloque;
                ecoVentana = energia;
                return false;   // nueva ventana desde este bloque
            } else {
                eco = ECO_MIN;  // sin eco suficiente: calibra sobre el mínimo
            }
        }

        // Fase 2 — guarda: lo que empieza a menos de GUARDA_MS del inicio del
        // sonido no dispara; si no supera el umbral, aún alimenta el eco.
        if (t0Bloque < (tSuena < 0L ? t0 : tSuena) + GUARDA_MS) {
            // The echo only rises here, so the threshold can only go up.
            if (energia <= umbral()) eco = Math.max(eco, energia);
            return false;
        }

        // Fase 3 — racha sostenida por encima del umbral.
        if (energia > umbral()) {
            if (seguidaMs == 0L) tIniRacha = t0Bloque;
            // Example: with 100 ms blocks, the third loud block in a row fires, and tVoz is the
            // start of the first.
            seguidaMs += t1Bloque - t0Bloque;
            if (seguidaMs >= SOSTENIDA_MS) {
                disparado = true;
                tVoz = tIniRacha;
                return true;
            }
        } else {
            // A single quiet block breaks the streak, so a streak needs no gap between loud
            // blocks.
            eco = Math.max(eco, energia);   // el ambiente bajo el umbral sube el eco
            seguidaMs = 0L;
            tIniRacha = -1L;
        }
        return false;
    }

    /** Umbral vigente (Integer.MAX_VALUE mientras no hay calibración fijada). */
    int umbral() {
        // No int energy can be greater than this, so nothing fires while calibrating.
        if (eco < 0) return Integer.MAX_VALUE;
        return Math.max(UMBRAL_MIN, (int) Math.ceil(eco * FACTOR_ECO));
    }
}
