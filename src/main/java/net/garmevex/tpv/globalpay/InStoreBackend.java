/*
 * Drives card sales, refunds, a readiness check and receipt printing on a payment terminal through
 * a bound Android service, and reports each outcome as a JSON object. A public call first claims
 * the single in-flight slot (a Pendiente) and arms a four-minute timeout. conServicio then binds
 * to the service or reuses the existing binding and runs the request on a background
 * HandlerThread. Service callbacks, the timeout, a user abandon, a lost connection and a bind
 * failure all end in terminar, which closes the attempt once, adds timing data, saves the result
 * to shared preferences and hands it to the listener on the main thread. interpretar maps raw
 * terminal responses to APPROVED, MISMATCH, DECLINED or UNKNOWN.
 */
package net.garmevex.tpv.globalpay;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.oblarix.instorepaymentapi.ICancelTransactionCallback;
import com.oblarix.instorepaymentapi.IInStorePaymentApi;
import com.oblarix.instorepaymentapi.IInStorePaymentApiCallback;
import com.oblarix.instorepaymentapi.PaymentRequest;
import com.oblarix.instorepaymentapi.PaymentResponse;
import com.oblarix.instorepaymentapi.RefundRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Backend de cobros con datáfonos vía el servicio InStore
 * (com.oblarix.instorepaymentapi). Comparte con {@link GlobalPaySession}
 * el formato JSON del resultado: un solo intento a la vez, con enlace al
 * servicio, espera máxima y registro de la última operación.
 */
public final class InStoreBackend {

    /**
     * Package whose presence disponible and versionServicio check; the bind Intent is also
     * restricted to it, so no other app can answer the binding.
     */
    public static final String PKG = "com.oblarix.instorepaymentapi";
    /**
     * Intent action used together with PKG to find the payment service in bindService.
     */
    private static final String ACTION = "InStorePaymentApi";

    private static final String TAG = "TeselaInStore";

    /** Espera máxima del resultado: 4 minutos. */
    private static final long TIMEOUT_MS = 240_000;
    /** Tiempo máximo para que el servicio conteste al enlace; si no, fallback. */
    private static final long BIND_TIMEOUT_MS = 15_000;

    /** Códigos de resultado de /Payment y /Refund (campo result). */
    static final int RESULT_ACCEPTED = 100;
    /**
     * interpretar treats a 101 result as DECLINED only when the status is also one of the known
     * negative codes below; any other status makes it UNKNOWN.
     */
    static final int RESULT_NOT_ACCEPTED = 101;

    /** Códigos negativos de estado (campo status). */
    static final int ST_DENIED_ONLINE = -1010;
    /**
     * Shares the "Tarjeta denegada" text with ST_DENIED_ONLINE in textoEstado.
     */
    static final int ST_DENIED_OFFLINE = -1011;
    static final int ST_CANCEL_USER = -1020;
    /**
     * Each of these codes is in the set that interpretar turns into DECLINED when paired with
     * RESULT_NOT_ACCEPTED.
     */
    static final int ST_CANCEL_TIMEOUT = -1021;
    static final int ST_CARD_ERROR = -1030;
    static final int ST_BUSY = -1039;
    /**
     * Not in the declined set, so a 101 result with this status is reported as UNKNOWN, with the
     * generic text from textoEstado.
     */
    static final int ST_NO_TRANSACTION = -1036;

    /**
     * Resultado de la impresión del ticket en el datáfono con printHTML().
     * Llega por un callback aparte del PaymentResponse; sin respuesta en
     * 60 s se devuelve PRINT_SIN_RESPUESTA.
     */
    public static final int PRINT_OK = 0;
    /**
     * imprimirHtml returns this when the printHTML call itself throws; other non-zero values come
     * directly from the service's onPrintResult.
     */
    public static final int PRINT_ERROR = -2000;
    public static final int PRINT_NO_PAPER = -2003;
    /**
     * Initial value of imprimirHtml's result slot, so it is what the caller gets when the
     * 60-second wait ends with no callback.
     */
    public static final int PRINT_SIN_RESPUESTA = -2;
    /**
     * Returned when conServicio runs the failure path: the bind was refused or did not connect
     * within BIND_TIMEOUT_MS.
     */
    public static final int PRINT_SIN_SERVICIO = -1;

    /**
     * terminar posts onFinal to the main thread, and its terminado flag makes sure each attempt
     * delivers at most one result.
     */
    public interface Listener {
        void onFinal(JSONObject resultado);
    }

    /** Registro de la última operación del datáfono. */
    static final String PREFS = "instore_estado";
    /**
     * Holds the JSON written by guardarUltima, which ultimaOperacion reads back later.
     */
    static final String KEY_ULTIMA = "ultima";

