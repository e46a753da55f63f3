/*
 * Stand-in for the POS web page (https://pos.vendor.example/tpv.html), which lives on a server that
 * can't be had. A Robolectric shadow of WebView: every page load ends in onPageFinished, the
 * window.ASCUA handshake script is answered as the expected page would (or as set in `ascua`),
 * and every URL loaded and every script that the app evaluates into the page is kept in order
 * and echoed. It plays the page of any WebView, so it also serves as the CashDro's own page.
 */
package net.garmevex.tpv.consola;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PaginaWeb extends ShadowWebView {

    /** window.ASCUA de la pagina; null = la pagina no lo declara. */
    public static JSONObject ascua = ascuaEsperado();
    /** Donde se ensenan las cargas ("carga: ") y los scripts ("js: ") al llegar; null = en ningun sitio. */
    public static Consumer<String> eco;
    private static final List<String> GUIONES = new ArrayList<>();
    private static final List<String> CARGAS = new ArrayList<>();

    /** El entorno que MainActivity espera: nombre, ref, esProd y SB_URL. */
    public static JSONObject ascuaEsperado() {
        try {
            return new JSONObject().put("nombre", "prod").put("ref", "your-project-ref")
                    .put("esProd", true).put("SB_URL", "https://your-project-ref.supabase.co");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Los scripts evaluados hasta ahora, en orden. */
    public static synchronized List<String> guiones() {
        return new ArrayList<>(GUIONES);
    }

    /** Las URL cargadas hasta ahora, en orden. */
    public static synchronized List<String> cargas() {
        return new ArrayList<>(CARGAS);
    }

    public static synchronized void reiniciar() {
        GUIONES.clear();
        CARGAS.clear();
        ascua = ascuaEsperado();
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        // Cada carga termina con exito: onPageStarted y onPageFinished en el hilo principal.
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url, headers);
        anotar(CARGAS, "carga: ", url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
                                       String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        anotar(GUIONES, "js: ", script);
        if (callback == null) return;
        // Como el WebView: el valor del script, codificado en JSON, llega despues en el hilo
        // principal. El handshake devuelve JSON.stringify de lo que declare window.ASCUA.
        String valor = "null";
        if (script.contains("window.ASCUA")) {
            JSONObject a = ascua;
            String declarado = "{\"ok\":false}";
            if (a != null) {
                try {
                    declarado = new JSONObject(a.toString()).put("ok", true).toString();
                } catch (Exception ignored) { }
            }
            valor = JSONObject.quote(declarado);
        }
        final String respuesta = valor;
        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(respuesta));
    }

    private static void anotar(List<String> lista, String prefijo, String texto) {
        Consumer<String> salida;
        synchronized (PaginaWeb.class) {
            lista.add(texto);
            salida = eco;
        }
        if (salida != null) salida.accept(prefijo + texto);
    }
}
