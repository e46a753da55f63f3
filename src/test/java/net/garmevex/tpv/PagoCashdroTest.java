/*
 * Robolectric tests for the PaymentBridge and AndroidCashdro bridges of MainActivity. The payment
 * tests pass a JSON spec of package, action and extras. They take the activity the bridge launched
 * for a result, feed a result back through the shadow activity, and parse the callback JSON the
 * bridge evaluated in the page. The drawer tests save a configuration, check what the secure
 * preferences hold, and open CashdroWebActivity with the saved host. The last test pins down which
 * host strings isRfc1918 accepts as private IPv4.
 */
package net.garmevex.tpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import net.garmevex.tpv.consola.Bucle;
import net.garmevex.tpv.consola.PaginaWeb;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class PagoCashdroTest extends ConPagina {

    private Intent lanzada() {
        // Launches made without a result show up here with a negative request code. They are
        // skipped, which leaves the first launch that waits for a result.
        Bucle.durante(50);
        ShadowActivity.IntentForResult i = shadowOf(actividad).getNextStartedActivityForResult();
        while (i != null && i.requestCode < 0) i = shadowOf(actividad).getNextStartedActivityForResult();
        return i == null ? null : i.intent;
    }

    private JSONObject respuesta(String funcion) throws Exception {
        // Searching for the name followed by "('" matches the call itself and not other scripts
        // that mention the function.
        String g = guion(funcion + "('");
        return new JSONObject(g.substring(g.indexOf("('") + 2, g.lastIndexOf("')")));
    }

    @Test
    public void tapPhoneInitAceptadoYRechazado() throws Exception {
        arrancar();
        PaymentBridge pago = puente("PaymentBridge");
        pago.tapPhoneInit("{\"package\":\"com.tapphone\",\"action\":\"com.tapphone.INIT\",\"extras\":{\"modo\":\"demo\"}}");
        Intent init = lanzada();
        assertEquals("com.tapphone.INIT", init.getAction());
        assertEquals("com.tapphone", init.getPackage());
        assertEquals("demo", init.getStringExtra("modo"));
        // A cancelled result sends back ok false, along with the error code and message from the
        // extras.
        shadowOf(actividad).receiveResult(init, Activity.RESULT_CANCELED,
                new Intent().putExtra("errorCode", "E7").putExtra("errorName", "NoNfc").putExtra("errorMessage", "sin NFC"));
        JSONObject ko = respuesta("_tapPhoneInitResult");
        assertFalse(ko.getBoolean("ok"));
        assertEquals("E7", ko.getString("errorCode"));
        assertEquals("sin NFC", ko.getString("errorMessage"));

        // guion returns the first matching script, so the earlier callback is cleared before the
        // next call.
        PaginaWeb.reiniciar();
        pago.tapPhoneInit("{\"package\":\"com.tapphone\",\"action\":\"com.tapphone.INIT\"}");
        // RESULT_OK with no data Intent is still reported as ok.
        shadowOf(actividad).receiveResult(lanzada(), Activity.RESULT_OK, null);
        assertTrue(respuesta("_tapPhoneInitResult").getBoolean("ok"));

        PaginaWeb.reiniciar();
        // A spec without a package is answered at once with intent_invalido.
        pago.tapPhoneInit("{\"action\":\"sin paquete\"}");
        assertEquals("intent_invalido", respuesta("_tapPhoneInitResult").getString("errorCode"));
    }

    @Test
    public void tapPhoneCobroDevuelveCodigoYExtras() throws Exception {
        arrancar();
        PaymentBridge pago = puente("PaymentBridge");
        pago.tapPhoneCobro("{\"package\":\"com.tapphone\",\"action\":\"com.tapphone.COBRO\",\"extras\":{\"importe\":1250,\"propina\":false}}");
        Intent cobro = lanzada();
        // Extras keep their JSON types: the amount arrives as an int and the flag as a boolean.
        assertEquals(1250, cobro.getIntExtra("importe", 0));
        assertFalse(cobro.getBooleanExtra("propina", true));
        shadowOf(actividad).receiveResult(cobro, Activity.RESULT_OK,
                new Intent().putExtra("authCode", "A1B2").putExtra("amount", 1250));
        JSONObject r = respuesta("_tapPhoneCobroResult");
        // The raw result code comes back, and the result extras are copied under "extras".
        assertEquals(Activity.RESULT_OK, r.getInt("resultCode"));
        assertEquals("A1B2", r.getJSONObject("extras").getString("authCode"));
        assertEquals(1250, r.getJSONObject("extras").getInt("amount"));
    }

    @Test
    public void cashdroGuardaLaConfiguracionYAbreSuWeb() throws Exception {
        arrancar();
        CashdroBridge cashdro = puente("AndroidCashdro");
        // The host is saved without its surrounding spaces, while the other fields are saved as
        // given.
        assertTrue(new JSONObject(cashdro.guardarConfig("{\"host\":\" 192.168.1.50 \",\"user\":\"u\",\"pass\":\"p\","
                + "\"web_user\":\"w\",\"web_pass\":\"wp\",\"pin_primary\":\"AAA\",\"pin_backup\":\"BBB\"}")).getBoolean("ok"));
        SharedPreferences prefs = CashdroBridge.securePrefs(app);
        assertEquals("192.168.1.50", prefs.getString("host", ""));
        assertEquals("wp", prefs.getString("web_pass", ""));
        assertEquals("BBB", prefs.getString("pin_backup", ""));
        // En claro no queda nada legible.
        assertFalse(app.getSharedPreferences("cashdro_secure", 0).getAll().toString().contains("192.168.1.50"));

        assertTrue(cashdro.abrirWeb("load"));
        Intent web = shadowOf(app).getNextStartedActivity();
        while (web != null && web.getComponent() == null) web = shadowOf(app).getNextStartedActivity();
        assertEquals(CashdroWebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("192.168.1.50", web.getStringExtra(CashdroWebActivity.EXTRA_HOST));
        assertEquals("load", web.getStringExtra(CashdroWebActivity.EXTRA_DESTINO));
        // With a private host saved, the activity stays open.
        assertFalse(Robolectric.buildActivity(CashdroWebActivity.class, web).setup().get().isFinishing());
        // La web del cajon abre su login y entra con el usuario web guardado (hay destino).
        Bucle.durante(100);
        // Opening with a destination loads the login page on the saved host. The script it
        // evaluates ends with a call using the saved web user and password.
        assertTrue(PaginaWeb.cargas().contains("https://192.168.1.50/Cashdro3Web/#/login"));
        assertTrue(guion("__ascuaAL").endsWith("(\"w\",\"wp\");"));

        // Otro cajon: su configuracion sustituye a la anterior, sin huellas ni usuarios viejos.
        assertTrue(new JSONObject(cashdro.guardarConfig("{\"host\":\"10.0.0.7\",\"user\":\"u2\",\"pass\":\" p2 \"}"))
                .getBoolean("ok"));
        // The new save replaces the whole configuration: the password keeps its spaces, and keys
        // the new JSON lacks are removed.
        prefs = CashdroBridge.securePrefs(app);
        assertEquals("10.0.0.7", prefs.getString("host", ""));
        assertEquals(" p2 ", prefs.getString("pass", ""));
        for (String k : new String[]{"web_user", "web_pass", "pin_primary", "pin_backup"}) assertFalse(k, prefs.contains(k));

        // A public host is refused, and the previous configuration stays in place, as the
        // unchanged user shows.
        assertFalse(new JSONObject(cashdro.guardarConfig("{\"host\":\"8.8.8.8\",\"user\":\"x\"}")).getBoolean("ok"));
        assertEquals("u2", CashdroBridge.securePrefs(app).getString("user", ""));
        // Given a host name rather than a private address, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(CashdroWebActivity.class,
                new Intent().putExtra(CashdroWebActivity.EXTRA_HOST, "cashdro.example")).setup().get().isFinishing());
    }

    @Test
    public void isRfc1918SoloIpv4Privada() {
        // Accepted: the bounds of the 10/8 block, 172.16 through 172.31, and the 192.168 block.
        for (String si : new String[]{"10.0.0.1", "10.255.255.255", "172.16.0.1", "172.31.255.254", "192.168.0.0"}) {
            assertTrue(si, CashdroBridge.isRfc1918(si));
        }
        // Refused: octets out of range or with a leading zero, three or five parts, a port suffix,
        // a leading space, names, an IPv6-mapped form, null and the empty string.
        for (String no : new String[]{null, "", "172.15.0.1", "172.32.0.1", "192.169.0.1", "11.0.0.1", "8.8.8.8",
                "10.0.0.256", "010.0.0.1", "10.0.0", "10.0.0.1.5", "10.0.0.1:443", " 10.0.0.1", "cashdro.local",
                "::ffff:10.0.0.1"}) {
            assertFalse(String.valueOf(no), CashdroBridge.isRfc1918(no));
        }
    }
}