    /**
     * Lazily created process-wide singleton, so the binding, the worker thread and the
     * one-attempt-at-a-time rule are shared by all callers.
     */
    private static InStoreBackend instancia;

    public static synchronized InStoreBackend get() {
        if (instancia == null) instancia = new InStoreBackend();
        return instancia;
    }

    /**
     * Any failure of the package lookup, including the package not being installed, is reported as
     * false.
     */
    public static boolean disponible(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PKG, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Versión de InStore Payment instalada, o "" si no está o no se puede
     * leer.
     */
    public static String versionServicio(Context context) {
        try {
            // versionName can be null for an installed package, which is mapped to "" just like a
            // missing package.
            String v = context.getPackageManager().getPackageInfo(PKG, 0).versionName;
            return v != null ? v : "";
        } catch (Exception e) {
            return "";
        }
    }

    // --- Estado del servicio (un intento a la vez) ---

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs the service calls off the main thread; queued tasks and new requests are posted here in
     * arrival order.
     */
    private final Handler worker;

    /**
     * Application context captured on the first conServicio call; guardarUltima, guardarHuerfano
     * and terminar skip persistence while it is still null.
     */
    private Context app;
    /**
     * Non-null only between onServiceConnected and a disconnect, binding death or a rebind for a
     * different apiKey.
     */
    private IInStorePaymentApi api;
    /**
     * True from the start of bindService until the connection arrives or soltarEsperas gives up,
     * so concurrent callers queue behind one bind.
     */
    private boolean enlazando;
    /**
     * Key the current binding was made with; a request with a different key forces an unbind and a
     * fresh bind.
     */
    private String apiKeyEnlazada;
    /**
     * Ready callbacks waiting for the bind in flight; each entry is paired by position with an
     * entry in fallosTrasEnlace, and both lists are always cleared together.
     */
    private final List<Runnable> trasEnlace = new ArrayList<>();
    /** The failure callbacks of those tasks, run if the binding never arrives. */
    private final List<Runnable> fallosTrasEnlace = new ArrayList<>();
    /**
     * Most recent attempt; it stays set after it finishes, so ocupado checks its terminado flag
     * rather than relying on null.
     */
    private Pendiente pendiente;

    private InStoreBackend() {
        HandlerThread hilo = new HandlerThread("TeselaInStore");
        hilo.start();
        worker = new Handler(hilo.getLooper());
    }

    /**
     * Gates every public request method; a finished attempt frees the slot even though pendiente
     * still points to it.
     */
    public synchronized boolean ocupado() {
        return pendiente != null && !pendiente.terminado;
    }

    /** requestId del intento vivo, o "" si no hay ninguno. */
    public synchronized String requestIdEnCurso() {
        // Example: after cobrar("r1", ...) is accepted and before it finishes this returns "r1";
        // once terminar runs it returns "".
        return ocupado() ? pendiente.requestId : "";
    }

    private final ServiceConnection conexion = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName n, IBinder b) {
            // The queue is copied inside the lock and posted outside it, so tasks never run while
            // the monitor is held.
            List<Runnable> pendientes;
            synchronized (InStoreBackend.this) {
                api = IInStorePaymentApi.Stub.asInterface(b);
                enlazando = false;
                pendientes = new ArrayList<>(trasEnlace);
                trasEnlace.clear();
                // The failure callbacks are dropped because their tasks are going to run; a later
                // bind timeout check then finds nothing to fail.
                fallosTrasEnlace.clear();
            }
            GlobalPayDiag.log("instore: servicio ENLAZADO");
            // Queued tasks go to the worker in the order they were queued, matching the order of
            // their conServicio calls.
            for (Runnable tarea : pendientes) worker.post(tarea);
        }

        @Override public void onServiceDisconnected(ComponentName n) {
            synchronized (InStoreBackend.this) {
                api = null;
                enlazando = false;
            }
            GlobalPayDiag.log("instore: servicio DESENLAZADO");
            // Ends an in-flight attempt; fallarPendiente reports it as sent only if its request
            // had already reached the service.
            fallarPendiente("servicio_caido",
                "Se perdió la conexión con el servicio de pago del datáfono", true);
        }

