/*
 * A pure state machine for background voice listening: each synchronized event method updates
 * flags and returns a Decision saying whether the foreground service should run, what to do with
 * the wakelock and its timeout, whether to release audio focus and whether to close the session.
 * It makes no platform calls; the caller carries out each decision. The service is needed while
 * wake is armed, a re-arm is pending, focus is interrupted, the web side is awaited or the state
 * is not SLEEPING. terminar latches: after it, every event returns parada.
 */
package net.garmevex.tpv;

/** Política pura de servicio, wakelock y foco: cada evento devuelve una decisión. */
final class PoliticaVozFondo {

    /** Qué hacer con servicio, wakelock y foco tras un evento. */
    static final class Decision {
        final boolean servicio;
        final Accion wakelock;
        /**
         * Timeout for ADQUIRIR; 0 for every other action.
         */
        final long wakelockMs;
        final Accion foco;
        /**
         * True only after a transient or permanent focus loss that hits while a session is open.
         */
        final boolean cerrarSesion;

        Decision(boolean servicio, Accion wakelock, long wakelockMs, Accion foco,
                boolean cerrarSesion) {
            this.servicio = servicio;
            this.wakelock = wakelock;
            this.wakelockMs = wakelockMs;
            this.foco = foco;
            this.cerrarSesion = cerrarSesion;
        }
    }

    enum Accion { NADA, ADQUIRIR, SOLTAR }

    enum Perdida { PERMANENTE, TRANSITORIA, BAJAR_VOLUMEN }

    /** La escucha de fondo es un presupuesto, no un latido infinito. */
    static final long MAX_SESION_MS = 1_800_000L;
    /**
     * A session gets 30 minutes in total; each wakelock grant lasts at most 90 s and is renewed on
     * each state event.
     */
    static final long TRAMO_MS = 90_000L;
    /**
     * The same values as AudioManager's focus request results: granted 1, failed 0, delayed 2.
     * onFocoResultado treats delayed as a denial.
     */
    static final int FOCO_CONCEDIDO = 1;
    static final int FOCO_DENEGADO = 0;
    static final int FOCO_DIFERIDO = 2;

    private AriVoiceController.Estado estado = AriVoiceController.Estado.SLEEPING;
    private boolean wakeArmado = false;
    private boolean enSesion = false;
    private boolean reArmePendiente = false;
    private boolean conFoco = false;
    private boolean interrumpido = false;
    private boolean esperandoWeb = false;
    private boolean terminado = false;
    private boolean wakeSuspendido = false;
    /**
     * -1 while no session is open.
     */
    private long inicioSesion = -1L;
    private boolean agotada = false;
    private int focoDenegado = 0;
    private int focoPerdidas = 0;
    private int focoBajarVolumen = 0;

    synchronized boolean enSesion() { return enSesion; }
    synchronized boolean wakeArmado() { return wakeArmado; }
    synchronized boolean conFoco() { return conFoco; }
    synchronized boolean agotada() { return agotada; }
    synchronized boolean interrumpido() { return interrumpido; }
    synchronized boolean esperandoWeb() { return esperandoWeb; }
    synchronized boolean terminado() { return terminado; }
    synchronized AriVoiceController.Estado estado() { return estado; }
    synchronized boolean reArmePendiente() { return reArmePendiente; }
    synchronized int focoDenegado() { return focoDenegado; }
    synchronized int focoPerdidas() { return focoPerdidas; }
    synchronized int focoBajarVolumen() { return focoBajarVolumen; }

    private boolean servicio() {
        if (terminado) return false;
        return wakeArmado
                || reArmePendiente
                || interrumpido
                || esperandoWeb
                || estado != AriVoiceController.Estado.SLEEPING;
    }

    /**
     * Always releases the wakelock; releases focus only if it is held, then marks it dropped.
     */
    private Decision parada() {
        Accion foco = conFoco ? Accion.SOLTAR : Accion.NADA;
        conFoco = false;
        return new Decision(false, Accion.SOLTAR, 0, foco, false);
    }

