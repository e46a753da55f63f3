package net.garmevex.tpv;

import org.json.JSONObject;

/**
 * Máquina de estados de la ruta de audio de Ari: por el comandero o por el pinganillo
 * (auricular Bluetooth). Los avisos del sistema le entran como eventos y cada decisión
 * se toma en evaluar(), sin Android. Los temporizadores comprueban gen (o genDesarme):
 * uno programado en una vuelta anterior llega caducado y no hace nada.
 */
final class RutaAudio {

    enum Ruta { COMANDERO, PINGANILLO }

    enum Fase { REPOSO, SIN_PERMISO, SIN_AURICULAR, CONECTANDO, PINGANILLO, REINTENTO, TERMINADA }

    /** Cuándo se PIDE el pinganillo. */
    enum Politica {
        /** Cualquier actividad arma la ruta. */
        MIENTRAS_ARMADA,
        /** Solo arma la ruta la actividad de la propia sesión. */
        SOLO_EN_SESION
    }

    static final long ESPERA_CANAL_MS = 15_000L;
    static final long[] REINTENTO_MS = {2_000L, 5_000L, 15_000L, 30_000L};
    /** Espera antes de desarmar, por si la actividad vuelve enseguida. */
    static final long GRACIA_DESARME_MS = 3_000L;
    static final Politica POLITICA = Politica.MIENTRAS_ARMADA;

    interface Audio {
        /** Conmuta el audio a la ruta dada. */
        void aplicar(Ruta ruta);
        boolean abrirCanal();
        /** Nombre del auricular conectado, o null si no hay. */
        String auricular();
        boolean permiso();
        void cerrarCanal();
        long ahora();
        /** Aviso de que el audio vuelve al comandero. */
        void aviso();
        /** Ejecuta la tarea pasado el tiempo dado. */
        void despues(Runnable tarea, long milisegundos);
    }

    private final Audio audio;
    private final Politica politica;

    private volatile Fase fase = Fase.REPOSO;
    private volatile Ruta ruta = Ruta.COMANDERO;
    private volatile String nombre = null;
    private volatile boolean permisoOk = true;

    /** ¿Alguien necesita la ruta ahora? */
    private boolean quiere = false;
    /** La ruta está armada; solo lo cambia armada(). */
    private boolean armada = false;
    private boolean canalPedido = false;
    private boolean canalAbierto = false;
    private boolean enReintento = false;
    private boolean terminada = false;

    private int gen = 0;
    private int genDesarme = 0;
    private int fallos = 0;
    private volatile int aperturas = 0;
    private volatile int abiertos = 0;
    private volatile int caidas = 0;
    private volatile int esperasAgotadas = 0;
    private volatile int rechazos = 0;
    private volatile int reintentos = 0;
    private volatile int avisos = 0;
    private volatile int conmutaciones = 0;
    private volatile int desconexiones = 0;

    RutaAudio(Audio audio, Politica politica) {
        this.audio = audio;
        this.politica = politica;
    }

    RutaAudio(Audio audio) {
        this(audio, POLITICA);
    }

    Ruta ruta() { return ruta; }
    Fase fase() { return fase; }
    Politica politica() { return politica; }
    boolean pinganillo() { return ruta == Ruta.PINGANILLO; }

    /**
     * Un consumidor declara actividad. Con MIENTRAS_ARMADA cuenta cualquiera de las dos;
     * con SOLO_EN_SESION solo la de la sesión.
     */
    void actividad(boolean alguna, boolean vozContextoSesion) {
        // Under SOLO_EN_SESION, activity outside the session has no effect. Under MIENTRAS_ARMADA,
        // either kind arms the route.
        armada(politica == Politica.MIENTRAS_ARMADA ? (alguna || vozContextoSesion) : vozContextoSesion);
    }

