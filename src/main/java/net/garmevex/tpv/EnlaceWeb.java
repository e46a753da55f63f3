package net.garmevex.tpv;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Puente entre el controlador de voz y la web: reenvía los eventos al único
 * receptor enganchado, filtra los de sesiones vetadas y revalida los comandos
 * y las peticiones de TTS contra el receptor y la generación vigentes.
 *
 * Concurrencia: el estado se protege con el candado del propio objeto; los
 * receptores, observadores y el aviso sin-web se llaman fuera de él, salvo
 * en ejecutarSiAutorizado.
 *
 * Distingue "nadie escucha" (eventosSinWeb) de "sesión vetada"
 * (eventosVetados) con contadores distintos.
 */
final class EnlaceWeb implements AriVoiceController.Oyente {

    private AriVoiceController.Oyente receptor = null;
    private Observador observador = null;
    private Runnable sinWeb = null;        // aviso cuando un evento no tiene receptor

    private int enganches = 0;             // enganches aceptados, en total
    private int sustituciones = 0;         // enganches que sustituyeron a otro receptor
    private int desenganchesIgnorados = 0; // desenganches de quien no es el receptor
    private int eventosSinWeb = 0;         // eventos que no hallaron receptor
    private int eventosVetados = 0;        // eventos descartados por sesión vetada
    private String sesionActual = null;    // última sesión vista no vetada
    /**
     * A FIFO of at most MAX_VETADAS entries. Once a session drops out of it, it is accepted again.
     */
    private final ArrayDeque<String> vetadas = new ArrayDeque<>();
    private static final int MAX_VETADAS = 16;
    /**
     * Raised by enganchar, desenganchar and clausurar. Any command or TTS request stamped with an
     * older value becomes stale.
     */
    private int generacion = 0;
    private int comandosViejos = 0;
    private int comandosAutorizados = 0;
    private final LinkedHashMap<String, PedidoTts> tts = new LinkedHashMap<>();
    private long contadorNativo = 0L;
    private int ttsDescartados = 0;
    private int ttsPedidosDescartados = 0;
    private static final int MAX_TTS = 64;
    private boolean clausurado = false;

    interface Observador {
        void onEstado(AriVoiceController.Estado estado);
        void onWakeArmado(boolean armado);
    }

    synchronized void setObservador(Observador obs) { this.observador = obs; }

    /** Qué hacer cuando un evento no tiene receptor. */
    synchronized void setSinWeb(Runnable aviso) { this.sinWeb = aviso; }

    /** Cierre definitivo: suelta el receptor, cambia de generación, veta la
     *  sesión actual y olvida los TTS en curso. */
    synchronized void clausurar() {
        // Nothing clears this flag. After it, enganchar always fails, and sinWeb is not called.
        clausurado = true;
        receptor = null;
        generacion++;
        vetarSesionActualLocked();
        tts.clear();
    }

    synchronized boolean clausurado() { return clausurado; }

    /**
     * Engancha un receptor nuevo. Siempre gana el que llega; la sustitución de
     * otro receptor se cuenta. Devuelve false si está clausurado, si el oyente
     * es null o si ya era el receptor.
     */
    synchronized boolean enganchar(AriVoiceController.Oyente oyente) {
        // Re-hooking the current receptor does not raise the generation, so its pending requests
        // stay valid.
        if (clausurado || oyente == null || oyente == receptor) return false;
        if (receptor != null) sustituciones++;
        receptor = oyente;
        enganches++;
        generacion++;
        return true;
    }

    /**
     * Desengancha solo si quien lo pide es el receptor actual; si no, se cuenta
     * como ignorado y no cambia nada.
     */
    boolean desenganchar(AriVoiceController.Oyente oyente) {
        Runnable aviso;
        synchronized (this) {
            // After clausurar the receptor is null, so every non-null caller lands here.
            if (oyente == null || oyente != receptor) {
                desenganchesIgnorados++;
                return false;   // el desenganche de quien ya no es receptor no rompe nada
            }
            receptor = null;
            generacion++;
            vetarSesionActualLocked();
            aviso = sinWeb;
        }
        // Runs outside the lock; exceptions from the notice are swallowed.
        if (aviso != null) try { aviso.run(); } catch (Exception ignore) {}
        return true;
    }

    synchronized boolean conectado() { return receptor != null; }

    /** Si el oyente dado es el receptor actual. */
    synchronized boolean esReceptor(AriVoiceController.Oyente oyente) {
        return oyente != null && oyente == receptor;
    }

    synchronized int enganches() { return enganches; }
    synchronized int sustituciones() { return sustituciones; }
    synchronized int desenganchesIgnorados() { return desenganchesIgnorados; }
    synchronized int eventosSinWeb() { return eventosSinWeb; }
    synchronized int eventosVetados() { return eventosVetados; }
    synchronized int ttsDescartados() { return ttsDescartados; }
    synchronized int ttsPedidosDescartados() { return ttsPedidosDescartados; }
    synchronized int comandosViejos() { return comandosViejos; }
    synchronized int comandosAutorizados() { return comandosAutorizados; }
    synchronized int ttsEnCurso() { return tts.size(); }
    synchronized int generacion() { return generacion; }
    synchronized String sesionActual() { return sesionActual; }