        @Override public void onBindingDied(ComponentName n) {
            synchronized (InStoreBackend.this) {
                api = null;
                enlazando = false;
            }
            GlobalPayDiag.log("instore: enlace MUERTO");
            // Unbinding clears the dead connection; the next conServicio call sees api == null and
            // binds again.
            try { app.unbindService(this); } catch (Exception ignored) {}
        }
    };

    /**
     * Garantiza que hay un enlace activo con la apiKey dada y ejecuta la
     * tarea en el hilo de trabajo; si no se consigue, llama a fallo (en el
     * hilo principal). Un cambio de apiKey rehace el enlace.
     */
    private void conServicio(Context context, String apiKey, Runnable alListo, Runnable alFallo) {
        synchronized (this) {
            // The application context is kept instead of the caller's context, so the singleton
            // does not hold on to an Activity.
            if (app == null) app = context.getApplicationContext();
            // Fast path: a live binding with the same key runs the task at once on the worker.
            if (api != null && apiKey.equals(apiKeyEnlazada)) {
                worker.post(alListo);
                return;
            }
            trasEnlace.add(alListo);
            fallosTrasEnlace.add(alFallo);
            // A bind is already in flight, so this task just waits for its outcome together with
            // the others.
            if (enlazando) return;
            enlazando = true;
            if (api != null) {
                // A live binding made with another key is dropped before binding with the new one.
                try { app.unbindService(conexion); } catch (Exception ignored) {}
                api = null;
            }
            apiKeyEnlazada = apiKey;
        }
        boolean enlace = false;
        try {
            Intent i = new Intent(ACTION).setPackage(PKG).putExtra("apiKey", apiKey);
            // Called outside the lock; onServiceConnected takes the same lock and may arrive on
            // the main thread.
            enlace = app.bindService(i, conexion, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.w(TAG, "bindService: " + e.getClass().getSimpleName());
        }
        GlobalPayDiag.log("instore: bindService=" + enlace);
        if (!enlace) {
            // A refused bind fails every queued task, not only this one, and clears enlazando so
            // the next call can try again.
            for (Runnable f : soltarEsperas()) main.post(f);
            return;
        }
        // Guardia: si el servicio no contesta nunca, salimos al fallback.
        main.postDelayed(() -> {
            List<Runnable> fallos;
            synchronized (this) {
                // Runs on the main thread; if the connection arrived first, api is set and the
                // queue is already empty, so nothing fails.
                fallos = enlazando && api == null ? soltarEsperas() : null;
            }
            if (fallos != null) {
                GlobalPayDiag.log("instore: el servicio no respondió al enlace");
                // Failures run directly here, which is already the main thread.
                for (Runnable f : fallos) f.run();
            }
        }, BIND_TIMEOUT_MS);
    }

    /**
     * Ends the bind attempt: the queue is emptied and the failures of every task that was waiting
     * on it are returned.
     */
    private synchronized List<Runnable> soltarEsperas() {
        // Clearing enlazando lets the next conServicio start a fresh bind attempt.
        enlazando = false;
        trasEnlace.clear();
        List<Runnable> fallos = new ArrayList<>(fallosTrasEnlace);
        fallosTrasEnlace.clear();
        return fallos;
    }

    // --- API pública de cobro ---

    public synchronized boolean registrar(Context context, String requestId, String apiKey, Listener listener) {
        // Returns false without changes when another attempt is still live; true only means the
        // attempt was started, and its result comes later through the listener.
        if (ocupado()) return false;
        // A centimos of -1 marks that this operation has no amount.
        Pendiente p = nuevo(requestId, "REGISTER", -1, listener);
        conServicio(context, apiKey,
            () -> {
                // Solo comprueba el enlace y lee la versión del servicio.
                String version = "";
                try {
                    IInStorePaymentApi a = api;
                    // getVersion goes through the binder and may throw; any error leaves the
                    // version empty instead of failing the check.
                    version = a != null ? a.getVersion() : "";
                } catch (Exception ignored) {}
                JSONObject r = new JSONObject();
                try {
                    r.put("status", "REGISTERED");
                    r.put("mensaje", "Datáfono listo"
                        + (version != null && !version.isEmpty() ? " · InStore " + version : ""));
                } catch (JSONException ignored) {}
                // Reported as sent because the service was reached, even though no payment request
                // is made.
                terminar(p, r, true);
            },
            () -> terminar(p, local("sin_conexion",
                "El servicio de pago del datáfono no aceptó la conexión (¿apiKey correcta?)"), false));
        return true;
    }

    /**
     * centimos is the amount in euro cents, as passed to setAmount; example: 1500 is 15.00 EUR.
     */
    public synchronized boolean cobrar(Context context, String requestId, long centimos, String nOperation, String apiKey, String paymentApp, Listener listener) {
        if (ocupado()) return false;
        Pendiente p = nuevo(requestId, "SALE", centimos, listener);
        conServicio(context, apiKey,
            () -> {
                try {
                    PaymentRequest req = new PaymentRequest();
                    req.setDeviceId("");
                    req.setTransactionId("");
                    req.setPaymentApp(paymentApp);
                    req.setAmount(centimos);
                    req.setCurrencyCode("EUR");
                    // Example: nOperation "A12" adds orderId "A12" to the extra data; an empty or
                    // null one leaves orderId out.
                    req.setOtherData(otherData(nOperation));
                    IInStorePaymentApi a = api;
                    // api is read into a local once because a disconnect on another thread can set
                    // the field to null at any time.
                    if (a == null) throw new IllegalStateException("sin servicio");
                    a.payment(req, callback(p));
                    // Called only after payment() returns, so tEnviado >= 0 means the request
                    // reached the service; abandonar and fallarPendiente rely on this.
                    marcarEnviado(p);
                } catch (Exception e) {
                    GlobalPayDiag.log("instore: payment() FALLO " + e.getClass().getSimpleName());
                    // An exception thrown before or during the call is reported as not sent.
                    terminar(p, local("envio_fallido", "No se pudo enviar el cobro al datáfono"), false);
                }
            },
            () -> terminar(p, local("sin_conexion", "El servicio de pago del datáfono no respondió"), false));
        return true;
    }

    /** Devolución de una venta concreta, sin últimos dígitos de tarjeta. */
    public synchronized boolean devolver(Context context, String requestId, long centimos,
            String originalId, String apiKey, String paymentApp, Listener listener) {
        // Passes a null cardLast4, so otherData leaves out the card digits field.
        return devolver(context, requestId, centimos, originalId, null, apiKey, paymentApp, listener);
    }

    /**
     * originalId = número de transacción de la venta que se devuelve.
     * cardLast4 = últimos 4 dígitos de la tarjeta (opcional → otherData).
     */
    public synchronized boolean devolver(Context context, String requestId, long centimos,
            String originalId, String cardLast4, String apiKey, String paymentApp, Listener listener) {
        if (ocupado()) return false;
        Pendiente p = nuevo(requestId, "REFUND", centimos, listener);
        conServicio(context, apiKey,
            () -> {
                try {
                    RefundRequest req = new RefundRequest();
                    req.setDeviceId("");
                    req.setTransactionId("");
                    req.setPaymentApp(paymentApp);
                    req.setAmount(centimos);
                    req.setCurrencyCode("EUR");
                    // Links the refund to the original sale; orderId is left out because otherData
                    // receives an empty operation number.
                    req.setTransactionNumber(originalId);
                    // cardLast4 is used only if it is exactly four digits; example: "1234" is
                    // sent, "123" or "12a4" is left out.
                    req.setOtherData(otherData("", cardLast4));
                    IInStorePaymentApi a = api;
                    if (a == null) throw new IllegalStateException("sin servicio");
                    // The response arrives through the same callback as a sale, and interpretar
                    // checks it against op "REFUND" and the requested amount.
                    a.refund(req, callback(p));
                    marcarEnviado(p);
                } catch (Exception e) {
                    GlobalPayDiag.log("instore: refund() FALLO " + e.getClass().getSimpleName());
                    terminar(p, local("envio_fallido", "No se pudo enviar la devolución al datáfono"), false);
                }
            },
            () -> terminar(p, local("sin_conexion", "El servicio de pago del datáfono no respondió"), false));
        return true;
    }

    /**
     * Imprime el ticket en HTML en el propio datáfono vía printHTML() del
     * AIDL. Síncrono: espera hasta 60 s el resultado y devuelve un código
     * PRINT_*. Nunca llamar desde el hilo principal.
     */
    public int imprimirHtml(Context context, String apiKey, String html) {
        // The latch is released by onPrintResult, by the catch below or by the bind failure path,
        // whichever happens first.
        final CountDownLatch fin = new CountDownLatch(1);
        // One-element array so the lambdas and the binder stub can write the result that this
        // method returns.
        final int[] res = { PRINT_SIN_RESPUESTA };
        final IInStorePaymentApiCallback.Stub cb = new IInStorePaymentApiCallback.Stub() {
            // Only the print callback matters here; the other callbacks are required by the
            // interface and do nothing.
            @Override public void onPrintResult(int result) { res[0] = result; fin.countDown(); }
            @Override public void onPaymentResult(PaymentResponse response) {}
            @Override public void onPaymentReceived(String encodedResponse) {}
            @Override public void onDeviceConfigResponse(String response) {}
            @Override public void onQrUrlForPinpadResponse(String response) {}
            @Override public void onMerchantResponse(String response) {}
            @Override public void onPaymentAppConfigResponse(String response) {}
        };
        conServicio(context, apiKey,
            () -> {
                try {
                    IInStorePaymentApi a = api;
                    if (a == null) throw new IllegalStateException("sin servicio");
                    // Independent of the Pendiente slot: it does not check ocupado, and its result
                    // never goes through terminar.
                    a.printHTML("", html, cb);
                } catch (Exception e) {
                    GlobalPayDiag.log("instore: printHTML() FALLO " + e.getClass().getSimpleName());
                    res[0] = PRINT_ERROR;
                    fin.countDown();
                }
            },
            () -> { res[0] = PRINT_SIN_SERVICIO; fin.countDown(); });
        // Blocks the calling thread for up to 60 s; on timeout or interrupt the current value of
        // res[0] is returned, PRINT_SIN_RESPUESTA if nothing arrived.
        try { fin.await(60, TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
        GlobalPayDiag.log("instore: impresión ticket Tesela=" + res[0]
            + " (" + html.length() + " car.)");
        return res[0];
    }

    /** Abandono por el usuario: deja de esperar y, si ya se envió, pide cancelar. */
    public synchronized boolean abandonar(String requestId, String cloudTxId) {
        Pendiente p = pendiente;
        // Ignores a requestId that is stale or already finished, so an old abandon cannot close a
        // newer attempt.
        if (p == null || p.terminado || !p.requestId.equals(requestId)) return false;
        IInStorePaymentApi a = api;
        // Cancellation is requested only if the request was actually sent and a binding exists;
        // the local wait is closed either way.
        if (a != null && p.tEnviado >= 0) {
            worker.post(() -> {
                try {
                    // cloudTxId is supplied by the caller; the callback only logs the cancellation
                    // code and does not change the result.
                    a.cancelTransaction("", cloudTxId, new ICancelTransactionCallback.Stub() {
                        @Override public void onTransactionCancel(int r) {
                            GlobalPayDiag.log("instore: cancelTransaction=" + r);
                        }
                    });
                } catch (Exception e) {
                    GlobalPayDiag.log("instore: cancelTransaction FALLO " + e.getClass().getSimpleName());
                }
            });
        }
        // Finishing here makes any later onPaymentResult for this attempt a late result, which is
        // saved through guardarHuerfano.
        terminar(p, local("espera_abandonada", "Se dejó de esperar al datáfono"), p.tEnviado >= 0);
        return true;
    }

    public JSONObject ultimaOperacion(Context context) {
        JSONObject r = new JSONObject();
        try {
            String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_ULTIMA, "");
            // An empty string means guardarUltima has never stored a result.
            if (raw.isEmpty()) {
                r.put("status", "NO_TRANSACTIONS");
                return r;
            }
            JSONObject d = new JSONObject(raw);
            r.put("status", "TRANSACTION_INFO");
            r.put("transactionId", d.optString("transactionId", ""));
            r.put("transactionType", d.optString("transactionType", ""));
            r.put("centimos", d.optLong("centimos", -1));
            r.put("maskedPan", d.optString("maskedPan", ""));
            r.put("transactionDate", d.optString("transactionDate", ""));
            // aprobada only reflects a 100 result, so a MISMATCH response still shows here as
            // "success".
            r.put("mensaje", d.optBoolean("aprobada", false) ? "success" : "declined");
        } catch (JSONException ignored) {
            // Stored data that cannot be parsed yields status UNKNOWN with no other fields.
            try { r.put("status", "UNKNOWN"); } catch (JSONException ignored2) {}
        }
        return r;
    }

    // --- Internos ---

    private Pendiente nuevo(String requestId, String op, long centimos, Listener listener) {
        // Always called from inside a synchronized public method, so claiming the slot and the
        // ocupado check happen atomically.
        Pendiente p = new Pendiente(requestId, op, centimos, listener);
        pendiente = p;
        // The timeout result is marked as sent even when the request never left; terminar removes
        // this callback when the attempt ends in any other way.
        p.timeout = () -> terminar(p,
            local("sin_respuesta", "El datáfono no devolvió resultado"), true);
        main.postDelayed(p.timeout, TIMEOUT_MS);
        GlobalPayDiag.log("instore: INICIO " + op + " cent=" + centimos);
        return p;
    }

    private synchronized void marcarEnviado(Pendiente p) {
        // Time in ms from creating the attempt to the request reaching the service, later reported
        // as msHandshake and msEnviado.
        p.tEnviado = System.currentTimeMillis() - p.inicio;
        GlobalPayDiag.log("instore: -> petición " + p.op + " +" + p.tEnviado + "ms");
    }

    private static String otherData(String nOperation) {
        return otherData(nOperation, null);
    }

    /**
     * orderId = número de operación; cardNumber4Digits solo si llegan
     * exactamente 4 dígitos.
     */
    static String otherData(String nOperation, String cardLast4) {
        try {
            JSONObject inner = new JSONObject();
            // Always present, so the fallback below still sends it if JSON building fails.
            inner.put("printReceipt", 0); // el datáfono no imprime recibo por su cuenta
            if (nOperation != null && !nOperation.isEmpty()) inner.put("orderId", nOperation);
            if (cardLast4 != null && cardLast4.matches("\\d{4}")) inner.put("cardNumber4Digits", cardLast4);
            // Example: ("A12", "1234") gives an otherData object holding printReceipt 0, orderId
            // "A12" and cardNumber4Digits "1234".
            return new JSONObject().put("otherData", inner).toString();
        } catch (JSONException e) {
            return "{\"otherData\":{\"printReceipt\":0}}";
        }
    }

    private IInStorePaymentApiCallback.Stub callback(Pendiente p) {
        return new IInStorePaymentApiCallback.Stub() {
            @Override public void onPaymentReceived(String encodedResponse) {
                // Solo anota el id y el tiempo de la primera respuesta; no cierra.
                synchronized (InStoreBackend.this) {
                    // Stores the identifier that abandonar later gets back from the caller for
                    // cancelTransaction; each new call replaces the stored value.
                    p.cloudTxId = encodedResponse != null ? encodedResponse : "";
                    // Only the first response sets tPrimera; later ones keep the first time.
                    if (p.tPrimera < 0) p.tPrimera = System.currentTimeMillis() - p.inicio;
                }
                GlobalPayDiag.log("instore: <- recibido por el datáfono");
            }

            @Override public void onPaymentResult(PaymentResponse response) {
                // The result is interpreted and saved as the last operation before checking
                // whether the wait has already been closed.
                JSONObject res = interpretar(p, response);
                // Saved even when the attempt has already finished, so ultimaOperacion reflects
                // what the terminal last reported.
                guardarUltima(response, res);
                GlobalPayDiag.log("instore: <- resultado "
                    + (response == null ? "null" : "type=" + response.getTransactionType()
                    + " result=" + response.getResult()
                    + " status=" + response.getStatus()
                    + " amount=" + response.getAmount())
                    + " => " + res.optString("status"));
                boolean tardia;
                // terminado is read under the lock because the timeout, an abandon or a disconnect
                // can close the attempt from other threads.
                synchronized (InStoreBackend.this) { tardia = p.terminado; }
                if (tardia) {
                    // Resultado tras cerrar la espera: se guarda para consultarlo después.
                    GlobalPayDiag.log("instore:    resultado tardío guardado para la consulta");
                    // A late result is not passed to the listener, which was already called; it
                    // only overwrites the result stored for later lookup.
                    guardarHuerfano(res);
                    return;
                }
                terminar(p, res, true);
            }

            @Override public void onPrintResult(int result) {
                // Print results for payment requests are only logged; imprimirHtml uses its own
                // callback.
                GlobalPayDiag.log("instore: impresión=" + result);
            }

            @Override public void onDeviceConfigResponse(String response) {}
            @Override public void onQrUrlForPinpadResponse(String response) {}
            @Override public void onMerchantResponse(String response) {
                GlobalPayDiag.log("instore: merchant response");
            }
            @Override public void onPaymentAppConfigResponse(String configResponse) {}
        };
    }

    /**
     * Interpreta un PaymentResponse: 100 = aprobado (debe coincidir tipo e
     * importe con lo pedido), 101 con un estado conocido = denegado, el
     * resto = desconocido. El importe viene en céntimos.
     */
    static JSONObject interpretar(Pendiente p, PaymentResponse r) {
        JSONObject o = new JSONObject();
        try {
            if (r == null) {
                o.put("status", "UNKNOWN");
                o.put("mensaje", "Respuesta vacía del datáfono");
                return o;
            }
            // Type is trimmed and upper-cased for comparison; example: " sale " becomes "SALE",
            // while null becomes "", which never matches.
            String tipo = r.getTransactionType() == null ? "" : r.getTransactionType().trim().toUpperCase(Locale.ROOT);
            long centimos = r.getAmount();
            int result = r.getResult();
            int status = r.getStatus();

            JSONObject tarjeta = null;
            String msgKO = "";
            try {
                // additionalData that is missing or invalid leaves tarjeta null, which gives an
                // empty maskedPan and msgKO.
                tarjeta = new JSONObject(r.getAdditionalData() == null ? "{}" : r.getAdditionalData());
            } catch (Exception ignored) {}
            String maskedPan = "";
            if (tarjeta != null) {
                JSONObject td = tarjeta.optJSONObject("transactionData");
                // cardClient is used first, then card; only the last four digits are kept by
                // enmascararPan.
                if (td != null) maskedPan = enmascararPan(td.optString("cardClient", td.optString("card", "")));
                // msgKO is used first, then response, and the result is added to the status text.
                msgKO = tarjeta.optString("msgKO", tarjeta.optString("response", ""));
            }

            o.put("transactionId", r.getTransactionNumber() != null ? r.getTransactionNumber() : "");
            // Only "REFUND" maps to the refund type; any other value, including an empty one, is
            // reported as a sale.
            o.put("transactionType", "REFUND".equals(tipo) ? GlobalPayProtocol.TX_REFUND : GlobalPayProtocol.TX_SALE);
            o.put("centimos", centimos);
            o.put("maskedPan", maskedPan);
            o.put("refusalCode", String.valueOf(status));

            // A REGISTER attempt never matches, but interpretar is only called from the payment
            // and refund callback.
            boolean tipoCoincide = p.op.equals(tipo);
            boolean importeCoincide = centimos == p.centimos;

            if (result == RESULT_ACCEPTED) {
                boolean ok = tipoCoincide && importeCoincide;
                // Example: a SALE for 1500 cents answered with result 100, type SALE and amount
                // 1500 gives APPROVED; the same answer with amount 1400 gives MISMATCH.
                o.put("status", ok ? "APPROVED" : "MISMATCH");
                o.put("mensaje", ok ? "Aprobada"
                    : "Aprobada pero no coincide (tipo " + tipo + ", " + centimos + " céntimos)");
            } else if (result == RESULT_NOT_ACCEPTED
                    && (status == ST_DENIED_ONLINE || status == ST_DENIED_OFFLINE
                    || status == ST_CANCEL_USER || status == ST_CANCEL_TIMEOUT
                    || status == ST_CARD_ERROR || status == ST_BUSY)) {
                // Example: result 101 with status -1020 gives DECLINED with the text "Cancelado en
                // el datáfono".
                o.put("status", "DECLINED");
                o.put("mensaje", textoEstado(status, msgKO));
            } else {
                // Covers any other result code, and 101 with a status outside the declined set,
                // for example ST_NO_TRANSACTION or the communication codes handled in textoEstado.
                o.put("status", "UNKNOWN");
                o.put("mensaje", textoEstado(status, msgKO));
            }
        } catch (JSONException ignored) {}
        return o;
    }

    static String textoEstado(int status, String msgKO) {
        String base;
        switch (status) {
            case ST_DENIED_ONLINE:
            case ST_DENIED_OFFLINE: base = "Tarjeta denegada"; break;
            case ST_CANCEL_USER: base = "Cancelado en el datáfono"; break;
            case ST_CANCEL_TIMEOUT: base = "Tiempo agotado sin tarjeta"; break;
            case ST_CARD_ERROR: base = "Error de lectura de la tarjeta"; break;
            case ST_BUSY: base = "El datáfono está ocupado"; break;
            case -1024:
            case -1023:
            // These codes get their own text here, but interpretar still reports them as UNKNOWN,
            // not DECLINED.
            case -1022: base = "Error de comunicación con el datáfono"; break;
            default: base = "Resultado no reconocido del datáfono (" + status + ")"; break;
        }
        // msgKO is cut to 80 characters; example: status -1010 with msgKO "SIN SALDO" gives
        // "Tarjeta denegada · SIN SALDO".
        return msgKO == null || msgKO.isEmpty() ? base : base + " · " + (msgKO.length() > 80 ? msgKO.substring(0, 80) : msgKO);
    }

    static String enmascararPan(String card) {
        if (card == null) return "";
        // Every non-digit is removed first; example: "4111 1111 1111 1234" becomes 16 digits and
        // yields "****1234", and fewer than 4 digits yields "".
        String digitos = card.replaceAll("[^0-9]", "");
        // Solo guardamos los últimos 4.
        return digitos.length() >= 4 ? "****" + digitos.substring(digitos.length() - 4) : "";
    }

    private void guardarUltima(PaymentResponse r, JSONObject o) {
        // A null response is not stored, so ultimaOperacion keeps showing the previous operation.
        if (app == null || r == null) return;
        try {
            JSONObject d = new JSONObject();
            d.put("transactionId", o.optString("transactionId"));
            d.put("transactionType", o.optString("transactionType"));
            d.put("centimos", o.optLong("centimos", -1));
            d.put("maskedPan", o.optString("maskedPan"));
            d.put("aprobada", r.getResult() == RESULT_ACCEPTED);
            // The date is taken when the result arrives on the device, not from the response.
            d.put("transactionDate", new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.ROOT)
                .format(new Date()));
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_ULTIMA, d.toString()).commit();
        } catch (JSONException ignored) {}
    }

    /** Resultado tardío: se deja como último resultado para una consulta posterior. */
    private void guardarHuerfano(JSONObject res) {
        if (app == null) return;
        try {
            // Changes the same object that guardarUltima has read; the synthetic requestId cannot
            // match any live attempt.
            res.put("huerfana", true);
            res.put("requestId", "huerfana-" + System.currentTimeMillis());
            res.put("enviado", true);
            // Same key that terminar writes, so this late result replaces the stored final result
            // of the attempt that gave up waiting.
            app.getSharedPreferences(GlobalPaySession.PREFS_ESTADO, Context.MODE_PRIVATE).edit()
                .putString(GlobalPaySession.KEY_ULTIMO, res.toString()).commit();
        } catch (JSONException ignored) {}
    }

    /** Cae el servicio con una operación en vuelo: se cierra la espera. */
    private void fallarPendiente(String codigo, String mensaje, boolean habiaEnviado) {
        Pendiente p;
        synchronized (this) { p = pendiente; }
        // Nothing to do when no attempt exists or the last one has already finished.
        if (p == null || p.terminado) return;
        // Reported as sent only if the caller says so and the request had actually reached the
        // service.
        terminar(p, local(codigo, mensaje), habiaEnviado && p.tEnviado >= 0);
    }

    private static JSONObject local(String codigo, String mensaje) {
        return GlobalPaySession.errorLocal(codigo, mensaje);
    }

    private void terminar(Pendiente p, JSONObject res, boolean enviado) {
        Listener cb;
        synchronized (this) {
            // Idempotence guard: the first caller wins and later callers (timeout, result,
            // abandon, disconnect) return here without doing anything.
            if (p.terminado) return;
            p.terminado = true;
            // Removing the timeout keeps it from posting a second, ignored call after the attempt
            // is over.
            if (p.timeout != null) main.removeCallbacks(p.timeout);
            cb = p.listener;
        }
        final String op = "SALE".equals(p.op) ? "SALE"
            : "REFUND".equals(p.op) ? "REFUND" : "REGISTER";
        try {
            res.put("requestId", p.requestId);
            res.put("op", op);
            res.put("enviado", enviado);
            res.put("duracionMs", System.currentTimeMillis() - p.inicio);
            // Both timing fields hold the same value; -1 in this field or in msPrimeraRespuesta
            // means that step never happened.
            res.put("msHandshake", p.tEnviado); // tiempo hasta enviar
            res.put("msEnviado", p.tEnviado);
            res.put("msPrimeraRespuesta", p.tPrimera); // tiempo hasta recibir algo del datáfono
            res.put("datafono", true); // marca el resultado como del datáfono
        } catch (JSONException ignored) {}
        GlobalPayDiag.log("instore: FINAL " + op + " status=" + res.optString("status")
            + " errorLocal=" + res.optString("errorLocal", "-"));
        if (app != null) {
            // Every final result is stored under the shared key, where it stays until the next
            // result or a late result overwrites it.
            app.getSharedPreferences(GlobalPaySession.PREFS_ESTADO, Context.MODE_PRIVATE).edit()
                .putString(GlobalPaySession.KEY_ULTIMO, res.toString()).commit();
        }
        // The listener is called on the main thread, after the result has been stored.
        main.post(() -> { if (cb != null) cb.onFinal(res); });
    }

    /**
     * State of one attempt; the mutable fields are read and written under the backend's lock from
     * the main thread, the worker and binder callback threads.
     */
    private static final class Pendiente {
        final String requestId;
        final String op;
        final long centimos;
        final Listener listener;
        /**
         * Start time in ms; every duration in the result is measured from here.
         */
        final long inicio = System.currentTimeMillis();
        /**
         * -1 until marcarEnviado runs; abandonar and fallarPendiente read it to know whether the
         * request reached the service.
         */
        long tEnviado = -1;
        long tPrimera = -1;
        boolean terminado;
        Runnable timeout;
        /**
         * Empty until onPaymentReceived stores the service's identifier for this attempt.
         */
        String cloudTxId = "";

        Pendiente(String requestId, String op, long centimos, Listener listener) {
            this.requestId = requestId;
            this.op = op;
            this.centimos = centimos;
            this.listener = listener;
        }
    }
}
