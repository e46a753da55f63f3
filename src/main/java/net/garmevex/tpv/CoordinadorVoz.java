/*
 * Coordinates wake-word listening and voice sessions with the web link and audio focus. Link
 * events go to PoliticaVozFondo, and its decisions are applied to Fondo, sometimes closing the
 * voice session. permitirSesion grants a session only while wake is allowed and focus is obtained.
 * A focus loss suspends wake, records the likely cause and may start 2-second polling on Hilo,
 * which asks for focus again after two consecutive free polls. Recovery then resumes wake if it
 * was active before. Generation counters make stale delayed tasks and focus callbacks do nothing,
 * and terminar shuts everything down once.
 */
package net.garmevex.tpv;

final class CoordinadorVoz implements EnlaceWeb.Observador, AriVoiceController.GuardiaSesion {
    /**
     * How long the policy stays in its waiting-for-web state after the current renderer is lost.
     */
    static final long ESPERA_WEB_MS = 60000L;
    static final long SONDEO_MS = 2000L;
    /**
     * Number of consecutive polls that must find audio free before focus is requested again.
     */
    static final int SONDEOS_LIBRE = 2;

    /**
     * These focus-change codes arrive through OyenteFoco.onCambio and have the same values as
     * Android's AudioManager focus-change constants.
     */
    static final int GAIN = 1;
    static final int LOSS = -1;
    static final int LOSS_TRANSIENT = -2;
    static final int LOSS_TRANSIENT_CAN_DUCK = -3;

    interface Voz {
        void suspender(boolean parar);

        AriVoiceController.Estado estado();

        boolean wakeArmado();

        void startWake();

        void stopWake();

        void closeSession();

        void liberar();
    }

    interface Fondo {
        int pedirFoco(OyenteFoco oyente);

        void soltarFoco();

        boolean audioOcupado();

        boolean audioLibre();

        void aplicar(PoliticaVozFondo.Decision decision);

        void detener();
    }

    interface OyenteFoco {
        void onCambio(int cambio);
    }

    interface Hilo {
        void post(Runnable tarea);

        void postDelayed(Runnable tarea, long retardoMs);
    }

    interface Reloj {
        long ahora();
    }

    final EnlaceWeb enlace;
    final PoliticaVozFondo politica;
    private final Voz voz;
    private final Fondo fondo;
    private final Hilo hilo;
    private final Reloj reloj;

    /**
     * volatile because it is read without the lock, including from tasks posted to Hilo.
     */
    private volatile boolean terminando = false;
    /**
     * Whether wake was armed or a session was running when the current interruption began, so
     * recovery knows whether to restart wake.
     */
    private boolean wakeAntesDeInterrupcion = false;
    private int libresSeguidos = 0;
    /**
     * Raising either generation invalidates every pending poll or wait-timeout task scheduled
     * under the old value.
     */
    private int generacionSondeo = 0;
    private int generacionEspera = 0;

    private int rendererPerdidos = 0;
    private int interrupciones = 0;
    private int reanudaciones = 0;
    private int sesionesDenegadas = 0;
    /**
     * focoGen counts focus requests, and focoVivo holds the generation of the live request, or 0
     * when there is none.
     */
    private int focoGen = 0;
    private int focoVivo = 0;
    private int focoCallbacksViejos = 0;
    private int sondasFoco = 0;
    private Causa causa = Causa.NINGUNA;

    enum Causa { NINGUNA, TELEFONIA, OTRA_APP }

    CoordinadorVoz(EnlaceWeb enlace,
                   PoliticaVozFondo politica,
                   Voz voz,
                   Fondo fondo,
                   Hilo hilo,
                   Reloj reloj) {
        this.enlace = enlace;
        this.politica = politica;
        this.voz = voz;
        this.fondo = fondo;
        this.hilo = hilo;
        this.reloj = reloj;
        enlace.setObservador(this);
        enlace.setSinWeb(this::alQuedarSinWeb);
    }

    synchronized int rendererPerdidos() {
        return rendererPerdidos;
    }

    synchronized int interrupciones() {
        return interrupciones;
    }

    synchronized int reanudaciones() {
        return reanudaciones;
    }

    synchronized int sesionesDenegadas() {
        return sesionesDenegadas;
    }

    synchronized int focoCallbacksViejos() {
        return focoCallbacksViejos;
    }

    synchronized int sondasFoco() {
        return sondasFoco;
    }

    synchronized Causa causa() {
        return causa;
    }

    synchronized boolean peticionFocoViva() {
        return focoVivo != 0;
    }

    boolean terminando() {
        return terminando;
    }

    /**
     * Skips null decisions and runs nothing once terminating. A SOLTAR decision clears focoVivo,
     * so later callbacks from that request are treated as stale.
     */
    private void aplicar(PoliticaVozFondo.Decision d) {
        if (d == null) {
            return;
        }
        if (terminando) {
            return;
        }
        if (d.foco == PoliticaVozFondo.Accion.SOLTAR) {
            synchronized (this) {
                focoVivo = 0;
            }
        }
        fondo.aplicar(d);
        if (d.cerrarSesion) {
            voz.closeSession();
        }
    }

