package net.garmevex.tpv;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * El ciclo de vida del {@code SttContexto} de una pantalla, empaquetado como
 * estado + operación en un solo sitio: el estado ({@link #dueno},
 * {@link #generacion}, contexto pendiente) vive aquí y las revalidaciones
 * solo dentro de este archivo.
 *
 * Cada instancia tiene su propio dueño: liberar una instancia no borra el
 * contexto que haya instalado otra posterior.
 *
 * La generación se numera al nacer la instancia y se reclama en el
 * constructor, así una instancia más nueva deja sin vigencia a las antiguas.
 */
final class SttContextoGestor {

    /**
     * Shared by every instance. incrementAndGet gives each instance its own generation, starting
     * at 1 and rising with each construction.
     */
    private static final AtomicInteger GENERACIONES = new AtomicInteger();

    /** Autorización que siempre ejecuta y siempre es válida. */
    static final Autorizacion SIEMPRE = ejecutar -> {
        // Runs the operation on the caller's thread and always reports it as valid. It is also the
        // reset value of pendienteAut whenever the pending slot is emptied.
        ejecutar.run();
        return true;
    };

    /** El dueño canónico: identidad de la instancia. */
    final Object dueno = new Object();

    // Esta instancia ya se liberó: todo lo que llegue después es zombi.
    private volatile boolean liberado = false;

    // Contexto propio aplazado por recibir(); se recoge con tomarPendiente().
    private SttContexto pendiente = null;
    private Autorizacion pendienteAut = SIEMPRE;

    // La generación de esta instancia, asignada al nacer.
    final int generacion = GENERACIONES.incrementAndGet();

    SttContextoGestor() {
        // Claiming here makes every older instance stop being current as soon as a newer one
        // exists. reclamar keeps the maximum, so constructors finishing out of order cannot move
        // the current generation backwards.
        SttGramatica.reclamar(generacion);
    }

    /** Esta instancia sigue viva: no se liberó y su generación es la vigente. */
    boolean vigente() {
        // Both checks are needed. The flag covers a released instance that is still the newest,
        // and the generation covers an older instance that was never released.
        return !liberado && SttGramatica.generacionVigente() == generacion;
    }

    /** Ejecuta una operación solo si la petición sigue siendo válida. */
    interface Autorizacion {
        boolean siVigente(Runnable ejecutar);
    }

    /** Lo que hace la capa de presentación ante un contexto recibido. */
    enum Accion {
        APLICAR,
        PENDIENTE,
        NADA
    }

    /** El contexto solo se instala mientras sigue siendo mi generación. */
    private boolean instalarGlobal(SttContexto contexto) {
        // A released instance never installs, even when no newer generation has been claimed.
        if (liberado) return false;
        return SttGramatica.instalarSiVigente(contexto, dueno, generacion);
    }

    /** El contexto instalado ahora, si es de esta instancia. */
    SttContexto instalado() {
        return SttGramatica.contextoDe(dueno);
    }

    /**
     * RECIBIR: único punto de decisión. Devuelve qué hacer con el contexto;
     * el efecto lo ejecuta la capa de presentación.
     *
     * @param candidato    el contexto recibido
     * @param propio       true si el contexto es de la pantalla propia
     * @param autorizacion vigencia de la petición original
     */
    synchronized Accion recibir(SttContexto candidato, boolean propio) {
        return recibir(candidato, propio, SIEMPRE);
    }

    synchronized Accion recibir(SttContexto candidato, boolean propio, Autorizacion autorizacion) {
        return recibir(candidato, propio, autorizacion, null);
    }

    synchronized Accion recibir(SttContexto candidato, boolean propio,
                                Autorizacion autorizacion, Runnable prepararAplicacion) {
        // A null authorization counts as expired. Nothing is decided and the pending slot is left
        // as it was.
        if (autorizacion == null) return Accion.NADA;
        // `efectiva` no es estado compartido: nace, decide y vuelve dentro
        // de la llamada.
        final Accion[] efectiva = { Accion.NADA };
        // The decision and its writes to the pending slot run only if the authorization calls the
        // callback. If it calls it but then returns false, those writes remain and the caller
        // still gets NADA.
        boolean autorizado = autorizacion.siVigente(
            () -> efectiva[0] = decidirYEscribir(candidato, propio, autorizacion, prepararAplicacion));
        return autorizado ? efectiva[0] : Accion.NADA;
    }

    /** Una sola lectura del dueño decide vigencia, pendiente y cambio de
     * gramática. Si la instancia ya no es vigente, el pendiente se descarta. */
    private Accion decidirYEscribir(SttContexto candidato, boolean propio,
                                    Autorizacion autorizacion, Runnable prepararAplicacion) {
        // A non-current instance drops any parked context, so tomarPendiente cannot later return
        // it.
        if (!vigente()) {
            pendiente = null;
            pendienteAut = SIEMPRE;
            return Accion.NADA;
        }
        SttContexto vivo = instalado();
        // vivo is null unless this instance owns the installed context. A context installed by
        // another instance is therefore never treated as an echo.
        boolean igualAlInstalado = vivo != null && vivo.mismoContenido(candidato);
        if (propio) {
            if (igualAlInstalado) {
                // Eco exacto: ya tenemos su contenido.
                pendiente = null;
                pendienteAut = SIEMPRE;
                return Accion.NADA;
            }
            // El contexto propio distinto se aparca con su autorización.
            pendiente = candidato;
            pendienteAut = autorizacion;
            if (prepararAplicacion != null) prepararAplicacion.run();
            return Accion.PENDIENTE;
        }
        // AJENO: no se aparca; se aplica solo si difiere del instalado.
        pendiente = null;
        pendienteAut = SIEMPRE;
        return igualAlInstalado ? Accion.NADA : Accion.APLICAR;
    }

    /** La autorización del contexto pendiente, o null si no hay pendiente. */
    synchronized Autorizacion pendienteAutorizacion() {
        // pendienteAut cannot answer this alone, because SIEMPRE is also its empty value.
        return pendiente == null ? null : pendienteAut;
    }

    synchronized SttContexto tomarPendiente() {
        Pendiente p = tomarPendienteAutorizado();
        return p == null ? null : p.contexto;
    }

    static final class Pendiente {
        final SttContexto contexto;
        final Autorizacion aut;
        Pendiente(SttContexto contexto, Autorizacion aut) {
            this.contexto = contexto;
            this.aut = aut;
        }
    }

    /** Toma el pendiente y lo vacía. Solo lo devuelve si la instancia sigue
     * vigente y su autorización sigue siendo válida. */
    synchronized Pendiente tomarPendienteAutorizado() {
        SttContexto p = pendiente;
        Autorizacion aut = pendienteAut;
        // The slot is emptied before the checks, so every take leaves it empty, even when it
        // returns null.
        pendiente = null;
        pendienteAut = SIEMPRE;
        if (p == null || !vigente()) return null;
        // The empty runnable only probes whether the authorization is still valid.
        if (aut != null && aut.siVigente(() -> { })) return new Pendiente(p, aut);
        return null;
    }

    /** Lectura del pendiente sin tomarlo. */
    synchronized SttContexto pendiente() {
        return pendiente;
    }

    /** Instala el contexto en la gramática sin crear reconocedor. */
    boolean instalarSinReconocedor(SttContexto candidato) {
        return instalarGlobal(candidato);
    }

    /** Igual, pero solo si la autorización sigue siendo válida. */
    boolean instalarSinReconocedor(SttContexto candidato, Autorizacion autorizacion) {
        // Arrays let the lambda pass its result out, because it cannot assign local variables.
        boolean[] instalado = { false };
        boolean autorizado = autorizacion != null && autorizacion.siVigente(
            () -> instalado[0] = instalarGlobal(candidato));
        return autorizado && instalado[0];
    }

    /** Fase 1 del contrato crear/instalar/liberar: fabrica el reconocedor con
     * su gramática, pero no la instala; eso lo hace {@link #instalar}. */
    <R> Creado<R> crearSinInstalar(Fabrica<R> fabrica, SttContexto candidato) {
        String aviso = null;
        if (candidato != null) {
            try {
                // The fixed grammar is tried after a candidate grammar that throws or yields null.
                // usado stays null in that case, so instalar records no context for a
                // fixed-grammar recognizer. Example: the candidate throws IllegalStateException
                // and the fixed grammar returns null, giving rec null and error
                // "contexto:IllegalStateException fija:null".
                R r = fabrica.crear(SttGramatica.json(candidato));
                if (r != null) return new Creado<>(r, candidato, null);
                aviso = "contexto:null";
            } catch (Exception e) {
                aviso = "contexto:" + e.getClass().getSimpleName();
            }
        }
        try {
            R r = fabrica.crear(SttGramatica.json());
            return r != null ? new Creado<>(r, null, aviso)
                : new Creado<>(null, null,
                (aviso == null ? "" : aviso + " ") + "fija:null");
        } catch (Exception e) {
            return new Creado<>(null, null,
                (aviso == null ? "" : aviso + " ")
                + "fija:" + e.getClass().getSimpleName());
        }
    }

    boolean instalar(Creado<?> creado) {
        // Nothing is installed when no recognizer was built. A null usado makes this instance the
        // owner with no context.
        return creado != null && creado.rec != null && instalarGlobal(creado.usado);
    }

    /** Marca la instancia como liberada y suelta el contexto solo si aún es
     * suyo: una liberación repetida no toca un contexto ajeno. */
    synchronized boolean liberar() {
        // The flag is set first, so vigente and instalarGlobal refuse from here on. The result is
        // false when a newer owner holds the context, and that context is left untouched.
        liberado = true;
        pendiente = null;
        pendienteAut = SIEMPRE;
        return SttGramatica.liberarSiDueno(dueno);
    }

    /** Crea el reconocedor con la gramática del contexto y, si falla, con la
     * gramática fija. */
    interface Fabrica<R> { R crear(String json) throws Exception; }

    static final class Creado<R> {
        final R rec;         // null si no se pudo crear ninguno
        final SttContexto usado; // el candidato si su json se aceptó
        final String error; // diagnóstico del fallback (null si no lo hubo)
        Creado(R rec, SttContexto usado, String error) {
            this.rec = rec;
            this.usado = usado;
            this.error = error;
        }
    }

    <R> Creado<R> crear(Fabrica<R> f, SttContexto candidato) {
        String aviso = null;
        if (candidato != null) {
            try {
                R r = f.crear(SttGramatica.json(candidato));
                if (r != null) {
                    // The install result is ignored, so the recognizer is returned even if a newer
                    // generation rejected the install.
                    instalarGlobal(candidato);
                    return new Creado<>(r, candidato, null);
                }
                aviso = "contexto:null";
            } catch (Exception e) {
                // El candidato falló: se reintenta con la gramática fija.
                aviso = "contexto:" + e.getClass().getSimpleName();
            }
        }
        try {
            R r = f.crear(SttGramatica.json());
            if (r == null) {
                return new Creado<>(null, null,
                    (aviso == null ? "" : aviso + " ") + "fija:null");
            }
            // Claims ownership with no context, matching a recognizer built from the fixed
            // grammar.
            instalarGlobal(null); // gramática fija: sin contexto instalado
            return new Creado<>(r, null, aviso);
        } catch (Exception e) {
            return new Creado<>(null, null,
                (aviso == null ? "" : aviso + " ") + "fija:" + e.getClass().getSimpleName());
        }
    }
}