    void armada(boolean pedida) {
        if (terminada) return;
        quiere = pedida;
        // Every call, including one with pedida=true, invalidates any pending disarm timer. For
        // example, armada(false) at t=0 and armada(true) at t=1 s means the timer at t=3 s finds g
        // stale, and the route stays armed.
        int g = ++genDesarme;
        if (pedida) {
            // Asking again while already armed does not evaluate again.
            if (!armada) {
                armada = true;
                evaluar();
            }
        } else if (armada) {
            audio.despues(() -> {
                // The timer also checks quiere, so a request that came back during the grace
                // period keeps the route armed.
                if (!terminada && g == genDesarme && !quiere) {
                    armada = false;
                    evaluar();
                }
            }, GRACIA_DESARME_MS);
        }
    }

    /** Entraron o salieron dispositivos de audio. */
    void dispositivos() {
        if (!terminada) evaluar();
    }

    /** Cambió el permiso de Bluetooth. */
    void permisoCambiado() {
        if (!terminada) evaluar();
    }

    /** El canal pedido se abrió. */
    void canalAbierto() {
        // Ignores an open that was never requested and a repeated open notice.
        if (terminada || !canalPedido || canalAbierto) return;
        canalAbierto = true;
        abiertos++;
        fallos = 0;
        // Bumping gen makes the pending ESPERA_CANAL_MS timer from pedirCanal() stale.
        gen++;
        evaluar();
    }

    /** El canal se cayó o se rechazó: se vuelve al comandero y, si sigue habiendo auricular, se reintenta. */
    void canalCaido() {
        if (terminada || !(canalPedido || canalAbierto)) return;
        // Being on PINGANILLO means the channel had actually been in use, which counts as a drop
        // and gets a notice. Failing while still connecting counts as a rejection and gets no
        // notice.
        boolean sesionSca = (ruta == Ruta.PINGANILLO);
        if (sesionSca) caidas++; else rechazos++;
        canalPedido = false;
        canalAbierto = false;
        audio.cerrarCanal();
        ponerRuta(Ruta.COMANDERO);
        if (sesionSca) avisar();
        // Reintentar contra una desconexión sería no soltar jamás.
        if (armada && permisoOk && audio.auricular() != null) programarReintento();
        else evaluar();
    }

    /** La máquina no vuelve a tocar el audio. */
    void terminar() {
        // terminar() can be called more than once. After it, every entry point returns early.
        if (terminada) return;
        soltar(false);
        terminada = true;
        fase = Fase.TERMINADA;
    }

    // ─── el reconciliador ────────────────────────────────────────────

    private void evaluar() {
        if (terminada) return;
        if (!armada) {
            soltar(false);
            fase = Fase.REPOSO;
            return;
        }
        // Kept for diag() and for the retry decision in canalCaido().
        permisoOk = audio.permiso();
        if (!permisoOk) {
            soltar(false);
            nombre = null;
            fase = Fase.SIN_PERMISO;
            return;
        }
        String conNombre = audio.auricular();
        if (conNombre == null) {
            if (nombre != null) desconexiones++;
            nombre = null;
            // Notifies only if the headset disappeared while audio was going through it.
            soltar(ruta == Ruta.PINGANILLO);
            fallos = 0; // al volver el auricular se empieza desde cero
            fase = Fase.SIN_AURICULAR;
            return;
        }
        nombre = conNombre;
        if (canalAbierto) {
            fase = Fase.PINGANILLO;
            ponerRuta(Ruta.PINGANILLO);
            return;
        }
        // While a request or a retry timer is pending, nothing is done here. That timer calls
        // evaluar() again itself.
        if (!canalPedido && !enReintento) pedirCanal();
    }

