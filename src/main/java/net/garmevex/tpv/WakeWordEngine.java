package net.garmevex.tpv;

/**
 * Motor intercambiable de palabra de despertar: abre el micrófono, escucha y
 * avisa por {@link Senales} cuando detecta la palabra o cuando falla.
 */
public interface WakeWordEngine {

    enum Estado { LISTO, SIN_MODELO_IDIOMA, SIN_PERMISO_MICROFONO, NO_DISPONIBLE }

    interface Senales {

        /** Palabra detectada. */
        void despertar(long t0Ms);

        void listo();

        void error(Estado estado, String detalle);
    }

    /**
     * <p>Null — el por defecto — declara que el motor no tiene cola.
     */
    default AnilloWake.Cola colaTrasPalabra() {
        // Callers must handle null, because every engine that does not override this returns it.
        return null;
    }

    String nombre();

    boolean esLocal();

    String palabra();

    void arrancar(Senales senales);

    void parar();

    void liberar();

    Estado estado();
}
