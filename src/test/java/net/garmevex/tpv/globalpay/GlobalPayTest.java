/*
 * Tests the page's AndroidGlobalPay bridge and the classes behind it, on the path where a card
 * terminal backend (Dispositivos.INSTORE) answers, and on the path where the installed payment app
 * fails the signature check. It also covers the GlobalPaySession message exchange and the
 * GlobalPayProtocol parsing rules. Each bridge call returns a JSON answer straight away; the final
 * result arrives later as a window.onGlobalPay script, which resultado finds by requestId. The
 * InStoreBackend singleton and the terminal's next status are shared across tests, so both are
 * reset before each one.
 */
package net.garmevex.tpv.globalpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

import net.garmevex.tpv.ConPagina;
import net.garmevex.tpv.consola.Bucle;
import net.garmevex.tpv.consola.Dispositivos;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class GlobalPayTest extends ConPagina {

    private static final String CREDENCIALES =
            "{\"merchantId\":\"123456\",\"terminalId\":\"T1\",\"activationCode\":\"abc\"}";

    private GlobalPayBridge gp;

    @Before
    public void datafonoNuevo() {
        // El singleton guarda el contexto de la primera app que lo uso; cada test trae la suya.
        ReflectionHelpers.setStaticField(InStoreBackend.class, "instancia", null);
        // Clears any forced status, such as the ST_DENIED_ONLINE set by a decline test, so it
        // cannot leak into the next test. At 0 the charge in the approval test comes back
        // APPROVED.
        Dispositivos.INSTORE.estadoSiguiente = 0;
    }

    /**
     * Needs gp, which only provisionado assigns.
     */
    private JSONObject estado() throws Exception {
        return new JSONObject(gp.estado());
    }

    /** El resultado que llega a window.onGlobalPay para ese requestId. */
    private JSONObject resultado(String respuesta) throws Exception {
        // The requestId comes from the immediate answer of the call, not from the final result.
        String id = new JSONObject(respuesta).getString("requestId");
        String g = guion(id);
        assertNotNull("sin onGlobalPay para " + id, g);
        // The offset 12 is the length of "onGlobalPay(". The text up to the last ");" is a quoted
        // JS string, so JSONTokener first unquotes it to a String, which is then parsed as JSON.
        // For example, onGlobalPay("{\"status\":\"APPROVED\"}"); gives {"status":"APPROVED"}.
        String citado = g.substring(g.indexOf("onGlobalPay(") + 12, g.lastIndexOf(");"));
        return new JSONObject((String) new org.json.JSONTokener(citado).nextValue());
    }

    /**
     * The order matters: the app is started, the bridge is fetched, a charge is refused while
     * unprovisioned, and only then are the credentials stored.
     */
    private void provisionado() throws Exception {
        arrancar();
        gp = puente("AndroidGlobalPay");
        assertFalse(new JSONObject(gp.cobrar("{\"importeCentimos\":100}")).getBoolean("aceptado"));
        assertTrue(new JSONObject(gp.provisionar(CREDENCIALES)).getBoolean("ok"));
    }

    @Test
    public void datafonoCobraAprobadaYAnotaElRegistro() throws Exception {
        provisionado();
        JSONObject e = estado();
        assertEquals("datafono", e.getString("modo"));
        assertTrue(e.getBoolean("provisionado"));
        // Only the last four digits of merchantId 123456 are shown.
        assertEquals("****3456", e.getString("comercio"));
        assertFalse(e.getBoolean("registroConfirmado"));

        JSONObject r = resultado(gp.cobrar("{\"importeCentimos\":1250,\"orderId\":\"A 1\"}"));
        assertEquals("APPROVED", r.getString("status"));
        assertEquals("SALE", r.getString("op"));
        assertEquals(1250, r.getInt("centimos"));
        assertTrue(r.getBoolean("datafono"));
        assertTrue(estado().getBoolean("registroConfirmado"));
        // A zero amount is refused in the immediate answer, so no requestId or final result is
        // produced.
        assertFalse(new JSONObject(gp.cobrar("{\"importeCentimos\":0}")).getBoolean("aceptado"));
    }

    @Test
    public void datafonoDeniegaDevuelveRegistraYConsulta() throws Exception {
        provisionado();
        // Only the next terminal operation is declined; the refund that follows is approved.
        Dispositivos.INSTORE.estadoSiguiente = InStoreBackend.ST_DENIED_ONLINE;
        JSONObject denegada = resultado(gp.cobrar("{\"importeCentimos\":500}"));
        assertEquals("DECLINED", denegada.getString("status"));
        assertTrue(denegada.getString("mensaje").startsWith("Tarjeta denegada"));

        JSONObject devuelta = resultado(gp.devolver("{\"importeCentimos\":500,\"transactionId\":\"T9\"}"));
        assertEquals("APPROVED", devuelta.getString("status"));
        assertEquals("300", devuelta.getString("transactionType"));
        assertFalse(new JSONObject(gp.devolver("{\"importeCentimos\":500}")).getBoolean("aceptado"));

        assertEquals("REGISTERED", resultado(gp.registrar()).getString("status"));
        JSONObject ultima = resultado(gp.ultimaTransaccion());
        assertEquals("TRANSACTION_INFO", ultima.getString("status"));
        assertEquals("success", ultima.getString("mensaje"));
        // The 500 cents match the last operation run, which was the refund.
        assertEquals(500, ultima.getInt("centimos"));
    }

    @Test
    public void abandonarYBorrarProvision() throws Exception {
        provisionado();
        // Abandoning a requestId that is not pending answers ok false and leaves the pending
        // charge alone.
        assertFalse(new JSONObject(gp.abandonar("otro")).getBoolean("ok"));
        String pedido = gp.cobrar("{\"importeCentimos\":700}");
        assertTrue(new JSONObject(gp.abandonar(new JSONObject(pedido).getString("requestId"))).getBoolean("ok"));
        // The abandoned charge still gets a final result, marked by errorLocal rather than a
        // terminal status.
        assertEquals("espera_abandonada", resultado(pedido).getString("errorLocal"));
        assertTrue(new JSONObject(gp.borrarProvision()).getBoolean("ok"));
        assertFalse(estado().getBoolean("provisionado"));
    }

    @Test
    public void softPosTopaConElPinDeFirma() throws Exception {
        // The payment package and a launcher activity are registered so that the app counts as
        // installed, but its signature is not the one expected.
        PackageInfo pago = new PackageInfo();
        pago.packageName = GlobalPayProtocol.SOFTPOS_PACKAGE;
        pago.versionName = "9.9";
        shadowOf(app.getPackageManager()).installPackage(pago);
        ComponentName inicio = new ComponentName(pago.packageName, pago.packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(inicio);
        IntentFilter lanzador = new IntentFilter(Intent.ACTION_MAIN);
        lanzador.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(inicio, lanzador);
        provisionado();

        JSONObject e = estado();
        // With a failed signature check no mode is reported, and the charge is refused without
        // leaving the session busy.
        assertFalse(e.has("modo"));
        assertTrue(e.getBoolean("instalada"));
        assertFalse(e.getBoolean("firmaOk"));
        JSONObject r = new JSONObject(gp.cobrar("{\"importeCentimos\":1250}"));
        assertFalse(r.getBoolean("aceptado"));
        assertTrue(r.getString("error").contains("firma reconocida"));
        assertFalse(GlobalPaySession.get().ocupado());
        // El servicio Messenger descarta a cualquier remitente que no sea la app de pago firmada.
        assertEquals("remitente no es com.oblarix.app", GlobalPayFirma.verificarRemitente(app, Process.myUid()));
        // A sender uid of -1 is rejected before any package lookup.
        assertEquals("remitente sin uid", GlobalPayFirma.verificarRemitente(app, -1));
    }

    @Test
    public void sesionSoftPosHandshakeRespuestaYResultado() throws Exception {
        GlobalPaySession s = GlobalPaySession.get();
        // A null service with the app context is enough for the session to accept work in this
        // test.
        s.attachService(null, app);
        List<Bundle> recibidos = new ArrayList<>();
        // Collects, on the main looper, every bundle the session sends to the payment app's
        // Messenger.
        Messenger appDePago = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override public void handleMessage(Message m) { recibidos.add(m.getData()); }
        });
        // A one-slot array lets the callback lambda store the final result.
        JSONObject[] fin = {null};
        JSONObject payload = GlobalPayProtocol.pago(GlobalPayProtocol.Op.SALE, 1250, "A1", null, null);
        assertTrue(s.begin("req-1", GlobalPayProtocol.Op.SALE, 1250, payload, r -> fin[0] = r));
        // A second begin is refused while req-1 is pending.
        assertFalse(s.begin("req-2", GlobalPayProtocol.Op.SALE, 100, payload, r -> { }));

        // The first handshake gets an acknowledgement and then the payment data. The second gets
        // only an acknowledgement, which gives 3 bundles in total.
        s.onHandshake(appDePago);
        s.onHandshake(appDePago);
        Bucle.hasta(() -> recibidos.size() >= 3, 2000);
        assertTrue(recibidos.get(0).getBoolean("appHandshake"));
        assertEquals("1250", new JSONObject(recibidos.get(1).getString("paymentData")).getString("amount"));
        // El handshake repetido solo se confirma: la peticion no se envia dos veces.
        assertEquals(3, recibidos.size());
        assertTrue(recibidos.get(2).getBoolean("appHandshake"));

        // An a2aCode 1009 answer is not final; the session stays busy until the success response.
        s.onResponse("{\"a2aCode\":\"1009\"}");
        assertTrue(s.ocupado());
        s.onResponse("{\"transactionStatus\":\"success\",\"transactionId\":\"X1\",\"transactionType\":\"200\","
                + "\"amount\":\"1250\",\"maskedPan\":\"****4242\"}");
        Bucle.hasta(() -> fin[0] != null, 2000);
        assertEquals("APPROVED", fin[0].getString("status"));
        assertEquals("req-1", fin[0].getString("requestId"));
        // The result records that the request was actually sent to the payment app.
        assertTrue(fin[0].getBoolean("enviado"));
        assertEquals("req-1", new JSONObject(s.ultimoResultado()).getString("requestId"));
        // The last result is kept until it is forgotten by its requestId, after which it reads as
        // "{}".
        s.olvidarResultado("req-1");
        assertEquals("{}", s.ultimoResultado());
    }

    @Test
    public void reglasDelProtocolo() throws Exception {
        // The expected operation and amount are what a response is checked against.
        GlobalPayProtocol.Esperado venta = new GlobalPayProtocol.Esperado(GlobalPayProtocol.Op.SALE, 1250);
        String exito = "{\"transactionStatus\":\"success\",\"transactionId\":\"X1\",\"transactionType\":\"200\",\"amount\":\"%s\"}";
        assertEquals(GlobalPayProtocol.Status.APPROVED, GlobalPayProtocol.parse(String.format(exito, "1250"), venta).status);
        // A success whose amount is 1200 against an expected 1250 yields MISMATCH, not APPROVED.
        assertEquals(GlobalPayProtocol.Status.MISMATCH, GlobalPayProtocol.parse(String.format(exito, "1200"), venta).status);
        assertEquals(GlobalPayProtocol.Status.DECLINED,
                GlobalPayProtocol.parse("{\"transactionStatus\":\"Declined\",\"refusalCode\":\"05\"}", venta).status);
        // With no expected operation, a success is read as TRANSACTION_INFO.
        assertEquals(GlobalPayProtocol.Status.TRANSACTION_INFO, GlobalPayProtocol.parse(String.format(exito, "1"), null).status);
        // Envuelto en otra clave, como texto JSON.
        assertEquals(GlobalPayProtocol.Status.NO_TRANSACTIONS,
                GlobalPayProtocol.parse("{\"x\":\"{\\\"a2aCode\\\":\\\"1008\\\"}\"}", null).status);
        // An a2aCode with no special meaning gives ERROR.
        assertEquals(GlobalPayProtocol.Status.ERROR, GlobalPayProtocol.parse("{\"a2aCode\":\"7\"}", null).status);
        assertEquals(GlobalPayProtocol.Status.SETTLEMENT_FAILED,
                GlobalPayProtocol.parse("{\"settlementResult\":\"no\"}", null).status);
        // Text that is not JSON gives UNKNOWN.
        assertEquals(GlobalPayProtocol.Status.UNKNOWN, GlobalPayProtocol.parse("no json", venta).status);

        // Ultima operacion v2: aprobada y coherente, o denegada.
        String v2 = "{\"appLastTxn\":{\"transaction_id\":\"7\",\"approvedStatus\":\"%s\",\"txnMti\":\"0200\","
                + "\"amount\":\"12,50\",\"card_number\":\"4111111111111234\",\"transaction_date\":\"20052025\","
                + "\"transaction_time\":\"101112\"}}";
        // The v2 amount "12,50" is read as 1250 cents, so it matches the expected sale. The card
        // number keeps only its last four digits, and ddMMyyyy plus HHmmss are reformatted.
        GlobalPayProtocol.Resultado ok = GlobalPayProtocol.parse(String.format(v2, "1"), venta);
        assertEquals(GlobalPayProtocol.Status.APPROVED, ok.status);
        assertEquals("****1234", ok.maskedPan);
        assertEquals("20-05-2025 10:11:12", ok.transactionDate);
        assertEquals(GlobalPayProtocol.Status.DECLINED, GlobalPayProtocol.parse(String.format(v2, "declined"), venta).status);
        // Se esperaba una devolucion y la ultima operacion es la venta del mismo importe.
        assertEquals(GlobalPayProtocol.Status.MISMATCH, GlobalPayProtocol.parse(String.format(v2, "1"),
                new GlobalPayProtocol.Esperado(GlobalPayProtocol.Op.REFUND, 1250)).status);

        // The ISO, yyyyMMdd and ddMMyyyy forms all become dd-MM-yyyy HH:mm:ss. An unrecognised
        // form is joined as given, with a space.
        assertEquals("20-05-2025 10:11:12", GlobalPayProtocol.fechaHora("2025-05-20", "10:11:12"));
        assertEquals("05-12-2025 10:11:12", GlobalPayProtocol.fechaHora("20251205", "101112"));
        assertEquals("20-12-2025 10:11:12", GlobalPayProtocol.fechaHora("20122025", "101112"));
        assertEquals("ayer 10", GlobalPayProtocol.fechaHora("ayer", "10"));
        // "12,5" is read as 12.50 euros, which is 1250. A plain "1250" is taken as cents already.
        // Three decimals, as in "12.505", give -1.
        assertEquals(1250, GlobalPayProtocol.importeFlexible("12,5"));
        assertEquals(1250, GlobalPayProtocol.importeFlexible("1250"));
        assertEquals(-1, GlobalPayProtocol.importeFlexible("12.505"));
        assertNull(GlobalPayProtocol.validarCredenciales(new GlobalPayProtocol.Credenciales("123", "T1", "x")));
        // A merchantId with a letter fails validation.
        assertNotNull(GlobalPayProtocol.validarCredenciales(new GlobalPayProtocol.Credenciales("12a", "T1", "x")));
        // The space and the slash are dropped, while letters, digits and the hyphen stay.
        assertEquals("ABC1234-x", GlobalPayBridge.limpiarOrderId("ABC 12/34-x"));

        Bundle b = new Bundle();
        b.putString("appResponse", "{}");
        b.putInt("extra", 1);
        // The diagnostic lists only the bundle's keys, never their values.
        assertEquals("claves=[appResponse, extra]", GlobalPayDiag.bundle(b));
        // A card number nested three objects deep is still kept out of the diagnostic text.
        assertFalse(GlobalPayDiag.respuesta("{\"a\":{\"b\":{\"c\":{\"n\":\"4111111111111111\"}}}}").contains("4111"));
    }
}
