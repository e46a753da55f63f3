package net.garmevex.tpv;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import net.garmevex.tpv.globalpay.GlobalPayBridge;
import net.garmevex.tpv.globalpay.GlobalPayDiag;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Activity principal: WebView del TPV en modo kiosko con los puentes nativos
 * (impresora, pagos, cajon, red y asistente de voz).
 */
public class MainActivity extends ComponentActivity {

    private static final String TAG = "GarmevexMain";
    public static final String ACTION_USB_PERMISSION = "app.ascua.tpv.USB_PERMISSION";

    private static final String DEMO_MISMATCH_CODE = "DEMO_ENV_MISMATCH";
    private static final String ENV_MISMATCH_CODE = "ENV_MISMATCH";
    // Lee window.ASCUA de la pagina y lo devuelve serializado para validar el entorno.
    private static final String JS_LEER_ASCUA = "(function(){try{var a=window.ASCUA;if(!a)return JSON.stringify({ok:false});return JSON.stringify({ok:true,nombre:a.nombre,ref:a.ref,esProd:a.esProd,SB_URL:a.SB_URL});}catch(e){return JSON.stringify({ok:false});}})()";
    private static final String HOST_ESPERADO = "pos.vendor.example";
    private static final String URL_ARRANQUE = "https://pos.vendor.example/tpv.html";
    private static final String REF_ESPERADA = "your-project-ref";
    private static final String SB_HOST_ESPERADO = "your-project-ref.supabase.co";
    // Hosts a los que nunca se permite navegar.
    private static final String[] DEMO_BLOCKED_HOSTS =
            "legacy.vendor-old.example,demo.vendor-old.example,staging.vendor.example,pos-stg.vendor.example,demo.vendor.example"
            .split(",");

    private WebView webView;
    private PrinterBridge printerBridge;
    private PaymentBridge paymentBridge;
    private CashdroBridge cashdroBridge;
    private GlobalPayBridge globalPayBridge;
    private RedAscua redAscua;

    // Estado de la validacion del entorno: los puentes nativos solo se exponen
    // cuando la pagina cargada se declara como el entorno esperado.
    private boolean demoEnvValidated = false;
    private boolean bridgesRegistered = false;
    private boolean nativeHardwareStarted = false;
    private boolean demoReloadAfterBridgeRegistration = false;
    private boolean demoBloqueada = false;
    private String demoUrlEnCurso = null;

    // El selector de ficheros de la WebView (<input type=file>) necesita
    // que la propia activity lance el intent y devuelva el resultado al WebView.
    private ValueCallback<Uri[]> fileChooserCallback;
    private ActivityResultLauncher<Intent> fileChooserLauncher;

    // Asistente de voz nativo.
    private AriVoiceController ariController;
    private AriBridge ariBridge;
    // Permiso de microfono en runtime pedido por el asistente.
    private Runnable ariMicOk, ariMicKo;
    private boolean ariMicPedido = false;
    private ActivityResultLauncher<String> ariMicLauncher;
    // Pinganillo Bluetooth (Android 12+).
    private boolean ariBtPedido = false;
    private ActivityResultLauncher<String> ariBtLauncher;

    // Permiso de microfono pedido por la pagina (captura de audio del WebView).
    private ActivityResultLauncher<String> micPermissionLauncher;
    private PermissionRequest pendingMicRequest;

    // ─── Puente nativo Monei ────────────────────────────
    public interface MoneiPaymentCallback {
        void onResult(boolean success, String errorMessage, String transactionId);
    }
    private static final int REQ_MONEI_PAYMENT = 9001;
    private MoneiPaymentCallback moneiCallback;

    /** TapPhone INIT / COBRO: PaymentBridge invoca launchTapPhoneInit/Cobro
     *  pasando un callback; MainActivity lanza la activity con un
     *  ActivityResultLauncher y entrega el resultado a ese callback. */
    private ActivityResultLauncher<Intent> tapPhoneInitLauncher;
    private ActivityResultLauncher<Intent> tapPhoneCobroLauncher;
    private PaymentBridge.TapPhoneInitCallback pendingInitCallback;
    private PaymentBridge.TapPhoneCobroCallback pendingCobroCallback;

    public void launchMoneiPayment(Intent intent, MoneiPaymentCallback cb) {
        // Held until onActivityResult. A later launch replaces it, and the earlier callback is
        // never called.
        this.moneiCallback = cb;
        try {
            startActivityForResult(intent, REQ_MONEI_PAYMENT);
        } catch (Exception e) {
            Log.e(TAG, "launchMoneiPayment error: " + e.getMessage());
            if (cb != null) cb.onResult(false, e.getMessage(), null);
        }
    }

