/*
 * Builds the JSON request payloads for an external payment app and turns its JSON replies into one
 * normalized Resultado. The request builders (pago, ultimaTransaccion, listado, cierre, registro)
 * share configParameters and add registerParameters only when the Credenciales are complete. parse
 * first looks for a v2 transaction object in three places. Failing that, it finds a recognizable
 * payload, which may be wrapped, and classifies it as a control, settlement, operation or error
 * reply. When an Esperado is given, a sale or refund reply must match the expected type, amount
 * and id before it becomes APPROVED. All methods are static and hold no shared state.
 */
package net.garmevex.tpv.globalpay;

import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Protocolo App2App con la app SoftPOS de Global Payments.
 * Clase pura: sin dependencias de Android.
 */
public final class GlobalPayProtocol {

    public static final String EXTRA_SERVICE_CLASS = "app2appMessengerServiceClassPath";
    public static final String EXTRA_PACKAGE = "app2appPackageName";
    public static final String SOFTPOS_PACKAGE = "com.oblarix.app";

    // Codigos de mensaje del Messenger.
    public static final int WHAT_HANDSHAKE = 0;
    public static final int WHAT_SEND = 1;
    public static final int WHAT_RESPONSE = 2;

    // Claves del Bundle.
    public static final String KEY_HANDSHAKE = "appHandshake";
    public static final String KEY_RESPONSE = "appResponse";

    // transactionType.
    public static final String TX_SALE = "200";
    public static final String TX_REFUND = "300";

    // listType para Op.LIST (gotoList).
    public static final String LIST_REFUNDS = "3000";
    public static final String LIST_VOIDS = "4000";
    public static final String LIST_HISTORY = "5000";

    /** Importe maximo admitido, en centimos. */
    public static final long MAX_CENTIMOS = 999_999L;

    /**
     * The private constructor blocks instantiation, since every member is static.
     */
    private GlobalPayProtocol() {}

    /** Operacion solicitada a la app de pago, con la clave del Bundle que la transporta. */
    public enum Op {
        /**
         * SALE and REFUND share the same bundle key; inside the payload they are told apart only
         * by transactionType.
         */
        SALE("paymentData"),
        REFUND("paymentData"),
        LAST_TXN("appLastTxn"),
        LIST("gotoList"),
        SETTLEMENT("gotoManuelSettlement"),
        REGISTER("onlyRegister");

        public final String bundleKey;

        Op(String bundleKey) {
            this.bundleKey = bundleKey;
        }
    }

    /** Status normalizado del resultado. {@link #APPROVED} es el unico que consolida cobros/devoluciones. */
    public enum Status {
        APPROVED, DECLINED, MISMATCH,
        TRANSACTION_INFO,
        NO_TRANSACTIONS, REGISTERED, REGISTRATION_NEEDED,
        SETTLEMENT_OK, SETTLEMENT_FAILED,
        APP_STOPPED, CONNECTION_ERROR, ERROR, UNKNOWN
    }

    /** Credenciales de registro en la app de pago. */
    public static final class Credenciales {
        public final String merchantId;
        public final String terminalId;
        public final String activationCode;

        public Credenciales(String merchantId, String terminalId, String activationCode) {
            this.merchantId = trim(merchantId);
            this.terminalId = trim(terminalId);
            this.activationCode = trim(activationCode);
        }

        /**
         * After the constructor's trim, a value made only of spaces counts as empty; the format of
         * each field is checked separately by validarCredenciales.
         */
        public boolean completas() {
            return !merchantId.isEmpty() && !terminalId.isEmpty() && !activationCode.isEmpty();
        }

        JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("terminalId", terminalId);
            o.put("merchantId", merchantId);
            o.put("activationCode", activationCode);
            return o;
        }
    }

    /** Una operacion de pago esperada, contra la que se valida la respuesta. */
    public static final class Esperado {
        /**
         * centimos must equal the reply's amount exactly for parse or conEsperado to report
         * APPROVED.
         */
        public final Op op;
        public final long centimos;

        public Esperado(Op op, long centimos) {
            this.op = op;
            this.centimos = centimos;
        }
    }

    /** Resultado normalizado. Strings vacias y centimos -1 cuando el campo no vino. */
    public static final class Resultado {
        /**
         * Each field keeps its default until a parse branch sets it, so a reply that matches
         * nothing stays UNKNOWN with empty fields.
         */
        public Status status = Status.UNKNOWN;
        public String transactionId = "";
        public String transactionType = "";
        /**
         * -1 marks an absent or unparseable amount, which keeps it distinct from a real amount of
         * 0.
         */
        public long centimos = -1;
        public String maskedPan = "";
        public String refusalCode = "";
        public String transactionDate = "";
        public String appVersion = "";
        public String isoStan = "";
        public String a2aCode = "";
        public String mensaje = "";
        public String errorCode = "";
        public String batchNumber = "";

        /**
         * Every field is written, defaults included, and status is written as its enum name.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("status", status.name());
            o.put("transactionId", transactionId);
            o.put("transactionType", transactionType);
            o.put("centimos", centimos);
            o.put("maskedPan", maskedPan);
            o.put("refusalCode", refusalCode);
            o.put("transactionDate", transactionDate);
            o.put("appVersion", appVersion);
            o.put("isoStan", isoStan);
            o.put("a2aCode", a2aCode);
            o.put("mensaje", mensaje);
            o.put("errorCode", errorCode);
            o.put("batchNumber", batchNumber);
            return o;
        }
    }

    /** Importe en centimos a la forma que espera el bundle ("amount" como string). */
    public static String importe(long centimos) {
        // For example, 1250 gives "1250". Zero, negatives and 1_000_000 all throw.
        if (centimos <= 0) throw new IllegalArgumentException("importe debe ser > 0");
        if (centimos > MAX_CENTIMOS) throw new IllegalArgumentException("importe por encima del maximo");
        return Long.toString(centimos);
    }

    /** Validacion de credenciales; devuelve el mensaje de error o null si son validas. */
    public static String validarCredenciales(Credenciales c) {
        // Completeness is checked first, so the regexes never see an empty value, and only the
        // first failing rule's message is returned.
        if (c == null || !c.completas()) return "Faltan comercio, terminal o codigo de activacion";
        // For example, "12345678" passes, while "1234-5" fails and so does a 16-digit number.
        if (!c.merchantId.matches("[0-9]{1,15}")) return "El numero de comercio debe ser numerico (hasta 15 digitos)";
        if (!c.terminalId.matches("[0-9A-Za-z]{1,8}")) return "El terminal debe tener hasta 8 caracteres alfanumericos";
        // The activation code has only a length limit, with no character rule.
        if (c.activationCode.length() > 64) return "Codigo de activacion demasiado largo";
        return null; // null = valido
    }

    /** Payload de cobro o devolucion. */
    public static JSONObject pago(Op op, long centimos, String orderId, String originalId,
                                  Credenciales credenciales) throws JSONException {
        if (op != Op.SALE && op != Op.REFUND) throw new IllegalArgumentException("op no es de pago");
        JSONObject d = new JSONObject();
        // A refund needs the original transaction id, and a blank one throws before anything else
        // is built.
        if (op == Op.REFUND) {
            String id = trim(originalId);
            if (id.isEmpty()) throw new IllegalArgumentException("devolucion sin transactionId");
            d.put("transactionId", id);
        }
        String ref = trim(orderId);
        // A blank orderId is left out of the payload rather than sent as an empty string.
        if (!ref.isEmpty()) d.put("orderId", ref);
        // importe throws for out-of-range amounts, so pago never returns a payload with an invalid
        // amount.
        d.put("amount", importe(centimos));
        d.put("transactionType", op == Op.SALE ? TX_SALE : TX_REFUND);
        // With false, the drawer, refund and history buttons are hidden while the payment runs.
        d.put("configParameters", configParameters(false));
        // Incomplete credentials are silently left out here, whereas registro throws for them.
        if (credenciales != null && credenciales.completas()) {
            d.put("registerParameters", credenciales.toJson());
        }
        return d;
    }

    /**
     * Botones y menus visibles en la app de pago. Con drawerMenu activo tambien se muestran
     * los botones de devolucion e historial.
     */
    static JSONObject configParameters(boolean drawerMenu) throws JSONException {
        // Every flag is sent as the string "1" or "0". Only drawerMenu, refundButton and
        // historyButton follow the argument; the rest are always "0".
        String visible = drawerMenu ? "1" : "0";
        JSONObject cp = new JSONObject();
        cp.put("drawerMenu", visible);
        cp.put("salesButton", "0");
        cp.put("voidButton", "0");
        cp.put("refundButton", visible);
        cp.put("historyButton", visible);
        cp.put("settingsButton", "0");
        cp.put("settlementButton", "0");
        cp.put("tipScreen", "0");
        cp.put("userPhoto", "0");
        return cp;
    }

    /** Consulta de la ultima transaccion. */
    public static JSONObject ultimaTransaccion(Credenciales credenciales) throws JSONException {
        JSONObject d = new JSONObject();
        d.put("appLastTxn", "1");
        if (credenciales != null && credenciales.completas()) {
            d.put("registerParameters", credenciales.toJson());
        }
        return d;
    }

    /**
     * Listado de la propia app de pago. {@code listType} uno de
     * {@link #LIST_REFUNDS}/{@link #LIST_VOIDS}/{@link #LIST_HISTORY}.
     */
    public static JSONObject listado(String listType, Credenciales credenciales) throws JSONException {
        // A null listType fails all three equals checks and throws.
        if (!LIST_REFUNDS.equals(listType) && !LIST_VOIDS.equals(listType)
                && !LIST_HISTORY.equals(listType)) {
            throw new IllegalArgumentException("listType no valido");
        }
        JSONObject d = new JSONObject();
        d.put("listType", listType);
        // Unlike pago and cierre, listado passes true, so the drawer, refund and history buttons
        // are shown.
        d.put("configParameters", configParameters(true));
        if (credenciales != null && credenciales.completas()) {
            d.put("registerParameters", credenciales.toJson());
        }
        return d;
    }

    /** Cierre de caja. */
    public static JSONObject cierre(Credenciales c) throws JSONException {
        // The settlement request carries no amount, only the hidden-button config and optional
        // credentials.
        JSONObject d = new JSONObject();
        d.put("configParameters", configParameters(false));
        if (c != null && c.completas()) {
            d.put("registerParameters", c.toJson());
        }
        return d;
    }

    /** Modo registro; exige credenciales completas. */
    public static JSONObject registro(Credenciales c) throws JSONException {
        // Registration is the only builder that throws on missing credentials, since the
        // credentials are its whole content.
        if (c == null || !c.completas()) throw new IllegalArgumentException("registro sin credenciales");
        JSONObject d = new JSONObject();
        d.put("registerParameters", c.toJson());
        return d;
    }

    /**
     * Parsea la respuesta JSON y la valida contra lo esperado (si lo hay).
     * Si no encaja nada conocido, status = UNKNOWN.
     */
    public static Resultado parse(String json, Esperado esperado) {
        Resultado r = new Resultado();
        // Null, whitespace and the literal text "null" are all treated as empty; status stays
        // UNKNOWN.
        if (json == null || json.trim().isEmpty() || "null".equals(json.trim())) {
            r.mensaje = "Respuesta vacia";
            return r;
        }
        JSONObject o;
        try {
            // Any parse failure, including a top-level array, ends with "Respuesta no es JSON" and
            // status UNKNOWN.
            o = new JSONObject(json);
        } catch (Exception e) {
            r.mensaje = "Respuesta no es JSON";
            return r;
        }

        // Ultima transaccion en formato v2 bajo appLastTxn.
        JSONObject lastTxn = objeto(o.opt("appLastTxn"));
        if (lastTxn != null && lastTxn.has("transaction_id")) {
            return conEsperado(ultimaTxnV2(lastTxn), esperado);
        }
        // Transaccion v2 en la raiz.
        if (o.has("transaction_id") && o.has("approvedStatus")) {
            return conEsperado(ultimaTxnV2(o), esperado);
        }
        // Transaccion v2 anidada en cualquier clave.
        for (Iterator<?> it = o.keys(); it.hasNext(); ) {
            // If several keys hold a v2 object, whichever the key iterator yields first is used.
            JSONObject inner = objeto(o.opt((String) it.next()));
            if (inner != null && inner.has("transaction_id") && inner.has("approvedStatus")) {
                return conEsperado(ultimaTxnV2(inner), esperado);
            }
        }

        // Ubicar el portador del payload conocido.
        JSONObject d = o;
        if (!reconocible(o)) {
            // el payload puede venir envuelto en una clave intermedia
            for (Iterator<?> it = o.keys(); it.hasNext(); ) {
                Object v = o.opt((String) it.next());
                JSONObject sub = null;
                if (v instanceof JSONObject) sub = (JSONObject) v;
                else if (v instanceof String) {
                    try { sub = new JSONObject((String) v); } catch (Exception ignore) { /* no es JSON */ }
                }
                if (sub != null && reconocible(sub)) {
                    d = sub;
                    break;
                }
            }
        }

        // Respuestas de control: a2aCode en "response" o en la raiz.
        JSONObject response = d.optJSONObject("response");
        // A response object takes precedence. If "response" exists but has no a2aCode, an a2aCode
        // at d's root is ignored and parsing continues below.
        if (response == null && d.has("a2aCode")) response = d;
        if (response != null && response.has("a2aCode")) {
            r.a2aCode = response.optString("a2aCode", "");
            r.mensaje = response.optString("a2aMessage", "");
            r.errorCode = response.optString("errorCode", "");
            // Control replies return here, before the settlement and operation checks, so an
            // a2aCode outranks any other field in the same payload.
            r.status = statusA2a(r.a2aCode);
            return r;
        }

        // Cierre de caja: {"settlementResult", "settlementResultMessage", "batchNumber"}
        if (d.has("settlementResult")) {
            // optBoolean falls back to false, so a missing or unreadable value reports
            // SETTLEMENT_FAILED.
            boolean ok = d.optBoolean("settlementResult", false);
            r.status = ok ? Status.SETTLEMENT_OK : Status.SETTLEMENT_FAILED;
            r.mensaje = d.optString("settlementResultMessage", "");
            // An explicit JSON null is mapped to "" before optString is consulted.
            r.batchNumber = d.isNull("batchNumber") ? "" : d.optString("batchNumber", "");
            return r;
        }

        // Respuesta de operacion. Denegado no es fallo de transporte.
        if (d.has("transactionStatus")) {
            // The fields are copied before the status is decided, so DECLINED, MISMATCH and
            // UNKNOWN results keep them too.
            r.transactionId = d.optString("transactionId", "");
            r.transactionType = d.optString("transactionType", "");
            r.maskedPan = d.optString("maskedPan", "");
            r.refusalCode = d.optString("refusalCode", "");
            r.transactionDate = d.optString("transactionDate", "");
            r.appVersion = d.optString("appVersion", "");
            // parseCentimos accepts only plain digits. "12.50" gives -1, which never equals an
            // expected amount and so leads to MISMATCH.
            r.centimos = parseCentimos(d.optString("amount", ""));
            r.isoStan = isoStan(d.optString("customMessage", ""));

            // The value is normalized, so "  SUCCESS " compares as "success".
            String ts = d.optString("transactionStatus", "").trim().toLowerCase(Locale.ROOT);
            // Sin operacion esperada o en consulta (LAST_TXN) solo se informa del status.
            if (esperado == null || esperado.op == Op.LAST_TXN) {
                r.status = Status.TRANSACTION_INFO;
                // mensaje carries the normalized transactionStatus text unchanged.
                r.mensaje = ts;
                return r;
            }
            if ("decline".equals(ts) || "declined".equals(ts)) {
                r.status = Status.DECLINED;
                // A non-empty refusalCode is appended in parentheses after "Operacion denegada".
                r.mensaje = "Operacion denegada"
                        + (r.refusalCode.isEmpty() ? "" : " (" + r.refusalCode + ")");
            } else if ("success".equals(ts)) {
                // success coherente = tipo + importe + id presentes.
                String tipoExp = esperado.op == Op.REFUND ? TX_REFUND : TX_SALE;
                // Example: expecting SALE for 1250, a reply with transactionType "200", amount
                // "1250" and transactionId "T1" is APPROVED. The same reply with amount "1200"
                // becomes MISMATCH, and the message shows both values.
                boolean coherente = tipoExp.equals(r.transactionType)
                        && r.centimos == esperado.centimos
                        && !r.transactionId.isEmpty();
                // An Esperado with LIST, SETTLEMENT or REGISTER never reaches APPROVED here:
                // tipoExp falls back to TX_SALE and the result ends as MISMATCH.
                if (coherente && (esperado.op == Op.SALE || esperado.op == Op.REFUND)) {
                    r.status = Status.APPROVED;
                    r.mensaje = "Aprobada";
                } else {
                    r.status = Status.MISMATCH;
                    r.mensaje = "Respuesta success incoherente "
                            + "(tipo " + r.transactionType + ", importe " + r.centimos
                            + ", esperado " + tipoExp + "/" + esperado.centimos
                            + (r.transactionId.isEmpty() ? ", sin transactionId" : "") + ")";
                }
            } else {
                // Any other transactionStatus text is reported as UNKNOWN, with the text in the
                // message.
                r.status = Status.UNKNOWN;
                r.mensaje = "transactionStatus desconocido: " + ts;
            }
            return r;
        }

        // errorCode en la raiz
        if (d.has("errorCode")) {
            // A bare errorCode is checked last, so a payload that also has transactionStatus or
            // settlementResult is classified by those first.
            r.status = Status.ERROR;
            r.errorCode = d.optString("errorCode", "");
            r.mensaje = "Error " + r.errorCode;
            return r;
        }

        // The message lists the keys for diagnosis; status stays UNKNOWN.
        r.mensaje = "Respuesta no reconocida · campos: " + claves(d);
        return r;
    }

    /** Objeto JSON directo o JSON dentro de un string; null en otro caso. */
    static JSONObject objeto(Object v) {
        // A string that does not parse as a JSON object gives null instead of throwing.
        if (v instanceof JSONObject) return (JSONObject) v;
        if (v instanceof String) {
            try { return new JSONObject((String) v); } catch (Exception ignore) { /* no es JSON */ }
        }
        return null;
    }

    /**
     * The status is set only to TRANSACTION_INFO or UNKNOWN here; conEsperado later turns
     * TRANSACTION_INFO into DECLINED, APPROVED or MISMATCH.
     */
    static Resultado ultimaTxnV2(JSONObject tx) {
        Resultado r = new Resultado();
        r.transactionId = trim(tx.optString("transaction_id", ""));
        // Non-digits are stripped and the last four kept: "4111 **** **** 1234" becomes
        // "41111234", which gives "****1234". Fewer than four digits give "".
        String pan = tx.optString("card_number", "").replaceAll("[^0-9]", "");
        r.maskedPan = pan.length() >= 4 ? "****" + pan.substring(pan.length() - 4) : "";
        // For example, "1250" gives 1250 cents, and "12,5" also gives 1250.
        r.centimos = importeFlexible(tx.optString("amount", ""));
        r.transactionDate = fechaHora(tx.optString("transaction_date", ""),
                tx.optString("transaction_time", ""));

        String aprobado = trim(tx.optString("approvedStatus", "")).toLowerCase(Locale.ROOT);
        // Leading zeros are removed, so "0200" matches as "200" and "0210" as "210".
        String mti = trim(tx.optString("txnMti", "")).replaceAll("^0+", "");
        Boolean aprobadoOk = null;
        // Each pattern must match the whole lowercased value; anything not listed leaves
        // aprobadoOk null and leads to UNKNOWN.
        if (aprobado.matches("1|true|y|yes|approved|aprobada|aprobado|success|ok")) aprobadoOk = true;
        else if (aprobado.matches("0|false|n|no|declined|decline|denied|denegada|denegado"
                + "|rejected|failure|fail|error")) {
            aprobadoOk = false;
        }
        String tipo = null;
        // txnMti values in the second group get type "400", which equals neither TX_SALE nor
        // TX_REFUND, so conEsperado always reports them as MISMATCH.
        if (mti.matches("200|210|1200|1210")) tipo = TX_SALE;
        else if (mti.matches("400|410|420|430|1400|1410|1420|1430")) tipo = "400";
        else if (mti.matches("220|230|1220|1230")) tipo = TX_REFUND;

        // All four pieces are required. The echoed values are passed through limpio, so the
        // message stays short and limited to a small character set.
        if (aprobadoOk == null || tipo == null || r.centimos < 0 || r.transactionId.isEmpty()) {
            r.status = Status.UNKNOWN;
            r.mensaje = "Última operación en formato no reconocido"
                    + " (approvedStatus=" + limpio(aprobado)
                    + ", txnMti=" + limpio(tx.optString("txnMti", ""))
                    + ", amount=" + limpio(tx.optString("amount", "")) + ")";
            return r;
        }

        r.status = Status.TRANSACTION_INFO;
        r.transactionType = tipo;
        // conEsperado reads back the exact text "declined", so these two strings are coupled to
        // it.
        r.mensaje = aprobadoOk ? "success" : "declined";
        return r;
    }

    static Resultado conEsperado(Resultado r, Esperado esperado) {
        // UNKNOWN results and LAST_TXN or no-expectation calls pass through unchanged.
        boolean operacion = esperado != null && esperado.op != Op.LAST_TXN;
        if (!operacion || r.status != Status.TRANSACTION_INFO) return r;
        if (esperado.op != Op.SALE && esperado.op != Op.REFUND) return r;
        // A declined v2 transaction is reported as DECLINED whatever its type or amount.
        if ("declined".equals(r.mensaje)) {
            r.status = Status.DECLINED;
            r.mensaje = "Operacion denegada";
            return r;
        }
        String tipoExp = esperado.op == Op.REFUND ? TX_REFUND : TX_SALE;
        // El tipo debe ser el esperado: una venta o anulacion del mismo importe no es una devolucion.
        boolean tipoOk = tipoExp.equals(r.transactionType);
        // Example: expecting REFUND for 500 when the v2 transaction has type "200" and amount 500
        // gives MISMATCH, because the type check fails.
        boolean coherente = tipoOk
                && r.centimos == esperado.centimos
                && !r.transactionId.isEmpty();
        if (coherente) {
            r.status = Status.APPROVED;
            r.mensaje = "Aprobada";
        } else {
            r.status = Status.MISMATCH;
            r.mensaje = "Respuesta aprobada incoherente (tipo " + r.transactionType
                    + ", importe " + r.centimos + ", esperado " + esperado.centimos + ")";
        }
        return r;
    }

    static String limpio(String s) {
        // Only letters, digits and ".,:_ -" survive, then the result is cut to 20 characters plus
        // an ellipsis. "approved!!" becomes "approved".
        String value = s == null ? "" : s.replaceAll("[^A-Za-z0-9.,:_ -]", "");
        return value.length() > 20 ? value.substring(0, 20) + "…" : value;
    }

    static long importeEuros(String s) {
        String v = trim(s);
        // Whole numbers are read as major units here ("12" gives 1200), unlike importeFlexible,
        // where "12" gives 12; the decimal form is handled the same way by both.
        if (v.matches("[0-9]{1,10}")) return Long.parseLong(v) * 100L;
        if (v.matches("[0-9]{1,10}[.,][0-9]{1,2}")) return importeFlexible(v);
        return -1;
    }

    static long importeFlexible(String s) {
        String v = trim(s);
        // Up to 12 plain digits are taken as cents; a number with a separator is taken as major
        // units with one or two decimals.
        if (v.matches("[0-9]{1,12}")) return Long.parseLong(v);
        if (v.matches("[0-9]{1,10}[.,][0-9]{1,2}")) {
            String[] p = v.split("[.,]");
            // A single decimal digit is padded: "7.5" gives 7*100 + 50 = 750.
            String cent = p[1].length() == 1 ? p[1] + "0" : p[1];
            return Long.parseLong(p[0]) * 100L + Long.parseLong(cent);
        }
        return -1;
    }

    static String fechaHora(String d, String h) {
        String fecha = trim(d), hora = trim(h);
        // The four date layouts are tried in the order a, b, c, d6, and the first one that matches
        // and passes its range checks wins.
        Matcher a = Pattern.compile("^(\\d{4})[-/]?(\\d{2})[-/]?(\\d{2})$").matcher(fecha);
        Matcher b = Pattern.compile("^(\\d{2})[-/.](\\d{2})[-/.](\\d{4})$").matcher(fecha);
        Matcher c = Pattern.compile("^(\\d{2})(\\d{2})(\\d{4})$").matcher(fecha);
        Matcher d6 = Pattern.compile("^(\\d{2})(\\d{2})(\\d{2})$").matcher(fecha);
        String yyyy = null, mm = null, dd = null;
        // The year range and month checks send an 8-digit ddMMyyyy value to pattern c. Without
        // them, "20052025" would be read as yyyyMMdd: year 2005, month 20.
        if (a.matches() && Integer.parseInt(a.group(1)) >= 2000 && Integer.parseInt(a.group(1)) <= 2099
                && Integer.parseInt(a.group(2)) >= 1 && Integer.parseInt(a.group(2)) <= 12) {
            yyyy = a.group(1); mm = a.group(2); dd = a.group(3);
        } else if (b.matches()) { yyyy = b.group(3); mm = b.group(2); dd = b.group(1); }
        else if (c.matches()) { yyyy = c.group(3); mm = c.group(2); dd = c.group(1); }
        else if (d6.matches() && Integer.parseInt(d6.group(2)) >= 1 && Integer.parseInt(d6.group(2)) <= 12
                && Integer.parseInt(d6.group(3)) >= 1 && Integer.parseInt(d6.group(3)) <= 31) {
            // Six digits are read as yyMMdd in the 2000s: "250317" becomes day 17, month 03, year
            // 2025.
            yyyy = "20" + d6.group(1); mm = d6.group(2); dd = d6.group(3);
        }

        String hh = null, mi = null, ss = null;
        // The time is HHmmss with optional colons; the hour, minute and second values are not
        // range-checked.
        Matcher t6 = Pattern.compile("^(\\d{2}):?(\\d{2}):?(\\d{2})$").matcher(hora);
        if (t6.matches()) { hh = t6.group(1); mi = t6.group(2); ss = t6.group(3); }
        // The output is "dd-MM-yyyy HH:mm:ss" only when both date and time parsed. Otherwise the
        // raw parts are joined and trimmed, so two empty inputs give "".
        return (dd != null && hh != null) ? dd + "-" + mm + "-" + yyyy + " " + hh + ":" + mi + ":" + ss : (fecha + " " + hora).trim();
    }

    /**
     * This checks the same keys that parse tests for control, settlement, operation and error
     * replies, so it decides which payload parse classifies.
     */
    static boolean reconocible(JSONObject o) {
        if (o == null) return false;
        JSONObject r = o.optJSONObject("response");
        return (r != null && r.has("a2aCode")) || o.has("a2aCode") || o.has("settlementResult")
                || o.has("transactionStatus") || o.has("errorCode");
    }

    static String claves(JSONObject o) {
        StringBuilder s = new StringBuilder();
        for (Iterator<?> it = o.keys(); it.hasNext(); ) {
            if (s.length() > 0) s.append(", ");
            String key = (String) it.next();
            // Keys are stripped to word characters, and nested objects, or JSON strings, are
            // expanded one level deep as "{k1 k2}".
            s.append(key.replaceAll("[^A-Za-z0-9_]", ""));
            Object v = o.opt(key);
            JSONObject sub = v instanceof JSONObject ? (JSONObject) v
                    : (v instanceof String ? objeto(v) : null);
            if (sub != null) {
                StringBuilder inner = new StringBuilder();
                for (Iterator<?> it2 = sub.keys(); it2.hasNext(); ) {
                    if (inner.length() > 0) inner.append(" ");
                    inner.append(((String) it2.next()).replaceAll("[^A-Za-z0-9_]", ""));
                }
                s.append("{").append(inner).append("}");
            }
            // The limit is tested after each key is appended, so the text can pass 300 characters
            // by one entry before the ellipsis is added.
            if (s.length() > 300) { s.append("…"); break; }
        }
        return s.length() == 0 ? "(ninguno)" : s.toString();
    }

    static Status statusA2a(String a2a) {
        // Null and blank codes give UNKNOWN, and any code not listed gives ERROR.
        switch (a2a == null ? "" : a2a.trim()) {
            case "1008": return Status.NO_TRANSACTIONS;
            case "1009": return Status.REGISTERED;
            case "1010":
            case "1011": return Status.APP_STOPPED;
            case "1012": return Status.CONNECTION_ERROR;
            case "1013": return Status.SETTLEMENT_OK;
            case "1014": return Status.REGISTRATION_NEEDED;
            case "": return Status.UNKNOWN;
            default: return Status.ERROR;
        }
    }

    // --- helpers ---------------------------------------------------------------------

    static long parseCentimos(String s) {
        if (s == null) s = "";
        // Solo digitos y como mucho 12 cifras.
        if (s.isEmpty() || s.length() > 12 || !s.matches("[0-9]+")) return -1;
        try { return Long.parseLong(s); } catch (NumberFormatException e) { return -1; }
    }

    /** isoStan viene como JSON dentro de customMessage; "" si no se deduce. */
    static String isoStan(String customMessage) {
        String cm = trim(customMessage);
        if (cm.isEmpty()) return "";
        try {
            // customMessage must itself be a JSON object text; anything else, or a missing isoStan
            // key, yields "".
            return new JSONObject(cm).optString("isoStan", "");
        } catch (JSONException e) {
            return "";
        }
    }

    /** PAN a los cuatro ultimos digitos (nunca el completo). */
    public static String enmascarar(String pan4) {
        String p = trim(pan4);
        // An input of four characters or fewer is fully hidden: "1234" gives "****". Longer input
        // keeps its last four characters: "41111234" gives "****1234".
        if (p.length() <= 4) return p.isEmpty() ? "" : "****";
        return "****" + p.substring(p.length() - 4);
    }

    /**
     * Maps null to "", so callers can chain isEmpty and matches without null checks.
     */
    static String trim(String s) { return s == null ? "" : s.trim(); }
}
