package net.garmevex.tpv.globalpay;

import android.content.Context;
import android.os.Bundle;

import java.util.Iterator;

/**
 * Diario local, PERSISTENTE y legible por humano, de la integración GlobalPay. Guarda todo
 * salvo los datos SENSIBLES (tarjeta, PAN, mid/tid/activación, clave/token/secreto, EMV/TLV,
 * nombre del tarjetahabiente, etc.) —que se conservan como CLAVES (para ver la forma) pero con
 * su VALOR CENSURADO (*** o '' si vino vacío)—. Sobrevive al cierre de la app.
 *
 * <p>{@link #init} guarda el Context SIN tocar SharedPreferences; abrir el archivo se difiere a la
 * primera línea. Se conservan las últimas MAX líneas.
 */
public final class GlobalPayDiag {

    /**
     * The whole diary is one JSON array string stored under a single key in a single
     * SharedPreferences file.
     */
    private static final String PREFS = "globalpay_diag";
    private static final String KEY = "lineas";
    /**
     * Each write drops the oldest lines beyond this count.
     */
    private static final int MAX = 150;
    private static Context app;

    // Claves cuyo valor NUNCA se guarda tal cual:
    private static final java.util.regex.Pattern SENSIBLE =
            java.util.regex.Pattern.compile("(?i).*(card|pan|track|cvv|cvc|pin|merchant|terminal"
                    + "|mid|tid|activation|activacion|token|secret|pass|key|emv|tlv|cardholder|holder|name).*");
    // Estos, aunque lleven card/name/key… NO son datos privados y SÍ sirven al diagnóstico:
    private static final java.util.regex.Pattern LIBRES =
            java.util.regex.Pattern.compile("(?i)^(transaction_?id|transactionid|orderid|order_id"
                    + "|requestid|authorizationid|stan|batchnumber|a2acode|txnmti|approvedstatus"
                    + "|amount|transaction_date|transaction_time|status|code|message|description"
                    + "|type|transactiontype)$");

    private GlobalPayDiag() { }

    /** Guarda el Context SIN tocar SharedPreferences. */
    static synchronized void init(Context ctx) {
        if (ctx == null || app != null) return;
        app = ctx.getApplicationContext();
    }

    /**
     * Reads the whole array, changes it and writes it back. It is synchronized so that two
     * concurrent lines don't overwrite each other. Before init it returns without writing. Errors
     * are swallowed so that logging never breaks a payment.
     */
    static synchronized void log(String msg) {
        try {
            Context c = app;
            if (c == null) return;
            android.content.SharedPreferences sp =
                    c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            org.json.JSONArray a =
                    new org.json.JSONArray(sp.getString(KEY, "[]"));
            // Only the time of day is stored, with no date. Locale.ROOT keeps the digits ASCII.
            a.put(new java.text.SimpleDateFormat("HH:mm:ss.SSS", java.util.Locale.ROOT)
                    .format(new java.util.Date()) + " " + msg);
            org.json.JSONArray nuevo = new org.json.JSONArray();
            // Keeps only the last MAX lines. With 151 entries the copy starts at index 1.
            for (int i = Math.max(0, a.length() - MAX); i < a.length(); i++) nuevo.put(a.get(i));
            // commit writes synchronously, so the line is already stored if the process is frozen
            // or killed right after.
            sp.edit().putString(KEY, nuevo.toString()).commit();
        } catch (Exception ignored) { }
    }

    /** Todo el diario en texto, una línea por entrada. */
    public static synchronized String texto() {
        try {
            // Before init, and on unreadable JSON, the result is an empty string.
            if (app == null) return "";
            org.json.JSONArray a =
                    new org.json.JSONArray(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                            .getString(KEY, "[]"));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length(); i++) sb.append(a.getString(i)).append('\n');
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static synchronized void borrar() {
        Context c = app;
        if (c == null) return;
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).commit();
    }

    // --- latido del proceso: un contador en el hilo principal cada LATIDO_MS. Si entre dos latidos pasa mucho más
    //     tiempo del esperado, el proceso estuvo congelado o dormido y se anota en el diario ---
    private static final android.os.Handler main =
            new android.os.Handler(android.os.Looper.getMainLooper());
    private static final long LATIDO_MS = 1_000L;
    /**
     * Only touched on the main thread, since empezarLatido and pararLatido post their changes
     * there, so no locking is needed.
     */
    private static long ultimoLatido = -1L;
    private static boolean latiendo = false;
    private static final Runnable LATIDO = new Runnable() {
        @Override public void run() {
            if (!latiendo) return;
            long ahora = android.os.SystemClock.elapsedRealtime();
            // elapsedRealtime also counts deep sleep, so a device sleep shows up as lag. Anything
            // above 3 × LATIDO_MS is logged: a tick that arrives 4500 ms after the previous one is
            // reported.
            long lag = ahora - ultimoLatido;
            // Una pausa gorda del contador = el sistema congeló el proceso. Se guarda en el diario.
            if (lag > LATIDO_MS * 3) {
                GlobalPayDiag.log("PAUSA del proceso " + lag + " ms (Ascua congelada o dormida) " + importancia());
            }
            // Reset after a pause too, so the next tick measures only its own gap.
            ultimoLatido = ahora;
            main.postDelayed(this, LATIDO_MS);
        }
    };