    /** Lanza la activity TapPhone INIT y entrega el resultado al
     *  callback nativo. Si el lanzamiento falla se notifica al callback
     *  con errorCode "launcher_error". */
    public void launchTapPhoneInit(Intent intent,
                                   PaymentBridge.TapPhoneInitCallback cb) {
        // Only one callback is held. A second launch before the result arrives replaces it, and
        // the earlier callback is never called.
        this.pendingInitCallback = cb;
        try {
            tapPhoneInitLauncher.launch(intent);
        } catch (Exception e) {
            Log.e(TAG, "launchTapPhoneInit error: " + e.getMessage(), e);
            this.pendingInitCallback = null;
            // A launch failure is reported as (false, "launcher_error", "LauncherException",
            // exception message).
            if (cb != null) cb.onResult(false, "launcher_error",
                "LauncherException", e.getMessage());
        }
    }

    /** Mismo patron para COBRO. El callback recibe resultCode raw +
     *  Intent data. */
    public void launchTapPhoneCobro(Intent intent,
                                    PaymentBridge.TapPhoneCobroCallback cb) {
        this.pendingCobroCallback = cb;
        try {
            tapPhoneCobroLauncher.launch(intent);
        } catch (Exception e) {
            Log.e(TAG, "launchTapPhoneCobro error: " + e.getMessage(), e);
            this.pendingCobroCallback = null;
            // A launch failure is reported exactly like a user cancel: RESULT_CANCELED with no
            // data.
            if (cb != null) cb.onResult(Activity.RESULT_CANCELED, null);
        }
    }

