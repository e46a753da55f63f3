package net.garmevex.tpv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Compone los trabajos de PrinterBridge.print en ESC/POS: el ticket de la mesa y la comanda de
 * cocina o bebidas. Texto en ISO-8859-1, un byte por caracter, a {@link EscPosHtml#COLUMNAS}
 * columnas. Cada linea trae cantidad, nombre y precio (unitario).
 */
final class EscPos {

    private static final int ESC = 0x1b, GS = 0x1d;
    private static final int NORMAL = 0x00, NEGRITA = 0x08, ALTA = 0x10, ANCHA = 0x20;

    private EscPos() { }

    static byte[] ticket(String mesa, String sala, JSONArray lineas, double total, String formaPago) {
        Doc d = new Doc();
        d.cabecera("MESA " + mesa, sala);
        d.separador();
        for (int i = 0; lineas != null && i < lineas.length(); i++) {
            JSONObject l = lineas.optJSONObject(i);
            if (l == null) continue;
            double cantidad = l.optDouble("cantidad", 1);
            d.fila(cantidad(cantidad) + " x " + l.optString("nombre", ""),
                    importe(cantidad * l.optDouble("precio", 0)));
        }
        d.separador();
        d.estilo(NEGRITA | ALTA);
        d.fila("TOTAL", importe(total) + " EUR");
        d.estilo(NORMAL);
        if (formaPago != null && !formaPago.isEmpty()) d.linea("Forma de pago: " + formaPago);
        return d.cortar();
    }

    static byte[] comanda(String tipo, String mesa, String sala, JSONArray lineas, String camarero) {
        Doc d = new Doc();
        d.estilo(NEGRITA | ALTA | ANCHA);
        d.alinear(1);
        d.linea(tipo == null ? "" : tipo.toUpperCase(Locale.ROOT));
        d.estilo(NORMAL);
        d.cabecera("MESA " + mesa, sala);
        if (camarero != null && !camarero.isEmpty()) d.linea("Camarero: " + camarero);
        d.separador();
        d.estilo(NEGRITA | ALTA);
        for (int i = 0; lineas != null && i < lineas.length(); i++) {
            JSONObject l = lineas.optJSONObject(i);
            if (l == null) continue;
            d.linea(cantidad(l.optDouble("cantidad", 1)) + " x " + l.optString("nombre", ""));
        }
        d.estilo(NORMAL);
        d.separador();
        return d.cortar();
    }

    /** 2 -> "2", 1.5 -> "1,5". */
    static String cantidad(double c) {
        return c == Math.rint(c) ? Long.toString((long) c)
                : Double.toString(c).replace('.', ',');
    }

    /** 12.5 -> "12,50". */
    static String importe(double euros) {
        return String.format(Locale.ROOT, "%.2f", euros).replace('.', ',');
    }

    private static final class Doc {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Doc() {
            out.write(ESC);
            out.write('@');
        }

        void estilo(int n) {
            out.write(ESC);
            out.write('!');
            out.write(n);
        }

        /** 0 izquierda, 1 centro, 2 derecha. */
        void alinear(int n) {
            out.write(ESC);
            out.write('a');
            out.write(n);
        }

        void linea(String texto) {
            byte[] b = texto.getBytes(StandardCharsets.ISO_8859_1);
            out.write(b, 0, b.length);
            out.write('\n');
        }

        /** Texto a la izquierda y cifra a la derecha en el ancho del papel; el texto se recorta. */
        void fila(String izquierda, String derecha) {
            int hueco = EscPosHtml.COLUMNAS - derecha.length() - 1;
            if (izquierda.length() > hueco) izquierda = izquierda.substring(0, Math.max(0, hueco));
            StringBuilder s = new StringBuilder(izquierda);
            while (s.length() + derecha.length() < EscPosHtml.COLUMNAS) s.append(' ');
            linea(s.append(derecha).toString());
        }

        void separador() {
            StringBuilder s = new StringBuilder();
            while (s.length() < EscPosHtml.COLUMNAS) s.append('-');
            linea(s.toString());
        }

        void cabecera(String titulo, String sala) {
            alinear(1);
            estilo(NEGRITA | ALTA);
            linea(titulo);
            estilo(NORMAL);
            if (sala != null && !sala.isEmpty()) linea(sala);
            alinear(0);
        }

        /** Avanza el papel y corta (GS V 66 0). */
        byte[] cortar() {
            out.write(ESC);
            out.write('d');
            out.write(4);
            out.write(GS);
            out.write('V');
            out.write(66);
            out.write(0);
            return out.toByteArray();
        }
    }
}