    synchronized boolean vetada(String sesion) {
        return sesion != null && vetadas.contains(sesion);
    }

    /** Veta la sesión actual: sus eventos dejan de llegar a la web. */
    void vetarSesionActual() {
        synchronized (this) {
            vetarSesionActualLocked();
        }
    }

    /** Veta la sesión actual con el candado ya tomado; guarda como mucho
     *  MAX_VETADAS sesiones. No llama al sinWeb. */
    private void vetarSesionActualLocked() {
        // With no current session, nothing is vetoed. sesionActual keeps the vetoed value, so
        // requests taken for it then fail the veto check.
        if (sesionActual == null || vetadas.contains(sesionActual)) return;
        vetadas.addLast(sesionActual);
        while (vetadas.size() > MAX_VETADAS) vetadas.removeFirst();
    }

    /** Devuelve true (y cuenta el evento) si la sesión está vetada; si no, la
     *  recuerda como sesión actual. */
    private boolean filtrar(String sesion) {
        synchronized (this) {
            if (sesion != null && vetadas.contains(sesion)) {
                eventosVetados++;
                return true;
            }
            // A null session passes the filter and leaves sesionActual unchanged.
            if (sesion != null) sesionActual = sesion;
            return false;
        }
    }

    /** El receptor actual, leído bajo el candado. */
    private AriVoiceController.Oyente receptor() {
        synchronized (this) { return receptor; }
    }

    private void sinReceptor() {
        Runnable aviso;
        synchronized (this) {
            eventosSinWeb++;
            aviso = sinWeb;
        }
        if (aviso != null) try { aviso.run(); } catch (Exception ignore) {}
    }

    // ── Oyente: se reenvía al receptor si lo hay ──────────────────────────────
    @Override public void onEstado(AriVoiceController.Estado estado, String sesion) {
        // Estado events are never filtered by a veto and never count as having no web. A vetoed
        // session only fails to become the current one.
        synchronized (this) {
            if (sesion != null && !vetadas.contains(sesion)) sesionActual = sesion;
        }
        Observador obs;
        synchronized (this) { obs = observador; }
        // Observer exceptions are swallowed, but an exception from the receptor reaches the
        // caller.
        if (obs != null) try { obs.onEstado(estado); } catch (Exception ignore) {}
        AriVoiceController.Oyente r = receptor();
        if (r != null) r.onEstado(estado, sesion);
    }
    @Override public void onWake(String sesion, long t0) {
        if (filtrar(sesion)) return;
        AriVoiceController.Oyente r = receptor();
        // Only wake and transcription events count as having no web and raise sinWeb. Errors and
        // voice events are dropped silently.
        if (r == null) { sinReceptor(); return; }
        r.onWake(sesion, t0);
    }
    @Override public void onTranscripcion(String sesion, String texto, String lang, float confianza) {
        onTranscripcion(sesion, texto, lang, confianza, null);
    }
    @Override public void onTranscripcion(String sesion, String texto, String lang, float confianza,
            SttResultado detalle) {
        if (filtrar(sesion)) return;
        AriVoiceController.Oyente r = receptor();
        if (r == null) { sinReceptor(); return; }
        r.onTranscripcion(sesion, texto, lang, confianza, detalle);
    }
    @Override public void onError(String sesion, String fase, String mensaje) {
        if (filtrar(sesion)) return;
        AriVoiceController.Oyente r = receptor();
        if (r != null) r.onError(sesion, fase, mensaje);
    }
    @Override public void onVoz(String sesion, String texto, long tSpeech) {
        if (filtrar(sesion)) return;
        AriVoiceController.Oyente r = receptor();
        if (r != null) r.onVoz(sesion, texto, tSpeech);
    }

    /** Sello de autoridad tomado en una petición de comando. */
    static final class PedidoComando {
        final ComandoWeb tipo;
        final Object origen;
        final int generacion;
        final String sesion;

        PedidoComando(ComandoWeb tipo, Object origen, int generacion, String sesion) {
            this.tipo = tipo;
            this.origen = origen;
            this.generacion = generacion;
            this.sesion = sesion;
        }
    }

    /** Operaciones que la web puede pedir y que se revalidan antes de ejecutar;
     *  las de sesión exigen además que la sesión coincida y no esté vetada. */
    enum ComandoWeb {
        START_WAKE(false),
        STOP_WAKE(false),
        TRIGGER_WAKE(false),
        SET_SPEAKING(true),
        START_LISTENING(true),
        STOP_LISTENING(true),
        CLOSE_SESSION(true),
        SET_STT_CONTEXT(false),
        SET_STT_MODO(false),
        PEDIR_STT_LIBRE(false);

        final boolean deSesion;
        ComandoWeb(boolean deSesion) { this.deSesion = deSesion; }
    }