    // ─── USB ────────────────────────────────────────────

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                boolean granted = intent.getBooleanExtra(
                        UsbManager.EXTRA_PERMISSION_GRANTED, false);
                Log.d(TAG, "USB permiso " + (granted ? "concedido" : "denegado")
                        + " para " + (device != null ? device.getDeviceName() : "null"));
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                Log.d(TAG, "USB dispositivo conectado");
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                Log.d(TAG, "USB dispositivo desconectado");
                // Closes the printer's USB connection on any detach, whether or not the page is
                // validated.
                if (printerBridge != null) {
                    printerBridge.closeUsb();
                }
            }
        }
    };

    // ─── Lifecycle ──────────────────────────────────────

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Launchers must be registered before the activity reaches STARTED, which is why they are
        // all created at the top of onCreate.
        fileChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // The field is cleared before delivery so a new chooser opened from the page's
                // handler is not wiped out. parseResult gives null when the picker is cancelled.
                ValueCallback<Uri[]> cb = fileChooserCallback;
                fileChooserCallback = null;
                if (cb == null) return;
                cb.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
                    result.getResultCode(), result.getData()));
            });

        // Launchers TapPhone: entregan resultCode + Intent crudos al callback.
        tapPhoneInitLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                // Cleared before calling back so that a new launch made from inside the callback
                // keeps its own callback.
                PaymentBridge.TapPhoneInitCallback cb = pendingInitCallback;
                pendingInitCallback = null;
                if (cb == null) return;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Log.d(TAG, "[TapPhone Init] RESULT_OK");
                    cb.onResult(true, null, null, null);
                } else {
                    Intent data = result.getData();
                    String code = (data != null)
                        ? data.getStringExtra("errorCode") : null;
                    String name = (data != null)
                        ? data.getStringExtra("errorName") : null;
                    String msg = (data != null)
                        ? data.getStringExtra("errorMessage") : null;
                    Log.d(TAG, "[TapPhone Init] CANCELED code="
                        + code + " msg=" + msg);
                    cb.onResult(false, code, name, msg);
                }
            });

        tapPhoneCobroLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                PaymentBridge.TapPhoneCobroCallback cb = pendingCobroCallback;
                pendingCobroCallback = null;
                if (cb == null) return;
                Log.d(TAG, "[TapPhone Cobro] resultCode="
                    + result.getResultCode());
                cb.onResult(result.getResultCode(), result.getData());
            });

        // Permiso de microfono en runtime para el asistente; se lanza solo desde pedir().
        ariMicLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                // Both runnables are cleared before either runs, so a callback that calls pedir()
                // again starts with clean state.
                Runnable ok = ariMicOk, ko = ariMicKo;
                ariMicOk = null; ariMicKo = null;
                Log.d(TAG, "[ari] permiso de microfono " + (granted ? "concedido" : "denegado"));
                if (granted) {
                    // BLUETOOTH_CONNECT is requested only after the microphone is granted, never
                    // after a denial.
                    if (ok != null) ok.run();
                    // Micro concedido: pedir tambien BLUETOOTH_CONNECT para el pinganillo.
                    pedirPermisoPinganillo();
                }
                else if (ko != null) ko.run();
            });

        // Pinganillo Bluetooth (Android 12+): al resolverse se avisa a PinganilloBt.
        ariBtLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> {
                Log.d(TAG, "[ari] permiso de Bluetooth " + (granted ? "concedido" : "denegado"));
                PinganilloBt.permisoCambiado();
            });

        // Permiso de microfono pedido por la pagina; el resultado se aplica a la
        // peticion pendiente (ver manejarPermisoWeb / resolverPermisoMicPendiente).
        micPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> resolverPermisoMicPendiente(granted));

        // Fullscreen inmersivo sin status bar
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Pantalla siempre encendida mientras la app esta en primer plano.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Detectar orientación según pantalla
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        final int rotacion = getWindowManager().getDefaultDisplay().getRotation();
        final int swDp = getResources().getConfiguration().smallestScreenWidthDp;
        final double diagPulgadas = OrientacionPantalla.diagonalPulgadas(
                dm.widthPixels, dm.heightPixels, dm.xdpi, dm.ydpi);
        final boolean esHorizontal = OrientacionPantalla.horizontal(
                dm.widthPixels, dm.heightPixels, rotacion, dm.xdpi, dm.ydpi, swDp);
        Log.d(TAG, "Pantalla " + dm.widthPixels + "x" + dm.heightPixels
                + " rot=" + rotacion + " sw=" + swDp + "dp"
                + " diagonal=" + String.format("%.1f", diagPulgadas)
                + "\" -> " + (esHorizontal ? "horizontal" : "vertical"));
        // Orientation is locked once, from the screen measured at creation.
        if (esHorizontal) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // setContentView ANTES de reservarBarraNavegacion(): el listener toca
        // el padre del WebView, que no existe hasta que se infla el layout.
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);

        // Inicializar Printer Bridge
        printerBridge = new PrinterBridge(this);

        // Registrar receiver USB
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        registerReceiver(usbReceiver, filter);

        // Configurar WebView
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMediaPlaybackRequiresUserGesture(false); // Audio sin tap del usuario
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Modo inmersivo: barras de estado y navegacion ocultas.
        webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // Must run after setSystemUiVisibility: the listener reads HIDE_NAVIGATION from the
        // WebView's flags.
        reservarBarraNavegacion();

        // Los puentes se crean aqui pero solo se exponen a la pagina tras validar el entorno.
        paymentBridge = new PaymentBridge(this, webView);
        cashdroBridge = new CashdroBridge(this, webView);
        globalPayBridge = new GlobalPayBridge(this, webView);

        webView.setWebChromeClient(new WebChromeClient() {
            // Permisos de medios de la pagina: solo captura de audio, solo host
            // esperado y solo con el entorno validado.
            @Override public void onPermissionRequest(PermissionRequest req) {
                manejarPermisoWeb(req);
            }

            // Selector de ficheros del navegador: lanza el selector de Android y
            // devuelve el resultado al input file de la página.
            @Override public boolean onShowFileChooser(WebView wv,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {
                // Each callback must receive exactly one onReceiveValue. A chooser still open is
                // closed with null before the new one is kept.
                if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
                fileChooserCallback = filePathCallback;
                Intent intent = null;
                try { intent = fileChooserParams != null
                        ? fileChooserParams.createIntent() : null; } catch (Exception ignored) {}
                // If the page's parameters give no intent, the fallback opens any openable image.
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("image/*");
                }
                try {
                    fileChooserLauncher.launch(intent);
                    return true;
                } catch (Exception ex) {
                    Log.w(TAG, "selector de ficheros no disponible", ex);
                    fileChooserCallback = null;
                    filePathCallback.onReceiveValue(null);
                    return true;
                }
            }
        });

        // Desactivar la seleccion nativa en la WebView (experiencia kiosko,
        // sin lupa/copiar/compartir).
        webView.setOnLongClickListener(v -> true);
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Aplicar user-select:none directamente al documentElement.
                String jsInject = "document.documentElement.style.webkitUserSelect='none';"
                    + "document.documentElement.style.userSelect='none';"
                    + "document.documentElement.style.webkitTouchCallout='none';";
                view.evaluateJavascript(jsInject, null);
                // Validar el entorno antes de exponer ningun puente nativo.
                comprobarEntornoDemo(view, url);
            }

            // Solo se navega dentro del host esperado. Cualquier otro destino se bloquea y
            // se registra.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String destino = request != null && request.getUrl() != null
                        ? request.getUrl().toString() : null;
                return manejarNavegacion(view, destino);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return manejarNavegacion(view, url);
            }

            // Si el renderer del WebView muere, la app no se cierra: se reconstruye
            // la activity (ver manejarRendererPerdido).
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                boolean crashed = false;
                try { if (detail != null && detail.didCrash()) crashed = true; } catch (Exception ignored) {}
                Log.w(TAG, "renderer del WebView perdido · crash=" + crashed);
                manejarRendererPerdido(view);
                return true; // true = la app gestiona la muerte del renderer
            }
        });

        limpiarCacheDeMarcaUnaVez();
        // Loaded last, after both clients are set, so the first onPageFinished already goes
        // through validation.
        cargarUrlDeArranque();
    }

    /** Construye la pantalla local que se muestra cuando el entorno se bloquea. */
    private static String htmlPantallaLocal(String titulo, String mensaje, String codigo) {
        // Arguments go into the markup unescaped, so callers pass fixed text only.
        return "<!doctype html><html lang=\"es\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><style>html,body{margin:0;height:100%;background:#1b1b1b;color:#f2f2f2;font:16px/1.5 sans-serif;display:flex;align-items:center;justify-content:center}div{max-width:32rem;padding:2rem;text-align:center}h1{font-size:1.25rem;margin:0 0 .75rem}p{margin:0 0 .5rem}code{color:#ffb4a2;font-size:.9rem}</style></head><body><div><h1>"
                + titulo + "</h1><p>" + mensaje + "</p><p><code>" + codigo + "</code></p></div></body></html>";
    }

    /**
     * Vacia la cache del WebView una sola vez por version de marca (ver
     * MarcaCacheUnaVez); la version aplicada se guarda en preferencias.
     */
    private void limpiarCacheDeMarcaUnaVez() {
        final SharedPreferences prefs =
                getSharedPreferences("ascua_marca_cache", MODE_PRIVATE);
        final WebView vista = webView;
        boolean limpiado = MarcaCacheUnaVez.aplicar(new MarcaCacheUnaVez.Almacen() {
            @Override public String leer() { return prefs.getString("version_marca_aplicada", null); }
            @Override public void guardar(String version) { prefs.edit().putString("version_marca_aplicada", version).apply(); }
        }, new Runnable() {
            @Override public void run() { vista.clearCache(true); }
        });
        Log.d(TAG, "[marca] cache del WebView " + (limpiado
                ? "vaciada (una vez) para " : "ya estaba al dia para ")
                + MarcaCacheUnaVez.VERSION_MARCA);
    }

    /** Se llama desde onRenderProcessGone: el renderer ha muerto y el WebView
     *  queda inservible. Se desconecta el asistente de voz, se retira y destruye
     *  el WebView y se reconstruye la activity con recreate(). */
    private void manejarRendererPerdido(WebView view) {
        // Solo se atiende el WebView actual.
        if (view == null || view != webView) return;

        // ariBridge is nulled here, so onDestroy skips disconnecting it a second time.
        if (ariBridge != null) {
            AriVoiceNucleo nucleo = AriVoiceNucleo.actual();
            if (nucleo != null) { try { nucleo.rendererPerdido(ariBridge); } catch (Exception ignored) {} }
            ariBridge = null;
        }
        // Marcar los puentes como retirados antes de tocar el WebView.
        bridgesRegistered = false;
        try {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(view);
        } catch (Exception ignored) {}
        try { view.destroy(); } catch (Exception ignored) {}
        // When already finishing, onDestroy follows instead of a rebuild.
        if (!isFinishing()) recreate();
    }

    // ─── Navegación y validación del entorno ────────────
    // Restringimos a qué hosts puede navegar el WebView y validamos el entorno
    // antes de exponer ningún puente nativo.

    private void cargarUrlDeArranque() {
        demoUrlEnCurso = URL_ARRANQUE;
        webView.loadUrl(URL_ARRANQUE);
    }

    private boolean manejarNavegacion(WebView view, String url) {
        // Always returns true, so the WebView never follows a link by itself. Allowed URLs are
        // loaded explicitly with loadUrl, and blocked ones leave the current page in place.
        if (url == null) return true;
        if (isNavigationAllowed(url)) {
            demoUrlEnCurso = url;
            view.loadUrl(url);
            return true;
        }
        String host = null;
        try { host = Uri.parse(url).getHost(); } catch (Exception ignored) {}
        Log.w(TAG, "[demo] navegacion bloqueada, host no permitido: "
                + (host == null ? "desconocido" : host));
        return true;
    }

    private boolean isNavigationAllowed(String url) {
        if (url == null) return false;
        // about:blank is allowed without a host check because it has no host.
        if ("about:blank".equals(url)) return true;
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }
        String host = uri.getHost();
        if (host == null) return false;
        // Host comparison ignores case, so "Demo.Vendor.Example" matches a listed entry.
        for (String bloqueado : DEMO_BLOCKED_HOSTS) {
            if (bloqueado.equalsIgnoreCase(host)) return false;
        }
        return esUrlDelHostEsperado(url);
    }

    /** true solo para URLs https del host esperado. */
    private boolean esUrlDelHostEsperado(String url) {
        if (url == null) return false;
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (!"https".equalsIgnoreCase(scheme)) return false;
        return HOST_ESPERADO.equalsIgnoreCase(host);
    }

    private void registerNativeBridges() {
        // Calling this more than once is harmless. redAscua is created again if
        // removeNativeBridges closed it.
        if (bridgesRegistered) return;
        webView.addJavascriptInterface(printerBridge, "AndroidPrint");
        webView.addJavascriptInterface(paymentBridge, "PaymentBridge");
        webView.addJavascriptInterface(cashdroBridge, "AndroidCashdro");
        webView.addJavascriptInterface(globalPayBridge, "AndroidGlobalPay");
        if (redAscua == null) {
            redAscua = new RedAscua(this, webView);
        }
        webView.addJavascriptInterface(redAscua, RedAscua.NOMBRE_JS);
        redAscua.alFrente();
        // registrarAriVoice swallows its own failures, so the bridges still count as registered
        // when voice is unavailable.
        registrarAriVoice();
        bridgesRegistered = true;
        Log.d(TAG, "puentes nativos registrados");
    }

    private void removeNativeBridges() {
        try { webView.removeJavascriptInterface("AndroidPrint"); } catch (Exception ignored) {}
        try { webView.removeJavascriptInterface("PaymentBridge"); } catch (Exception ignored) {}
        try { webView.removeJavascriptInterface("AndroidCashdro"); } catch (Exception ignored) {}
        try { webView.removeJavascriptInterface("AndroidGlobalPay"); } catch (Exception ignored) {}
        try { webView.removeJavascriptInterface(RedAscua.NOMBRE_JS); } catch (Exception ignored) {}
        // Releases its Wi-Fi lock and network callback; onResume and onStop skip it from here on.
        if (redAscua != null) { try { redAscua.cerrar(); } catch (Exception ignored) {} redAscua = null; }
        AriBridge ari = ariBridge;
        if (ari != null) {
            // The stop signal goes out while AndroidAri is still registered, before the interface
            // is removed.
            try { ari.emitirStop(); } catch (Exception ignored) {}
        }
        try { webView.removeJavascriptInterface(AriBridge.NOMBRE_JS); } catch (Exception ignored) {}
        if (ariBridge != null) {
            AriVoiceNucleo nucleo = AriVoiceNucleo.actual();
            if (nucleo != null) { try { nucleo.desconectarWeb(ariBridge); } catch (Exception ignored) {} }
            ariBridge = null;
        }
        bridgesRegistered = false;
        Log.d(TAG, "puentes nativos retirados");
    }

    private void enableNativeHardware() {
        // Runs at most once per instance, unless detenerHardwareDemo resets the flag.
        if (nativeHardwareStarted) return;
        LandiCashBox.iniciarServicio(this);
        printerBridge.bindNyxPrinter();
        nativeHardwareStarted = true;
        Log.d(TAG, "hardware nativo iniciado");
    }

    private void detenerHardwareDemo() {
        if (!nativeHardwareStarted) return;
        try {
            PrinterBridge impresora = printerBridge;
            if (impresora != null) impresora.closeUsb();
        } catch (Exception ignored) {}
        // After bloquearDemo, demoBloqueada stops any new validation, so enableNativeHardware does
        // not run again in this instance.
        nativeHardwareStarted = false;
        Log.w(TAG, "[demo] hardware nativo detenido por perdida de validacion");
    }

    private boolean hardwareNativoDisponible() {
        // Gates USB reconnection in onResume and onNewIntent: hardware is touched only while the
        // page is validated and the bridges are in place.
        return demoEnvValidated && bridgesRegistered;
    }

    private void manejarPermisoWeb(PermissionRequest request) {
        // Keeps pendingMicRequest and the launcher on the UI thread. runOnUiThread runs the block
        // immediately when already on that thread.
        runOnUiThread(() -> {
            if (request == null) return;
            // The origin must be https on HOST_ESPERADO. A request without an origin is treated as
            // unauthorised.
            if (!esUrlDelHostEsperado(request.getOrigin() != null ? request.getOrigin().toString() : null)) {
                Log.w(TAG, "[demo] permiso de medios denegado: origen no autorizado");
                request.deny();
                return;
            }
            if (!demoEnvValidated) {
                Log.w(TAG, "[demo] permiso de medios denegado: el entorno aun no esta validado");
                request.deny();
                return;
            }
            String[] recursos = request.getResources();
            // Only a request for exactly one resource, audio capture, gets past here. A request
            // for audio plus video is denied as a whole.
            if (recursos != null && recursos.length == 1
                    && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(recursos[0])) {
                if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                    return;
                }
                // Solo una peticion pendiente a la vez.
                if (pendingMicRequest != null) {
                    request.deny();
                    return;
                }
                pendingMicRequest = request;
                micPermissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
                return;
            }
            Log.w(TAG, "[demo] permiso de medios denegado: solo se admite la captura de audio");
            request.deny();
        });
    }

    private void resolverPermisoMicPendiente(boolean concedido) {
        PermissionRequest pendiente = pendingMicRequest;
        pendingMicRequest = null;
        if (pendiente == null) return;
        try {
            // Validation is checked again because bloquearDemo may have run while the system
            // permission dialog was open.
            if (concedido && demoEnvValidated) {
                // The stored request may belong to a page that is gone by now; the catch below
                // absorbs a grant or deny on it.
                pendiente.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            } else {
                pendiente.deny();
            }
        } catch (Exception e) {
            Log.w(TAG, "[demo] no se pudo resolver el permiso de microfono");
        }
    }

    private void comprobarEntornoDemo(WebView view, String url) {
        if (demoBloqueada) return;
        // about:blank is accepted for navigation but not here: a finished about:blank page, or any
        // page outside the allowed host, blocks permanently.
        if (url != null && !"about:blank".equals(url) && isNavigationAllowed(url)) {
            view.evaluateJavascript(JS_LEER_ASCUA, resultado -> onHandshakeResultado(resultado));
            return;
        }
        bloquearDemo("la pagina cargada no es el host esperado");
    }

    private void onHandshakeResultado(String resultado) {
        if (demoBloqueada) return;
        // A script that produced no usable value comes back as the text null, not as a Java null.
        if (resultado == null || "null".equals(resultado)) {
            bloquearDemo("sin respuesta del handshake");
            return;
        }
        JSONObject ascua;
        try {
            // evaluateJavascript hands back the JS return value encoded as JSON. Since
            // JS_LEER_ASCUA already returns a JSON.stringify string, the first parse gives a
            // String. For example "\"{\\\"ok\\\":true}\"" becomes "{\"ok\":true}", and the second
            // parse turns that into the object.
            Object valor = new JSONTokener(resultado).nextValue();
            // evaluateJavascript entrega el JSON.stringify como cadena JSON: se desenvuelve.
            if (valor instanceof String) {
                valor = new JSONTokener((String) valor).nextValue();
            }
            if (!(valor instanceof JSONObject)) {
                bloquearDemo("respuesta del handshake con forma inesperada");
                return;
            }
            ascua = (JSONObject) valor;
        } catch (Exception e) {
            bloquearDemo("respuesta del handshake no parseable");
            return;
        }
        if (!ascua.optBoolean("ok", false)) {
            bloquearDemo("window.ASCUA no disponible en la pagina");
            return;
        }
        // Every field must be present and non-null. The optX defaults below therefore only cover
        // values of an unexpected type.
        for (String campo : new String[]{"nombre", "ref", "esProd", "SB_URL"}) {
            if (!ascua.has(campo) || ascua.isNull(campo)) {
                bloquearDemo("falta un campo obligatorio en window.ASCUA");
                return;
            }
        }
        String nombre = ascua.optString("nombre", "");
        String ref = ascua.optString("ref", "");
        String sbUrl = ascua.optString("SB_URL", "");
        boolean esProd = ascua.optBoolean("esProd", true);
        if (!"prod".equals(nombre)) {
            bloquearDemo("el entorno declarado no es el esperado");
            return;
        }
        if (!REF_ESPERADA.equals(ref)) {
            bloquearDemo("la ref declarada no es la esperada");
            return;
        }
        if (!esProd) {
            bloquearDemo("la pagina no se declara de produccion");
            return;
        }
        if (!sbUrlEsLaEsperada(sbUrl)) {
            bloquearDemo("SB_URL no apunta al proyecto esperado");
            return;
        }
        // Set before registering, so hardwareNativoDisponible() becomes true as soon as
        // bridgesRegistered does.
        demoEnvValidated = true;
        if (!bridgesRegistered) {
            registerNativeBridges();
            enableNativeHardware();
            // Los puentes solo son visibles para la pagina tras recargarla.
            if (!demoReloadAfterBridgeRegistration) {
                // Never reset, so each activity instance reloads at most once, even if the bridges
                // are later removed and registered again.
                demoReloadAfterBridgeRegistration = true;
                Log.d(TAG, "[demo] entorno validado; recarga unica para exponer los puentes");
                // Interfaces added with addJavascriptInterface appear only after the next page
                // load. This reload goes to URL_ARRANQUE, not the page that was just validated.
                // Its onPageFinished validates again and takes the "revalidado" branch, because
                // bridgesRegistered is already true.
                webView.loadUrl(URL_ARRANQUE);
            }
            return;
        }
        Log.d(TAG, "[demo] entorno revalidado");
    }

    private boolean sbUrlEsLaEsperada(String sbUrl) {
        if (sbUrl == null || sbUrl.isEmpty()) return false;
        Uri uri;
        try {
            uri = Uri.parse(sbUrl);
        } catch (Exception e) {
            return false;
        }
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme == null || host == null) return false;
        if (!"https".equalsIgnoreCase(scheme)) return false;
        return SB_HOST_ESPERADO.equalsIgnoreCase(host);
    }

    /** Bloquea la app de forma definitiva: retira los puentes, detiene el hardware
     *  y muestra una pantalla local de error. */
    private void bloquearDemo(String motivo) {
        if (demoBloqueada) return;
        // Set before the local page loads. That page's onPageFinished reaches
        // comprobarEntornoDemo, which returns at once only because this flag is already true.
        // Nothing in this class clears it, so only a new activity instance (for example after
        // recreate()) starts with it false.
        demoBloqueada = true;
        demoEnvValidated = false;
        Log.w(TAG, "[demo] " + DEMO_MISMATCH_CODE + ": " + motivo);
        removeNativeBridges();
        detenerHardwareDemo();
        mostrarPantallaLocal("Nimbo TPV bloqueado", "El servidor no es el de Nimbo Produccion.", ENV_MISMATCH_CODE);
    }

    private void mostrarPantallaLocal(String titulo, String mensaje, String codigo) {
        // Any caller of this method also freezes validation, not only bloquearDemo.
        demoBloqueada = true;
        // With a null base URL, the page's onPageFinished reaches comprobarEntornoDemo, which
        // returns at once because demoBloqueada is set.
        webView.loadDataWithBaseURL(null, htmlPantallaLocal(titulo, mensaje, codigo), "text/html", "utf-8", null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalPayDiag.actividad("DETRAS (onPause)");
    }

    @Override
    protected void onStop() {
        RedAscua red = redAscua;
        if (red != null) red.alFondo();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalPayDiag.actividad("DELANTE (onResume)");
        // redAscua exists only after the bridges were registered once. alFrente pairs with alFondo
        // in onStop.
        RedAscua red = redAscua;
        if (red != null) red.alFrente();
        if (!hardwareNativoDisponible()) return;
        if (printerBridge != null) {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            // Any attached USB device triggers a reconnect attempt, not only a printer.
            if (usbManager != null && !usbManager.getDeviceList().isEmpty()) {
                Log.d(TAG, "onResume: USB device(s) detectado, reconectando...");
                printerBridge.reconnectUsb();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!hardwareNativoDisponible()) return;
        if (intent != null && UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
            Log.d(TAG, "onNewIntent: USB device attached — reconectando");
            PrinterBridge impresora = printerBridge;
            if (impresora != null) impresora.reconnectUsb();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged — Activity no reiniciada");
    }

    public WebView getWebView() { return webView; }

    @Override
    public void onBackPressed() {
        // super is not called, so the back button never closes the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        // No cerrar app con botón atrás en kiosko
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are delivered only while a callback is waiting. The mapping is: RESULT_OK with
        // data and success=true gives (true, null, txId). RESULT_OK with success false gives "Pago
        // no completado". RESULT_CANCELED with data gives its error_message or "Pago cancelado".
        // Anything else, including RESULT_OK without data, is treated as a user cancel.
        if (requestCode == REQ_MONEI_PAYMENT && moneiCallback != null) {
            MoneiPaymentCallback cb = moneiCallback;
            moneiCallback = null;
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean success = data.getBooleanExtra("success", false);
                String txId = data.getStringExtra("transaction_id");
                String cardBrand = data.getStringExtra("card_brand");
                String cardNum = data.getStringExtra("masked_card_number");
                Log.d(TAG, "[Monei] OK success=" + success + " tx=" + txId + " card=" + cardBrand + " " + cardNum);
                if (success) {
                    cb.onResult(true, null, txId);
                } else {
                    cb.onResult(false, "Pago no completado", null);
                }
            } else if (resultCode == Activity.RESULT_CANCELED && data != null) {
                String errCode = data.getStringExtra("error_code");
                String errMsg = data.getStringExtra("error_message");
                Log.d(TAG, "[Monei] CANCEL code=" + errCode + " msg=" + errMsg);
                cb.onResult(false, errMsg != null ? errMsg : "Pago cancelado", null);
            } else {
                cb.onResult(false, "Pago cancelado por el usuario", null);
            }
        }
    }

    // ─── Asistente de voz nativo ──────────────────────────
    /** Monta el asistente y registra el AriBridge como `AndroidAri`, además del
     *  resto de puentes. Cualquier fallo deja el asistente desactivado sin
     *  tumbar el arranque. */
    private void registrarAriVoice() {
        // The guard keeps a second registration from creating another AriBridge while one is
        // connected.
        if (ariBridge != null) return; // ya registrado
        try {
            AriVoiceNucleo nucleo = AriVoiceNucleo.obtener(this);
            ariController = nucleo.controller;
            ariBridge = new AriBridge(webView, ariController, ariMicrofono);
            nucleo.conectarWeb(ariBridge);
            webView.addJavascriptInterface(ariBridge, AriBridge.NOMBRE_JS);
            // Mantener el renderer del WebView con prioridad importante (API 26+).
            if (Build.VERSION.SDK_INT >= 26) {
                try {
                    // false keeps the importance even when the WebView is not visible.
                    webView.setRendererPriorityPolicy(
                        WebView.RENDERER_PRIORITY_IMPORTANT, false);
                } catch (Exception ignored) {}
            }
            WakeWordEngine wake = ariController.motorWake();
            Log.d(TAG, "ari voice registrado · motor=" + wake.nombre() + " · estado=" + wake.estado());
        } catch (Throwable t) {
            // Throwable: tambien errores de carga del nucleo de voz.
            Log.e(TAG, "ari voice no se pudo registrar: " + t.getClass().getSimpleName());
            ariController = null;
            ariBridge = null;
        }
    }

    /** Implementacion de AriBridge.Microfono: estado del permiso RECORD_AUDIO y
     *  peticion al usuario. La peticion se lanza en el hilo de UI y la respuesta
     *  vuelve por ariMicLauncher. */
    private final AriBridge.Microfono ariMicrofono = new AriBridge.Microfono() {
        @Override public boolean concedido() {
            return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                    == android.content.pm.PackageManager.PERMISSION_GRANTED;
        }
        @Override public void pedir(Runnable onConcedido, Runnable onDenegado) {
            if (concedido()) {
                if (onConcedido != null) onConcedido.run();
                // Micro ya concedido: pedir tambien el pinganillo Bluetooth (Android 12+).
                pedirPermisoPinganillo();
                return;
            }
            // ariMicPedido is never reset, so the system dialog appears at most once per activity
            // instance. Later calls go straight to onDenegado.
            if (ariMicPedido || ariMicLauncher == null) { // ya pedido en esta sesion / sin launcher
                if (onDenegado != null) onDenegado.run();
                return;
            }
            ariMicPedido = true;
            ariMicOk = onConcedido;
            ariMicKo = onDenegado;
            runOnUiThread(() -> ariMicLauncher.launch(android.Manifest.permission.RECORD_AUDIO));
        }
        @Override public String estado() {
            if (concedido()) return "GRANTED";
            // "DENIED" means asked once and not granted. "PENDING" means never asked in this
            // instance.
            return ariMicPedido ? "DENIED" : "PENDING";
        }
    };

    /** Pide BLUETOOTH_CONNECT (Android 12+) para el pinganillo, una sola vez por
     *  sesion; si ya esta concedido no hace nada. */
    private void pedirPermisoPinganillo() {
        // BLUETOOTH_CONNECT is a runtime permission only from API 31.
        if (Build.VERSION.SDK_INT < 31) return; // permiso no requerido en runtime
        if (ariBtPedido || ariBtLauncher == null) return;
        if (checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) return;
        // Set before launching, so repeated calls in the same instance never queue a second
        // dialog.
        ariBtPedido = true;
        runOnUiThread(() -> {
            try { ariBtLauncher.launch(android.Manifest.permission.BLUETOOTH_CONNECT); }
            catch (Exception e) { Log.w(TAG, "[ari] permiso de Bluetooth: " + e.getClass().getSimpleName()); }
        });
    }

    @Override
    protected void onDestroy() {
        // Desconecta el puente de voz; si la Activity termina, libera el nucleo.
        if (ariBridge != null) {
            AriVoiceNucleo nucleo = AriVoiceNucleo.actual();
            if (nucleo != null) { try { nucleo.desconectarWeb(ariBridge); } catch (Exception ignored) {} }
        }
        // The voice core is released only when the activity is finishing. On recreate() it
        // survives for the new instance.
        if (isFinishing()) {
            try { AriVoiceNucleo.liberar(); } catch (Exception ignored) {}
        }
        try { unregisterReceiver(usbReceiver); } catch (Exception ignored) {}
        if (redAscua != null) { try { redAscua.cerrar(); } catch (Exception ignored) {} }
        if (printerBridge != null) printerBridge.closeUsb();
        // The voice bridge is disconnected and USB closed before the WebView is destroyed.
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    // ─── Barra de navegacion ─────────────────────────────
    // Reserva con padding inferior el alto de la barra de navegacion cuando esta
    // visible (o cuando, oculta, los insets no son coherentes con el inset estable),
    // para que no tape el contenido del WebView.
    private void reservarBarraNavegacion() {
        final View wrapper = (View) webView.getParent();
        if (wrapper == null) return;
        wrapper.setOnApplyWindowInsetsListener((v, insets) -> {
            // The tolerance is 8 dp in pixels; at density 2.0 that is 16 px. Nothing is reserved
            // when navigation is hidden and either inset is 0, or the system inset exceeds the
            // stable inset by more than the tolerance. For example, system 120 with stable 84 at
            // density 2.0 gives no reserve.
            int insetSistema = insets.getSystemWindowInsetBottom();
            int insetEstable = insets.getStableInsetBottom();
            boolean navegacionOculta =
                    (webView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
            int tolerancia = (int) (getResources().getDisplayMetrics().density * 8.0F);
            boolean reservar = !(navegacionOculta && (insetSistema <= 0 || insetEstable <= 0
                    || insetSistema > tolerancia + insetEstable));
            int reserva;
            if (reservar) {
                // Uses the smaller of the two insets, or the only positive one. System 96 with
                // stable 84 reserves 84; system 0 with stable 84 reserves 84.
                reserva = Math.min(insetSistema > 0 ? insetSistema : insetEstable,
                        insetEstable > 0 ? insetEstable : insetSistema);
            } else {
                reserva = 0;
            }
            if (v.getPaddingBottom() != reserva) {
                // Left, top and right padding are also forced to 0.
                v.setPadding(0, 0, 0, reserva);
            }
            // Insets are consumed only when padding was applied, so children do not add the same
            // space a second time.
            return reserva > 0 ? insets.consumeSystemWindowInsets() : insets;
        });
        // Showing or hiding the bars changes the HIDE_NAVIGATION flag, so the insets are
        // recalculated each time.
        webView.setOnSystemUiVisibilityChangeListener(vis -> wrapper.requestApplyInsets());
        wrapper.requestApplyInsets();
    }

    public boolean dispararWakeManual() { return false; }
}
