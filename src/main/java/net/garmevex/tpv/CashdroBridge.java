package net.garmevex.tpv;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import org.json.JSONObject;

/**
 * Puente JS ({@code AndroidCashdro}) del cajon CashDro: guarda su configuracion (host, usuarios y
 * huellas del certificado) en preferencias cifradas y abre su web en {@link CashdroWebActivity}.
 */
public class CashdroBridge {

    private static final String TAG = "CashdroBridge";
    private static final String PREFS = "cashdro_secure";
    /** Claves que la web puede guardar, las que lee CashdroWebActivity. */
    private static final String[] CLAVES =
            {"host", "user", "pass", "web_user", "web_pass", "pin_primary", "pin_backup"};

    private final Context context;

    public CashdroBridge(Context context, WebView webView) {
        this.context = context;
    }

    /** true solo para una IPv4 privada sin mas: 10/8, 172.16/12 o 192.168/16. */
    static boolean isRfc1918(String host) {
        if (host == null || !host.matches("(0|[1-9][0-9]{0,2})(\\.(0|[1-9][0-9]{0,2})){3}")) return false;
        int[] o = new int[4];
        String[] p = host.split("\\.");
        for (int i = 0; i < 4; i++) {
            o[i] = Integer.parseInt(p[i]);
            if (o[i] > 255) return false;
        }
        return o[0] == 10 || (o[0] == 172 && o[1] >= 16 && o[1] <= 31) || (o[0] == 192 && o[1] == 168);
    }

    /** Las preferencias cifradas del CashDro (como las credenciales de GlobalPayBridge). */
    static SharedPreferences securePrefs(Context context) {
        try {
            MasterKey key = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            return EncryptedSharedPreferences.create(context, PREFS, key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception e) {
            throw new IllegalStateException("preferencias cifradas no disponibles", e);
        }
    }

    /**
     * Sustituye la configuracion: cada clave toma el valor del JSON tal cual y la que falta se
     * borra, para que nada del cajon anterior quede para otro host. Solo el host se recorta y
     * tiene que ser una IP privada.
     */
    @JavascriptInterface
    public String guardarConfig(String json) {
        try {
            JSONObject in = new JSONObject(json == null ? "{}" : json);
            String host = in.optString("host", "").trim();
            if (!isRfc1918(host)) return "{\"ok\":false,\"error\":\"El CashDro necesita una IP privada\"}";
            SharedPreferences.Editor e = securePrefs(context).edit();
            for (String k : CLAVES) {
                if (in.has(k)) e.putString(k, in.optString(k, ""));
                else e.remove(k);
            }
            e.putString("host", host).apply();
            return "{\"ok\":true}";
        } catch (Exception e) {
            Log.w(TAG, "guardarConfig: " + e.getClass().getSimpleName());
            return "{\"ok\":false,\"error\":\"No se pudo guardar la configuracion\"}";
        }
    }

    /** Abre la web del CashDro guardado; destino "load", "change" o nada. */
    @JavascriptInterface
    public boolean abrirWeb(String destino) {
        try {
            String host = securePrefs(context).getString("host", "");
            if (!isRfc1918(host)) return false;
            Intent i = new Intent(context, CashdroWebActivity.class)
                    .putExtra(CashdroWebActivity.EXTRA_HOST, host)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (destino != null && !destino.isEmpty()) i.putExtra(CashdroWebActivity.EXTRA_DESTINO, destino);
            context.startActivity(i);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "abrirWeb: " + e.getClass().getSimpleName());
            return false;
        }
    }
}
