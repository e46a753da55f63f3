/*
 * Exposes voice controls to the page's JavaScript and sends voice events back into it. Each
 * command method first asks the controller for an authorization token tied to a command kind; a
 * null token means the call is refused, and the method returns without acting or with a failure
 * value. Starting and triggering wake also go through the microphone permission helper, which
 * delays the controller call until permission is granted. Controller callbacks arrive through the
 * listener interface, are wrapped as a tipo/datos JSON envelope, and are posted to the WebView's
 * thread, where a script passes them to window.__ariNativo.evento if that hook exists. getState
 * builds a flat JSON diagnostic snapshot.
 */
package net.garmevex.tpv;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Puente nativo hacia la capa JS.
 */
public final class AriBridge implements AriVoiceController.Oyente {

    private static final String TAG = "AriBridge";

    private final WebView webView;
    private final AriVoiceController controller;
    /**
     * May be null; every use checks for it, so commands go ahead as if permission were granted,
     * and getState reports DESCONOCIDO and false.
     */
    private final Microfono microfono;

    /**
     * Wraps the microphone permission: estado gives a status label, concedido says whether it is
     * granted, and pedir asks for it with one callback for grant and one for denial.
     */
    public interface Microfono {
        String estado();
        boolean concedido();
        void pedir(Runnable alConceder, Runnable alDenegar);
    }

    public AriBridge(WebView webView, AriVoiceController controller, Microfono microfono) {
        this.webView = webView;
        this.controller = controller;
        this.microfono = microfono;
    }
    /**
     * Returns the controller's authorization token for this command, passing this bridge along;
     * each command method that calls it does nothing when it gets null.
     */
    private Object pedido(EnlaceWeb.ComandoWeb comando) {
        return controller.pedidoWeb(comando, this);
    }

    @JavascriptInterface
    public void startWake() {
        Object pedido = pedido(EnlaceWeb.ComandoWeb.START_WAKE);
        if (pedido == null) return;
        // Without permission, wake is started only from the grant callback, and a denial reaches
        // the page as an ERROR event with code MIC_PERMISSION_DENIED.
        if (microfono != null && !microfono.concedido()) {
            microfono.pedir(() -> controller.startWakeWeb(pedido),
                    () -> emitirError("MIC_PERMISSION_DENIED",
                            "sin permiso de microfono no hay wake"));
            return;
        }
        controller.startWakeWeb(pedido);
    }

    @JavascriptInterface
    public boolean triggerWake() {
        Object pedido = pedido(EnlaceWeb.ComandoWeb.TRIGGER_WAKE);
        if (pedido == null) return false;
        if (microfono != null && !microfono.concedido()) {
            microfono.pedir(() -> controller.dispararToqueWeb(pedido),
                    () -> emitirError("MIC_PERMISSION_DENIED", "sin permiso de microfono"));
            // Returns false while the permission prompt is pending, even if the trigger later
            // happens in the grant callback.
            return false;
        }
        return controller.dispararToqueWeb(pedido);
    }

    @JavascriptInterface
    public void stopWake() {
        Object pedido = pedido(EnlaceWeb.ComandoWeb.STOP_WAKE);
        if (pedido != null) controller.stopWakeWeb(pedido);
    }

    @JavascriptInterface
    public void startListening() {
        Object pedido = pedido(EnlaceWeb.ComandoWeb.START_LISTENING);
        if (pedido != null) controller.startListeningWeb(pedido);
    }

    @JavascriptInterface
    public void stopListening() {
        Object pedido = pedido(EnlaceWeb.ComandoWeb.STOP_LISTENING);
        if (pedido != null) controller.stopListeningWeb(pedido);
    }

    @JavascriptInterface
    public void closeSession() {
        Object pedido = pedido(EnlaceWeb.ComandoWeb.CLOSE_SESSION);
        if (pedido != null) controller.closeSessionWeb(pedido);
    }

