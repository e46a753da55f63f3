/*
 * Exposes printing, cash-drawer, USB and Bluetooth discovery, and payment helpers to a WebView
 * page through @JavascriptInterface methods. Print jobs arrive as JSON or base64, are turned into
 * ESC/POS bytes by EscPos and routed by their destination string. The routes are Bluetooth SPP, an
 * abstract local socket, the bound printer service, the payment terminal (as HTML through
 * EscPosHtml and InStoreBackend), raw USB bulk transfer, or TCP. Most work runs on a cached thread
 * pool, and results reach the page through evaluateJavascript on the UI thread, only when the
 * context is a MainActivity. Writes are serialized by three kinds of lock: this instance's monitor
 * for USB, local-socket and Bluetooth sends, one static lock per ip:port for TCP, and one static
 * lock for the terminal. The printer service reference is set and cleared only by the
 * ServiceConnection callbacks, so until bindNyxPrinter's connection arrives the service-based
 * branches are skipped or fall through.
 */
package net.garmevex.tpv;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.garmevex.tpv.globalpay.GlobalPayBridge;
import net.garmevex.tpv.globalpay.InStoreBackend;
import net.nyx.printerservice.print.IPrinterService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state (service reference, USB handles) belongs to one bridge, while LOCKS_POR_IMPRESORA
 * and COLA_DATAFONO are static and shared by every instance in the process.
 */
public class PrinterBridge {

    private static final String TAG = "GarmevexPrint";

