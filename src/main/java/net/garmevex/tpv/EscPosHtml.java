package net.garmevex.tpv;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Convierte un documento ya traducido a comandos ESC/POS en HTML: texto
 * maquetado como el original, imagenes rasterizadas y los QR.
 */
public final class EscPosHtml {

    /** Columnas del papel. */
    static final int COLUMNAS = 48;

    /** Tamaño de letra base, en px. */
    private static final double PX_LETRA = 13.4;

    private EscPosHtml() {
    }

    /** Pone imagenes al documento que las lleva. No imprime, solo pinta. */
    public interface Imagenes {
        /** Origen (src) de la imagen del raster ESC/POS, o null si no se ha podido pintar. */
        String raster(int ancho, int alto, byte[] bits);
        /** Origen (src) de la imagen del QR, o null si no se ha podido generar. */
        String qr(String payload);
    }

    /** true si el documento lleva alguna imagen o texto visible. */
    public static boolean tieneContenido(byte[] bytes) {
        // The flag lives in a one-element array so the anonymous callbacks can set it. Both
        // callbacks return null, so no img tag is written and only this flag shows that an image
        // was found.
        final boolean[] imagen = {false};
        String html = convertir(bytes, new Imagenes() {
            @Override public String raster(int ancho, int alto, byte[] bits) {
                imagen[0] = true;
                return null;
            }
            @Override public String qr(String payload) {
                imagen[0] = true;
                return null;
            }
        });
        // Finding any raster or QR is enough, even if the document has no text at all.
        if (imagen[0]) return true;
        // sin estilo ni etiquetas, mira si queda algo de texto
        return html.replaceAll("<style>.*?</style>", "")
                   .replaceAll("<[^>]+>", "").replace("&nbsp;", "").trim().length() > 0;
    }