    @Override public Object onComandoPedido(ComandoWeb tipo, Object web, String sesion) {
        synchronized (this) {
            // Compared by identity: a web that is no longer the receptor gets no stamp.
            if (tipo == null || clausurado || web == null || web != receptor) {
                comandosViejos++;
                return null;
            }
            return new PedidoComando(tipo, web, generacion, sesion);
        }
    }

    @Override public boolean autorizarComando(Object pedido, String sesionBase) {
        synchronized (this) {
            PedidoComando c = pedido instanceof PedidoComando ? (PedidoComando) pedido : null;
            boolean ok = c != null
                    && !clausurado
                    && receptor != null
                    && c.origen == receptor
                    && c.generacion == generacion;
            if (ok && c.tipo.deSesion) {
                // Two null sessions count as equal. CLOSE_SESSION additionally needs a non-null
                // session.
                ok = Objects.equals(c.sesion, sesionBase)
                        && (c.sesion == null || !vetadas.contains(c.sesion))
                        && (c.tipo != ComandoWeb.CLOSE_SESSION || c.sesion != null);
            }
            // Authorising does not consume the request; the same one can pass again while nothing
            // changes.
            if (ok) comandosAutorizados++;
            else comandosViejos++;
            return ok;
        }
    }

    @Override public boolean ejecutarSiAutorizado(Object pedido, String sesionBase,
                                                  Runnable cambioBase) {
        synchronized (this) {
            // Java monitors are reentrant, so the nested lock is allowed. The check and cambioBase
            // run under one lock, so no hook or closure can fall between them. cambioBase must not
            // wait on another thread that needs this lock.
            if (!autorizarComando(pedido, sesionBase)) return false;
            if (cambioBase != null) cambioBase.run();
            return true;
        }
    }

    /** Datos de una petición de TTS tomados al pedirla, para revalidarla después. */
    static final class PedidoTts {
        final String webId;
        final Object origen;
        final String sesion;
        final int generacion;

        PedidoTts(String webId, Object origen, String sesion, int generacion) {
            this.webId = webId;
            this.origen = origen;
            this.sesion = sesion;
            this.generacion = generacion;
        }
    }

    @Override public Object onTtsPedido(String webId, Object web) {
        // A null id is rejected without counting it as discarded.
        if (webId == null) return null;
        synchronized (this) {
            // A null web stands for whoever is the receptor now.
            if (web == null) web = receptor;
            if (web == null || web != receptor) {
                ttsPedidosDescartados++;
                return null;
            }
            // Takes a snapshot of the session and the generation, for vigente to compare later.
            return new PedidoTts(webId, web, sesionActual, generacion);
        }
    }

    /** Una petición de TTS sigue vigente si viene del receptor y la generación
     *  actuales, su sesión es la actual y no está vetada. */
    private boolean vigente(PedidoTts p) {
        // Reads the shared state, so callers must hold the lock. A null session matches only while
        // sesionActual is also null.
        return p != null
                && receptor != null
                && p.origen == receptor
                && p.generacion == generacion
                && Objects.equals(p.sesion, sesionActual)
                && (p.sesion == null || !vetadas.contains(p.sesion));
    }

    @Override public String autorizarTts(Object pedido) {
        synchronized (this) {
            PedidoTts p = pedido instanceof PedidoTts ? (PedidoTts) pedido : null;
            if (!vigente(p)) {
                ttsPedidosDescartados++;
                return null;
            }
            // Example: generation 3 and counter 7 give "ari_native_3_7". The counter never resets,
            // so ids never repeat within one object.
            String nativo = "ari_native_" + p.generacion + "_" + (++contadorNativo);
            tts.put(nativo, p);
            // registro acotado: se descartan los más antiguos
            while (tts.size() > MAX_TTS) {
                Iterator<String> viejo = tts.keySet().iterator();
                viejo.next();
                viejo.remove();
            }
            return nativo;
        }
    }

    @Override public void onTts(String tipo, String idNativo, String detalle) {
        AriVoiceController.Oyente r;
        String webId;
        synchronized (this) {
            PedidoTts p = idNativo == null ? null : tts.get(idNativo);
            boolean terminal = "TTS_ENDED".equals(tipo) || "TTS_ERROR".equals(tipo);
            // Terminal events free their entry even when the request is no longer valid.
            if (terminal && p != null) tts.remove(idNativo);
            if (!vigente(p)) {
                ttsDescartados++;
                return;
            }
            r = receptor;
            webId = p.webId;
        }
        // r is non-null because vigente required a receptor. The call runs outside the lock, so
        // the receptor may already have changed.
        r.onTts(tipo, webId, detalle);
    }

    @Override public void onWakeArmado(boolean armado) {
        Observador obs;
        synchronized (this) { obs = observador; }
        if (obs != null) try { obs.onWakeArmado(armado); } catch (Exception ignore) {}
        AriVoiceController.Oyente r = receptor();
        if (r != null) r.onWakeArmado(armado);
    }
}