    private final Context context;
    /**
     * A cached pool starts a new thread whenever none is idle, so a stuck printer never delays
     * another job; enviarPorRed relies on this because it submits its write task to this same pool
     * while already running on one of its threads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    // Locks por impresora (ip:port): distintas impresoras no se bloquean entre
    // sí y la misma impresora se escribe en serie.
    private static final Map<String, Object> LOCKS_POR_IMPRESORA = new ConcurrentHashMap<>();
    // Cola serial global para mandar trabajos de impresión al datáfono.
    private static final Object COLA_DATAFONO = new Object();

    /**
     * Image callbacks handed to EscPosHtml.convertir, so raster graphics and QR codes found in the
     * ESC/POS stream become PNG data URIs in the terminal HTML; either method returns null on any
     * failure instead of throwing.
     */
    private static final EscPosHtml.Imagenes IMAGENES = new EscPosHtml.Imagenes() {
        @Override public String raster(int wBytes, int h, byte[] bits) {
            try {
                // Bits are read most significant first, 8 pixels per byte; for wBytes = 2 the row
                // is 16 pixels wide, and pixel x = 10 in row y reads byte y*2+1, bit 7-(10&7) = 5,
                // turning black when that bit is 1.
                int w = wBytes * 8, n = w * h, px[] = new int[n];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        px[y * w + x] = ((bits[y * wBytes + (x >> 3)] >> (7 - (x & 7))) & 1) == 1 ? 0xFF000000 : 0xFFFFFFFF;
                // Bitmap.createBitmap copies the ARGB array, so px can be released after this
                // call.
                return png(Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888));
            } catch (Throwable t) { return null; }
        }
        // Encodes data as a black-and-white QR image and returns it as a PNG data URI, or null
        // when encoding fails (for example on empty data).
        @Override public String qr(String data) {
            try {
                Map<EncodeHintType, Object> hints = new HashMap<>();
                hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
                hints.put(EncodeHintType.MARGIN, 1);
                // Medium error correction and a one-module quiet zone keep the symbol small; the
                // text is encoded in ISO-8859-1 byte mode.
                hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
                // Asking for a 0×0 size lets the encoder return the matrix at one pixel per
                // module, and the scaling below is done by hand.
                BitMatrix m = new QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, 0, 0, hints);
                // Each module becomes an s×s block; a 23-module matrix (21 modules plus the
                // one-module margin on each side) yields a 138×138 pixel image.
                int w = m.getWidth(), h = m.getHeight(), s = 6;
                int[] px = new int[w * s * h * s];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++) {
                        int c = m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                        for (int dy = 0; dy < s; dy++)
                            for (int dx = 0; dx < s; dx++)
                                px[(y * s + dy) * (w * s) + (x * s + dx)] = c;
                    }
                return png(Bitmap.createBitmap(px, w * s, h * s, Bitmap.Config.ARGB_8888));
            } catch (Throwable t) { return null; }
        }
        // Lossless PNG, base64 without line breaks, so the URI can be embedded directly in an HTML
        // attribute.
        private String png(Bitmap b) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
            return "data:image/png;base64," + Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP);
        }
    };

    // SDK Nyx (impresora integrada)
    private IPrinterService nyxPrinterService;
    // Edge Function que emite el token de Monei Pay
    private static final String MONEI_TOKEN_URL = "https://api.example/functions/v1/monei-pos-token";
    // UUID SPP
    // (se parsea al crear el socket: un UUID invalido no debe impedir cargar la clase)
    private static final String SPP_UUID = "";
    // IP DEL Verifone P400
    private static final String P400_IP = "";
    // Puertos del P400, en orden de prueba
    private static final int[] P400_PORTS = {};
    // Timeouts
    private static final int P400_CONNECT_TIMEOUT = 3000;
    /**
     * Total time leerRespuesta keeps collecting a P400 reply before it returns whatever has
     * arrived.
     */
    private static final int P400_READ_TIMEOUT    = 90000;
    // Socket abstracto de la impresora LANDI
    private static final String LANDI_SOCKET_NAME = "";

    // Referencia USB persistente (la libera closeUsb)
    private UsbEndpoint usbEndpoint;
    private UsbInterface usbInterface;
    private UsbDeviceConnection usbConnection;

    /**
     * Callbacks arrive on the main thread after bindService; every print path tests
     * nyxPrinterService for null, so a disconnect immediately moves jobs to the other routes.
     */
    private ServiceConnection nyxConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            nyxPrinterService = IPrinterService.Stub.asInterface(service);
            Log.d(TAG, "Nyx printer service connected");
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            nyxPrinterService = null;
            Log.d(TAG, "Nyx printer service disconnected");
        }
    };

    /**
     * The context must be a MainActivity for printResult and jsCallback to reach the page and for
     * moneiNFCPago to launch its intent; any other context silently drops those callbacks.
     */
    public PrinterBridge(Context context) {
        this.context = context;
    }

    /**
     * Binding is asynchronous: nyxPrinterService stays null until onServiceConnected runs, and a
     * failure to bind is only logged.
     */
    public void bindNyxPrinter() {
        try {
            Intent service = new Intent();
            service.setPackage("net.nyx.printerservice");
            service.setAction("net.nyx.printerservice.IPrinterService");
            // BIND_AUTO_CREATE starts the service if it is not running, so a later call can still
            // succeed after the first bind returned nothing.
            context.bindService(service, nyxConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.w(TAG, "bindNyxPrinter: " + e.getMessage());
        }
    }

    // ─── API principal ───────────────────────────────────────────
    @JavascriptInterface
    public void print(String jobJson) {
        // Work runs off the JavaScript thread; every outcome, success or exception, ends in
        // printResult with the elapsed time and attempt count.
        executor.execute(() -> {
            long inicio = System.currentTimeMillis();
            String jobId = "";
            // Stays 1 unless the network route needs its single retry.
            int intentos = 1;
            try {
                JSONObject job = new JSONObject(jobJson);
                jobId = job.optString("job_id", "");
                String ip   = job.optString("", "");
                // Port is only used by the TCP route; 9100 is the usual raw printing port.
                int port    = job.optInt("port", 9100);
                String tipo = job.optString("tipo", "tickets");

                JSONArray lineas = job.optJSONArray("lineas");
                String mesa       = job.optString("mesa", "");
                String sala       = job.optString("sala", "");
                double total      = job.optDouble("total", 0);
                String formaPago  = job.optString("forma_pago", "");
                String camarero   = job.optString("camarero", "");

                byte[] data;
                // Kitchen and drinks jobs become a comanda without totals; any other tipo,
                // including a missing one, is printed as a customer ticket with total and payment
                // method.
                if (tipo.equals("cocina") || tipo.equals("bebidas")) {
                    data = EscPos.comanda(tipo, mesa, sala, lineas, camarero);
                } else {
                    data = EscPos.ticket(mesa, sala, lineas, total, formaPago);
                }

                if (ip != null && ip.startsWith("")) {
                    // IMPRESORA BLUETOOTH (SPP clásica)
                    enviarPorBluetoothSPP(ip.substring(3), data);
                } else if ("landi".equalsIgnoreCase(ip)) {
                    // IMPRESORA LANDI (socket local)
                    enviarPorLandi(data);
                } else if ("".equals(ip) || "usb".equalsIgnoreCase(ip) || "integrada".equalsIgnoreCase(ip)) {
                    // IMPRESORA USB o INTEGRADA: Nyx SDK, datáfono o USB raw bulk
                    if ("integrada".equalsIgnoreCase(ip) && nyxPrinterService != null) {
                        // The bound service is preferred over the payment terminal for integrada;
                        // printEndAutoOut follows the data so the printer feeds and finishes the
                        // job.
                        nyxPrinterService.printEscposData(data);
                        nyxPrinterService.printEndAutoOut();
                        Log.d(TAG, "" + data.length + " bytes");
                    } else if ("integrada".equalsIgnoreCase(ip) && esDatafono()) {
                        imprimirEnDatafono(data);
                    } else if (!("integrada".equalsIgnoreCase(ip))) {
                        enviarPorUsb(data);
                    } else {
                        // integrada with neither the service nor a terminal available is reported
                        // as an error rather than falling back to USB.
                        throw new Exception("Impresora integrada no disponible");
                    }
                } else {
                    // IMPRESORA RED — un reintento a los 1.5s ante fallo de red.
                    try {
                        // Only an IOException triggers the retry, which covers connect failures
                        // and the 4 s write timeout raised in enviarPorRed; a second failure
                        // propagates to the outer catch.
                        enviarPorRed(ip, port, data);
                    } catch (IOException e) {
                        Log.w(TAG, "print() fallo de red, reintento en 1.5s: " + e.getMessage());
                        // Set before sleeping so a failure on the second attempt still reports two
                        // attempts.
                        intentos = 2;
                        Thread.sleep(1500);
                        enviarPorRed(ip, port, data);
                    }
                }

                Log.d(TAG, "print() ip=" + ip + " port=" + port + " tipo=" + tipo + ""
                    + (nyxPrinterService != null));
                // Duration runs from the start of the task, so it includes the 1.5 s retry pause
                // when one happened.
                printResult(jobId, true, null, System.currentTimeMillis() - inicio, intentos);
            } catch (Exception e) {
                Log.e(TAG, "Error impresión: " + e.getMessage(), e);
                // The message may be null here; printResult turns that into an empty error string.
                printResult(jobId, false, e.getMessage(), System.currentTimeMillis() - inicio, intentos);
            }
        });
    }

    @JavascriptInterface
    public void printRaw(String ip, int port, String base64Data) {
        // Fire-and-forget variant: errors are only logged, and no result is sent back to the page.
        executor.execute(() -> {
            try {
                // Base64.DEFAULT accepts line breaks in the input; malformed base64 throws
                // IllegalArgumentException and is logged by the catch.
                byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
                Log.d(TAG, "printRaw ip=" + ip + " port=" + port + " bytes=" + data.length + ""
                    + (nyxPrinterService != null));
                if (ip != null && ip.startsWith("")) {
                    enviarPorBluetoothSPP(ip.substring(3), data);
                } else if ("landi".equalsIgnoreCase(ip)) {
                    enviarPorLandi(data);
                } else if ("integrada".equalsIgnoreCase(ip) && nyxPrinterService != null) {
                    nyxPrinterService.printEscposData(data);
                    nyxPrinterService.printEndAutoOut();
                } else if ("integrada".equalsIgnoreCase(ip) && esDatafono()) {
                    imprimirEnDatafono(data);
                } else if (!"".equals(ip) && !"usb".equalsIgnoreCase(ip)) {
                    // Unlike print(), this TCP path takes no per-printer lock, has no write
                    // timeout and no retry; only the connect is bounded to 5 s.
                    try (Socket socket = new Socket()) {
                        socket.connect(new InetSocketAddress(ip, port), 5000);
                        socket.getOutputStream().write(data);
                        socket.getOutputStream().flush();
                    }
                } else {
                    // Only the USB aliases reach this branch.
                    enviarPorUsb(data);
                }
            } catch (Exception e) {
                Log.e(TAG, "printRaw error: " + e.getMessage(), e);
            }
        });
    }

    /**
     * Delegates entirely to InStoreBackend; the answer can change while the app runs, so it is
     * checked on every job.
     */
    private boolean esDatafono() {
        return InStoreBackend.disponible(context);
    }

    // Envía el ticket ESC/POS al datáfono convertido a HTML (ver EscPosHtml).
    private void imprimirEnDatafono(byte[] data) throws Exception {
        // Sin contenido imprimible no hay nada que enviar.
        if (!EscPosHtml.tieneContenido(data)) {
            // A job with nothing printable counts as success, so the caller still gets ok=true.
            Log.d(TAG, "datáfono: trabajo sin contenido imprimible, se omite (" + data.length + " bytes)");
            return;
        }
        // The key is fetched per job, so configuring the terminal takes effect without recreating
        // the bridge.
        String apiKey = GlobalPayBridge.apiKeyDatafono();
        if (apiKey == null) throw new IllegalStateException("Configura el datáfono en Medios de pago para poder imprimir");
        // Conversion happens outside the lock, so only the terminal call itself is serialized.
        String html = EscPosHtml.convertir(data, IMAGENES);
        int r;
        // Serializado: ver COLA_DATAFONO. El sleep va dentro del lock para que el
        // trabajo siguiente no entre durante el reintento.
        synchronized (COLA_DATAFONO) {
            r = InStoreBackend.get().imprimirHtml(context, apiKey, html);
            // Sin papel no se reintenta; cualquier otro error, una vez.
            if (r != InStoreBackend.PRINT_OK && r != InStoreBackend.PRINT_NO_PAPER) {
                Log.w(TAG, "datáfono printHTML=" + r + ", un reintento en 1 s");
                Thread.sleep(1000);
                r = InStoreBackend.get().imprimirHtml(context, apiKey, html);
            }
        }
        // r holds the last attempt's result.
        Log.d(TAG, "datáfono printHTML=" + r + " bytes=" + data.length);
        // Solo PRINT_OK es éxito; el resto se notifica como error.
        if (r == InStoreBackend.PRINT_NO_PAPER) throw new IllegalStateException("El datáfono no tiene papel");
        if (r != InStoreBackend.PRINT_OK) throw new IllegalStateException("El datáfono no imprimió (" + r + ")");
    }

    // ─── Test conexión ───────────────────────────────────────────
    @JavascriptInterface
    public boolean testConexion(String ip, int port) {
        // Runs synchronously on the calling thread; the landi check only proves the abstract
        // socket accepts a connection, and nothing is written to it.
        if ("landi".equalsIgnoreCase(ip)) {
            try {
                LocalSocket ls = new LocalSocket();
                ls.connect(new LocalSocketAddress(LANDI_SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
                ls.close();
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        // Reports only whether the service is bound; the payment terminal route is not considered
        // here.
        if ("integrada".equalsIgnoreCase(ip)) return nyxPrinterService != null;
        // findUsbPrinter falls back to any attached device, so this returns true whenever any USB
        // device is present.
        if ("".equals(ip) || "usb".equalsIgnoreCase(ip)) return findUsbPrinter() != null;
        try {
            Socket socket = new Socket();
            // A successful 3 s TCP connect counts as reachable; this call can block the caller for
            // up to that long.
            socket.connect(new InetSocketAddress(ip, port), 3000);
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ─── Abrir cajón ─────────────────────────────────────────────
    @JavascriptInterface
    public void abrirCajonLandi() {
        // Runs on the calling thread, unlike the other drawer method.
        LandiCashBox.abrir(context);
    }

    // Cajón vía Nyx SDK nativo (openCashBox), reenlazando el servicio si hace falta.
    @JavascriptInterface
    public void abrirCajonGeon() {
        // Runs on the pool because it may wait up to 2 s for the service to bind.
        executor.execute(() -> {
            try {
                if (nyxPrinterService == null) {
                    Log.w(TAG, "abrirCajonGeon: servicio Nyx no enlazado, reintento de bind");
                    bindNyxPrinter();
                    // Polls 20 times every 100 ms, about 2 s; the connection callback runs on the
                    // main thread, so this wait does not block it.
                    for (int i = 0; i < 20 && nyxPrinterService == null; i++) Thread.sleep(100);
                }
                if (nyxPrinterService == null) {
                    Log.e(TAG, "abrirCajonGeon: servicio Nyx no disponible");
                    return;
                }
                // The return code is only logged; nothing is reported to the page.
                int r = nyxPrinterService.openCashBox();
                Log.i(TAG, "abrirCajonGeon: openCashBox() = " + r);
            } catch (Exception e) {
                Log.e(TAG, "abrirCajonGeon error: " + e.getClass().getSimpleName() + " " + e.getMessage());
            }
        });
    }

    // ─── USB ─────────────────────────────────────────────────────
    @JavascriptInterface
    public String listUsbDevices() {
        // Returns a JSON array describing every attached device; on any error the page receives
        // "[]".
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
            JSONArray arr = new JSONArray();
            for (UsbDevice d : deviceList.values()) {
                JSONObject dev = new JSONObject();
                dev.put("name", d.getDeviceName());
                dev.put("vendorId", d.getVendorId());
                dev.put("productId", d.getProductId());
                dev.put("deviceId", d.getDeviceId());
                dev.put("manufacturer", d.getManufacturerName());
                dev.put("product", d.getProductName());
                boolean isPrinter = false;
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    int cls = d.getInterface(i).getInterfaceClass();
                    // Vendor-specific interfaces are counted as printers too, so isPrinter can be
                    // true for other vendor-class devices.
                    if (cls == UsbConstants.USB_CLASS_PRINTER || cls == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                        isPrinter = true; break;
                    }
                }
                dev.put("isPrinter", isPrinter);
                arr.put(dev);
            }
            return arr.toString();
        } catch (Exception e) {
            Log.e(TAG, "listUsbDevices error: " + e.getMessage(), e);
            return "[]";
        }
    }

    /**
     * Returns true only when permission is already granted; otherwise it starts the system request
     * and returns false, and the grant arrives later as the MainActivity.ACTION_USB_PERMISSION
     * broadcast.
     */
    @JavascriptInterface
    public boolean requestUsbPermission(int deviceId) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (d.getDeviceId() == deviceId) {
                    if (usbManager.hasPermission(d)) return true;
                    usbManager.requestPermission(d, PendingIntent.getBroadcast(context, 0,
                        new Intent(MainActivity.ACTION_USB_PERMISSION), 0));
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "requestUsbPermission error: " + e.getMessage(), e);
        }
        // An unknown deviceId or an exception also yields false.
        return false;
    }

    /**
     * Pure check with no side effects; exceptions are swallowed and read as no permission.
     */
    @JavascriptInterface
    public boolean hasUsbPermission(int deviceId) {
        try {
            UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            for (UsbDevice d : usbManager.getDeviceList().values()) {
                if (d.getDeviceId() == deviceId) return usbManager.hasPermission(d);
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Picks the first device with a printer or vendor-specific interface; the device map has no
     * defined order, so with several candidates the choice is arbitrary.
     */
    private UsbDevice findUsbPrinter() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                int cls = iface.getInterfaceClass();
                if (cls == UsbConstants.USB_CLASS_PRINTER || cls == UsbConstants.USB_CLASS_VENDOR_SPEC) {
                    return device;
                }
            }
        }
        // Fallback: with no printer-like device, the first attached device of any kind is
        // returned; null only when nothing is attached.
        if (!usbManager.getDeviceList().isEmpty()) {
            return usbManager.getDeviceList().values().iterator().next();
        }
        return null;
    }

    /**
     * Synchronized on the bridge instance, so USB, local-socket and Bluetooth sends never overlap
     * with each other.
     */
    private synchronized void enviarPorUsb(byte[] data) throws Exception {
        // Intentar Nyx SDK primero (impresora integrada)
        if (nyxPrinterService != null) {
            try {
                // Any exception from the service is logged and the raw USB path is tried instead.
                nyxPrinterService.printEscposData(data);
                nyxPrinterService.printEndAutoOut();
                Log.d(TAG, "enviarPorUsb→Nyx fallback OK — " + data.length + " bytes");
                return;
            } catch (Exception e) {
                Log.w(TAG, "enviarPorUsb→Nyx failed: " + e.getMessage());
            }
        }

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = findUsbPrinter();
        if (device == null) throw new Exception("No hay impresora USB conectada");

        // Without permission the job fails immediately; the page is expected to retry after the
        // user accepts the system dialog.
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                new Intent(MainActivity.ACTION_USB_PERMISSION), 0));
            throw new Exception("Permiso USB pendiente — reintenta");
        }

        UsbInterface targetIface = null;
        UsbEndpoint epOut = null;
        // Takes the first bulk OUT endpoint found, scanning interfaces in order, and remembers its
        // interface so it can be claimed.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    targetIface = iface; epOut = ep; break;
                }
            }
            if (epOut != null) break;
        }
        if (epOut == null) throw new Exception("No se encontró endpoint USB de salida");

        // A fresh connection is opened per job and closed in the finally block; the persistent
        // usbConnection fields are not used here.
        UsbDeviceConnection connection = usbManager.openDevice(device);
        if (connection == null) throw new Exception("No se pudo abrir dispositivo USB");
        try {
            // force = true detaches any kernel driver bound to the interface so bulk writes can go
            // through.
            connection.claimInterface(targetIface, true);
            // Data is sent in 16 KiB chunks; 40000 bytes go out as 16384, 16384 and 7232.
            int offset = 0, chunkSize = 16384;
            while (offset < data.length) {
                int len = Math.min(chunkSize, data.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(data, offset, chunk, 0, len);
                // Each chunk has a 5 s timeout; a zero or negative result aborts the job.
                int sent = connection.bulkTransfer(epOut, chunk, len, 5000);
                if (sent <= 0) throw new Exception("Error USB bulkTransfer: " + sent);
                // Advancing by the bytes actually sent lets a short transfer continue from where
                // it stopped; with a short write the next chunk starts mid-array.
                offset += sent;
            }
            Log.d(TAG, "USB impresión OK — " + data.length + " bytes");
        } finally {
            // Runs even after a failed transfer, so the interface is never left claimed.
            connection.releaseInterface(targetIface);
            connection.close();
        }
    }

    /**
     * Releases the persistent USB handles if set and always clears them; errors during release are
     * ignored.
     */
    public void closeUsb() {
        try {
            if (usbConnection != null) {
                if (usbInterface != null) usbConnection.releaseInterface(usbInterface);
                usbConnection.close();
            }
        } catch (Exception e) {}
        usbConnection = null; usbInterface = null; usbEndpoint = null;
    }

    /**
     * Only clears state and logs whether a printer is visible; no connection is opened here.
     */
    public void reconnectUsb() {
        closeUsb();
        UsbDevice device = findUsbPrinter();
        if (device != null) {
            Log.d(TAG, "reconnectUsb: impresora encontrada — " + device.getProductName() + "" + device.getVendorId());
        } else {
            Log.d(TAG, "reconnectUsb: ninguna impresora USB detectada");
        }
    }

    // ─── LANDI ───────────────────────────────────────────────────
    private synchronized void enviarPorLandi(byte[] data) throws Exception {
        // Connects to a socket in Android's abstract namespace, writes the whole job and closes
        // it, one connection per job.
        LocalSocket localSocket = new LocalSocket();
        try {
            localSocket.connect(new LocalSocketAddress(LANDI_SOCKET_NAME, LocalSocketAddress.Namespace.ABSTRACT));
            OutputStream out = localSocket.getOutputStream();
            out.write(data);
            out.flush();
            Log.d(TAG, "Landi LocalSocket OK — " + data.length + " bytes");
        } finally {
            // Close errors are ignored so they cannot hide the outcome of the write.
            try { localSocket.close(); } catch (Exception e) {}
        }
    }

    // ─── BLUETOOTH SPP ───────────────────────────────────────────
    private synchronized void enviarPorBluetoothSPP(String mac, byte[] data) throws Exception {
        // Both checks fail fast with a readable message before any socket is created.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) throw new Exception("BT sin adaptador");
        if (!adapter.isEnabled()) throw new Exception("BT desactivado");

        // Logging every bonded device helps identify the right address to configure.
        Set<BluetoothDevice> bonded = adapter.getBondedDevices();
        for (BluetoothDevice d : bonded) {
            Log.d(TAG, "BT bonded: name=" + d.getName() + " addr=" + d.getAddress());
        }

        BluetoothDevice device = null;
        // Only a string containing ':' and not equal to auto is treated as an explicit address;
        // otherwise bonded devices are searched.
        if (mac != null && !"auto".equalsIgnoreCase(mac) && mac.contains(":")) {
            device = adapter.getRemoteDevice(mac);
        } else {
            for (BluetoothDevice d : bonded) {
                String name = d.getName() == null ? "" : d.getName().toLowerCase();
                // Name matching is case-insensitive on the lowercased name; the first match in the
                // bonded set wins.
                if (name.contains("print") || name.contains("inner") || name.contains("landi") || name.contains("pos")) {
                    device = d; break;
                }
            }
            // With no name match, a single bonded device is used as-is; with two or more unmatched
            // devices the send fails.
            if (device == null && bonded.size() == 1) device = bonded.iterator().next();
        }
        if (device == null) throw new Exception("Impresora BT no encontrada");

        // Discovery is cancelled first because an active scan slows down RFCOMM connects.
        adapter.cancelDiscovery();
        // The UUID string is parsed only here, so a bad value throws at send time rather than when
        // the class loads.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID));
        try {
            socket.connect();
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            Log.d(TAG, "" + device.getAddress() + "" + data.length + " bytes");
        } finally {
            // The socket is closed after each job, so every print opens a new RFCOMM connection.
            try { socket.close(); } catch (Exception e) {}
        }
    }

    /**
     * Lists bonded devices only, as name and mac; with no adapter, Bluetooth off or any error the
     * page receives "[]".
     */
    @JavascriptInterface
    public String listBluetoothDevices() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) return "[]";
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            JSONArray arr = new JSONArray();
            for (BluetoothDevice d : bonded) {
                JSONObject o = new JSONObject();
                o.put("name", d.getName() == null ? "" : d.getName());
                o.put("mac", d.getAddress());
                arr.put(o);
            }
            Log.d(TAG, "listBluetoothDevices: " + arr.length() + " bonded");
            return arr.toString();
        } catch (Exception e) {
            Log.e(TAG, "listBluetoothDevices error: " + e.getMessage(), e);
            return "[]";
        }
    }

    // ─── RED ─────────────────────────────────────────────────────
    private Object lockPara(String ip, int port) {
        // One lock object per ip:port; entries are never removed, so the map grows by one per
        // distinct printer address.
        String key = ip + ":" + port;
        Object l = LOCKS_POR_IMPRESORA.get(key);
        if (l == null) {
            // The second lookup inside the synchronized block makes two threads that miss at the
            // same time still end up with the same lock object.
            synchronized (LOCKS_POR_IMPRESORA) {
                l = LOCKS_POR_IMPRESORA.get(key);
                if (l == null) { l = new Object(); LOCKS_POR_IMPRESORA.put(key, l); }
            }
        }
        return l;
    }

    private void enviarPorRed(String ip, int port, byte[] data) throws Exception {
        // Serializa escrituras a la misma impresora+puerto. Distintas impresoras
        // (ip distinta o port distinto) ganan el lock independientemente.
        synchronized (lockPara(ip, port)) {
            // Connect, write and close all happen while holding the lock, so a second job to the
            // same printer waits for this one to finish.
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(ip, port), 5000);
                // The read timeout matters only for reads; writes are bounded by the 4 s future
                // below.
                socket.setSoTimeout(5000);
                OutputStream out = socket.getOutputStream();
                // write puede colgarse si la impresora no drena. Timeout duro 4s.
                Future<?> writer = executor.submit(() -> { out.write(data); out.flush(); return null; });
                try {
                    // Runs the write on another pool thread because a blocked socket write has no
                    // timeout of its own.
                    writer.get(4, TimeUnit.SECONDS);
                } catch (TimeoutException te) {
                    // Closing the socket makes the blocked write fail, freeing the writer thread;
                    // the IOException thrown next lets print() retry.
                    try { socket.close(); } catch (Exception ignore) {}  // hace desbloquear el write
                    writer.cancel(true);
                    throw new IOException("write timeout 4s a " + ip + ":" + port + " - impresora no drena", te);
                }
            } finally {
                // Also runs after the timeout path; closing an already closed socket has no
                // effect.
                socket.close();
            }
        }
    }

    // ════════════════════════════════════════════════════════════
    // VERIFONE P400 — pruebas de cobro por TCP/USB (tramas Redsys y ZVT)
    // ════════════════════════════════════════════════════════════

    // ─── HELPERS HEX ─────────────────────────────────────────────
    private String bytesToHex(byte[] bytes, int len) {
        // Formats at most len bytes and never reads past the array; a null array yields an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len && bytes != null && i < bytes.length; i++)
            sb.append(String.format("", bytes[i]));
        return sb.toString().trim();
    }

    // ─── HELPERS REDSYS ──────────────────────────────────────────
    // Binario puro sobre TCP.
    //
    // LOGON: STX(0x02) + GrupoServ(0x60) + TerminalID(8 bytes) + MerchantID(15 bytes)
    //        + password + ETX(0x03) + LRC(1 byte XOR, sin STX ni ETX)

    /**
     * Construye trama LOGON Redsys.
     * @param terminal ID terminal, ej "1"
     * @param merchant MID comercio
     * @param password contraseña, por defecto "123456B"
     */
    private byte[] buildRedsysLogon(String terminal, String merchant, String password) {
        // arraycopy below copies exactly 8 and 15 bytes, so the formatted terminal and merchant
        // strings must be at least that long or an IndexOutOfBoundsException is thrown; longer
        // ones are cut.
        String tidStr = String.format("", terminal).replace(' ', '0');
        String midStr = String.format("", merchant);
        byte[] tid = tidStr.getBytes();
        byte[] mid = midStr.getBytes();
        byte[] pwd = password.getBytes();
        // Length is STX + service byte + 8 + 15 + password + ETX + LRC; a 7-byte password gives a
        // 34-byte frame.
        int totalLen = 2 + 8 + 15 + pwd.length + 1 + 1;
        byte[] buf = new byte[totalLen];
        int i = 0;
        buf[i++] = (byte) 0x02;       // STX
        buf[i++] = (byte) 0x60;       // GrupoServ
        System.arraycopy(tid, 0, buf, i, 8); i += 8;
        System.arraycopy(mid, 0, buf, i, 15); i += 15;
        System.arraycopy(pwd, 0, buf, i, pwd.length); i += pwd.length;
        buf[i++] = (byte) 0x03;       // ETX
        byte lrc = 0;
        // After ETX is written, i points at the LRC slot and i-1 is ETX, so the XOR covers index 1
        // through the last password byte, excluding both STX and ETX.
        for (int k = 1; k < i - 1; k++) lrc ^= buf[k];
        buf[i] = lrc;
        return buf;
    }

    /** Lee respuesta TCP de Redsys (binario, hasta 4KB o 30 s) */
    private byte[] readRedsys(Socket socket) throws Exception {
        // Polls instead of blocking so the 30 s limit applies even though read() itself could wait
        // longer.
        InputStream in = socket.getInputStream();
        byte[] responseBuf = new byte[4096];
        int received = 0;
        long ts = System.currentTimeMillis();
        long timeout = 30000;
        while (System.currentTimeMillis() - ts < timeout) {
            // Sleeps 100 ms while nothing is available, so an idle terminal costs about 300 polls
            // before the loop gives up.
            if (in.available() <= 0) {
                Thread.sleep(100);
                continue;
            }
            int r = in.read(responseBuf, received, 4096 - received);
            if (r > 0) received += r;
            // Stops as soon as something has arrived and nothing more is immediately available, so
            // a reply split by a pause longer than one read is cut short.
            if (received > 0 && in.available() == 0) break;
        }
        byte[] resp = new byte[received];
        System.arraycopy(responseBuf, 0, resp, 0, received);
        // Returns only the received bytes, and an empty array when nothing arrived in 30 s.
        return resp;
    }

    // Trama genérica: STX + código + datos + ETX + LRC
    private byte[] buildRedsysCmd(String codigo, String datos) {
        // Text bytes use the platform default charset.
        String trama = codigo + datos;
        byte[] dataBytes = trama.getBytes();
        byte[] buf = new byte[dataBytes.length + 3];
        int i = 0;
        buf[i++] = (byte) 0x02;      // STX
        System.arraycopy(dataBytes, 0, buf, 1, dataBytes.length); i += dataBytes.length;
        buf[i++] = (byte) 0x03;      // ETX
        byte lrc = 0;
        // Unlike the logon frame, this LRC includes ETX; for the text "AB": 0x41 ^ 0x42 = 0x03,
        // and 0x03 ^ 0x03 (ETX) = 0x00, giving 02 41 42 03 00.
        for (int k = 1; k < i; k++) lrc ^= buf[k];  // XOR de los datos y el ETX
        buf[i] = lrc;
        return buf;
    }

    // Comando VENTA
    private byte[] buildRedsysSale(String datos) {
        // Frames datos exactly like buildRedsysCmd: STX, text bytes, ETX, then an LRC over the
        // text and ETX.
        String trama = "" + datos;
        byte[] dataBytes = trama.getBytes();
        byte[] buf = new byte[dataBytes.length + 3];
        int i = 0;
        buf[i++] = (byte) 0x02;
        System.arraycopy(dataBytes, 0, buf, 1, dataBytes.length); i += dataBytes.length;
        buf[i++] = (byte) 0x03;
        byte lrc = 0;
        for (int k = 1; k < i; k++) lrc ^= buf[k];
        buf[i] = lrc;
        return buf;
    }

    // ─── DERIVAR P400 DESDE USB ─────────────────────────────────
    // Retorna el UsbDevice del P400 identificado por nombre/vendor; si no,
    // el primero con endpoints bulk IN y OUT en una misma interfaz.
    private UsbDevice findP400() {
        // First pass matches on product name, manufacturer or vendor id 0x11CA, logging every
        // device it inspects.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            String nombre = d.getProductName() != null ? d.getProductName() : "";
            String mfr    = d.getManufacturerName() != null ? d.getManufacturerName() : "";
            Log.d(TAG, "[P400] USB device: " + nombre + " / " + mfr + "" + d.getVendorId() + " PID:" + d.getProductId());
            if (nombre.contains("") || nombre.contains("Verifone")
                || mfr.contains("Verifone") || d.getVendorId() == 0x11CA) {
                return d;
            }
        }
        // Second pass returns the first device having one interface with both a bulk IN and a bulk
        // OUT endpoint.
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface intf = d.getInterface(i);
                boolean hasBulkIn = false, hasBulkOut = false;
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (ep.getDirection() == UsbConstants.USB_DIR_IN) hasBulkIn = true;
                        else hasBulkOut = true;
                    }
                }
                if (hasBulkIn && hasBulkOut) {
                    Log.d(TAG, "[P400] usando fallback: " + d.getProductName() + "" + d.getVendorId());
                    return d;
                }
            }
        }
        return null;
    }

    // ─── COMUNICACIÓN P400 USB (bidi bulk) ──────────────────────
    // Envía trama y lee respuesta del P400 por USB bulk bidi
    // Busca endpoints bulk IN/OUT, envía + lee respuesta
    private byte[] enviarRecibirP400USB(byte[] trama, int timeoutMs) throws Exception {
        // Sends one frame and returns the first bulk read, so a reply longer than one transfer is
        // truncated to what that read returned.
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice device = findP400();
        if (device == null) {
            for (UsbDevice ud : usbManager.getDeviceList().values()) {
                Log.d(TAG, "[P400] Disponible: " + ud.getProductName() + "" + ud.getVendorId());
            }
            throw new Exception("P400 no encontrado por USB");
        }

        // As with printing, a missing permission starts the system request and fails this call;
        // the caller must retry after it is granted.
        if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0,
                new Intent(MainActivity.ACTION_USB_PERMISSION), 0));
            throw new Exception("Permiso USB P400 pendiente");
        }

        UsbEndpoint epIn = null, epOut = null;
        UsbInterface ifaceTarget = null;
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            // Resetting per interface ensures both endpoints come from the same interface, which
            // is the one claimed.
            epIn = epOut = null;
            for (int j = 0; j < iface.getEndpointCount(); j++) {
                UsbEndpoint ep = iface.getEndpoint(j);
                if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (ep.getDirection() == UsbConstants.USB_DIR_OUT) epOut = ep;
                    else epIn = ep;
                }
            }
            if (epOut != null && epIn != null) { ifaceTarget = iface; break; }
        }
        if (ifaceTarget == null) throw new Exception("No endpoints bulk en P400");

        UsbDeviceConnection conn = usbManager.openDevice(device);
        if (conn == null) throw new Exception("No se pudo abrir P400");
        try {
            conn.claimInterface(ifaceTarget, true);
            // The write result is ignored; a failed write shows up only as a missing or empty
            // reply.
            conn.bulkTransfer(epOut, trama, trama.length, 3000);
            byte[] buf = new byte[4096];
            // Reads up to 4096 bytes within timeoutMs; a negative result, timeout included,
            // returns an empty array rather than throwing.
            int recibidos = conn.bulkTransfer(epIn, buf, buf.length, timeoutMs);
            if (recibidos < 0) return new byte[0];
            byte[] resp = new byte[recibidos];
            System.arraycopy(buf, 0, resp, 0, recibidos);
            return resp;
        } finally {
            conn.releaseInterface(ifaceTarget);
            conn.close();
        }
    }

    /**
     * Cobro de prueba por TCP con tramas Redsys (logon + venta).
     * Ej.: getnetPago('{"importe":50}') desde la consola.
     */
    @JavascriptInterface
    public String getnetPago(String json) {
        try {
            JSONObject body = new JSONObject(json);
            // importe is required; a missing or non-numeric value throws and comes back as an
            // ok=false JSON error.
            long importe = body.getLong("importe");

            Log.d(TAG, "[P400] getnetPago TCP Redsys importe=" + importe);

            // Buscar conexión TCP probando los puertos en orden
            int[] puertos = {};
            Socket socket = null;
            // Tries each port in the local list in order and keeps the first socket that connects
            // within P400_CONNECT_TIMEOUT.
            for (int p : puertos) {
                try {
                    socket = new Socket();
                    socket.connect(new InetSocketAddress(P400_IP, p), P400_CONNECT_TIMEOUT);
                    Log.d(TAG, "[P400] conectado puerto " + p);
                    break;
                } catch (Exception e) {
                    socket = null;
                }
            }
            if (socket == null) return "{\"ok\":false,\"error\":\"P400 sin conexion TCP\"}";
            // Socket reads are limited to 30 s, the same limit readRedsys uses for its polling.
            socket.setSoTimeout(30000);

            try {
                // 1. LOGON con TerminalID y MerchantID del JSON
                String terminal = body.optString("", "1");
                String merchant = body.optString("mid", "");
                String password = body.optString("", "123456B");
                // The logon reply is only logged; the sale is sent regardless of what it contains.
                byte[] logonTrama = buildRedsysLogon(terminal, merchant, password);
                socket.getOutputStream().write(logonTrama);
                socket.getOutputStream().flush();
                byte[] logonResp = readRedsys(socket);
                Log.d(TAG, "[P400] logon resp: " + bytesToHex(logonResp, logonResp.length));

                // 2. VENTA
                String importeStr = String.format("", importe);
                byte[] ventaTrama = buildRedsysSale(importeStr);
                socket.getOutputStream().write(ventaTrama);
                socket.getOutputStream().flush();
                byte[] ventaResp = readRedsys(socket);
                Log.d(TAG, "[P400] sale resp: " + bytesToHex(ventaResp, ventaResp.length));

                String respHex = bytesToHex(ventaResp, ventaResp.length);
                if (ventaResp.length == 0) return "{\"ok\":false,\"error\":\"Sin respuesta venta\"}";
                // Approval is decided by searching the hex dump and the raw reply text for the
                // markers on this line; anything else returns ok=false with the hex as the error.
                boolean aprobada = respHex.contains("30 30") || new String(ventaResp).contains("00");
                return aprobada
                    ? "{\"ok\":true,\"resp\":\"" + escapeJson(respHex) + "\"}"
                    : "{\"ok\":false,\"error\":\"" + escapeJson(respHex) + "\"}";
            } finally {
                try { socket.close(); } catch (Exception e) { }
            }
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "Error desconocido";
            // Error text is cut to 50 characters plus "..." and escaped before being put in the
            // hand-built JSON.
            if (msg.length() > 50) msg = msg.substring(0, 50) + "...";
            return "{\"ok\":false,\"error\":\"" + escapeJson(msg) + "\"}";
        }
    }

    // ─── CONEXIÓN TCP AL P400 (probar puertos en orden) ──────────
    private Socket conectarP400() {
        // Returns the first socket that connects, leaving it open for the caller to close, or null
        // when every port fails.
        for (int puerto : P400_PORTS) {
            try {
                Log.d(TAG, "[P400] probando puerto " + puerto + "...");
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(P400_IP, puerto), P400_CONNECT_TIMEOUT);
                Log.d(TAG, "[P400] conectado en puerto " + puerto);
                return socket;
            } catch (Exception e) {
                Log.d(TAG, "[P400] puerto " + puerto + " no responde: " + e.getMessage());
            }
        }
        return null; // ningún puerto respondió
    }

    // ─── LOGON ZVT ──────────────────────────────────────────────
    // Envía la trama de logon y espera respuesta completa hasta </SERVICE_RESPONSE>
    private String initLogon(Socket socket) throws Exception {
        // Sends the fixed logon frame, then blocks in leerRespuesta until a closing response tag,
        // end of stream or the 90 s limit.
        Log.d("P400_DEBUG", "Conectado al puerto: " + socket.getPort());

        byte[] trama = new byte[] {};

        Log.d("P400_DEBUG", "Enviando ZVT logon...");
        socket.getOutputStream().write(trama);
        socket.getOutputStream().flush();

        Log.d("P400_DEBUG", "Logon enviado, esperando respuesta...");
        String resp = leerRespuesta(socket);

        Log.d("P400_DEBUG", "Logon respuesta (" + resp.length() + " bytes): " + resp);
        return resp;
    }

    // ─── VENTA (ZVT) ─────────────────────────────────────────────
    private String sendSale(Socket socket, long importe) throws Exception {
        String.format("", importe).getBytes();
        // Twelve bytes: a five-byte header, six amount bytes and a final byte left at zero.
        byte[] importeBytes = new byte[12];
        // Cabecera 06 01 09 01 04 + importe en BCD (6 bytes)
        importeBytes[0] = 0x06; importeBytes[1] = 0x01; importeBytes[2] = 0x09; importeBytes[3] = 0x01;
        importeBytes[4] = 0x04;
        String importeBCD = String.format("", importe);
        for (int i = 0; i < 6; i++) {
            // Each pair of characters is parsed as hex so the digits map one-to-one into BCD
            // nibbles, e.g. "12" becomes 0x12; the formatted amount must have at least 12 hex
            // characters or substring/parseInt throws.
            importeBytes[5 + i] = (byte) Integer.parseInt(importeBCD.substring(i * 2, i * 2 + 2), 16);
        }

        // Reuses the caller's socket, so initLogon is expected to have run on it first.
        socket.getOutputStream().write(importeBytes);
        socket.getOutputStream().flush();

        Log.d("P400_DEBUG", "Sale enviado, esperando respuesta...");
        String resp = leerRespuesta(socket);

        Log.d("P400_DEBUG", "Sale respuesta (" + resp.length() + " bytes): " + resp);
        return resp;
    }

    // ─── LEER RESPUESTA (espera hasta cerrar el tag de servicio) ─
    private String leerRespuesta(Socket socket) throws Exception {
        // Collects up to 8192 bytes; once the buffer is full, read is asked for zero bytes,
        // returns 0, and the loop ends.
        byte[] buffer = new byte[8192];
        long inicio = System.currentTimeMillis();
        InputStream in = socket.getInputStream();

        Log.d("P400_DEBUG", "leerRespuesta: esperando datos...");

        int total = 0;
        while (System.currentTimeMillis() - inicio < P400_READ_TIMEOUT) {
            // The first read blocks until data arrives; only after some bytes are held does the
            // loop poll available() and sleep between checks.
            if (in.available() <= 0 && total != 0) {
                Thread.sleep(100);
                continue;
            }
            // Appends after the bytes already held, so the buffer always holds the whole reply
            // from its start.
            int leidos = in.read(buffer, total, buffer.length - total);
            Log.d("P400_DEBUG", "read() devolvio " + leidos + " bytes (total acum: " + (Math.max(leidos, 0) + total) + ")");
            if (leidos > 0) Log.d("P400_DEBUG", "hex: " + bytesToHex(buffer, leidos));
            // A read of 0 or -1, meaning end of stream or a full buffer, ends collection with what
            // has been received.
            if (leidos <= 0) break;
            total += leidos;
            String acumulado = new String(buffer, 0, total, "UTF-8");
            // The whole accumulated text is re-decoded on each read so a tag split across two
            // reads is still found.
            if (acumulado.contains("</SERVICE_RESPONSE>") || acumulado.contains("</RESPONSE>")) {
                break;
            }
        }

        return total > 0 ? new String(buffer, 0, total, "UTF-8") : "";
    }

    // ─── HELPER JSON ESCAPE ──────────────────────────────────────
    private String escapeJson(String s) {
        // Null becomes an empty string so callers can concatenate the result directly.
        if (s == null) return "";
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // a"b\ becomes a\"b\\, and line breaks become spaces.
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", " ")
                .replace("\r", " ");
    }

    // ─── IMPRIMIR TEXTO SIMPLE ────────────────────────────────────
    // Envía texto plano, entre secuencias de control fijas, como trabajo de impresión.
    @JavascriptInterface
    public void imprimirTexto(String texto) {
        executor.execute(() -> {
            try {
                // Text is encoded as UTF-8 and sent as-is between the fixed sequences, with no
                // conversion to a printer code page.
                byte[] texBytes = texto.getBytes("UTF-8");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(new byte[]{});
                out.write(new byte[]{});
                out.write(new byte[]{});
                out.write(texBytes);    // texto usuario
                out.write(new byte[]{});
                out.write(new byte[]{});
                out.write(new byte[]{});
                byte[] data = out.toByteArray();

                // Router por canal: Nyx/USB/red.
                if (nyxPrinterService != null) {
                    // A bound service wins; otherwise any attached USB device selects the USB
                    // route, since findUsbPrinter accepts non-printer devices.
                    nyxPrinterService.printEscposData(data);
                    nyxPrinterService.printEndAutoOut();
                } else if (findUsbPrinter() != null) {
                    enviarPorUsb(data);
                } else {
                    // Uses the per-printer lock and 4 s write timeout of enviarPorRed, but without
                    // print()'s retry.
                    enviarPorRed("", 9100, data);
                }
                Log.d(TAG, "imprimirTexto OK — " + data.length + " bytes");
            } catch (Exception e) {
                Log.e(TAG, "imprimirTexto error: " + e.getMessage(), e);
            }
        });
    }

    // ════════════════════════════════════════════════════════════
    // MONEI PAY NFC (AriPay) — Abrir Monei Pay para cobro NFC.
    // Se pide un token, se lanza com.monei.pay.ACCEPT_PAYMENT y el
    // resultado vuelve a la web por _moneiNfcResult.
    // ════════════════════════════════════════════════════════════

    @JavascriptInterface
    public boolean isNativeApp() {
        // Always true, so the page can tell it runs inside the app simply by this method existing.
        return true;
    }

    /**
     * Llama a la Edge Function monei-pos-token para obtener un token NFC.
     */
    private String fetchMoneiPosToken(String clienteId) throws Exception {
        // One POST per payment with a JSON body holding cliente_id; connect and read are each
        // limited to 10 s.
        URL url = new URL(MONEI_TOKEN_URL);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setDoOutput(true);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);

        String body = new JSONObject().put("cliente_id", clienteId).toString();
        conn.getOutputStream().write(body.getBytes("UTF-8"));
        conn.getOutputStream().flush();

        int code = conn.getResponseCode();
        // For 4xx and 5xx responses the error stream is read, so the exception below can carry the
        // server's message.
        InputStream is = (code >= 400) ? conn.getErrorStream() : conn.getInputStream();
        byte[] buf = new byte[4096];
        ByteArrayOutputStream leido = new ByteArrayOutputStream();
        // Reads until read returns 0 or -1; a null stream leaves the body empty.
        for (int len; is != null && (len = is.read(buf)) > 0; ) leido.write(buf, 0, len);
        String resp = leido.toString("UTF-8");
        conn.disconnect();

        if (code >= 400) {
            throw new Exception("Token HTTP " + code + ": " + resp);
        }

        JSONObject json = new JSONObject(resp);
        // A false or missing flag raises an exception with the server's error text, or "Token
        // error" when there is none.
        if (!json.optBoolean("", false)) {
            throw new Exception(json.optString("error", "Token error"));
        }
        return json.getString("token");
    }

    @JavascriptInterface
    public void moneiNFCPago(String jsonParams) {
        executor.execute(() -> {
            try {
                JSONObject params = new JSONObject(jsonParams);
                // importe must be present and numeric; it is sent as cents.
                long importe = params.getLong("importe");
                String clienteId = params.optString("cliente_id", "");
                String description = params.optString("description", "Pago AriPay");

                // Checked before any network call, so a missing client id fails without requesting
                // a token.
                if (clienteId.isEmpty()) {
                    jsCallback("{\"ok\":false,\"error\":\"cliente_id requerido\"}");
                    return;
                }

                Log.d(TAG, "[AriPay NFC] importe=" + importe + " cliente=" + clienteId);

                // 1. Obtener token
                String token = fetchMoneiPosToken(clienteId);
                Log.d(TAG, "[AriPay NFC] token OK");

                // 2. Abrir Monei Pay via intent
                if (!(context instanceof MainActivity)) {
                    // Launching needs the activity for launchMoneiPayment; with another context
                    // the page gets an error instead.
                    jsCallback("{\"ok\":false,\"error\":\"Context no es MainActivity\"}");
                    return;
                }
                MainActivity activity = (MainActivity) context;

                Intent it = new Intent("com.monei.pay.ACCEPT_PAYMENT");
                it.setPackage("com.monei.moneibusiness");
                it.putExtra("auth_token", token);
                // Cast to int, so an amount above Integer.MAX_VALUE cents wraps around.
                it.putExtra("amount_cents", (int) importe);
                it.putExtra("description", description);

                // resolveActivity returns null when the payment app is not installed, which is
                // reported instead of letting startActivity throw.
                if (it.resolveActivity(context.getPackageManager()) != null) {
                    // The launch is posted to the UI thread; the result arrives later through the
                    // callback, which forwards it to the page by jsCallback.
                    activity.runOnUiThread(() -> {
                        activity.launchMoneiPayment(it, (success, errorMessage, authCode) -> {
                            JSONObject result = new JSONObject();
                            try {
                                result.put("", success);
                                if (!success) {
                                    result.put("error", errorMessage != null ? errorMessage : "Pago rechazado");
                                }
                                if (authCode != null) {
                                    result.put("authCode", authCode);
                                }
                            } catch (Exception ignored) {}
                            jsCallback(result.toString());
                        });
                    });
                } else {
                    jsCallback("{\"ok\":false,\"error\":\"Monei Pay no instalada\"}");
                }
            } catch (Exception e) {
                Log.e(TAG, "[AriPay NFC] error: " + e.getMessage(), e);
                String msg = e.getMessage() != null ? e.getMessage() : "Error";
                if (msg.length() > 50) msg = msg.substring(0, 50) + "...";
                jsCallback("{\"ok\":false,\"error\":\"" + escapeJson(msg) + "\"}");
            }
        });
    }

    private void printResult(String jobId, boolean ok, String error, long durationMs, int intentos) {
        // Jobs without job_id get no report, so the page cannot match a result to a request it did
        // not tag.
        if (jobId == null || jobId.isEmpty()) return;
        if (!(context instanceof MainActivity)) return;
        JSONObject res = new JSONObject();
        try {
            res.put("job_id", jobId);
            res.put("", ok);
            // Error text is capped at 300 characters; a null error is stored as an empty string.
            res.put("error", (error != null ? error : "").length() > 300 ? error.substring(0, 300) : (error != null ? error : ""));
            res.put("", durationMs);
            res.put("intentos", intentos);
        } catch (Exception ignored) {}
        String json = res.toString();
        MainActivity act = (MainActivity) context;
        // evaluateJavascript must run on the UI thread, while this method is called from pool
        // threads.
        act.runOnUiThread(() -> {
            WebView wv = act.getWebView();
            if (wv != null) {
                // Escapes backslashes before single quotes so the JSON fits in a single-quoted JS
                // literal: it'd becomes it\'d; the call is skipped if the page has not defined the
                // handler.
                wv.evaluateJavascript("if(window.GarmevexPrintResult)window.GarmevexPrintResult('"
                    + json.replace("\\", "\\\\").replace("'", "\\'") + "');", null);
            }
        });
    }

    /**
     * Delivers NFC payment results with the same escaping as printResult, to a different page
     * handler; nothing happens outside a MainActivity.
     */
    private void jsCallback(String resultJson) {
        if (!(context instanceof MainActivity)) return;
        MainActivity act = (MainActivity) context;

        act.runOnUiThread(() -> {
            WebView wv = act.getWebView();
            if (wv != null) {
                // The guard on the handler keeps the call from failing when the page has navigated
                // away or never defined it.
                wv.evaluateJavascript("if(window._moneiNfcResult)window._moneiNfcResult('"
                    + resultJson.replace("\\", "\\\\").replace("'", "\\'") + "');", null);
            }
        });
    }
}