    /**
     * A null or empty input still produces the header and the trailing blank line. Style persists
     * across lines until ESC @ or a new style command. Pending text is flushed before each style
     * change, so every div carries a single style.
     */
    public static String convertir(byte[] escpos, Imagenes imagenes) {
        StringBuilder html = new StringBuilder(2048);
        // letra monoespaciada y gruesa, para que el renglon se parezca al papel
        html.append("<html><head><meta charset=\"utf-8\"><style>"
                + "html,body{margin:0;padding:0;width:100%;background:#fff;color:#000;}"
                + "#t{width:100%;font-family:monospace;font-size:" + PX_LETRA + "px;"
                + "font-weight:600;line-height:1.3;letter-spacing:0;}"
                + ".l{white-space:pre;overflow:hidden;}"
                + ".c{text-align:center;}.r{text-align:right;}"
                + ".b{font-weight:900;}.u{text-decoration:underline;}"
                + ".i{display:block;width:100%;}"
                + ".q{display:block;margin:4px auto;width:55%;}"
                + "</style></head><body><div id=\"t\">");

        ByteArrayOutputStream linea = new ByteArrayOutputStream();
        int alineacion = 0, escalaW = 1, escalaH = 1;
        boolean negrita = false, subrayado = false;
        byte[] qrDatos = null;

        int i = 0, n = escpos == null ? 0 : escpos.length;
        while (i < n) {
            int b = escpos[i] & 0xff;

            if (b == 0x0a) {                       // salto: vuelca el renglon
                pintarLinea(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
                i++;
                continue;
            }

            if (b == 0x1b) {                       // ESC: comandos de longitud fija
                // A lone ESC or GS as the last byte ends the parse. Text still pending is flushed
                // after the loop.
                if (i + 1 >= n) break;
                int c = escpos[i + 1] & 0xff;
                // A missing parameter reads as 0 instead of throwing. The index still moves past
                // n, which ends the loop.
                int k = i + 2 < n ? escpos[i + 2] & 0xff : 0;

                switch (c) {
                    case 0x40:                     // init
                        pintar(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
                        alineacion = 0; escalaW = 1; escalaH = 1; negrita = false; subrayado = false;
                        i += 2; break;
                    case 0x21:                     // estilo
                        pintar(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
                        // Bit 3 sets bold, bit 4 doubles the height, bit 5 the width and bit 7
                        // underlines. For example, k=0x30 gives 2x2 text and k=0 plain text.
                        negrita = (k & 0x08) != 0;
                        escalaH = (k & 0x10) != 0 ? 2 : 1;
                        escalaW = (k & 0x20) != 0 ? 2 : 1;
                        subrayado = (k & 0x80) != 0;
                        i += 3; break;
                    case 0x45:                     // negrita
                    case 0x47:
                        pintar(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
                        // Only the low bit counts, so both 1 and ASCII '1' (0x31) turn bold on.
                        negrita = (k & 0x01) == 1;
                        i += 3; break;
                    case 0x2d:                     // subrayado (0 y 48 lo apagan)
                        pintar(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
                        // Values 1, 2, 0x31 and 0x32 turn underline on; 0 and 0x30 turn it off.
                        subrayado = (k & 0x03) != 0 && k != 0x30;
                        i += 3; break;
                    case 0x61:                     // alineacion 0/48/1/49/2/50
                        pintar(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
                        alineacion = (k == 1 || k == 49) ? 1 : (k == 2 || k == 50) ? 2 : 0;
                        i += 3; break;
                    case 0x64:                     // vuelca y sube el papel `k` lineas
                        pintarLinea(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
                        // The flushed line counts as the first fed line, and at most 7 blank lines
                        // are added. For example, k=3 adds 2 blank divs, and k=0 or 1 adds none.
                        for (int r = 1; r < Math.min(k, 8); r++) {
                            html.append("<div class=\"l\"> </div>");
                        }
                        i += 3; break;
                    case 0x70:                     // cajon: no tiene papel
                        // The ESC p pulse command is five bytes: ESC p m t1 t2.
                        i += 5; break;
                    case 0x20: case 0x33: case 0x4a: case 0x4b: case 0x4d:
                    case 0x52: case 0x55: case 0x56: case 0x63: case 0x74: case 0x7b: // un byte
                        i += 3; break;
                    // Unknown ESC commands are assumed to take no parameter bytes.
                    default:                       // desconocido: se saltan sus dos bytes
                        i += 2; break;
                }
                continue;
            }

            if (b == 0x1d) {                       // GS
                if (i + 1 >= n) break;
                int c = escpos[i + 1] & 0xff;
                int k = i + 2 < n ? escpos[i + 2] & 0xff : 0;

                switch (c) {
                    case 0x21:                     // tamaño de letra
                        pintar(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
                        // The high nibble sets the width and the low nibble the height, each
                        // capped at 4x. For example, 0x11 gives 2x2 and 0x77 gives 4x4.
                        escalaW = Math.min(1 + ((k >> 4) & 0x07), 4);
                        escalaH = Math.min(1 + (k & 0x07), 4);
                        i += 3; break;

                    case 0x24: case 0x4c: case 0x50: case 0x57: // dos bytes
                        i += 4; break;

                    case 0x76: {                   // imagen raster
                        // GS v 0 has an 8-byte header (GS v 0 m xL xH yL yH) before the bitmap. A
                        // truncated header or bitmap stops the whole parse.
                        if (i + 7 >= n) { i = n; break; }
                        // This is the width in bytes per row, little-endian. For example, xL=0x30,
                        // xH=0 gives 48 bytes, which is 384 dots.
                        int bpl = (escpos[i + 4] & 0xff) | ((escpos[i + 5] & 0xff) << 8);
                        int alto = (escpos[i + 6] & 0xff) | ((escpos[i + 7] & 0xff) << 8);
                        int tamBmp = bpl * alto;
                        // Both factors fit in 16 bits, so the product is below 2^32. An int
                        // overflow wraps negative (65535*65535 becomes -131071) and is rejected
                        // along with zero.
                        if (tamBmp <= 0 || i + 8 + tamBmp > n) { i = n; break; }
                        pintarLinea(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
                        byte[] bits = new byte[tamBmp];
                        System.arraycopy(escpos, i + 8, bits, 0, tamBmp);
                        // raster() receives the width in bytes, not dots. If there is no callback
                        // or it returns null, the image is dropped but its bytes are still
                        // consumed.
                        String img = imagenes == null ? null : imagenes.raster(bpl, alto, bits);
                        if (img != null) {
                            html.append("<img class=\"i\" src=\"").append(img).append("\"/>");
                        }
                        i += 8 + tamBmp; break;
                    }

                    case 0x6b:                     // codigo de barras
                        // If no NUL follows, i ends at n+1 and the loop stops.
                        if (k <= 6) {              // los modos 0-6 acaban en NUL
                            i += 3;
                            while (i < n && escpos[i] != 0) i++;
                            i++; break;
                        }
                        // los demas llevan la longitud en un byte
                        i += 4 + ((i + 3 < n ? escpos[i + 3] & 0xff : 0));
                        break;

                    case 0x28: {                   // bloque con longitud; el QR guarda datos y se imprime
                        if (i + 4 >= n) { i = n; break; }
                        int len = (escpos[i + 3] & 0xff) | ((escpos[i + 4] & 0xff) << 8);
                        int dat = i + 5;
                        // fin is clamped to n, so a declared length past the end finishes the
                        // parse instead of reading beyond the buffer.
                        int fin = Math.min(dat + len, n);
                        // cn=0x31 is QR. fn=0x50 stores the data (after cn, fn and m, hence the 3
                        // bytes skipped) and fn=0x51 prints it. Only the last stored data is kept.
                        // A print with nothing stored draws nothing, and printing clears the
                        // store.
                        if (k == 0x6b && len >= 2) {
                            int disponibles = fin - dat;
                            if (disponibles >= 2 && (escpos[dat] & 0xff) == 0x31) {
                                int funcion = escpos[dat + 1] & 0xff;
                                if (funcion == 0x50 && disponibles >= 3) {
                                    qrDatos = new byte[disponibles - 3];
                                    System.arraycopy(escpos, dat + 3, qrDatos, 0, qrDatos.length);
                                } else if (funcion == 0x51 && qrDatos != null) {
                                    pintarLinea(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
                                    String img = imagenes == null ? null
                                            : imagenes.qr(new String(qrDatos, StandardCharsets.ISO_8859_1));
                                    if (img != null) {
                                        html.append("<img class=\"q\" src=\"").append(img).append("\"/>");
                                    }
                                    qrDatos = null;
                                }
                            }
                        }
                        i = fin; break;
                    }

                    case 0x42: case 0x48: case 0x49: case 0x61:
                    case 0x66: case 0x68: case 0x72: case 0x77: // un byte
                        i += 3; break;

                    case 0x56:                     // corte
                        // GS V with m 65 or 66 carries one extra feed byte.
                        i += (k == 65 || k == 66) ? 4 : 3; break;

                    default:
                        i += 2; break;
                }
                continue;
            }

            if (b == 0x1c && i + 1 < n) {          // FS: comandos kanji
                int c = escpos[i + 1] & 0xff;
                // FS . and FS & take no parameter; every other FS command is assumed to take one.
                i += (c == 0x2e || c == 0x26) ? 2 : 3;
                continue;
            }

            // Control bytes and DEL are dropped. Bytes 0x80 and above are kept and decoded later
            // as Latin-1.
            if (b >= 0x20 && b != 0x7f) {          // texto imprimible
                linea.write(b);
            }
            i++;
        }

        pintarLinea(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
        // A blank line is always appended as the end margin.
        html.append("<div class=\"l\"> </div></div></body></html>");
        return html.toString();
    }

    /**
     * Flushes only when text is pending, so a style change at the start of a line emits no empty
     * div. pintarLinea always emits one, which is how blank lines appear.
     */
    private static void pintar(StringBuilder html, ByteArrayOutputStream linea,
                               int alineacion, int escalaW, int escalaH,
                               boolean negrita, boolean subrayado) {
        if (linea.size() == 0) return;
        pintarLinea(html, linea, alineacion, escalaW, escalaH, negrita, subrayado);
    }

    private static void pintarLinea(StringBuilder html, ByteArrayOutputStream linea,
                                    int alineacion, int escalaW, int escalaH,
                                    boolean negrita, boolean subrayado) {
        // el contenido imprimible llega en iso-8859-1, un byte, un caracter
        String texto = new String(linea.toByteArray(), StandardCharsets.ISO_8859_1);
        linea.reset();
        // centrado o a la derecha: sin los blancos de relleno, que lo desplazarian
        if (alineacion != 0) texto = texto.trim();

        StringBuilder clase = new StringBuilder("l");
        if (alineacion == 1) clase.append(" c");
        else if (alineacion == 2) clase.append(" r");
        if (negrita) clase.append(" b");
        if (subrayado) clase.append(" u");
        html.append("<div class=\"").append(clase).append('"');
        // The width scale sets the font size, while the height scale only tightens the line
        // height. For example, escalaW=2 gives 26.8px. Locale.ROOT keeps a dot as the decimal
        // separator on any device locale.
        if (escalaW > 1 || escalaH > 1) {
            html.append(" style=\"font-size:")
                .append(String.format(Locale.ROOT, "%.1f", PX_LETRA * escalaW))
                .append("px;line-height:")
                .append(escalaH > 1 ? "1.15" : "1.25")
                .append('"');
        }
        // An empty line gets a space so its div keeps the height of a line.
        html.append('>').append(texto.isEmpty() ? " " : escapar(texto)).append("</div>");
    }

    /** Escapa los caracteres especiales de HTML; el resto va tal cual, tildes incluidas. */
    static String escapar(String s) {
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                default: out.append(ch);
            }
        }
        return out.toString();
    }
}
