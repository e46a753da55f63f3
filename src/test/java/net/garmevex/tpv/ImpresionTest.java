/*
 * Robolectric tests for the PrinterBridge that the page sees as AndroidPrint, and for turning
 * EscPos output into HTML with EscPosHtml. Before each test the byte lists recorded by the
 * integrated and network printer doubles are emptied and the network listener is reopened. Each
 * test then drives one bridge method and checks where the bytes or counters ended up. It waits
 * with Bucle, because results arrive later, and reads page callbacks from the scripts the WebView
 * evaluated.
 */
package net.garmevex.tpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Base64;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import net.garmevex.tpv.consola.Bucle;
import net.garmevex.tpv.consola.Dispositivos;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ImpresionTest extends ConPagina {

    /**
     * Two lines: 2 x 2.5 = 5 and 1 x 7.5 = 7.5. Their sum, 12.5, is the total passed to
     * EscPos.ticket below.
     */
    private static final String LINEAS =
            "[{\"cantidad\":2,\"nombre\":\"Caña\",\"precio\":2.5},{\"cantidad\":1,\"nombre\":\"Tortilla\",\"precio\":7.5}]";

    private PrinterBridge impresora;

    @Before
    public void vaciar() {
        // These lists outlive a single test, so leftovers from an earlier one would break the
        // isEmpty and get(0) checks.
        Dispositivos.NYX.recibidos.clear();
        Dispositivos.RED.recibidos.clear();
        Dispositivos.RED.escuchar();
    }

    private PrinterBridge conImpresora() {
        arrancar();
        // Kept in a field for tests that call several bridge methods after starting.
        return impresora = puente("AndroidPrint");
    }

    @Test
    public void printDevuelveElFalloPorGarmevexPrintResult() throws Exception {
        // The job comes back to the page as an error on the first attempt, and the integrated
        // printer receives no bytes.
        conImpresora().print("{\"job_id\":\"j1\",\"tipo\":\"cocina\",\"mesa\":\"4\",\"lineas\":" + LINEAS + "}");
        String g = guion("GarmevexPrintResult");
        // Keeps only the text between the first "('" and the last "')", which is the single string
        // argument of the callback.
        String json = g.substring(g.indexOf("('") + 2, g.lastIndexOf("')"));
        JSONObject r = new JSONObject(json);
        assertEquals("j1", r.getString("job_id"));
        assertFalse(r.getString("error").isEmpty());
        assertEquals(1, r.getInt("intentos"));
        assertTrue(Dispositivos.NYX.recibidos.isEmpty());
    }

    @Test
    public void printRawFallaSoloEnElLog() {
        byte[] datos = "hola\n".getBytes(StandardCharsets.ISO_8859_1);
        // Flag 0 is Base64.DEFAULT. The failure shows only as a "printRaw error" entry under the
        // GarmevexPrint tag, and the network listener records nothing.
        conImpresora().printRaw("127.0.0.1", Dispositivos.ImpresoraRed.PUERTO, Base64.encodeToString(datos, 0));
        assertTrue(Bucle.hasta(() -> ShadowLog.getLogsForTag("GarmevexPrint").stream()
                .anyMatch(l -> l.msg.startsWith("printRaw error")), 5000));
        assertTrue(Dispositivos.RED.recibidos.isEmpty());
    }

    @Test
    public void imprimirTextoSinNyxVaALaImpresoraDeRed() {
        // Called before conImpresora, so the activity binds to the service without a channel, and
        // the text goes to the network printer.
        sinNyx();
        conImpresora().imprimirTexto("hola ñandú");
        assertTrue(llega(Dispositivos.RED.recibidos));
        // Decoding as UTF-8 shows that the ñ and ú reach the network printer intact.
        assertEquals("hola ñandú", new String(Dispositivos.RED.recibidos.get(0), StandardCharsets.UTF_8));
    }

    @Test
    public void imprimirTextoConNyxVaALaIntegrada() {
        // The cut counter keeps growing across tests, so the check below compares it with this
        // starting value.
        int cortes = Dispositivos.NYX.cortes.get();
        conImpresora().imprimirTexto("hola");
        assertTrue(llega(Dispositivos.NYX.recibidos));
        assertEquals("hola", new String(Dispositivos.NYX.recibidos.get(0), StandardCharsets.UTF_8));
        // The check is for exactly one cut after the text, and nothing is sent to the network
        // printer.
        assertTrue(Bucle.hasta(() -> Dispositivos.NYX.cortes.get() == cortes + 1, 2000));
        assertTrue(Dispositivos.RED.recibidos.isEmpty());
    }

    @Test
    public void testConexionPorCanal() throws Exception {
        conImpresora();
        int cerrado;
        // Binds a free port and closes it at once, which gives a port number with, in all
        // likelihood, no listener.
        try (ServerSocket s = new ServerSocket(0)) {
            cerrado = s.getLocalPort();
        }
        assertTrue(impresora.testConexion("127.0.0.1", Dispositivos.ImpresoraRed.PUERTO));
        assertFalse(impresora.testConexion("127.0.0.1", cerrado));
        // The first argument is also a channel name. "integrada" succeeds, while "usb" fails here
        // because no device is attached yet. usbListaYPermiso shows "usb" succeeding once a
        // permitted device exists.
        assertTrue(impresora.testConexion("integrada", 0));
        assertFalse(impresora.testConexion("usb", 0));
        assertFalse(impresora.testConexion("landi", 0));
    }

    @Test
    public void usbListaYPermiso() throws Exception {
        conImpresora();
        UsbConfiguration config = new UsbConfiguration(1, "cfg", 0, 0);
        // The device's only interface has the printer class, and the listing then reports
        // isPrinter true for it.
        config.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "imp", UsbConstants.USB_CLASS_PRINTER, 1, 2)});
        UsbDevice dev = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Winbond",
                "POS-80", "1.0", new UsbConfiguration[]{config}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String paquete) { return "1"; }
                });
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Added without permission, so the first query and request both answer false. Re-adding it
        // with true grants the permission.
        shadowOf(usb).addOrUpdateUsbDevice(dev, false);

        JSONObject d = new JSONArray(impresora.listUsbDevices()).getJSONObject(0);
        assertEquals("POS-80", d.getString("product"));
        assertEquals(0x0416, d.getInt("vendorId"));
        assertTrue(d.getBoolean("isPrinter"));
        int id = d.getInt("deviceId");
        assertFalse(impresora.hasUsbPermission(id));
        assertFalse(impresora.requestUsbPermission(id));
        shadowOf(usb).addOrUpdateUsbDevice(dev, true);
        assertTrue(impresora.requestUsbPermission(id));
        assertTrue(impresora.hasUsbPermission(id));
        // No device has this id, so the answer is false even after the grant.
        assertFalse(impresora.hasUsbPermission(id + 1));
        assertTrue(impresora.testConexion("usb", 0));
    }

    @Test
    public void bluetoothListaLosEmparejados() throws Exception {
        conImpresora();
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        android.bluetooth.BluetoothDevice d = bt.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(d).setName("Printer BT");
        // The device is bonded and the adapter is on, so the list has one entry. Turning the
        // adapter off gives "[]" even though the device is still bonded.
        shadowOf(bt).setBondedDevices(Collections.singleton(d));
        shadowOf(bt).setEnabled(true);
        JSONObject o = new JSONArray(impresora.listBluetoothDevices()).getJSONObject(0);
        assertEquals("Printer BT", o.getString("name"));
        assertEquals("00:11:22:33:44:55", o.getString("mac"));
        shadowOf(bt).setEnabled(false);
        assertEquals("[]", impresora.listBluetoothDevices());
    }

    @Test
    public void cajonPorNyxYPorLandi() {
        // Starting values of the drawer counters, since both counters carry over from earlier
        // tests.
        int nyx = Dispositivos.NYX.cajones.get();
        int landi = Dispositivos.LANDI.aperturas.get();
        conImpresora().abrirCajonGeon();
        impresora.abrirCajonLandi();
        assertTrue(Bucle.hasta(() -> Dispositivos.NYX.cajones.get() == nyx + 1
                && Dispositivos.LANDI.aperturas.get() == landi + 1, 5000));
    }

    @Test
    public void escPosLeidoPorEscPosHtml() throws Exception {
        // Ticket for table 4 in room Terraza: the heading "MESA 4" is centred and bold at 13.4px,
        // the amounts use a decimal comma, and the total line reads 12,50 EUR.
        String ticket = EscPosHtml.convertir(EscPos.ticket("4", "Terraza", new JSONArray(LINEAS), 12.5, "tarjeta"), null);
        assertTrue(ticket.contains("<div class=\"l c b\" style=\"font-size:13.4px;line-height:1.15\">MESA 4</div>"));
        // ESC ! 0 apaga la negrita: la sala sale normal.
        assertTrue(ticket.contains("<div class=\"l c\">Terraza</div>"));
        // Lines are 48 columns wide: "2 x Caña" is 8 characters, followed by 36 spaces and "5,00",
        // giving 8 + 36 + 4 = 48.
        assertTrue(ticket.contains("<div class=\"l\">2 x Caña                                    5,00</div>"));
        assertTrue(ticket.contains("<div class=\"l b\" style=\"font-size:13.4px;line-height:1.15\">TOTAL"
                + "                                  12,50 EUR</div>"));
        assertTrue(ticket.contains("<div class=\"l\">Forma de pago: tarjeta</div>"));
        // Tras el avance y el corte (ESC d 4, GS V 66 0) solo quedan lineas en blanco.
        assertEquals("tarjeta</div></div></body></html>", ticket.substring(ticket.lastIndexOf("tarjeta</div>"))
                .replace("<div class=\"l\"> </div>", ""));

        String comanda = EscPosHtml.convertir(EscPos.comanda("cocina", "4", "", null, "Ana"), null);
        // A comanda of type cocina prints its type in capitals at 26.8px, twice the ticket heading
        // size.
        assertTrue(comanda.contains("<div class=\"l c b\" style=\"font-size:26.8px;line-height:1.15\">COCINA</div>"));
        assertTrue(comanda.contains("<div class=\"l\">Camarero: Ana</div>"));
        // 1.5 is written as "1,5", with a decimal comma and one decimal.
        assertEquals("1,5", EscPos.cantidad(1.5));
        String largo = EscPosHtml.convertir(EscPos.ticket("1", "", new JSONArray(
                "[{\"cantidad\":1,\"nombre\":\"" + "x".repeat(60) + "\",\"precio\":1}]"), 1, ""), null);
        // A 60-character name is cut to 39, so "1 x " (4), the name (39), a space (1) and "1,00"
        // (4) still fill the 48 columns.
        assertTrue(largo.contains("<div class=\"l\">1 x " + "x".repeat(39) + " 1,00</div>"));
    }
}
