/*
 * Stand-ins for the devices and outside services the app talks to, registered by the start
 * (Consola) and by the tests:
 * - Nyx printer service (net.nyx.printerservice): an IPrinterService stub that shows the ESC/POS
 *   bytes it gets and opens a drawer;
 * - InStore payment service (com.oblarix.instorepaymentapi): an IInStorePaymentApi stub that
 *   answers sales and refunds from the request it gets, prints tickets and cancels;
 * - the Landi terminal's cash-box service: a Messenger that opens a drawer;
 * - a network printer: a TCP listener on 127.0.0.1:9100 that shows what it receives.
 * None of them is the real device; each only does what the app's side needs to run.
 */
package net.garmevex.tpv.consola;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.oblarix.instorepaymentapi.ICancelTransactionCallback;
import com.oblarix.instorepaymentapi.IInStorePaymentApi;
import com.oblarix.instorepaymentapi.IInStorePaymentApiCallback;
import com.oblarix.instorepaymentapi.PaymentRequest;
import com.oblarix.instorepaymentapi.PaymentResponse;
import com.oblarix.instorepaymentapi.RefundRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.nyx.printerservice.print.IPrinterService;


public final class Dispositivos {

    /** Donde cuentan lo que hacen (la consola); null = en silencio. */
    public static volatile Consumer<String> salida;

    public static final ImpresoraNyx NYX = new ImpresoraNyx();
    public static final ServicioInStore INSTORE = new ServicioInStore();
    public static final CajonLandi LANDI = new CajonLandi();
    public static final ImpresoraRed RED = new ImpresoraRed();

    private Dispositivos() { }

