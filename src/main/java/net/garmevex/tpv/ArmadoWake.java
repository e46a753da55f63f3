package net.garmevex.tpv;

import org.json.JSONObject;

/**
 * Reintentos de ARMADO para "Oye Ari".
 *
 * Tras un fallo de micrófono el rearme se hace tras soltar el micro (trasSoltarMicro),
 * con backoff según BACKOFF_MS; agotados los reintentos, pasa a un reintento lento cada
 * LENTO_MS. Vigilado por `generacion` (un reintento de un arranque viejo no puede
 * sobrevivir) y `quiere` (parar() lo cancela).
 */
final class ArmadoWake {
    static final long CONFIRMA_MS = 1000;
    /**
     * Five retries add up to 4650 ms of waits before slow mode starts.
     */
    static final long[] BACKOFF_MS = {150, 300, 600, 1200, 2400};
    static final int MAX_REINTENTOS = BACKOFF_MS.length;
    static final long LENTO_MS = 5000;
    static final long ESTABLE_MS = 5000;

    interface Puertos {
        boolean puedeArmar();
        void armado(boolean escuchando);
        void pararMotor();
        void arrancarMotor(int gen);   // arrancar el motor, marcado con gen
        void trasSoltarMicro(Runnable r); // ejecutar tras liberar el micrófono
        void despues(Runnable r, long ms);
        long ahora();

        // Se agotó el backoff; recibe el código de fallo.
        void agotado(String detalle);
    }

    private final Puertos p;

    // estado
    private int generacion = 0;
    private boolean quiere = false;
    private int fallos = 0;
    private long tListo = -1;
    private boolean lento = false;

    // contadores
    private int armados = 0, reintentos = 0, descartados = 0, agotados = 0, lentos = 0;

    ArmadoWake(Puertos p) {
        this.p = p;
    }

    int generacion() { return generacion; }
    boolean quiere() { return quiere; }
    int fallos() { return fallos; }
    int armados() { return armados; }
    int reintentos() { return reintentos; }
    int descartados() { return descartados; }
    int agotados() { return agotados; }
    int lentos() { return lentos; }
    boolean enLento() { return lento; }

    /** Intento de arranque. Sube la generación y deja el motor armándose. */
    int pedir() {
        // Returns -1 and changes no state when arming is not allowed.
        if (!p.puedeArmar()) return -1;
        quiere = true;
        fallos = 0; tListo = -1;
        lento = false;
        // The new generation makes every callback scheduled by an earlier arranque stale.
        final int gen = ++generacion;
        p.armado(true);
        p.trasSoltarMicro(() -> armarSiVigente(gen));
        return gen;
    }

    /** Parada explícita. CANCELA todo reintento pendiente: quiere=false y una
     *  generación nueva invalidan cada tic pendiente. */
    void parar() {
        quiere = false; lento = false; generacion++; fallos = 0;
        p.pararMotor();
        p.armado(false);
    }

    /** La sesión de voz toma el control: cancela los reintentos sin parar el motor. */
    void sesion() {
        // Unlike parar(), this leaves the engine running and does not call armado(false).
        quiere = false; lento = false; generacion++; fallos = 0;
    }

    /** Vigencia por generación: nada de un arranque viejo se ejecuta. */
    boolean vigente(int gen) {
        return quiere && gen == generacion;
    }

    /** Arranca el motor si la generación sigue vigente; si no, cuenta un descarte. */
    private void armarSiVigente(int gen) {
        // puedeArmar() is checked again when the callback runs, since conditions can change during
        // the wait.
        if (vigente(gen) && p.puedeArmar()) { armados++; p.arrancarMotor(gen); }
        else descartados++;
    }

    // --- lado nativo ---

    /** El motor confirmó el micro vivo: anota el instante. En modo lento, si sigue
     *  estable CONFIRMA_MS, sale del modo lento. */
    void listo(final int gen) {
        if (!vigente(gen)) return;
        final long t = p.ahora();
        tListo = t;
        if (lento) {
            p.despues(() -> {
                // tListo == t proves that no newer listo() or failure (which resets tListo to -1)
                // happened during the wait.
                if (vigente(gen) && lento && tListo == t) {
                    lento = false; fallos = 0;
                    p.armado(true);
                }
            }, CONFIRMA_MS);
        }
    }

    /** ¿El código de fallo del motor es un fallo de MICRÓFONO? Solo esos se reintentan. */
    static boolean esFalloMicro(String code) {
        return code != null && code.startsWith("MIC_");
    }

    /** El micro no se pudo armar: reintenta con backoff o, agotado, en modo lento.
     *  false = generación no vigente o código que no es de micro. */
    boolean falloMicro(final int gen, String code) {
        if (!vigente(gen) || !esFalloMicro(code)) return false;
        // A microphone that stayed up for ESTABLE_MS resets the streak and leaves slow mode. For
        // example, listo at 10000 and a failure at 16000 gives 6000 ≥ 5000.
        if (tListo >= 0 && p.ahora() - tListo >= ESTABLE_MS) { fallos = 0; lento = false; }
        tListo = -1;
        if (lento || fallos >= MAX_REINTENTOS) {
            // agotado() is reported only once, on entry into slow mode.
            if (!lento) { agotados++; lento = true; p.armado(false); p.agotado(code); }
            lentos++;
            p.despues(() -> {
                if (vigente(gen) && lento) p.trasSoltarMicro(() -> armarSiVigente(gen));
                else descartados++;
            }, LENTO_MS);
            return true;
        }
        // fallos indexes the table before it is incremented. It is always 0..4 here because 5
        // sends execution to slow mode.
        final long d = BACKOFF_MS[fallos++];
        reintentos++;
        p.despues(() -> {
            if (!vigente(gen)) { descartados++; return; }
            p.trasSoltarMicro(() -> armarSiVigente(gen));
        }, d);
        return true;
    }

    JSONObject diag() {
        JSONObject j = new JSONObject();
        try {
            j.put("wake_arm_generation", generacion);
            j.put("wake_arm_wanted", quiere);
            j.put("wake_arm_count", armados);
            j.put("wake_mic_retries", reintentos);
            j.put("wake_mic_retry_streak", fallos);
            j.put("wake_arm_stale", descartados);
            j.put("wake_mic_gave_up", agotados);
            j.put("wake_mic_slow_retry", lento);
            j.put("wake_mic_slow_retries", lentos);
        } catch (Exception ignored) {}
        return j;
    }
}
