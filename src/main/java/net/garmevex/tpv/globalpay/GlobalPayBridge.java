package net.garmevex.tpv.globalpay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.UUID;

import net.garmevex.tpv.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Puente JavaScript del Smartphone TPV Global Payments para el WebView
 * principal.
 *
 * <p>Flujo de un cobro: la web llama a {@link #cobrar(String)}, se lanza la
 * app de pago por app2app y se responde {@code {"aceptado":true}}. La
 * respuesta llega por callback al puente vigente, que la reenvia a la web con
 * WebView.evaluateJavascript("window.onGlobalPay(...)") y pide traer Ascua al
 * frente.</p>
 *
 * <p>Estado y resultado viven en {@link GlobalPaySession}, no aqui: este puente
 * puede morir mientras la app de pago esta delante. La variable estatica
 * {@code vigente} lleva el resultado a la instancia que haya en ese momento, y
 * el diagnostico queda como rastro.</p>
 */
public class GlobalPayBridge {

    private static final String TAG = "AscuaGlobalPay";
    private static final String PREFS = "globalpay_secure";

    /** La ultima instancia creada del puente; a ella se entregan los resultados. */
    private static volatile GlobalPayBridge vigente;

    /** El activationCode guardado, solo en modo datafono; null en otro caso. */
    @Nullable
    public static String apiKeyDatafono() {
        GlobalPayBridge puente = vigente;
        // No bridge built yet, or the payment app installed, both give null.
        if (puente == null || !puente.datafono()) return null;
        GlobalPayProtocol.Credenciales cred = puente.credenciales();
        // An empty activationCode is reported as null, not as an empty key.
        return (cred != null && cred.activationCode != null && !cred.activationCode.isEmpty())
                ? cred.activationCode : null;
    }

    // --- Diagnostico ---

    /** El diario de eventos tal cual, para la pantalla de diagnostico. */
    @JavascriptInterface
    public String diagnostico() {
        return GlobalPayDiag.texto();
    }

    /** Vacia el diario. */
    @JavascriptInterface
    public void borrarDiagnostico() {
        GlobalPayDiag.borrar();
    }

    /** Anota un evento de la web, recortado a 160 caracteres. */
    @JavascriptInterface
    public void anotarDiagnostico(String texto) {
        if (texto == null) return;
        // Trimming to 160 characters bounds how much a single web entry adds to the diary.
        GlobalPayDiag.log("web: " + (texto.length() > 160 ? texto.substring(0, 160) : texto));
    }

    /**
     * Abre el selector del sistema para que el cajero envie el diario.
     *
     * @return {@code {"ok":true}} si se abrio el selector, {@code {"ok":false}} si no.
     */
    @JavascriptInterface
    public String compartirDiagnostico() {
        try {
            Intent enviar = new Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "Diagnóstico cobro con tarjeta · Ascua 2.0.38")
                    .putExtra(Intent.EXTRA_TEXT, "Ascua 2.0.38\n" + GlobalPayDiag.texto());
            // NEW_TASK: se lanza con el contexto del puente, que puede no ser una actividad.
            context.startActivity(
                    Intent.createChooser(enviar, "Enviar diagnóstico").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return "{\"ok\":true}";
        } catch (Exception e) {
            return "{\"ok\":false}";
        }
    }

    // --- Sesion (sobrevive a que el WebView se monte de nuevo) ---

    /** El ultimo resultado guardado en la sesion. */
    @JavascriptInterface
    public String ultimoResultado() {
        return GlobalPaySession.get().ultimoResultado();
    }

    /** La web ya tiene el resultado: la sesion lo puede olvidar. */
    @JavascriptInterface
    public void olvidarResultado(String requestId) {
        GlobalPaySession.get().olvidarResultado(requestId);
    }

    private final Context context;
    private final WebView webView;
    // Se guarda el SharedPreferences ya abierto para no reconstruirlo en cada llamada.
    @Nullable private SharedPreferences cachedPrefs;

    public GlobalPayBridge(@NonNull Context context, @NonNull WebView webView) {
        this.context = context;
        this.webView = webView;
        // Every new bridge replaces the previous one as the target for results already in flight.
        vigente = this;
        // Session and diary outlive this bridge; they only receive the current context.
        GlobalPaySession.get().attachContext(context);
        GlobalPayDiag.init(context);
    }

    /** Estado para la web: si es posible pagar y si ya hay terminal provisionado. */
    @JavascriptInterface
    public String estado() {
        JSONObject out = new JSONObject();
        try {
            out.put("disponible", true);
            PackageInfo info = null;
            try {
                info = context.getPackageManager().getPackageInfo(GlobalPayProtocol.SOFTPOS_PACKAGE, 0);
            } catch (Exception ignored) {
            }
            out.put("instalada", info != null);
            out.put("versionApp", info != null && info.versionName != null ? info.versionName : "");
            // Only checked when the package exists; otherwise false without asking.
            out.put("firmaOk", info != null && GlobalPayFirma.appDePagoReconocida(context));
            GlobalPayProtocol.Credenciales cred = credenciales();
            out.put("provisionado", cred != null && cred.completas());
            out.put("comercio", cred != null ? GlobalPayProtocol.enmascarar(cred.merchantId) : "");
            out.put("terminal", cred != null ? cred.terminalId : "");
            boolean registrado = false;
            try {
                registrado = cred != null && prefs().getBoolean("registroConfirmado", false);
            } catch (Exception ignored) {
            }
            out.put("registroConfirmado", registrado);
            out.put("ocupado", GlobalPaySession.get().ocupado());
            // Permiso de superposicion: sin el, Ascua no puede volver sola al frente.
            boolean overlay = true;
            try {
                overlay = Settings.canDrawOverlays(context);
            } catch (Exception ignored) {
            }
            out.put("volverAuto", overlay);
            out.put("requestId", GlobalPaySession.get().requestIdEnCurso());

            // This block runs after the general fields on purpose: it overwrites instalada,
            // versionApp, firmaOk, volverAuto, ocupado and requestId, which would otherwise
            // describe the absent payment app.
            if (datafono()) {
                // Sin app de pago: las operaciones van por InStoreBackend, y el
                // estado se describe en los mismos campos para la web.
                out.put("modo", "datafono");
                out.put("instalada", true);
                out.put("versionApp", "datáfono · InStore " + InStoreBackend.versionServicio(context));
                out.put("firmaOk", true);
                out.put("volverAuto", true);
                out.put("ocupado", InStoreBackend.get().ocupado());
                out.put("requestId", InStoreBackend.get().requestIdEnCurso());
            }
        } catch (JSONException ignored) {
        }
        return out.toString();
    }

    /** Respuesta de pedido aceptado con su requestId. */
    @NonNull
    private String aceptado(@NonNull String requestId) {
        // quote() adds the surrounding quotes and escapes the id.
        return "{\"aceptado\":true,\"requestId\":" + JSONObject.quote(requestId) + "}";
    }

    /** Modo datafono: InStore disponible y la app de pago no instalada. */
    private boolean datafono() {
        if (!InStoreBackend.disponible(context)) {
            return false;
        }
        try {
            // Found means the payment app is installed and takes precedence; a missing package
            // throws, which is how datafono mode is detected.
            context.getPackageManager().getPackageInfo(GlobalPayProtocol.SOFTPOS_PACKAGE, 0);
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /** Identificador de la app de pago: "dummy" para el comercio "0", "oblarix" en otro caso. */
    @NonNull
    private static String appPago(@NonNull GlobalPayProtocol.Credenciales cred) {
        return "0".equals(cred.merchantId) ? "dummy" : "oblarix";
    }

    /**
     * Guarda merchantId/terminalId/activationCode en preferencias cifradas y
     * marca el registro como pendiente.
     */
    @JavascriptInterface
    public String provisionar(String json) {
        try {
            // Null input becomes an object with empty fields, left for validarCredenciales to
            // reject.
            JSONObject in = new JSONObject(json == null ? "{}" : json);
            GlobalPayProtocol.Credenciales cred = new GlobalPayProtocol.Credenciales(
                    in.optString("merchantId", ""),
                    in.optString("terminalId", ""),
                    in.optString("activationCode", ""));
            // Validation happens before any write, so invalid input leaves the previous
            // credentials in place.
            String fallo = GlobalPayProtocol.validarCredenciales(cred);
            if (fallo != null) return error(fallo);
            // Al cambiar las credenciales el registro deja de constar como hecho.
            prefs().edit()
                    .putString("merchantId", cred.merchantId)
                    .putString("terminalId", cred.terminalId)
                    .putString("activationCode", cred.activationCode)
                    .putBoolean("registroConfirmado", false)
                    .apply();
            JSONObject out = new JSONObject();
            out.put("ok", true);
            return out.toString();
        } catch (Exception e) {
            Log.e(TAG, "provisionar: " + e.getClass().getSimpleName());
            return error("No se pudieron guardar las credenciales");
        }
    }

    /** Borra las credenciales guardadas. */
    @JavascriptInterface
    public String borrarProvision() {
        try {
            // Also removes registroConfirmado, since it lives in the same file.
            prefs().edit().clear().apply();
            return "{\"ok\":true}";
        } catch (Exception e) {
            return error("No se pudieron borrar las credenciales");
        }
    }

    /**
     * Abre el ajuste de Android para permitir que Ascua se superponga a otras
     * apps. Es lo que permite volver a Ascua sola al acabar.
     */
    @JavascriptInterface
    public String abrirPermisoVolver() {
        try {
            Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            return "{\"ok\":true}";
        } catch (Exception e) {
            return error("No se pudo abrir el ajuste");
        }
    }

    /** La web abandona la operacion en curso con ese requestId. */
    @JavascriptInterface
    public String abandonar(String requestId) {
        if (datafono()) {
            GlobalPayProtocol.Credenciales cred = credenciales();
            boolean soltado = InStoreBackend.get().abandonar(
                    requestId == null ? "" : requestId,
                    cred == null ? "oblarix" : appPago(cred));
            return soltado ? "{\"ok\":true}" : error("No hay esa operacion en curso");
        }
        // A null id becomes empty, which never matches an operation and so yields the error.
        boolean soltado = GlobalPaySession.get().abandonar(requestId == null ? "" : requestId);
        return soltado ? "{\"ok\":true}" : error("No hay esa operacion en curso");
    }

    @JavascriptInterface
    public String cobrar(String json) {
        try {
            JSONObject in = new JSONObject(json == null ? "{}" : json);
            long centimos = in.optLong("importeCentimos", -1);
            // Accepts 1 to 999999 cents, that is 0.01 to 9999.99; a missing or non-numeric field
            // gives -1 and is rejected.
            if (centimos <= 0 || centimos > GlobalPayProtocol.MAX_CENTIMOS) {
                return rechazo("Importe no valido");
            }
            GlobalPayProtocol.Credenciales cred = credencialesObligatorias();
            if (cred == null) {
                return rechazo("Este dispositivo no tiene terminal de Global Payments configurado");
            }
            // Checked after the credentials, so an unconfigured device is rejected the same way in
            // both modes.
            if (datafono()) {
                // El requestId se genera aqui y el resultado se casa con el.
                String requestId = UUID.randomUUID().toString();
                String orderId = limpiarOrderId(in.optString("orderId", ""));
                boolean lanzado = InStoreBackend.get().cobrar(context, requestId, centimos, orderId,
                        cred.activationCode, appPago(cred), GlobalPayBridge::entregarAlVigente);
                if (!lanzado) return rechazo("Ya hay una operacion en curso en el datafono");
                return aceptado(requestId);
            }
            JSONObject out = GlobalPayProtocol.pago(
                    GlobalPayProtocol.Op.SALE, centimos,
                    limpiarOrderId(in.optString("orderId", "")), null, paraRegistro(cred));
            return lanzar(GlobalPayProtocol.Op.SALE, centimos, out);
        } catch (Exception e) {
            return rechazo("Peticion de cobro no valida");
        }
    }

    @JavascriptInterface
    public String devolver(String json) {
        try {
            JSONObject in = new JSONObject(json == null ? "{}" : json);
            long centimos = in.optLong("importeCentimos", -1);
            String originalId = in.optString("transactionId", "").trim();
            if (centimos <= 0 || centimos > GlobalPayProtocol.MAX_CENTIMOS) {
                return rechazo("Importe no valido");
            }
            if (originalId.isEmpty()) {
                return rechazo("Falta el identificador de la venta original");
            }
            GlobalPayProtocol.Credenciales cred = credencialesObligatorias();
            if (cred == null) {
                return rechazo("Este dispositivo no tiene terminal de Global Payments configurado");
            }
            if (datafono()) {
                // "ultimos4" solo se pasa si son exactamente cuatro digitos.
                String requestId = UUID.randomUUID().toString();
                String ultimos4 = in.optString("ultimos4", "").trim();
                // A trimmed value such as " 1234 " passes as "1234"; "123" or "12a4" becomes null.
                if (!ultimos4.matches("\\d{4}")) ultimos4 = null;
                boolean lanzado = InStoreBackend.get().devolver(context, requestId, centimos,
                        originalId, ultimos4, cred.activationCode,
                        appPago(cred), GlobalPayBridge::entregarAlVigente);
                if (!lanzado) return rechazo("Ya hay una operacion en curso en el datafono");
                return aceptado(requestId);
            }
            JSONObject out = GlobalPayProtocol.pago(
                    GlobalPayProtocol.Op.REFUND, centimos,
                    limpiarOrderId(in.optString("orderId", "")), originalId, paraRegistro(cred));
            return lanzar(GlobalPayProtocol.Op.REFUND, centimos, out);
        } catch (Exception e) {
            return rechazo("Peticion de devolucion no valida");
        }
    }

    @JavascriptInterface
    public String ultimaTransaccion() {
        try {
            GlobalPayProtocol.Credenciales cred = credencialesObligatorias();
            if (cred == null) {
                return rechazo("Terminal no configurado");
            }
            if (datafono()) {
                // Lee la ultima operacion guardada por InStoreBackend.
                String requestId = UUID.randomUUID().toString();
                // The last stored operation is returned at once; nothing is sent to the terminal
                // and no busy check applies.
                JSONObject t = InStoreBackend.get().ultimaOperacion(context);
                t.put("requestId", requestId);
                t.put("op", GlobalPayProtocol.Op.LAST_TXN.name());
                t.put("enviado", true);
                t.put("datafono", true);
                // Se entrega tras el return para que la web ya tenga el requestId.
                new Handler(Looper.getMainLooper())
                        .post(() -> GlobalPayBridge.entregarAlVigente(t));
                return aceptado(requestId);
            }
            JSONObject out = GlobalPayProtocol.ultimaTransaccion(paraRegistro(cred));
            return lanzar(GlobalPayProtocol.Op.LAST_TXN, -1, out);
        } catch (Exception e) {
            return rechazo("No se pudo consultar la ultima operacion");
        }
    }

    /** Registro del terminal con las credenciales guardadas. */
    @JavascriptInterface
    public String registrar() {
        try {
            GlobalPayProtocol.Credenciales cred = credencialesObligatorias();
            if (cred == null) {
                return rechazo("Terminal no configurado");
            }
            if (datafono()) {
                String requestId = UUID.randomUUID().toString();
                boolean lanzado = InStoreBackend.get().registrar(
                        context, requestId, cred.activationCode, GlobalPayBridge::entregarAlVigente);
                if (!lanzado) return rechazo("Ya hay una operacion en curso en el datafono");
                return aceptado(requestId);
            }
            JSONObject out = GlobalPayProtocol.registro(cred);
            return lanzar(GlobalPayProtocol.Op.REGISTER, -1, out);
        } catch (Exception e) {
            return rechazo("No se pudo registrar el terminal");
        }
    }

    @JavascriptInterface
    public String abrirListado(String tipo) {
        try {
            GlobalPayProtocol.Credenciales cred = credencialesObligatorias();
            if (cred == null) {
                return rechazo("Terminal no configurado");
            }
            if (datafono()) {
                return rechazo("En el datafono, el historial y las devoluciones se hacen desde la app de Oblarix");
            }
            JSONObject out = GlobalPayProtocol.listado(tipo, paraRegistro(cred));
            return lanzar(GlobalPayProtocol.Op.LIST, -1, out);
        } catch (IllegalArgumentException e) {
            return rechazo("Tipo de listado no valido");
        } catch (Exception e) {
            return rechazo("No se pudo abrir el listado");
        }
    }

    /** Deja solo letras, digitos y guiones, con un maximo de 20 caracteres. */
    static String limpiarOrderId(String raw) {
        // Null becomes an empty id rather than an exception.
        if (raw == null) return "";
        // The 20-character limit counts only the characters kept: "ABC 12/34-x" becomes
        // "ABC1234-x", 9 characters.
        String limpio = raw.replaceAll("[^A-Za-z0-9-]", "");
        return limpio.length() > 20 ? limpio.substring(0, 20) : limpio;
    }

    /** Cierre diario, lanzado en la app de pago. */
    @JavascriptInterface
    public String cierre() {
        try {
            GlobalPayProtocol.Credenciales cred = credencialesObligatorias();
            if (cred == null) {
                return rechazo("Terminal no configurado");
            }
            if (datafono()) {
                return rechazo("En el datafono, el cierre se hace desde la app de Oblarix (Gestionar cierres)");
            }
            JSONObject out = GlobalPayProtocol.cierre(paraRegistro(cred));
            return lanzar(GlobalPayProtocol.Op.SETTLEMENT, -1, out);
        } catch (Exception e) {
            return rechazo("No se pudo lanzar el cierre");
        }
    }

    @NonNull
    private String lanzar(@NonNull GlobalPayProtocol.Op op, long centimos, @NonNull JSONObject payload) throws JSONException {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(GlobalPayProtocol.SOFTPOS_PACKAGE);
        if (launch == null) {
            return rechazo("La app Smartphone TPV de Global Payments no esta instalada");
        }
        // Segunda comprobación justo antes de enviar, no solo en estado().
        if (!GlobalPayFirma.appDePagoReconocida(context)) {
            return rechazo("La app Smartphone TPV instalada no tiene una firma reconocida");
        }
        String requestId = UUID.randomUUID().toString();
        // Fails when the session already has an operation, so only one can be outstanding at a
        // time.
        boolean inicio = GlobalPaySession.get().begin(
                requestId, op, centimos, payload, GlobalPayBridge::entregarAlVigente);
        if (!inicio) {
            return rechazo("Ya hay una operacion en curso con la app de pago");
        }
        // CLEAR_TASK starts the payment app on a fresh task instead of resuming whatever screen it
        // had open.
        launch.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // These two extras tell the payment app which package and messenger service to answer to.
        launch.putExtra(GlobalPayProtocol.EXTRA_PACKAGE, context.getPackageName());
        launch.putExtra(
                GlobalPayProtocol.EXTRA_SERVICE_CLASS,
                GlobalPayMessengerService.class.getCanonicalName());
        try {
            context.startActivity(launch);
        } catch (Exception e) {
            Log.e(TAG, "no se pudo abrir la app de pago", e);
            // No se lanzo nada: no puede haber una operacion colgada.
            GlobalPaySession.get().abandonar(requestId);
        }
        JSONObject out = new JSONObject();
        out.put("aceptado", true);
        out.put("requestId", requestId);
        return out.toString();
    }

    /** Destino del resultado: siempre la instancia vigente en ese momento. */
    private static void entregarAlVigente(@NonNull JSONObject payload) {
        // Read the volatile field once into a local so a bridge created meanwhile cannot swap in
        // between the null check and the call; with no bridge yet, the result is dropped.
        GlobalPayBridge puente = vigente;
        if (puente != null) puente.entregar(payload);
    }

    private void entregar(@NonNull JSONObject payload) {
        // Runs before the web is notified, so an estado() call made from inside onGlobalPay
        // already sees the updated registroConfirmado; apply() updates the in-memory value at
        // once.
        anotarRegistro(payload);
        // The payload goes in as a quoted JS string literal, so onGlobalPay receives a string to
        // parse, not an object; the guard skips the call when the page has not defined the handler
        // yet.
        String js = "window.onGlobalPay&&window.onGlobalPay(" + JSONObject.quote(payload.toString()) + ");";
        GlobalPayDiag.log("-> web onGlobalPay status=" + payload.optString("status")
                + (webView == null ? " (SIN WebView)" : ""));
        if (webView != null) webView.evaluateJavascript(js, null);
        // Traer Ascua de nuevo al primer plano tras la app de pago.
        try {
            // REORDER_TO_FRONT with SINGLE_TOP brings the existing MainActivity forward instead of
            // stacking a new one.
            Intent devolver = new Intent(context, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivity(devolver);
            GlobalPayDiag.log("-> pedir Ascua al frente (permiso sobre otras apps="
                    + Settings.canDrawOverlays(context) + ")");
        } catch (Exception e) {
            GlobalPayDiag.log("-> Ascua al frente FALLO " + e.getClass().getSimpleName());
            Log.w(TAG, "no se pudo traer Ascua al frente: " + e.getClass().getSimpleName());
        }
    }

    @NonNull
    private synchronized SharedPreferences prefs() throws Exception {
        if (cachedPrefs == null) {
            MasterKey key = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            cachedPrefs = EncryptedSharedPreferences.create(
                    context,
                    PREFS,
                    key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        }
        return cachedPrefs;
    }

    @Nullable
    private GlobalPayProtocol.Credenciales credenciales() {
        // Returns empty strings when nothing has been saved; null only when the encrypted
        // preferences cannot be opened.
        try {
            SharedPreferences p = prefs();
            return new GlobalPayProtocol.Credenciales(
                    p.getString("merchantId", ""),
                    p.getString("terminalId", ""),
                    p.getString("activationCode", ""));
        } catch (Exception e) {
            return null;
        }
    }

    /** Las operaciones se envian sin credenciales de registro. */
    @Nullable
    private GlobalPayProtocol.Credenciales paraRegistro(@NonNull GlobalPayProtocol.Credenciales cred) {
        return null;
    }

    /** Apunta si el resultado conto como registro hecho. Un error deja el registro como estaba. */
    private void anotarRegistro(@Nullable JSONObject payload) {
        if (payload == null) return;
        // A missing op or status reads as an empty string, which matches no status and changes
        // nothing.
        Boolean resultado = registroSegunResultado(payload.optString("op", ""), payload.optString("status", ""));
        if (resultado == null) return;
        try {
            // Errors are only logged: a failure here must not stop the result reaching the web.
            prefs().edit().putBoolean("registroConfirmado", resultado).apply();
        } catch (Exception e) {
            Log.w(TAG, "no se pudo anotar el registro: " + e.getClass().getSimpleName());
        }
    }

    /** Registro hecho o no segun el estado devuelto; null si el estado no lo indica. */
    @Nullable
    static Boolean registroSegunResultado(@Nullable String op, @Nullable String status) {
        // REGISTRATION_NEEDED is checked first so it always clears the flag.
        if ("REGISTRATION_NEEDED".equals(status)) return false;
        if ("REGISTERED".equals(status)) return true;
        // Any answered operation, declined included, implies the terminal is registered; statuses
        // not listed here leave the stored flag untouched.
        if ("APPROVED".equals(status) || "DECLINED".equals(status)
                || "NO_TRANSACTIONS".equals(status) || "SETTLEMENT_OK".equals(status)) return true;
        return null;
    }

    @Nullable
    private GlobalPayProtocol.Credenciales credencialesObligatorias() {
        GlobalPayProtocol.Credenciales cred = credenciales();
        // Both a prefs failure and incomplete fields count as not configured for every operation.
        return (cred == null || !cred.completas()) ? null : cred;
    }

    @NonNull
    private static String error(@NonNull String mensaje) {
        JSONObject out = new JSONObject();
        try {
            out.put("ok", false);
            out.put("error", mensaje);
        } catch (JSONException ignored) {
        }
        return out.toString();
    }

    /**
     * Un rechazo antes de mandar nada: {@code aceptado:false}, a diferencia del
     * {@code ok:false} de provisionar/borrarProvision.
     */
    @NonNull
    private static String rechazo(@NonNull String mensaje) {
        JSONObject out = new JSONObject();
        try {
            out.put("aceptado", false);
            out.put("error", mensaje);
        } catch (JSONException ignored) {
        }
        return out.toString();
    }
}