    @JavascriptInterface
    public void setSpeaking(boolean hablando) {
        Object pedido = pedido(EnlaceWeb.ComandoWeb.SET_SPEAKING);
        if (pedido != null) controller.setSpeakingWeb(pedido, hablando);
    }

    @JavascriptInterface
    public String setSttContext(String json) {
        Object pedido = pedido(EnlaceWeb.ComandoWeb.SET_STT_CONTEXT);
        // A refusal and an exception both come back as JSON with ok false and a motivo, rather
        // than an error thrown into the page.
        if (pedido == null) return "{\"ok\":false,\"motivo\":\"bridge_no_autorizado\"}";
        try {
            // The authorization is taken from the token and passed to the STT engine, whose reply
            // string is returned as is.
            return controller.motorStt().contextoStt(json, controller.autorizacionWeb(pedido));
        } catch (Exception e) {
            return "{\"ok\":false,\"motivo\":\"excepcion\"}";
        }
    }

    @JavascriptInterface
    public boolean speakText(String texto, String id) {
        // Unlike the other commands, this takes no authorization token; the text, its id and this
        // bridge go straight to the controller, and its answer is returned.
        return controller.hablarWeb(texto, id, this);
    }

    @JavascriptInterface
    public String setSttModo(String modo) {
        Object pedido = pedido(EnlaceWeb.ComandoWeb.SET_STT_MODO);
        // The mode change runs only through the controller's authorized executor, and
        // AriSttModo.fijar ignores any value other than ctx or libre.
        if (pedido != null) controller.ejecutarWebAutorizado(pedido, () -> fijarModo(modo));
        // The mode is read after the attempt, so a refused call or an invalid value returns the
        // mode that was already in force.
        return AriSttModo.actual();
    }

    private static void fijarModo(String modo) {
        AriSttModo.fijar(modo);
    }

    @JavascriptInterface
    public boolean pedirSttLibre() {
        Object pedido = pedido(EnlaceWeb.ComandoWeb.PEDIR_STT_LIBRE);
        if (pedido == null) return false;
        return controller.ejecutarWebAutorizado(pedido, SttLibre::pedirWeb);
    }