    private Decision soloServicio() {
        return new Decision(servicio(), Accion.NADA, 0, Accion.NADA, false);
    }

    synchronized Decision onWakeArmado(boolean nuevo) {
        if (terminado) return parada();
        wakeArmado = nuevo;
        reArmePendiente = false;
        if (nuevo) esperandoWeb = false;
        return soloServicio();
    }

    synchronized Decision onEstado(AriVoiceController.Estado nuevo, long ahora) {
        // The state is stored even after terminar, so estado() shows the last report while the
        // decision is still parada.
        estado = nuevo;
        if (terminado) return parada();
        if (nuevo == AriVoiceController.Estado.SLEEPING) {
            // Leaving a session marks a pending re-arm unless wake is suspended, which keeps the
            // service up until onWakeArmado clears it.
            if (enSesion && !wakeSuspendido) reArmePendiente = true;
            enSesion = false;
            inicioSesion = -1L;
            agotada = false;
            Accion foco = conFoco ? Accion.SOLTAR : Accion.NADA;
            conFoco = false;
            return new Decision(servicio(), Accion.SOLTAR, 0, foco, false);
        }
        if (!enSesion) {
            enSesion = true;
            inicioSesion = ahora;
            agotada = false;
        }
        // For a session started at 0: an event at 1_000_000 gives 90_000 ms, one at 1_750_000
        // gives 50_000 ms, and one at 1_800_000 or later releases the lock and sets agotada until
        // SLEEPING.
        long restante = MAX_SESION_MS - (ahora - inicioSesion);
        if (agotada || restante <= 0) {
            agotada = true;
            return new Decision(servicio(), Accion.SOLTAR, 0, Accion.NADA, false);
        }
        return new Decision(servicio(), Accion.ADQUIRIR,
                Math.min(TRAMO_MS, restante), Accion.NADA, false);
    }

    synchronized boolean onFocoResultado(int resultado) {
        // A grant that arrives while interrupted or after terminar is not counted as held.
        if (terminado || interrumpido) {
            conFoco = false;
            return false;
        }
        if (resultado == FOCO_CONCEDIDO) {
            conFoco = true;
            return true;
        }
        conFoco = false;
        focoDenegado++;
        return false;
    }

    synchronized Decision onFocoPerdido(Perdida clase) {
        if (terminado) return parada();
        if (clase == Perdida.BAJAR_VOLUMEN) {
            focoBajarVolumen++;
            return soloServicio();
        }
        focoPerdidas++;
        boolean pausaRecordar = enSesion;
        interrumpido = true;
        // Only a permanent loss with focus held releases focus; a transient loss just marks focus
        // lost.
        Accion stop = clase == Perdida.PERMANENTE && conFoco ? Accion.SOLTAR : Accion.NADA;
        conFoco = false;
        return new Decision(servicio(), Accion.NADA, 0, stop, pausaRecordar);
    }

    synchronized Decision onWakeSuspendido(boolean nuevo) {
        if (terminado) return parada();
        wakeSuspendido = nuevo;
        if (nuevo) reArmePendiente = false;
        return soloServicio();
    }

    synchronized boolean wakeSuspendido() { return wakeSuspendido; }

    synchronized Decision onInterrupcionTerminada() {
        if (terminado) return parada();
        interrumpido = false;
        return soloServicio();
    }

    synchronized Decision onEsperandoWeb(boolean nuevo) {
        if (terminado) return parada();
        esperandoWeb = nuevo;
        return soloServicio();
    }

    synchronized Decision terminar() {
        // Nothing resets terminado, so the policy stays stopped for the life of the object.
        terminado = true;
        interrumpido = false;
        esperandoWeb = false;
        reArmePendiente = false;
        wakeArmado = false;
        return parada();
    }
}
