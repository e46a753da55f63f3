package net.garmevex.tpv.globalpay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Estado de la operación GlobalPay en curso (instancia única).
 * <p>
 * Al empezar una operación se arranca el servicio de espera y un contador de
 * handshake. La petición se envía a la app de pago dentro de onHandshake y la
 * respuesta llega por onResponse. El resultado final se guarda en
 * SharedPreferences (commit síncrono) para poder recuperarlo después.
 */
public final class GlobalPaySession {

    /**
     * 30000 ms to receive the first handshake after begin.
     */
    static final long HANDSHAKE_TIMEOUT_MS = 30000L;
    static final String KEY_ULTIMO = "ultimo_resultado";
    static final String PREFS_ESTADO = "globalpay_estado";
    /**
     * 240000 ms is four minutes, counted from the moment the request is sent.
     */
    static final long RESPONSE_TIMEOUT_MS = 240000L;
    private static final String TAG = "AscuaGlobalPay";
    private static final GlobalPaySession INSTANCE = new GlobalPaySession();

    public static GlobalPaySession get() {
        return INSTANCE;
    }

    private GlobalPaySession() {}

    public interface Listener {
        void onFinal(JSONObject json); // llega en el hilo principal
    }

    private final Handler main = new Handler(Looper.getMainLooper());

    private Messenger ourMessenger;
    private Context appCtx;         // contexto de aplicación

    /** Guarda el Messenger propio (puede ser null) y el contexto de aplicación. */
    synchronized void attachService(Messenger messenger, Context ctx) {
        ourMessenger = messenger;
        if (ctx != null) {
            appCtx = ctx.getApplicationContext();
        }
    }

    /** Guarda el contexto si aún no lo hay e inicializa el diagnóstico. */
    synchronized void attachContext(Context ctx) {
        // Unlike attachService, this never replaces a context that is already set.
        if (ctx != null && appCtx == null) {
            appCtx = ctx.getApplicationContext();
        }
        GlobalPayDiag.init(ctx);
    }

    // region Resultado persistido ------------------------------------------

    /** Última respuesta final guardada, o "{}" si no hay. */
    public synchronized String ultimoResultado() {
        if (appCtx == null) {
            return "{}";
        }
        return appCtx.getSharedPreferences(PREFS_ESTADO, Context.MODE_PRIVATE)
                .getString(KEY_ULTIMO, "{}");
    }

    /** Borra el resultado guardado solo si pertenece a la operación indicada. */
    public synchronized void olvidarResultado(String requestId) {
        if (appCtx == null) {
            return;
        }
        SharedPreferences prefs = appCtx.getSharedPreferences(PREFS_ESTADO, Context.MODE_PRIVATE);
        try {
            JSONObject guardado = new JSONObject(prefs.getString(KEY_ULTIMO, "{}"));
            // A null requestId never deletes; a stored result without requestId reads as "" and
            // does not match a real id.
            if (requestId != null && requestId.equals(guardado.optString("requestId", ""))) {
                prefs.edit().remove(KEY_ULTIMO).apply();
            }
        } catch (JSONException ignored) {
            // guardado corrupto: no se borra
        }
    }

    private void persistir(JSONObject resultado) {
        if (appCtx == null) {
            return;
        }
        // commit() síncrono, no apply()
        appCtx.getSharedPreferences(PREFS_ESTADO, Context.MODE_PRIVATE)
                .edit().putString(KEY_ULTIMO, resultado.toString()).commit();
    }

    // endregion --------------------------------------------------------------
    // region Operación en curso --------------------------------------------

    private static final class Pending {
        final String requestId;
        final GlobalPayProtocol.Op op;
        final GlobalPayProtocol.Esperado esperado;
        final JSONObject payload;        // petición a enviar en el handshake
        final Listener listener;
        boolean enviado;                 // ¿se mandó la petición en el handshake?
        boolean terminado;
        final long inicio = System.currentTimeMillis();
        /**
         * -1 means the step was never reached and is stored as -1 in the result.
         */
        long tHandshake = -1;            // ms desde el arranque: primer handshake
        long tEnviado = -1;              // ms desde el arranque: petición enviada
        long tPrimeraRespuesta = -1;     // ms desde el arranque: primera respuesta
        Runnable timeout;

