package net.garmevex.tpv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Puente JS ({@code PaymentBridge}) del cobro con TapPhone: la pagina pasa el intent de la app
 * (package, action, class opcional y extras) y MainActivity lanza su activity INIT o COBRO. El
 * resultado vuelve a la web por {@code window._tapPhoneInitResult} y
 * {@code window._tapPhoneCobroResult}.
 */
public class PaymentBridge {

    private static final String TAG = "GarmevexPago";

    /** Resultado de la activity INIT de TapPhone. */
    public interface TapPhoneInitCallback {
        void onResult(boolean ok, String errorCode, String errorName, String errorMessage);
    }

    /** Resultado crudo de la activity COBRO de TapPhone. */
    public interface TapPhoneCobroCallback {
        void onResult(int resultCode, Intent data);
    }

    private final MainActivity activity;
    private final WebView webView;

    public PaymentBridge(MainActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /** Inicializa TapPhone; responde {ok, errorCode, errorName, errorMessage}. */
    @JavascriptInterface
    public void tapPhoneInit(String json) {
        TapPhoneInitCallback cb = (ok, code, name, msg) -> {
            JSONObject r = new JSONObject();
            try {
                r.put("ok", ok);
                if (!ok) {
                    r.put("errorCode", code == null ? JSONObject.NULL : code);
                    r.put("errorName", name == null ? JSONObject.NULL : name);
                    r.put("errorMessage", msg == null ? JSONObject.NULL : msg);
                }
            } catch (Exception ignored) {}
            jsCallback("_tapPhoneInitResult", r.toString());
        };
        Intent intent;
        try {
            intent = intentDe(json);
        } catch (Exception e) {
            cb.onResult(false, "intent_invalido", e.getClass().getSimpleName(), e.getMessage());
            return;
        }
        activity.runOnUiThread(() -> activity.launchTapPhoneInit(intent, cb));
    }

    /** Cobra con TapPhone; responde {resultCode, extras} con los extras del intent devuelto. */
    @JavascriptInterface
    public void tapPhoneCobro(String json) {
        TapPhoneCobroCallback cb = (resultCode, data) -> {
            JSONObject r = new JSONObject();
            try {
                r.put("resultCode", resultCode);
                JSONObject extras = new JSONObject();
                Bundle b = data == null ? null : data.getExtras();
                if (b != null) for (String k : b.keySet()) extras.put(k, JSONObject.wrap(b.get(k)));
                r.put("extras", extras);
            } catch (Exception ignored) {}
            jsCallback("_tapPhoneCobroResult", r.toString());
        };
        Intent intent;
        try {
            intent = intentDe(json);
        } catch (Exception e) {
            Log.w(TAG, "tapPhoneCobro: " + e.getClass().getSimpleName());
            cb.onResult(Activity.RESULT_CANCELED, null);
            return;
        }
        activity.runOnUiThread(() -> activity.launchTapPhoneCobro(intent, cb));
    }

    /** {"package", "action", "class"?, "extras"?}: los extras conservan su tipo JSON. */
    static Intent intentDe(String json) throws Exception {
        JSONObject in = new JSONObject(json);
        Intent intent = new Intent(in.getString("action")).setPackage(in.getString("package"));
        String clase = in.optString("class", "");
        if (!clase.isEmpty()) intent.setClassName(in.getString("package"), clase);
        JSONObject extras = in.optJSONObject("extras");
        if (extras != null) {
            for (Iterator<String> it = extras.keys(); it.hasNext(); ) {
                String k = it.next();
                Object v = extras.get(k);
                if (v instanceof Integer) intent.putExtra(k, (Integer) v);
                else if (v instanceof Long) intent.putExtra(k, (Long) v);
                else if (v instanceof Number) intent.putExtra(k, ((Number) v).doubleValue());
                else if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
                else intent.putExtra(k, String.valueOf(v));
            }
        }
        return intent;
    }

    private void jsCallback(String funcion, String resultJson) {
        activity.runOnUiThread(() -> webView.evaluateJavascript("if(window." + funcion + ")window."
                + funcion + "('" + resultJson.replace("\\", "\\\\").replace("'", "\\'") + "');", null));
    }
}
