package net.garmevex.tpv;

import org.json.JSONObject;

public interface SpeechToTextEngine {

    enum Estado {
        LISTO,
        SIN_PERMISO_MICROFONO,
        NO_DISPONIBLE
    }

    interface Senales {
        void transcripcion(String texto, float confianza);

        /** Por defecto cae a la variante de texto y confianza. */
        default void transcripcion(SttResultado r) {
            // Engines that build an SttResultado but only implement the text-and-confidence
            // variant still deliver, although anything else in the result is lost.
            transcripcion(r.texto, r.confianza);
        }

        void escuchando();

        void error(String codigo, String mensaje);

        /** Voz detectada. */
        default void voz(long tVoz) {}
    }

    /** Oyente de voz mientras el TTS suena. */
    interface Interrupcion {
        /** Voz detectada MIENTRAS el TTS suena. */
        void voz(long tVoz);
    }

    enum Modo {
        ON_DEVICE, REMOTO, NO_DISPONIBLE
    }

    String nombre();

    Estado estado();

    Modo modo();

    /** El motor envía el audio fuera del dispositivo. */
    boolean audioRemoto();

    /** Precalienta el motor. */
    default void preparar() { /* no-op por defecto */ }

    /** Cancela lo que haya en curso y prepara el siguiente turno. */
    default void prepararSiguienteTurno() {
        // Aborts before preparing, so whatever is still running cannot carry over into the next
        // turn.
        abortar();
        preparar();
    }

    /** Se llama al soltar el micro; por defecto ejecuta la tarea en el acto. */
    default void alSoltarMicro(Runnable runnable) {
        // A null task is ignored.
        if (runnable != null) {
            runnable.run();
        }
    }

    /** El TTS está sonando. */
    default void ttsSonando(long t) { /* no-op por defecto */ }

    /** Vigila la voz mientras el TTS suena. false si el motor no lo admite. */
    default boolean vigilarInterrupcion(long t0, Interrupcion alInterrumpir) {
        // Returning false means the engine cannot detect being interrupted while TTS plays. In
        // that case alInterrumpir is never called.
        return false;
    }

    /** Activa el reconocimiento. */
    void escuchar(String idioma, Senales senales);

    /** Escucha tras la palabra de activación; por defecto, como escuchar(). */
    default void escucharTrasWake(String idioma, Senales senales) {
        escuchar(idioma, senales);
    }

    /** Por defecto ignora el tercer argumento y escucha como escuchar(). */
    default void escuchar(String idioma, Senales senales, long prerollTurno) {
        // prerollTurno is dropped, and the call behaves exactly like escuchar(idioma, senales).
        escuchar(idioma, senales);
    }

    default void dejarDeVigilar() { /* no-op por defecto */ }

    /** Cancela la escucha en curso. */
    void abortar();

    default boolean admiteTrasWake() {
        return false;
    }

    /** Declara el contexto de captura. Por defecto, no soportado. */
    default String contextoStt(String cuerpo) {
        // Fixed reply for engines without capture context. It never throws.
        return "{\"ok\":false,\"motivo\":\"no_soportado\"}";
    }

    default String contextoStt(String cuerpo, SttContextoGestor.Autorizacion autorizacion) {
        // By default the authorization is ignored and only the body is passed on.
        return contextoStt(cuerpo);
    }

    default JSONObject diagContexto() {
        // Null means the engine has no such diagnostics block.
        return null;
    }

    default JSONObject diagLexico() {
        return null;
    }

    default JSONObject diagCaptura() {
        return null;
    }

    /** Libera los recursos del motor. */
    void liberar();
}