    @JavascriptInterface
    public String getState() {
        // Keys go into one object in order; if any step throws, only the exception's class name is
        // logged and the keys added so far are still returned, so the snapshot can be partial.
        JSONObject j = new JSONObject();
        try {
            WakeWordEngine wake = controller.motorWake();
            j.put("version_name", "2.0.38");
            j.put("version_code", 20039);
            j.put("flavor", "ascuaProd");
            j.put("wake_decision", controller.ultimoDespertar() == null
                    ? JSONObject.NULL : controller.ultimoDespertar());
            j.put("estado", controller.estado().name());
            j.put("sesion", controller.sesion() == null
                    ? JSONObject.NULL : controller.sesion());
            j.put("motor", wake.nombre());
            j.put("palabra", wake.palabra());
            j.put("local", wake.esLocal());
            j.put("motor_estado", wake.estado().name());
            // True only when the wake engine reports LISTO.
            j.put("wake_disponible",
                    wake.estado() == WakeWordEngine.Estado.LISTO);
            // Vosk counters are added only for that engine; its gate diagnostics are copied key by
            // key into the top level, so a gate key named like an earlier key replaces it.
            if (wake instanceof VoskWakeWordEngine) {
                VoskWakeWordEngine vosk = (VoskWakeWordEngine) wake;
                j.put("wake_diag_partial_count", vosk.partialCount());
                j.put("wake_diag_result_count", vosk.resultCount());
                j.put("wake_diag_final_count", vosk.finalCount());
                j.put("wake_diag_exact_match_count", vosk.exactMatchCount());
                j.put("wake_diag_discard_count", vosk.descartados());
                j.put("wake_diag_last_class", vosk.lastClass());
                JSONObject gate = vosk.gateDiag();
                Iterator<String> it = gate.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    j.put(k, gate.get(k));
                }
                j.put("wake_mic_failures", vosk.microFallos());
            }
            // Wake-arming diagnostics are also copied into the top level, after the Vosk keys, so
            // they win any name clash.
            JSONObject d = controller.diagArmadoWake();
            Iterator<String> it = d.keys();
            while (it.hasNext()) {
                String k = it.next();
                j.put(k, d.get(k));
            }
            j.put("barge_in_enabled", AriWakeConfig.bargeIn());
            j.put("barge_in_cuts", controller.interrupciones());
            SpeechToTextEngine stt = controller.motorStt();
            SpeechToTextEngine.Modo modoStt = stt.modo();
            // Only on-device mode counts as available; stt_mode maps ON_DEVICE to on_device,
            // REMOTO to remote and anything else to unavailable.
            j.put("stt_disponible",
                    modoStt == SpeechToTextEngine.Modo.ON_DEVICE);
            j.put("stt_mode", modoStt == SpeechToTextEngine.Modo.ON_DEVICE
                    ? "on_device"
                    : modoStt == SpeechToTextEngine.Modo.REMOTO
                    ? "remote"
                    : "unavailable");
            j.put("stt_audio_remote", stt.audioRemoto());
            j.put("stt_motor", stt.nombre());
            j.put("mic_permission", microfono == null
                    ? "DESCONOCIDO" : microfono.estado());
            j.put("mic_concedido", microfono != null && microfono.concedido());
            j.put("wake_to_dime_ms", controller.wakeToDimeStartMs());
            j.put("dime_end_to_stt_ready_ms", controller.dimeEndToSttReadyMs());
            j.put("stt_ready", controller.sttListo());
            j.put("voice_activity", true);
            j.put("tts_native", true);
            j.put("fondo", AriVoiceService.diag());
            // PinganilloBt writes its own keys straight into this object.
            PinganilloBt.diag(j);
            Object ctx = stt.diagContexto();
            j.put("stt_context", ctx == null ? JSONObject.NULL : ctx);
            JSONObject lex = stt.diagLexico();
            // The lexicon block, like the capture block below, is left out entirely when null,
            // whereas a null context is written as JSON null.
            if (lex != null) j.put("stt_lexico", lex);
            j.put("tts", controller.diagTts());
            j.put("voice_started", controller.vozEmpezada());
            j.put("first_voice_ms", controller.primeraVozMs());
            j.put("tts_end_to_stt_active_ms", controller.ttsEndToSttActiveMs());
            JSONObject cap = stt.diagCaptura();
            if (cap != null) j.put("stt_capture", cap);
            j.put("stt_modo", AriSttModo.actual());
            j.put("stt_libre_pedido", SttLibre.pedidoWebPendiente());
        } catch (Exception e) {
            Log.w(TAG,
                    "getState: " + e.getClass().getSimpleName());
        }
        return j.toString();
    }

    @Override
    public void onWake(String voiceSessionId, long tDeteccionMs) {
        JSONObject datos = new JSONObject();
        try {
            datos.put("voice_session_id", voiceSessionId);
            datos.put("t_deteccion_ms", tDeteccionMs);
        } catch (Exception ignored) {
        }
        emitir("WAKE", datos);
    }

    @Override
    public void onEstado(AriVoiceController.Estado estado, String voiceSessionId) {
        JSONObject datos = new JSONObject();
        try {
            datos.put("estado", estado.name());
            datos.put("voice_session_id",
                    voiceSessionId == null ? JSONObject.NULL : voiceSessionId);
        } catch (Exception ignored) {
        }
        // A LISTENING state gets its own event type, and every other state is sent as STATE; the
        // state name is in the data either way.
        emitir(estado == AriVoiceController.Estado.LISTENING
                ? "LISTENING" : "STATE", datos);
    }

    @Override
    public void onTranscripcion(String voiceSessionId, String voiceTurnId,
                                String transcript, float confidence) {
        // Delegates with a null result, so only the four basic fields are sent.
        onTranscripcion(voiceSessionId, voiceTurnId, transcript, confidence, null);
    }

    @Override
    public void onTranscripcion(String voiceSessionId, String voiceTurnId,
                                String transcript, float confidence,
                                SttResultado res) {
        JSONObject datos = new JSONObject();
        try {
            datos.put("voice_session_id", voiceSessionId);
            datos.put("voice_turn_id", voiceTurnId);
            datos.put("transcript", transcript);
            datos.put("confidence", confidence);
        } catch (Exception ignored) {
        }
        // When a result is present, it appends its fields to the same data object before the event
        // is sent.
        if (res != null) res.anadirA(datos);
        emitir("TRANSCRIPT", datos);
    }

    @Override
    public void onError(String voiceSessionId, String codigo, String detalle) {
        JSONObject datos = new JSONObject();
        try {
            datos.put("voice_session_id",
                    voiceSessionId == null ? JSONObject.NULL : voiceSessionId);
            datos.put("codigo", codigo);
            datos.put("detalle", detalle == null ? JSONObject.NULL : detalle);
        } catch (Exception ignored) {
        }
        emitir("ERROR", datos);
    }

    @Override
    public void onVoz(String voiceSessionId, String voiceTurnId, long firstVoiceMs) {
        JSONObject datos = new JSONObject();
        try {
            datos.put("voice_session_id",
                    voiceSessionId == null ? JSONObject.NULL : voiceSessionId);
            datos.put("voice_turn_id", voiceTurnId);
            datos.put("voice_started", true);
            datos.put("first_voice_ms", firstVoiceMs);
        } catch (Exception ignored) {
        }
        emitir("VOICE", datos);
    }

    @Override
    public void onTts(String tipo, String utteranceId, String detalle) {
        JSONObject datos = new JSONObject();
        try {
            datos.put("utterance_id", utteranceId);
            datos.put("voice_session_id",
                    controller.sesion() == null ? JSONObject.NULL : controller.sesion());
            if (detalle != null) datos.put("detalle", detalle);
        } catch (Exception ignored) {
        }
        emitir(tipo, datos);
    }

    public void emitirStop() {
        // Tells the page to stop, with an empty data object.
        emitir("STOP", new JSONObject());
    }

    private void emitirError(String codigo, String detalle) {
        // Reports an error raised in the bridge under the controller's current session, which
        // onError writes as JSON null when absent.
        onError(controller.sesion(), codigo, detalle);
    }

    private void emitir(String tipo, JSONObject datos) {
        JSONObject sobre = new JSONObject();
        try {
            sobre.put("tipo", tipo);
            sobre.put("datos", datos);
        } catch (Exception ignored) {
        }
        // The envelope goes in as a quoted JS string and is rebuilt with JSON.parse; the hook test
        // and the try/catch make a page without window.__ariNativo.evento drop the event silently.
        final String js = "(function(){try{var e=" + JSONObject.quote(sobre.toString())
                + ";if(" + GANCHO_JS + ")"
                + "window.__ariNativo.evento(JSON.parse(e));"
                + "}catch(x){}})()";
        // @JavascriptInterface methods, which can lead here, run off the UI thread, so the script
        // is posted to the WebView's own thread; failures there are only logged by class name.
        webView.post(() -> {
            try {
                webView.evaluateJavascript(js, null);
            } catch (Exception e) {
                Log.w(TAG,
                        "emitir " + tipo + ": " + e.getClass().getSimpleName());
            }
        });
    }

    public static final String NOMBRE_JS = "AndroidAri";

    /**
     * The emitted script calls the hook only when both window.__ariNativo and its evento member
     * are truthy.
     */
    private static final String GANCHO_JS =
            "window.__ariNativo && window.__ariNativo.evento";

}
