package net.garmevex.tpv;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Texto de la voz offline: clave de caché y troceo por frases (y por comas si la frase es larga).
 */
final class VozLocalTexto {

    /** Tope de un trozo antes de partirlo también por comas. */
    static final int MAX_TROZO = 60;

    private VozLocalTexto() {
    }

    /**
     * Clave de la caché offline: frase en NFC, sin distinguir mayúsculas ni espacios repetidos,
     * y sin los puntos finales.
     */
    static String clave(String texto) {
        if (texto == null) return "";
        // Whitespace is collapsed and trimmed before the trailing dots are stripped, then trimmed
        // again: "  Hola   Mundo.. " gives "hola mundo", and "hola ." gives "hola".
        return Normalizer.normalize(texto, Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT)
                .replaceAll("\\s+", " ")
                .trim()
                .replaceAll("\\.+$", "")
                .trim();
    }

    /** Parte el texto en trozos para la cola: por frase y, si la frase es larga, también por coma. */
    static List<String> trocear(String texto) {
        List<String> trozos = new ArrayList<>();
        if (texto == null) return trozos;
        // A long sentence split by commas keeps its final punctuation on its last piece.
        for (String frase : partirTras(texto, ".?!;:")) {
            if (frase.length() <= MAX_TROZO) {
                trozos.add(frase);
            } else {
                trozos.addAll(partirTras(frase, ","));
            }
        }
        return trozos;
    }

    /** Corta el texto DESPUÉS de cada separador (lo conserva al final del trozo) y recorta espacios. */
    private static List<String> partirTras(String entrada, String separadores) {
        List<String> salida = new ArrayList<>();
        StringBuilder trozo = new StringBuilder();
        int len = entrada.length();
        for (int i = 0; i < len; i++) {
            char c = entrada.charAt(i);
            trozo.append(c);
            if (separadores.indexOf(c) >= 0
                    && (i + 1 == len || Character.isWhitespace(entrada.charAt(i + 1)))) {
                anadir(salida, trozo);
            }
        }
        // Flushes the tail that has no separator; blank pieces are never added.
        anadir(salida, trozo);
        return salida;
    }

    private static void anadir(List<String> salida, StringBuilder trozo) {
        String t = trozo.toString().replaceAll("\\s+", " ").trim();
        if (!t.isEmpty()) salida.add(t);
        trozo.setLength(0);
    }
}
