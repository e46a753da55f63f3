package net.garmevex.tpv;

/**
 * Modo STT vigente de la app. Por defecto contextual ("ctx").
 * No persiste; un cold-start vuelve al valor por defecto.
 */
final class AriSttModo {
    static final String CTX = "ctx";
    static final String LIBRE = "libre";

    /**
     * volatile so a mode set from the JS bridge thread is seen by the other voice threads.
     */
    private static volatile String modo = CTX;

    private AriSttModo() {
    }

    /** true si el modo vigente es el contextual (ctx). */
    static boolean contextual() {
        return CTX.equals(modo);
    }

    static String actual() {
        return modo;
    }

    /**
     * Fija el modo si es CTX o LIBRE; cualquier otro valor se ignora
     * (defensivo). Devuelve el modo vigente tras la operación.
     */
    static String fijar(String entrada) {
        // null and unknown values leave the mode unchanged.
        if (CTX.equals(entrada) || LIBRE.equals(entrada)) {
            modo = entrada;
        }
        return modo;
    }
}
