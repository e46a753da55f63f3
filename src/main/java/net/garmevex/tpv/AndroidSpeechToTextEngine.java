/*
 * Runs one speech-recognition turn at a time on Android's on-device recognizer and reports the
 * outcome to a Senales callback. modo() gates everything: below API 31, or when the platform
 * reports no on-device recognition, escuchar answers at once with an error. Otherwise escuchar
 * tears down any previous recognizer, builds a new one and starts listening, and the listener
 * passes either a result or an error to the callback. The entregado flag is shared by the
 * listener, entregar, abortar and liberar, so that only the first listener outcome of a turn
 * reaches the callback and late events after abortar are dropped.
 */
package net.garmevex.tpv;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Reconocimiento EN LOCAL con {@code SpeechRecognizer} on-device (Android 12+).
 */
public final class AndroidSpeechToTextEngine implements SpeechToTextEngine {

    private static final String TAG = "AriStt";

    private final Context context;
    private SpeechRecognizer recognizer;
    private Senales senales;
    /** Evita entregar dos veces (un gesto = un resultado). */
    private boolean entregado = false;

    public AndroidSpeechToTextEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public String nombre() {
        return "android-on-device";
    }

    @Override
    public Modo modo() {
        if (Build.VERSION.SDK_INT < 31) return Modo.NO_DISPONIBLE;
        try {
            // Any throwable from the platform query counts as unavailable instead of propagating,
            // so callers always get a mode.
            return SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
                    ? Modo.ON_DEVICE : Modo.NO_DISPONIBLE;
        } catch (Throwable t) {
            Log.w(TAG, "no se pudo consultar on-device: " + t.getClass().getSimpleName());
            return Modo.NO_DISPONIBLE;
        }
    }

    /**
     * modo() only returns ON_DEVICE or NO_DISPONIBLE, so this comparison is false in every case.
     */
    @Override
    public boolean audioRemoto() {
        // Este motor SIEMPRE reconoce local (si su modo es ON_DEVICE).
        return modo() == Modo.REMOTO;
    }

    @Override
    public Estado estado() {
        // Recomputes modo() on each call, so the state follows the current on-device availability.
        return modo() == Modo.ON_DEVICE ? Estado.LISTO : Estado.NO_DISPONIBLE;
    }

    @Override
    public void escuchar(String bcp47, final Senales res) {
        // The callback is stored and the flag reset before the availability check, so even a turn
        // that fails here replaces the previous callback.
        this.senales = res;
        this.entregado = false;

        if (modo() != Modo.ON_DEVICE) {
            if (res != null) {
                // The message separates an old SDK, where 29 gives "Android 29 < 31", from a
                // device that lacks local recognition.
                res.error("STT_NO_ON_DEVICE",
                        Build.VERSION.SDK_INT < 31
                                ? "Android " + Build.VERSION.SDK_INT + " < 31"
                                : "el dispositivo no tiene reconocimiento en local");
            }
            return;
        }

        // Destroys any recognizer left from an earlier turn before the next one is created.
        cerrar();
        try {
            recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(context);
        } catch (Throwable t) {
            Log.e(TAG, "on-device no se pudo crear: " + t.getClass().getSimpleName());
            if (res != null) res.error("STT_NO_ON_DEVICE", t.getClass().getSimpleName());
            return;
        }

        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override public void onReadyForSpeech(Bundle params) {
                if (senales != null) senales.escuchando();
            }

            @Override public void onResults(Bundle results) {
                java.util.ArrayList<String> matches =
                        results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                float[] scores = results.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES);
                // Only the top hypothesis is used. A missing or empty list becomes "", which
                // entregar reports as STT_SIN_HABLA.
                String texto = (matches != null && !matches.isEmpty()) ? matches.get(0) : "";
                // -1 marks a missing confidence score.
                float confianza = (scores != null && scores.length > 0) ? scores[0] : -1f;
                entregar(texto, confianza);
            }

            @Override public void onError(int error) {
                // Shares the one-delivery guard with entregar, so an error that arrives after a
                // result, or after abortar, is dropped.
                if (entregado) return;
                entregado = true;
                Senales s = senales;
                if (s != null) s.error(codigoDe(error), "SpeechRecognizer " + error);
            }

            @Override public void onPartialResults(Bundle partialResults) { }
            @Override public void onEndOfSpeech() { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEvent(int eventType, Bundle params) { }
        });

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, bcp47);
        // Asks for one hypothesis and no partial results, which matches a listener that reads only
        // the first match and ignores partials.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        try {
            recognizer.startListening(intent);
            Log.d(TAG, "escuchando turno EN LOCAL · locale=" + bcp47);
        } catch (Exception e) {
            // A start failure is reported as STT_ARRANQUE together with the exception's simple
            // class name.
            if (res != null) res.error("STT_ARRANQUE", e.getClass().getSimpleName());
        }
    }

    /**
     * The single exit for results: it trims the text, so "  hola " arrives as "hola", and treats
     * blank text as silence.
     */
    private void entregar(String texto, float confianza) {
        if (entregado) return;
        entregado = true;
        // Copies senales once, so the null check and the call use the same reference even if
        // liberar clears the field.
        Senales s = senales;
        if (s == null) return;
        if (texto == null || texto.trim().isEmpty()) {
            s.error("STT_SIN_HABLA", "silencio");
            return;
        }
        s.transcripcion(texto.trim(), confianza);
    }

    @Override
    public void abortar() {
        entregado = true; // silenciar cualquier callback tardío
        cerrar();
    }

    @Override
    public void liberar() {
        // Does the same teardown as abortar, then drops the callback so no later listener event
        // can reach it.
        abortar();
        senales = null;
    }

    private void cerrar() {
        SpeechRecognizer r = recognizer;
        if (r == null) return;
        // cancel and destroy are guarded separately, so a failure in one still lets the other run
        // and the field still gets cleared.
        try { r.cancel(); } catch (Exception e) { /* ya cerrado */ }
        try { r.destroy(); } catch (Exception e) { /* idem */ }
        recognizer = null;
    }

    /**
     * Both no-match and speech timeout become STT_SIN_HABLA, the same code entregar uses for blank
     * text, and any unlisted code becomes STT_ERROR.
     */
    private static String codigoDe(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO: return "STT_AUDIO";
            case SpeechRecognizer.ERROR_CLIENT: return "STT_CLIENTE";
            case SpeechRecognizer.ERROR_NETWORK: return "STT_RED";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "STT_RED_TIMEOUT";
            case SpeechRecognizer.ERROR_NO_MATCH: return "STT_SIN_HABLA";
            case SpeechRecognizer.ERROR_SERVER: return "STT_SERVIDOR";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "STT_SIN_HABLA";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "STT_OCUPADO";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "STT_SIN_PERMISO";
            default: return "STT_ERROR";
        }
    }
}
