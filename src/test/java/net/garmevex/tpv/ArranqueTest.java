package net.garmevex.tpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.webkit.PermissionRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import java.util.List;

import net.garmevex.tpv.consola.Bucle;
import net.garmevex.tpv.consola.PaginaWeb;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNetwork;

public class ArranqueTest extends ConPagina {

    /**
     * Every bridge name the activity may register; each test asserts that all are present or that
     * all are absent.
     */
    private static final String[] PUENTES =
            {"AndroidPrint", "PaymentBridge", "AndroidCashdro", "AndroidGlobalPay", "AndroidRed", "AndroidAri"};

    private long handshakes() {
        // Each evaluated script containing window.ASCUA is one handshake, so this counts
        // validations of the page.
        return PaginaWeb.guiones().stream().filter(g -> g.contains("window.ASCUA")).count();
    }

    @Test
    public void handshakeBuenoRegistraLosPuentesYRecargaUnaVez() {
        arrancar();
        for (String p : PUENTES) assertNotNull(p, puente(p));
        // El primer onPageFinished valida y recarga; la recarga valida de nuevo y ya no recarga.
        assertEquals(2, handshakes());
        assertEquals("https://pos.vendor.example/tpv.html", web.getLastLoadedUrl());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
                actividad.getWebView().getSettings().getMixedContentMode());
        // After a good start, the preference under CLAVE holds VERSION_MARCA.
        assertEquals(MarcaCacheUnaVez.VERSION_MARCA, app.getSharedPreferences(MarcaCacheUnaVez.PREFS,
                Context.MODE_PRIVATE).getString(MarcaCacheUnaVez.CLAVE, null));
    }

    @Test
    public void paginaAjenaTrasValidarBloqueaSinPuentesNiWifiLock() throws Exception {
        arrancar();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        assertEquals(1, shadowOf(wm).getActiveLockCount());
        // Changing the answer's ref after a good start makes the next validation fail, even though
        // navigation stays on the expected host.
        PaginaWeb.ascua = PaginaWeb.ascuaEsperado().put("ref", "otro-proyecto");
        web.getWebViewClient().shouldOverrideUrlLoading(actividad.getWebView(), "https://pos.vendor.example/otra");
        // Lets the work posted to the main looper by the navigation run before asserting.
        Bucle.durante(100);
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("ENV_MISMATCH"));
        for (String p : PUENTES) assertNull(p, puente(p));
        assertEquals(0, shadowOf(wm).getActiveLockCount());
        // Volver al frente no la recupera.
        control.pause().stop().start().resume();
        assertEquals(0, shadowOf(wm).getActiveLockCount());
    }

    @Test
    public void paginaAjenaDesdeElPrincipioBloquea() throws Exception {
        PaginaWeb.ascua = PaginaWeb.ascuaEsperado().put("ref", "otro-proyecto");
        arrancar();
        assertTrue(web.getLastLoadDataWithBaseURL().data.contains("ENV_MISMATCH"));
        for (String p : PUENTES) assertNull(p, puente(p));
        // Only one handshake runs: a mismatch blocks instead of reloading.
        assertEquals(1, handshakes());

        control = null;
        PaginaWeb.reiniciar();
        // The same check is repeated with no handshake answer at all, and then with a changed
        // SB_URL value; both leave the print bridge unregistered.
        PaginaWeb.ascua = null;
        arrancar();
        assertNull(puente("AndroidPrint"));

        control = null;
        PaginaWeb.reiniciar();
        PaginaWeb.ascua = PaginaWeb.ascuaEsperado().put("SB_URL", "http://your-project-ref.supabase.co");
        arrancar();
        assertNull(puente("AndroidPrint"));
    }

    @Test
    public void soloNavegaAlHostEsperadoPorHttps() {
        arrancar();
        WebViewClient cliente = web.getWebViewClient();
        // A different host, plain http and a sibling subdomain all return true (handled) without
        // being loaded, so the last URL is still the start page.
        assertTrue(cliente.shouldOverrideUrlLoading(actividad.getWebView(), "https://evil.example/x"));
        assertTrue(cliente.shouldOverrideUrlLoading(actividad.getWebView(), "http://pos.vendor.example/x"));
        assertTrue(cliente.shouldOverrideUrlLoading(actividad.getWebView(), "https://demo.vendor.example/"));
        assertEquals("https://pos.vendor.example/tpv.html", web.getLastLoadedUrl());
        // The host is compared without regard to case. The app handles the URL itself and loads
        // it, which is why the override returns true while the last loaded URL changes.
        assertTrue(cliente.shouldOverrideUrlLoading(actividad.getWebView(), "https://POS.vendor.example/caja"));
        assertEquals("https://POS.vendor.example/caja", web.getLastLoadedUrl());
    }

    /** Peticion de medios de la pagina, para permiso de microfono. */
    private static final class Peticion extends PermissionRequest {
        final String origen;
        final String[] recursos;
        /**
         * Set by grant to the resources actually granted; stays null if the request was denied.
         */
        String[] concedido;
        boolean denegado;

        Peticion(String origen, String... recursos) {
            this.origen = origen;
            this.recursos = recursos;
        }

        @Override public Uri getOrigin() { return Uri.parse(origen); }
        @Override public String[] getResources() { return recursos; }
        @Override public void grant(String[] r) { concedido = r; }
        @Override public void deny() { denegado = true; }
    }

    @Test
    public void microfonoDeLaPaginaSoloAudioDelHostEsperado() {
        // Granting the app permission first means only the origin and resource checks decide each
        // page request.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        arrancar();
        Peticion buena = new Peticion("https://pos.vendor.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Peticion ajena = new Peticion("https://evil.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        Peticion video = new Peticion("https://pos.vendor.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        for (Peticion p : new Peticion[]{buena, ajena, video}) web.getWebChromeClient().onPermissionRequest(p);
        Bucle.durante(50);
        assertEquals(PermissionRequest.RESOURCE_AUDIO_CAPTURE, buena.concedido[0]);
        // A request that asks for audio and video is denied as a whole, not granted audio only.
        assertTrue(ajena.denegado && ajena.concedido == null);
        assertTrue(video.denegado);
    }

    @Test
    public void selectorDeFicherosAbreImagenesYCierraElAnterior() {
        arrancar();
        // A one-slot array lets the lambda record the value the callback receives; it starts
        // non-null so the later assertNull shows it was called.
        Uri[][] primero = {new Uri[0]};
        web.getWebChromeClient().onShowFileChooser(actividad.getWebView(), v -> primero[0] = v, null);
        Intent pedido = shadowOf(actividad).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pedido.getAction());
        assertEquals("image/*", pedido.getType());
        // Un segundo selector cierra el primero con null: cada callback recibe un solo valor.
        web.getWebChromeClient().onShowFileChooser(actividad.getWebView(), v -> { }, null);
        assertNull(primero[0]);
    }

    @Test
    public void rendererPerdidoRecreaLaActividad() {
        arrancar();
        android.webkit.WebView vieja = actividad.getWebView();
        // Returning true tells the WebView the crash was handled; the dead WebView is destroyed
        // and detached from its parent.
        assertTrue(web.getWebViewClient().onRenderProcessGone(vieja, null));
        assertTrue(web.wasDestroyCalled());
        assertNull(vieja.getParent());
        // recreate(): una MainActivity nueva valida su pagina y vuelve a registrar los puentes.
        MainActivity anterior = actividad;
        // Gives recreate() time to run, and the new activity time to validate its page and
        // register the bridges again.
        Bucle.durante(200);
        actividad = control.get();
        assertNotSame(anterior, actividad);
        web = shadowOf(actividad.getWebView());
        for (String p : PUENTES) assertNotNull(p, puente(p));
    }

    @Test
    public void redInfoYPeticionDeBateria() throws Exception {
        arrancar();
        RedAscua red = puente("AndroidRed");
        JSONObject info = new JSONObject(red.info());
        assertTrue(info.getBoolean("wifi_lock"));
        assertTrue(info.getBoolean("delante"));
        assertEquals(35, info.getInt("api"));
        assertNotNull(guion("'ascua:red'"));
        // Al ir al frente ya se pidio una vez; la web puede volver a pedirlo.
        assertTrue(red.pedirSinAhorroBateria());
        List<Intent> abiertas = new java.util.ArrayList<>();
        // Drains every activity started on the application so that both battery-optimization
        // intents are counted.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) abiertas.add(i);
        assertEquals(2, abiertas.stream().filter(i ->
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(i.getAction())).count());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Once the app is already ignoring battery optimizations, the bridge makes no further
        // request and returns false.
        assertFalse(red.pedirSinAhorroBateria());
        // With the first argument false, debePedirBateria refuses once the count reaches
        // MAX_PEDIR_BATERIA and on API 22. That level is below 23, where the
        // ignore-battery-optimizations settings action was added.
        assertFalse(RedAscua.debePedirBateria(false, RedAscua.MAX_PEDIR_BATERIA, 35));
        assertFalse(RedAscua.debePedirBateria(false, 0, 22));
        assertTrue(RedAscua.debePedirBateria(false, 1, 35));
        // Wi-Fi y datos a la vez: perder una deja red y no avisa de perdida.
        ConnectivityManager.NetworkCallback cb = shadowOf((ConnectivityManager)
                app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().stream()
                .filter(c -> c.getClass().getName().startsWith(RedAscua.class.getName())).findFirst().get();
        Network wifi = ShadowNetwork.newInstance(1);
        cb.onAvailable(wifi);
        cb.onAvailable(ShadowNetwork.newInstance(2));
        // Two networks were available, so losing one still leaves hay_red true and no loss event
        // is sent to the page.
        cb.onLost(wifi);
        Bucle.durante(50);
        assertTrue(new JSONObject(red.info()).getBoolean("hay_red"));
        assertFalse(PaginaWeb.guiones().stream().anyMatch(g -> g.contains("'perdida'")));
    }
}
