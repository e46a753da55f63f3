package net.garmevex.tpv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * Indice de las frases que ya vienen generadas con el programa: se cantan
 * sin pasar por el modelo.
 */
final class FrasesPregeneradas {

    static final String CARPETA = "ari-voz";
    static final String INDICE = CARPETA + "/index.tsv";

    private final Map<String, Entrada> porClave = new HashMap<>();
    private int tasa = 0;

    /** Lee el indice en `.tsv`. Las lineas ilegibles se saltan. */
    static FrasesPregeneradas leer(Reader reader) throws IOException {
        FrasesPregeneradas indice = new FrasesPregeneradas();
        BufferedReader br = new BufferedReader(reader);
        for (String linea; (linea = br.readLine()) != null; ) {
            // This header is checked before the generic '#' skip because it also starts with '#'.
            // If it appears more than once, the last one wins.
            if (linea.startsWith("#sample_rate=")) {
                indice.tasa = tasaDe(linea);
                continue;
            }
            if (linea.isEmpty() || linea.startsWith("#")) {
                continue;
            }
            String[] campos = linea.split("\t");
            // Each line needs key, file and duration separated by tabs; extra columns are ignored.
            // The file name allows no slashes, so ruta() always stays inside CARPETA.
            if (campos.length < 3 || !campos[1].matches("[A-Za-z0-9_.-]+\\.ogg")) {
                continue;
            }
            try {
                // If a key is repeated, the last line wins.
                indice.porClave.put(campos[0], new Entrada(campos[1], Integer.parseInt(campos[2])));
            } catch (NumberFormatException ignorada) {
                // una duracion rota no aparta a las frases que si estaban bien
            }
        }
        return indice;
    }

    /** Tasa de la cabecera `#sample_rate=...`; 0 si no es un numero. */
    private static int tasaDe(String cabecera) {
        // The value ends at the first whitespace. For example, "#sample_rate=22050 mono" gives
        // 22050. An empty value gives 0.
        String valor = cabecera.substring("#sample_rate=".length()).split("\\s")[0];
        try {
            return Integer.parseInt(valor);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    Entrada buscar(String texto) {
        // Lookups go through VozLocalTexto.clave, so keys in the index must already be in that
        // form.
        return porClave.get(VozLocalTexto.clave(texto));
    }

    int tasa() {
        return tasa;
    }

    int total() {
        return porClave.size();
    }

    static final class Entrada {
        final String fichero;
        final int ms;

        Entrada(String fichero, int ms) {
            this.fichero = fichero;
            this.ms = ms;
        }

        String ruta() {
            return CARPETA + "/" + fichero;
        }
    }
}
