package net.garmevex.tpv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Puente JS ({@link #NOMBRE_JS}) con el estado de red del TPV: conectividad por callback,
 * datos de la radio WiFi, WifiLock mientras la actividad está en primer plano y la petición
 * de exención de la optimización de batería.
 *
 * Diseño:
 * - El WifiLock es de ALTO RENDIMIENTO y SOLO mientras Ari está en primer plano.
 * - El permiso de batería se pide con el diálogo del sistema, como mucho
 *   {@link #MAX_PEDIR_BATERIA} veces, y el número de peticiones se recuerda.
 * - Los eventos llegan a JS como `ascua:red` con `{tipo, ...}`.
 */
public final class RedAscua {

    /**
     * Name under which the object is exposed to the page's JavaScript; the JS side looks it up by
     * this exact string.
     */
    public static final String NOMBRE_JS = "AndroidRed";

    private static final String TAG = "RedAscua";
    private static final String PREFS = "ascua_red";
    private static final String K_PEDIDOS = "bateria_pedidos";

    /** Veces que se pide la exención de batería antes de dejar de preguntar. */
    static final int MAX_PEDIR_BATERIA = 2;
    /** Intervalo mínimo entre dos avisos del mismo tipo. */
    static final long MIN_ENTRE_AVISOS_MS = 1000L;

    private final Activity act;
    private final WebView web;
    private WifiManager.WifiLock wifiLock;
    private ConnectivityManager.NetworkCallback callback;

    // tocados desde el hilo del callback de red y leídos desde el de la JS-bridge: volatile,
    // que aquí no da igual qué hilo los vea pasar.
    private volatile boolean validada = false;
    private volatile boolean hayRed = false;
    private volatile boolean delante = false;
    /** Redes con INTERNET ahora disponibles: hay red mientras quede alguna. */
    private final Set<Network> redes = ConcurrentHashMap.newKeySet();
    /**
     * ultimoAviso and ultimoTipo are not volatile because they are only read and written inside
     * synchronized (this) in avisar().
     */
    private long ultimoAviso = 0L;
    private String ultimoTipo = "";

    RedAscua(Activity act, WebView web) {
        this.act = act;
        this.web = web;
        try {
            WifiManager wm = (WifiManager) act.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // Created once and reused. A null wifiLock, when there is no WifiManager or
                // creation failed, makes every lock step below do nothing.
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ascua:tpv-red");
                // Without reference counting, one release() frees the lock however many times it
                // was acquired. alFrente() still checks isHeld() first.
                wifiLock.setReferenceCounted(false);
            }
        } catch (Exception e) {
            Log.w(TAG, "wifiLock: " + e.getClass().getSimpleName());
        }
        registrarRed();
    }

    /** Avisa si cambia el tipo o si pasó la ventana mínima desde el último aviso. Puro. */
    static boolean debeAvisar(String tipo, String ultimo, long ahora, long ultimoMs) {
        // A null or empty type never produces an event.
        if (tipo == null || tipo.isEmpty()) return false;
        // A change of type always notifies, even 0 ms after the previous event.
        if (!tipo.equals(ultimo)) return true;
        // For the same type: last event at 1000, now 1999 gives false; now 2000 gives true.
        return ahora - ultimoMs >= MIN_ENTRE_AVISOS_MS;
    }

    /** Formatea el evento que leerá `window.addEventListener('ascua:red', ...)`. Puro. */
    static String eventoJs(String tipo, String detalleJson) {
        // The type is inserted between single quotes in JS, so only [a-z_] is kept. For example,
        // "fren'te" becomes "frente".
        String clave = tipo == null ? "" : tipo.replaceAll("[^a-z_]", "");
        // The detail must look like a JSON object so that d.tipo can be set on it. Anything else
        // is replaced by "{}".
        String cuerpo = detalleJson == null || detalleJson.isEmpty() || detalleJson.charAt(0) != '{'
            ? "{}" : detalleJson;
        return "(function(){try{var d=" + cuerpo + ";d.tipo='" + clave
            + "';window.dispatchEvent(new CustomEvent('ascua:red',{detail:d}));}catch(e){}})();";
    }

    /** Estado de red en JSON para JS. Puro. */
    static String infoJson(boolean wifi, int rssi, int linkMbps, int freqMhz, boolean hayRed,
            boolean validada, boolean bateriaExenta, boolean wifiLock, boolean delante, int api) {
        return "{\"wifi\":" + wifi +
            ",\"rssi\":" + rssi +
            ",\"link_mbps\":" + linkMbps +
            ",\"freq_mhz\":" + freqMhz +
            ",\"hay_red\":" + hayRed +
            ",\"validada\":" + validada +
            ",\"bateria_exenta\":" + bateriaExenta +
            ",\"wifi_lock\":" + wifiLock +
            ",\"delante\":" + delante +
            ",\"api\":" + api + "}";
    }

    // ─── ciclo de vida ───

    /** Ari entra en primer plano: se coge la radio y, si toca, se pregunta por la batería. */
    void alFrente() {
        delante = true;
        try {
            // The lock is taken only while in the foreground. The isHeld() check avoids a
            // redundant acquire.
            if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        } catch (Exception e) {
            Log.w(TAG, "wifiLock.acquire: " + e.getClass().getSimpleName());
        }
        // Sent before the battery prompt. The dialog then opens over the activity.
        avisar("frente");
        pedirBateriaSiToca();
    }

    /** Ari se va al fondo: se suelta el WifiLock. */
    void alFondo() {
        delante = false;
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception e) {
            Log.w(TAG, "wifiLock.release: " + e.getClass().getSimpleName());
        }
    }

    /** Suelta el WifiLock y da de baja el callback de red. */
    void cerrar() {
        alFondo();
        try {
            ConnectivityManager cm =
                (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only unregisters a callback that registerNetworkCallback() accepted. Nulling it
            // afterwards makes a second cerrar() skip this step.
            if (cm != null && callback != null) cm.unregisterNetworkCallback(callback);
        } catch (Exception ignored) {}
        callback = null;
    }

    // ─── JS-bridge ───

    /** Todo el estado que JS le puede pedir, en una llamada. */
    @JavascriptInterface
    public String info() {
        boolean wifi = false;
        int rssi = 0;
        int linkMbps = 0;
        int freqMhz = 0;
        try {
            WifiManager wm = (WifiManager) act.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wm != null ? wm.getConnectionInfo() : null;
            // A network id of -1 means WiFi is not associated. In that case wifi stays false and
            // rssi, link and frequency stay 0.
            if (wifiInfo != null && wifiInfo.getNetworkId() != -1) {
                wifi = true;
                rssi = wifiInfo.getRssi();
                linkMbps = wifiInfo.getLinkSpeed();
                freqMhz = wifiInfo.getFrequency();
            }
        } catch (Exception e) {
            Log.w(TAG, "info wifi: " + e.getClass().getSimpleName());
        }
        // Also called from avisar() on the WebView thread to build the event detail, not only from
        // JS.
        return infoJson(wifi, rssi, linkMbps, freqMhz, hayRed, validada,
            bateriaExenta(), wifiLock != null && wifiLock.isHeld(), delante, Build.VERSION.SDK_INT);
    }

    /**
     * Abre el diálogo del sistema para quitar la optimización de batería. false si ya está
     * exenta o si no se pudo abrir.
     */
    @JavascriptInterface
    public boolean pedirSinAhorroBateria() {
        // Does not read or increase the stored request count, so calls from JS are not limited by
        // MAX_PEDIR_BATERIA.
        if (bateriaExenta()) return false;
        return abrirDialogoBateria();
    }

    // ─── permiso de batería ───

    private boolean bateriaExenta() {
        try {
            PowerManager pm = (PowerManager) act.getSystemService(Context.POWER_SERVICE);
            // Any failure counts as not exempt, so callers may offer the dialog again.
            return pm != null && pm.isIgnoringBatteryOptimizations(act.getPackageName());
        } catch (Exception e) {
            return false;
        }
    }

    /** Decide si se pide la exención: versión del sistema, estado actual y peticiones previas. Puro. */
    static boolean debePedirBateria(boolean exenta, int pedidasAntes, int api) {
        // The exemption check and its system dialog exist from API 23 (M). Below that, the prompt
        // is never shown.
        if (api < Build.VERSION_CODES.M) return false;
        if (exenta) return false;
        return pedidasAntes < MAX_PEDIR_BATERIA;
    }

    /** Al volver al frente, pide la exención si aún toca y cuenta la petición. */
    private void pedirBateriaSiToca() {
        try {
            SharedPreferences sp = act.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            int pedidas = sp.getInt(K_PEDIDOS, 0);
            if (!debePedirBateria(bateriaExenta(), pedidas, Build.VERSION.SDK_INT)) return;
            // The count is stored before the dialog opens, so a failed open still uses up one of
            // the MAX_PEDIR_BATERIA attempts. With 2 stored, no further prompt is shown.
            sp.edit().putInt(K_PEDIDOS, pedidas + 1).apply();
            abrirDialogoBateria();
        } catch (Exception e) {
            Log.w(TAG, "pedirBateria: " + e.getClass().getSimpleName());
        }
    }

    /** El diálogo del sistema. true si lo pudo abrir. */
    private boolean abrirDialogoBateria() {
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + act.getPackageName()));
            act.startActivity(i);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "dialogo bateria: " + e.getClass().getSimpleName());
            return false;
        }
    }

    // ─── conectividad ───

    private void registrarRed() {
        try {
            ConnectivityManager cm =
                (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    redes.add(network);
                    hayRed = true;
                    avisar("disponible");
                }
                @Override
                public void onLost(Network network) {
                    redes.remove(network);
                    if (!redes.isEmpty()) return;
                    hayRed = false;
                    validada = false;
                    avisar("perdida");
                }
                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    // Null capabilities count as not validated.
                    boolean v = caps != null &&
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                    boolean antes = validada;
                    validada = v;
                    // Solo se avisa al pasar a validada.
                    if (v && !antes) avisar("validada");
                }
            };
            // Only networks that offer INTERNET trigger these callbacks.
            cm.registerNetworkCallback(
                new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback);
        } catch (Exception e) {
            callback = null;
            Log.w(TAG, "registrarRed: " + e.getClass().getSimpleName());
        }
    }

    /**
     * Evento a JS, sobre el hilo de la WebView. Las ráfagas del mismo tipo se limitan a un
     * aviso por {@link #MIN_ENTRE_AVISOS_MS}.
     */
    private void avisar(final String tipo) {
        long ahora = System.currentTimeMillis();
        // debeAvisar and the update of the last type and time happen under one lock. Without it,
        // two threads could both pass the throttle.
        synchronized (this) {
            if (!debeAvisar(tipo, ultimoTipo, ahora, ultimoAviso)) return;
            ultimoTipo = tipo;
            ultimoAviso = ahora;
        }
        try {
            // evaluateJavascript has to run on the WebView's UI thread, while avisar() is called
            // from the network callback thread.
            web.post(() -> {
                try {
                    // info() is computed when the posted task runs, so the detail shows the state
                    // at delivery, not when the event was triggered.
                    web.evaluateJavascript(eventoJs(tipo, info()), null);
                } catch (Exception e) {
                    Log.w(TAG, "avisar: " + e.getClass().getSimpleName());
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "avisar post: " + e.getClass().getSimpleName());
        }
    }
}