    private void pedirCanal() {
        canalPedido = true;
        fase = Fase.CONECTANDO;
        aperturas++;
        // Captured so that a later gen++ from canalAbierto(), soltar() or another retry turns this
        // timer into a no-op.
        int g = ++gen;
        boolean ok;
        try {
            ok = audio.abrirCanal();
        } catch (RuntimeException e) {
            ok = false;
        }
        if (!ok) {
            rechazos++;
            canalPedido = false;
            programarReintento();
            return;
        }
        // Sin este reloj, CONECTANDO no acabaría nunca si el canal no llega a abrirse.
        audio.despues(() -> {
            if (terminada || g != gen || !canalPedido || canalAbierto) return;
            esperasAgotadas++;
            canalPedido = false;
            audio.cerrarCanal();
            programarReintento();
        }, ESPERA_CANAL_MS);
    }

    private void programarReintento() {
        enReintento = true;
        fase = Fase.REINTENTO;
        // Backoff: fallos 0 waits 2 s, 1 waits 5 s, 2 waits 15 s, and 3 or more wait 30 s. It goes
        // back to the start when the channel opens or the headset goes away.
        long espera = REINTENTO_MS[Math.min(fallos, REINTENTO_MS.length - 1)];
        fallos++;
        reintentos++;
        // Also invalidates any channel wait timer still pending.
        int g = ++gen;
        audio.despues(() -> {
            if (terminada || g != gen || !enReintento) return;
            enReintento = false;
            evaluar();
        }, espera);
    }

    /**
     * Cierra el canal y vuelve al comandero. Con avisa=true, se avisa solo si se estaba en
     * PINGANILLO.
     */
    private void soltar(boolean avisa) {
        boolean habiaSca = (ruta == Ruta.PINGANILLO);
        // cerrarCanal() is called only if a channel was requested or is open.
        if (canalPedido || canalAbierto) audio.cerrarCanal();
        canalPedido = false;
        canalAbierto = false;
        enReintento = false;
        // Cancels any pending wait or retry timer.
        gen++;
        ponerRuta(Ruta.COMANDERO);
        if (avisa && habiaSca) avisar();
    }

    private void ponerRuta(Ruta destino) {
        // aplicar() runs only on a real change, so conmutaciones counts actual switches.
        if (ruta == destino) return;
        ruta = destino;
        conmutaciones++;
        audio.aplicar(destino);
    }

    private void avisar() {
        avisos++;
        try {
            // A failing notice must not stop the state change that triggered it.
            audio.aviso();
        } catch (RuntimeException ignored) { }
    }

    // ─── diagnóstico ─────────────────────────────────────────────────

    /** El bloque de audio del panel de diagnóstico. */
    void diag(JSONObject root) {
        try {
            root.put("audio_ruta", ruta == Ruta.PINGANILLO ? "pinganillo" : "comandero");
            // Read once from the volatile field, so the check and the value put into the JSON
            // agree.
            String nombre = this.nombre;
            root.put("audio_dispositivo", (permisoOk && nombre != null && !nombre.isEmpty())
                ? nombre : JSONObject.NULL);
            JSONObject p = new JSONObject();
            p.put("fase", fase.name());
            p.put("politica", politica.name());
            p.put("permiso_bt", permisoOk ? "CONCEDIDO" : "DENEGADO");
            p.put("aviso", permisoOk ? JSONObject.NULL
                : "sin permiso de Bluetooth: Ari usa el micro y el altavoz del comandero");
            p.put("auricular", nombre != null);
            p.put("canal_abierto", canalAbierto);
            p.put("aperturas", aperturas);
            p.put("abiertos", abiertos);
            p.put("caidas", caidas);
            p.put("esperas_agotadas", esperasAgotadas);
            p.put("rechazos", rechazos);
            p.put("reintentos", reintentos);
            p.put("avisos", avisos);
            p.put("conmutaciones", conmutaciones);
            p.put("desconexiones", desconexiones);
            root.put("pinganillo", p);
        } catch (Exception ignored) { }
    }

    int avisos() { return avisos; }
    int caidas() { return caidas; }
    int aperturas() { return aperturas; }
    int reintentos() { return reintentos; }
}