        Pending(String requestId, GlobalPayProtocol.Op op, long centimos,
                JSONObject payload, Listener listener) {
            this.requestId = requestId;
            this.op = op;
            this.esperado = new GlobalPayProtocol.Esperado(op, centimos);
            this.payload = payload;
            this.listener = listener;
        }
    }

    private Pending pending;

    public synchronized boolean ocupado() {
        // pending is kept after it finishes; only the terminado flag frees the session for the
        // next begin.
        return pending != null && !pending.terminado;
    }

    public synchronized String requestIdEnCurso() {
        return ocupado() ? pending.requestId : "";
    }

    /**
     * Marca la operación como en curso, arranca el contador de handshake y el
     * servicio de espera. La petición NO se envía aquí: se envía dentro de
     * {@link #onHandshake}, cuando ya hay conexión con la app de pago.
     */
    public synchronized boolean begin(String requestId, GlobalPayProtocol.Op op,
            long centimos, JSONObject payload, Listener listener) {
        // Only one operation at a time; a refused begin leaves the current operation untouched.
        if (ocupado()) {
            return false;
        }
        Pending nuevo = new Pending(requestId, op, centimos, payload, listener);
        pending = nuevo;
        // The lambda captures this Pending rather than reading the field, so a timer that fires
        // after a newer operation has started can be recognised as stale by the identity check in
        // timeoutHandshake.
        nuevo.timeout = () -> timeoutHandshake(nuevo);
        main.postDelayed(nuevo.timeout, HANDSHAKE_TIMEOUT_MS);
        Log.i(TAG, "begin " + op + " req=" + requestId);
        GlobalPayDiag.log("INICIO " + op + " req=" + corto(requestId)
                + " cent=" + centimos + " " + GlobalPayDiag.importancia());
        // Without an application context there is no wait service and nothing is persisted.
        if (appCtx != null) {
            GlobalPayEsperaService.empezar(appCtx);
        }
        GlobalPayDiag.empezarLatido();
        return true;
    }

    /**
     * Handshake: se confirma a la app de pago y, si hay operación pendiente
     * sin enviar, se le envía la petición.
     */
    synchronized void onHandshake(Messenger otherMessenger) {
        // The acknowledgement is sent even when there is no pending operation.
        Bundle ok = new Bundle();
        ok.putBoolean(GlobalPayProtocol.KEY_HANDSHAKE, true);
        enviar(otherMessenger, ok);
        Pending p = pending;
        GlobalPayDiag.log("<- what=0 handshake"
                + (p == null ? " (sin operacion)" : " +" + (System.currentTimeMillis() - p.inicio) + "ms")
                + (p != null && p.terminado ? " (operacion ya terminada)" : "")
                + " " + GlobalPayDiag.importancia());

        if (p == null || p.terminado) {
            Log.w(TAG, "handshake sin operacion pendiente (app de pago abierta a mano?)");
            return;
        }
        // A repeated handshake must not resend the request, or the payment app could receive the
        // same operation twice.
        if (p.enviado) {
            // ya mandamos la petición en el handshake anterior: no duplicar
            Log.w(TAG, "handshake repetido; la peticion ya se habia enviado, no se reenvia");
            return;
        }
        // solo se mide el primer handshake
        if (p.tHandshake < 0) p.tHandshake = System.currentTimeMillis() - p.inicio;
        Bundle peticion = new Bundle();
        peticion.putString(p.op.bundleKey, p.payload.toString());
        if (enviar(otherMessenger, peticion)) {
            p.enviado = true;
            p.tEnviado = System.currentTimeMillis() - p.inicio;
            GlobalPayDiag.log("-> peticion " + p.op.bundleKey
                    + " +" + p.tEnviado + "ms campos=" + claves(p.payload));
            // a partir de aquí se espera la respuesta
            main.removeCallbacks(p.timeout);
            p.timeout = () -> timeoutRespuesta(p);
            main.postDelayed(p.timeout, RESPONSE_TIMEOUT_MS);
            Log.i(TAG, "peticion enviada " + p.op + " req=" + p.requestId);
        } else {
            // A failed send ends the operation at once with enviado=false, without waiting for the
            // handshake timer.
            finish(p, errorLocal("envio_fallido",
                    "No se pudo enviar la operacion a la app de pago"), false);
        }
    }