    private void suspender(boolean parar) {
        voz.suspender(parar);
        aplicar(politica.onWakeSuspendido(parar));
    }

    private boolean wakePermitido() {
        return !terminando && enlace.conectado() && !politica.interrumpido();
    }

    @Override
    public void onEstado(AriVoiceController.Estado estado) {
        if (terminando) {
            return;
        }
        aplicar(politica.onEstado(estado, reloj.ahora()));
    }

    @Override
    public void onWakeArmado(boolean armado) {
        if (terminando) {
            return;
        }
        aplicar(politica.onWakeArmado(armado));
    }

    /**
     * Attaching a listener re-evaluates suspension, leaving wake suspended unless it is currently
     * allowed.
     */
    void conectarWeb(AriVoiceController.Oyente oyente) {
        if (terminando) {
            return;
        }
        enlace.enganchar(oyente);
        suspender(!wakePermitido());
    }

    void desconectarWeb(AriVoiceController.Oyente oyente) {
        enlace.desenganchar(oyente);
    }

    /**
     * Every loss is counted, but only the current receiver's loss enters the waiting state. A
     * newer loss or terminar raises generacionEspera, so an older 60-second timeout then does
     * nothing.
     */
    void rendererPerdido(AriVoiceController.Oyente oyente) {
        if (terminando) {
            return;
        }
        synchronized (this) {
            rendererPerdidos++;
        }
        if (!enlace.esReceptor(oyente)) {
            return;
        }
        aplicar(politica.onEsperandoWeb(true));
        enlace.desenganchar(oyente);
        final int gen = ++generacionEspera;
        hilo.postDelayed(() -> {
            if (terminando || gen != generacionEspera) {
                return;
            }
            aplicar(politica.onEsperandoWeb(false));
        }, ESPERA_WEB_MS);
    }

    /**
     * Registered with the link as its no-web callback, it suspends and stops wake and closes any
     * session.
     */
    private void alQuedarSinWeb() {
        suspender(true);
        voz.closeSession();
        voz.stopWake();
    }

    /**
     * The generation is captured in the callback so onFocoCambio can match it against focoVivo and
     * ignore callbacks from earlier requests.
     */
    private int pedirFocoConGeneracion() {
        final int gen;
        synchronized (this) {
            gen = focoGen + 1;
            focoGen = gen;
            focoVivo = gen;
        }
        int r = 0;
        try {
            // An exception leaves r at 0. Any result other than FOCO_CONCEDIDO releases the
            // request, so focoVivo returns to 0.
            r = fondo.pedirFoco(cambio -> onFocoCambio(gen, cambio));
        } catch (Exception ignorada) {
        }
        if (r != PoliticaVozFondo.FOCO_CONCEDIDO) {
            soltarPeticion();
        }
        return r;
    }

    /**
     * focoVivo is cleared before releasing, so a callback arriving during the release already
     * counts as stale.
     */
    private void soltarPeticion() {
        synchronized (this) {
            focoVivo = 0;
        }
        try {
            fondo.soltarFoco();
        } catch (Exception ignorada) {
        }
    }

    /**
     * Counts a denial both when wake is not allowed and when the policy rejects the focus result.
     */
    @Override
    public boolean permitirSesion() {
        if (!wakePermitido()) {
            synchronized (this) {
                sesionesDenegadas++;
            }
            return false;
        }
        int r = pedirFocoConGeneracion();
        if (politica.onFocoResultado(r)) {
            return true;
        }
        synchronized (this) {
            sesionesDenegadas++;
        }
        return false;
    }

    void onFocoCambio(int generacion, int cambio) {
        synchronized (this) {
            // Generation 0 never matches a live request, and a callback from any earlier request
            // is counted as stale and ignored.
            if (terminando || generacion == 0 || generacion != focoVivo) {
                focoCallbacksViejos++;
                return;
            }
        }
        if (cambio == GAIN) {
            alRecuperarFoco();
            return;
        }
        PoliticaVozFondo.Perdida p = null;
        if (cambio == LOSS_TRANSIENT_CAN_DUCK) {
            p = PoliticaVozFondo.Perdida.BAJAR_VOLUMEN;
        } else if (cambio == LOSS_TRANSIENT) {
            p = PoliticaVozFondo.Perdida.TRANSITORIA;
        } else if (cambio == LOSS) {
            p = PoliticaVozFondo.Perdida.PERMANENTE;
        }
        // Unknown change codes are ignored.
        if (p == null) {
            return;
        }
        // Both values are taken before onFocoPerdido updates the policy, so the first loss of an
        // interruption can be told apart from later ones.
        final boolean yaAntes = politica.interrumpido();
        final boolean wakeActivo = voz.wakeArmado()
                || voz.estado() != AriVoiceController.Estado.SLEEPING;
        boolean libre = false;
        try {
            libre = fondo.audioLibre();
        } catch (Exception ignorada) {
        }
        PoliticaVozFondo.Decision d = politica.onFocoPerdido(p);
        // Ducking only applies the decision: no interruption is counted and wake is not suspended
        // or stopped.
        if (p == PoliticaVozFondo.Perdida.BAJAR_VOLUMEN) {
            aplicar(d);
            return;
        }
        synchronized (this) {
            // The cause is set to OTRA_APP only on the first loss, but is raised to TELEFONIA
            // whenever audio is not free.
            if (!yaAntes) {
                interrupciones++;
                wakeAntesDeInterrupcion = wakeActivo;
                causa = Causa.OTRA_APP;
            }
            if (!libre) {
                causa = Causa.TELEFONIA;
            }
            libresSeguidos = 0;
        }
        enlace.vetarSesionActual();
        suspender(true);
        aplicar(d);
        voz.stopWake();
        // After a permanent loss the request is released, which zeroes focoVivo and makes
        // necesitaSondeo true.
        if (p == PoliticaVozFondo.Perdida.PERMANENTE) {
            soltarPeticion();
        }
        if (necesitaSondeo()) {
            programarSondeo();
        }
    }