    /** Registra los servicios para sus intents de enlace y hace visible el paquete InStore. */
    public static void registrar(Application app) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.nyx.printerservice.IPrinterService").setPackage("net.nyx.printerservice"),
                new ComponentName("net.nyx.printerservice", "net.nyx.printerservice.PrinterService"), NYX);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("InStorePaymentApi").setPackage("com.oblarix.instorepaymentapi"),
                new ComponentName("com.oblarix.instorepaymentapi", "com.oblarix.instorepaymentapi.InStoreService"),
                INSTORE);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.landi.cashbox.CASH_BOX").setPackage("com.landi.cashbox"),
                new ComponentName("com.landi.cashbox", "com.landi.cashbox.CashBoxService"),
                LANDI.messenger().getBinder());
        PackageInfo instore = new PackageInfo();
        instore.packageName = "com.oblarix.instorepaymentapi";
        instore.versionName = ServicioInStore.VERSION;
        shadowOf(app.getPackageManager()).installPackage(instore);
    }

    static void decir(String texto) {
        Consumer<String> s = salida;
        if (s != null) s.accept(texto);
    }

    /** Los bytes en texto: lo imprimible tal cual (ISO-8859-1) y el resto como <hex>. */
    public static String legible(byte[] datos) {
        StringBuilder sb = new StringBuilder();
        for (byte b : datos) {
            int c = b & 0xff;
            if (c == '\n') sb.append("\n    ");
            else if (c >= 0x20 && c != 0x7f) sb.append(new String(new byte[]{b}, StandardCharsets.ISO_8859_1));
            else sb.append('<').append(String.format("%02x", c)).append('>');
        }
        return sb.toString();
    }

    /** Impresora integrada Nyx. */
    public static final class ImpresoraNyx extends IPrinterService.Stub {
        public final List<byte[]> recibidos = new ArrayList<>();
        public final AtomicInteger cortes = new AtomicInteger();
        public final AtomicInteger cajones = new AtomicInteger();

        @Override public int printEscposData(byte[] data) {
            synchronized (recibidos) { recibidos.add(data); }
            decir("[nyx] " + data.length + " bytes:\n    " + legible(data));
            return 0;
        }

        @Override public int printEndAutoOut() {
            cortes.incrementAndGet();
            decir("[nyx] fin de trabajo: avance y corte");
            return 0;
        }

        @Override public int openCashBox() {
            cajones.incrementAndGet();
            decir("[nyx] cajon abierto");
            return 0;
        }
    }

    /**
     * Servicio InStore del datafono. Aprueba lo que se le pide (result 100, status 0) salvo que
     * {@link #estadoSiguiente} traiga un estado negativo: entonces deniega esa operacion con
     * result 101 y ese estado. Contesta en otro hilo, como el servicio real.
     */
    public static final class ServicioInStore extends IInStorePaymentApi.Stub {
        static final String VERSION = "1.0 (stand-in)";
        public volatile int estadoSiguiente = 0;
        private final AtomicInteger numero = new AtomicInteger(1000);

        @Override public String getVersion() { return VERSION; }

        @Override public void payment(PaymentRequest request, IInStorePaymentApiCallback callback) {
            contestar("SALE", request, null, callback);
        }

        @Override public void refund(RefundRequest request, IInStorePaymentApiCallback callback) {
            contestar("REFUND", request, request.getTransactionNumber(), callback);
        }

        private void contestar(String tipo, PaymentRequest req, String original, IInStorePaymentApiCallback cb) {
            int estado = estadoSiguiente;
            estadoSiguiente = 0;
            String id = "T" + numero.incrementAndGet();
            decir("[datafono] " + tipo + " " + req.getAmount() + " centimos" + (original != null ? " de " + original : "")
                    + " app=" + req.getPaymentApp() + " " + req.getOtherData() + " -> "
                    + (estado < 0 ? "DENEGADA " + estado : "APROBADA " + id));
            PaymentResponse r = new PaymentResponse();
            r.setTransactionType(tipo);
            r.setAmount(req.getAmount());
            r.setResult(estado < 0 ? 101 : 100);
            r.setStatus(estado);
            r.setTransactionNumber(estado < 0 ? "" : id);
            r.setAdditionalData(estado < 0 ? "{\"msgKO\":\"Operacion denegada por el datafono\"}" : "{}");
            luego(() -> {
                cb.onPaymentReceived(id);
                cb.onPaymentResult(r);
            });
        }

        @Override public void printHTML(String deviceId, String html, IInStorePaymentApiCallback callback) {
            decir("[datafono] ticket HTML de " + html.length() + " caracteres impreso");
            luego(() -> callback.onPrintResult(0));
        }

        @Override public void cancelTransaction(String deviceId, String transactionId, ICancelTransactionCallback callback) {
            decir("[datafono] cancelar " + transactionId);
            luego(() -> callback.onTransactionCancel(0));
        }

        private interface Llamada { void run() throws RemoteException; }

        private static void luego(Llamada llamada) {
            new Thread(() -> {
                try {
                    Thread.sleep(50);
                    llamada.run();
                } catch (Exception e) {
                    decir("[datafono] fallo al contestar: " + e);
                }
            }, "instore-stand-in").start();
        }
    }

    /** Servicio del cajon del terminal Landi: el mensaje 1 abre el cajon. */
    public static final class CajonLandi {
        public final AtomicInteger aperturas = new AtomicInteger();
        private Messenger messenger;

        synchronized Messenger messenger() {
            if (messenger == null) {
                messenger = new Messenger(new Handler(Looper.getMainLooper()) {
                    @Override public void handleMessage(Message msg) {
                        if (msg.what != 1) return;
                        aperturas.incrementAndGet();
                        decir("[landi] cajon abierto");
                    }
                });
            }
            return messenger;
        }
    }

    /** Impresora de red en 127.0.0.1:9100: cada conexion es un trabajo. */
    public static final class ImpresoraRed {
        public static final int PUERTO = 9100;
        public final List<byte[]> recibidos = new ArrayList<>();
        private ServerSocket servidor;

        /** Empieza a escuchar, una vez por proceso; false si el puerto no se pudo abrir. */
        public synchronized boolean escuchar() {
            if (servidor != null) return true;
            try {
                servidor = new ServerSocket(PUERTO, 8, InetAddress.getByName("127.0.0.1"));
            } catch (Exception e) {
                decir("[red " + PUERTO + "] no se pudo escuchar: " + e.getMessage());
                return false;
            }
            Thread t = new Thread(this::aceptar, "impresora-red-stand-in");
            t.setDaemon(true);
            t.start();
            return true;
        }

        private void aceptar() {
            while (true) {
                try (Socket s = servidor.accept(); InputStream in = s.getInputStream()) {
                    ByteArrayOutputStream trabajo = new ByteArrayOutputStream();
                    byte[] buf = new byte[4096];
                    for (int n; (n = in.read(buf)) > 0; ) trabajo.write(buf, 0, n);
                    if (trabajo.size() == 0) continue;
                    byte[] datos = trabajo.toByteArray();
                    synchronized (recibidos) { recibidos.add(datos); }
                    decir("[red " + PUERTO + "] " + datos.length + " bytes:\n    " + legible(datos));
                } catch (Exception e) {
                    decir("[red " + PUERTO + "] " + e.getMessage());
                    return;
                }
            }
        }
    }
}