    /** Importancia del proceso de Ascua según el sistema ("imp=?" si no se pudo leer). */
    static String importancia() {
        try {
            android.app.ActivityManager.RunningAppProcessInfo ri =
                    new android.app.ActivityManager.RunningAppProcessInfo();
            // Fills in the importance of this process.
            android.app.ActivityManager.getMyMemoryState(ri);
            return "imp=" + ri.importance;
        } catch (Exception e) { return "imp=?"; }
    }

    /** Bundle → solo las CLAVES, nunca los valores. */
    static String bundle(Bundle b) {
        return b == null ? "sin datos" : "claves=" + new java.util.TreeSet<>(b.keySet());
    }

    /** La appResponse → un RESUMEN CENSURADO: campo a campo, la clave queda a la vista y el valor sensible se
     * sustituye, recursivo por el JSON anidado (hasta dos niveles). Los valores libres se acortan si son largos. */
    static String respuesta(String appResponse) {
        if (appResponse == null) return "appResponse=null";
        try {
            org.json.JSONObject o = new org.json.JSONObject(appResponse);
            StringBuilder sb = new StringBuilder();
            resumir(o, "", sb, 0);
            return sb.toString();
        } catch (Exception e) {
            // On invalid JSON only the length is logged, never the text.
            return "no-JSON len=" + appResponse.length();
        }
    }

    // --- censura campo a campo de UN JSON: la clave a la vista, el valor sensible sustituido ---
    private static void resumir(org.json.JSONObject o, String pre, StringBuilder sb, int nivel) {
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            String k = it.next();
            Object v = o.opt(k);
            // nivel < 2 bounds the recursion: only levels 0 and 1 are expanded.
            if (v instanceof org.json.JSONObject && nivel < 2) {
                sb.append(pre).append(k).append("{");
                resumir((org.json.JSONObject) v, "", sb, nivel + 1);   // recursivo: todo dentro se queda con su clave visible
                sb.append("} ");
            } else if (v instanceof String && ((String) v).trim().startsWith("{") && nivel < 2) {
                try {   // un JSON en forma de texto: se censura igual
                    sb.append(pre).append(k).append("\"{");
                    resumir(new org.json.JSONObject((String) v), "", sb, nivel + 1);
                    sb.append("}\" ");
                } catch (Exception ex) { sb.append("no-JSON "); }
            } else if (v instanceof org.json.JSONObject || v instanceof String && ((String) v).trim().startsWith("{")) {
                // Below the second level the JSON is not expanded and its text is never logged.
                sb.append(pre).append(k).append("{…} ");
            } else if (v instanceof org.json.JSONArray) {
                // For arrays, only the length is logged.
                sb.append(pre).append(k).append("=[").append(((org.json.JSONArray) v).length()).append("] ");
            } else {
                String val = String.valueOf(v);
                // LIBRES must match the whole key and wins over SENSIBLE, which matches anywhere
                // in the key. So "requestid" stays visible even though it contains "tid", while
                // "company" is hidden because it contains "pan".
                if (!LIBRES.matcher(k).matches() && SENSIBLE.matcher(k).matches()) {
                    val = val.isEmpty() ? "''" : "***";   // clave a la vista, valor fuera
                } else if (val.length() > 40) {
                    // For example, a 50-character value keeps its first 40 characters plus "…".
                    val = val.substring(0, 40) + "…";    // valor LARGO: se acorta
                }
                sb.append(pre).append(k).append('=').append(val).append(' ');
            }
        }
    }

    static void empezarLatido() {
        // Resetting ultimoLatido keeps the idle time since the last stop from being reported as a
        // pause. Calling removeCallbacks first keeps a second call from starting two chains.
        main.post(() -> { latiendo = true; ultimoLatido = android.os.SystemClock.elapsedRealtime();
            main.removeCallbacks(LATIDO); main.postDelayed(LATIDO, LATIDO_MS); });
    }

    /** Marca de coyuntura: registra la importancia del proceso con la etiqueta dada. Solo se anota durante una
     * transacción activa o en los 2 min siguientes a su fin, para no llenar el diario en REPOSO. */
    public static void actividad(String etiqueta) {
        // finMs stays 0 until the first pararLatido, so after a cold start nothing is logged while
        // idle.
        if (GlobalPaySession.get().ocupado()
                || System.currentTimeMillis() - finMs < 120_000L) {
            log("Ascua " + etiqueta + " " + importancia());
        }
    }

    static void pararLatido() {
        // Set before the post, so actividad sees it at once from any thread.
        finMs = System.currentTimeMillis();   // ancla de la ventana de actividad()
        main.post(() -> { latiendo = false; main.removeCallbacks(LATIDO); });
    }

    /** Cuándo terminó la última transacción —ancla de la ventana de 2 min de actividad()—. 0 en frío. */
    private static volatile long finMs = 0;

}