    /**
     * Polling is needed when no live request remains to deliver a GAIN callback, or when the cause
     * is telephony.
     */
    private synchronized boolean necesitaSondeo() {
        return causa == Causa.TELEFONIA || focoVivo == 0;
    }

    /**
     * Each call raises the generation, so only the most recently scheduled poll runs.
     */
    private void programarSondeo() {
        final int gen;
        synchronized (this) {
            gen = ++generacionSondeo;
        }
        hilo.postDelayed(() -> {
            synchronized (this) {
                if (gen != generacionSondeo) {
                    return;
                }
            }
            sondear();
        }, SONDEO_MS);
    }

    private void sondear() {
        if (terminando || !politica.interrumpido()) {
            return;
        }
        boolean libre = false;
        try {
            libre = fondo.audioLibre();
        } catch (Exception ignorada) {
        }
        // Defaults to busy, so an exception never counts as a free poll.
        boolean otro = true;
        try {
            otro = fondo.audioOcupado();
        } catch (Exception ignorada) {
        }
        boolean confirmado;
        synchronized (this) {
            if (!libre) {
                causa = Causa.TELEFONIA;
            }
            // Two free polls in a row (about 4 s) confirm; any busy poll resets the count to 0.
            libresSeguidos = (libre && !otro) ? libresSeguidos + 1 : 0;
            confirmado = libresSeguidos >= SONDEOS_LIBRE;
        }
        if (!confirmado) {
            programarSondeo();
            return;
        }
        synchronized (this) {
            sondasFoco++;
            libresSeguidos = 0;
        }
        int r = pedirFocoConGeneracion();
        if (r == PoliticaVozFondo.FOCO_CONCEDIDO) {
            alRecuperarFoco();
            return;
        }
        // A refused request has already been released by pedirFocoConGeneracion, so polling simply
        // continues.
        programarSondeo();
    }

    private void alRecuperarFoco() {
        if (terminando || !politica.interrumpido()) {
            return;
        }
        boolean libre = false;
        try {
            libre = fondo.audioLibre();
        } catch (Exception ignorada) {
        }
        // The interruption stays active while audio is not free; polling ends it once it is.
        if (!libre) {
            synchronized (this) {
                causa = Causa.TELEFONIA;
            }
            programarSondeo();
            return;
        }
        final boolean reanudarWake;
        synchronized (this) {
            // Raising the poll generation cancels any pending poll.
            generacionSondeo++;
            libresSeguidos = 0;
            reanudaciones++;
            reanudarWake = wakeAntesDeInterrupcion;
            wakeAntesDeInterrupcion = false;
            causa = Causa.NINGUNA;
        }
        soltarPeticion();
        aplicar(politica.onInterrupcionTerminada());
        suspender(!wakePermitido());
        // Wake restarts only if it was active before the interruption and is still allowed after
        // the suspension update.
        if (reanudarWake && wakePermitido()) {
            voz.startWake();
        }
    }

    void terminar() {
        if (terminando) {
            return;
        }
        // The decision is taken before terminando is set, and fondo.aplicar is called directly
        // because aplicar ignores everything once terminating.
        PoliticaVozFondo.Decision d = politica.terminar();
        terminando = true;
        enlace.clausurar();
        synchronized (this) {
            // Raising both generations cancels pending polls and wait timeouts, and zeroing
            // focoVivo makes any late focus callback stale.
            generacionSondeo++;
            generacionEspera++;
            focoVivo = 0;
        }
        suspender(true);
        fondo.aplicar(d);
        try {
            voz.liberar();
        } catch (Exception ignorada) {
        }
        // Focus release and Fondo shutdown are posted to Hilo rather than run inline.
        hilo.post(() -> {
            try {
                fondo.soltarFoco();
            } catch (Exception ignorada) {
            }
            fondo.detener();
        });
    }
}