    /**
     * Respuesta de la app de pago. Parsea con el esperado; el 1009 intermedio
     * NO termina la operación.
     */
    synchronized void onResponse(String json) {
        Pending p = pending;
        GlobalPayDiag.log("<- what=2 appResponse"
                + (p == null || p.terminado ? " (SIN operacion en curso)"
                : " +" + (System.currentTimeMillis() - p.inicio) + "ms")
                + " " + GlobalPayDiag.importancia()
                + " :: " + GlobalPayDiag.respuesta(json));
        // A response with no operation in progress is stored with a generated "huerfana-<millis>"
        // requestId, so olvidarResultado with a real request id never removes it.
        if (p == null || p.terminado) {
            // sin operación en curso: se guarda igualmente como huérfana
            Log.w(TAG, "respuesta sin operacion en curso; se guarda como huerfana");
            try {
                JSONObject orfano = GlobalPayProtocol.parse(json, null).toJson();
                orfano.put("huerfana", true);
                orfano.put("requestId", "huerfana-" + System.currentTimeMillis());
                orfano.put("enviado", true);
                persistir(orfano);
                GlobalPayDiag.log("   = huerfana guardada status=" + orfano.optString("status"));
            } catch (JSONException ignored) {
            }
            return;
        }
        if (p.tPrimeraRespuesta < 0) {
            p.tPrimeraRespuesta = System.currentTimeMillis() - p.inicio;
        }
        GlobalPayProtocol.Resultado r = GlobalPayProtocol.parse(json, p.esperado);
        // REGISTERED is only final for a REGISTER operation; for any other operation it is an
        // intermediate message and the response timer keeps running.
        if (r.status == GlobalPayProtocol.Status.REGISTERED && p.op != GlobalPayProtocol.Op.REGISTER) {
            Log.i(TAG, "1009 intermedio durante " + p.op + "; se sigue esperando el resultado");
            GlobalPayDiag.log("   = 1009 intermedio IGNORADO, se sigue esperando");
            return;
        }
        try {
            finish(p, r.toJson(), true);
        } catch (JSONException e) {
            // The fallback keeps the real sent flag so the stored result still says whether the
            // payment app received the request.
            finish(p, errorLocal("parse", "No se pudo construir el resultado"), p.enviado);
        }
    }

    /**
     * Deja de esperar a la app de pago, solo si la operación en curso es la
     * indicada; termina con errorLocal=espera_abandonada.
     */
    public synchronized boolean abandonar(String requestId) {
        Pending p = pending;
        if (p == null || p.terminado || !p.requestId.equals(requestId)) {
            return false;
        }
        finish(p, errorLocal("espera_abandonada",
                "Se dejo de esperar a la app de pago"), p.enviado);
        return true;
    }

    private synchronized void timeoutHandshake(Pending p) {
        // A stale timer, a finished operation or a request already sent makes this a no-op; once
        // the request is out, only the response timer may end the operation.
        if (p != pending || p.terminado || p.enviado) return;
        finish(p, errorLocal("sin_conexion",
                "La app de pago no se conecto con Ascua"), false);
    }

    private synchronized void timeoutRespuesta(Pending p) {
        if (p != pending || p.terminado) return;
        // This timer is only posted after a successful send, hence enviado=true.
        finish(p, errorLocal("sin_respuesta",
                "La app de pago no devolvio resultado"), true);
    }

    /**
     * Not synchronized itself; every caller already holds the session lock. The terminado flag
     * makes a second call on the same operation do nothing.
     */
    private void finish(Pending p, JSONObject resultado, boolean enviado) {
        if (p.terminado) {
            return;
        }
        p.terminado = true;
        if (p.timeout != null) {
            main.removeCallbacks(p.timeout);
        }
        try {
            // These fields overwrite any values of the same name that came from the parsed
            // response.
            resultado.put("requestId", p.requestId);
            resultado.put("op", p.op.name());
            resultado.put("enviado", enviado);
            // tiempos de cada paso de la operación
            resultado.put("duracionMs", System.currentTimeMillis() - p.inicio);
            resultado.put("msHandshake", p.tHandshake);
            resultado.put("msEnviado", p.tEnviado);
            resultado.put("msPrimeraRespuesta", p.tPrimeraRespuesta);
            resultado.put("conDatosAlta", p.payload != null
                    && p.payload.has("registerParameters"));
        } catch (JSONException ignored) {
            // el JSON ya es válido; no debería ocurrir
        }
        Log.i(TAG, "final " + p.op + " req=" + p.requestId
                + " status=" + resultado.optString("status") + " enviado=" + enviado
                + " msHandshake=" + p.tHandshake + " msEnviado=" + p.tEnviado
                + " msPrimeraRespuesta=" + p.tPrimeraRespuesta
                + " total=" + resultado.optLong("duracionMs"));
        persistir(resultado);
        GlobalPayDiag.log("FINAL " + p.op
                + " status=" + resultado.optString("status")
                + " errorLocal=" + resultado.optString("errorLocal", "-")
                + " enviado=" + enviado
                + " total=" + resultado.optLong("duracionMs") + "ms");
        GlobalPayDiag.pararLatido();
        if (appCtx != null) {
            GlobalPayEsperaService.parar(appCtx);
        }
        Listener listener = p.listener;
        // The listener always runs later on the main thread, even when finish is already on it.
        // The result has been committed by then, so ultimoResultado already returns it.
        main.post(() -> {
            if (listener != null) {
                listener.onFinal(resultado);
            }
        });
    }

    // endregion --------------------------------------------------------------
    // region Transporte ----------------------------------------------------

    private boolean enviar(Messenger to, Bundle bundle) {
        if (to == null) {
            return false;
        }
        // Every outgoing message uses what=1; replyTo lets the payment app answer to our
        // Messenger, which may be null.
        Message msg = Message.obtain(null, GlobalPayProtocol.WHAT_SEND);
        msg.setData(bundle);
        msg.replyTo = ourMessenger;
        try {
            to.send(msg);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "envio a la app de pago fallido", e);
            return false;
        }
    }

    private static String corto(String s) {
        // Shortens ids for the log, e.g. "abcdef123456" becomes "abcdef12"; null becomes "-".
        return s == null ? "-" : s.substring(0, Math.min(8, s.length()));
    }

    /** Solo claves (el payload contiene el importe; no volcamos valores). */
    private static String claves(JSONObject o) {
        if (o == null) return "[]";
        StringBuilder sb = new StringBuilder("[");
        Iterator<String> it = o.keys();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) sb.append(',');
        }
        return sb.append(']').toString();
    }

    static JSONObject errorLocal(String codigo, String mensaje) {
        JSONObject o = new JSONObject();
        try {
            // finish later adds requestId, op, enviado and the timings to this object.
            o.put("status", GlobalPayProtocol.Status.UNKNOWN.name());
            o.put("errorLocal", codigo);
            o.put("mensaje", mensaje);
        } catch (JSONException ignored) {
        }
        return o;
    }

    // endregion --------------------------------------------------------------
}
