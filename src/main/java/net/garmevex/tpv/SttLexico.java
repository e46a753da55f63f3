package net.garmevex.tpv;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/** validacion de la gramatica contra el vocabulario del modelo. toda E/S llega por fuente */
final class SttLexico {

    /** constantes de cabecera de OpenFST */
    static final int FST_MAGIC = 2125659606;
    static final int SYMTAB_MAGIC = 2125658996;
    private static final int HAS_ISYMBOLS = 1;
    private static final int HAS_OSYMBOLS = 2;

    static final String WORDS = "graph/words.txt";
    static final String GR_FST = "graph/Gr.fst";

    /** guardarrail: por encima de esto el numero del cabecero se da por corrupto */
    private static final long MAX_SIMBOLOS = 5_000_000L;
    /** guardarrail de longitud de cadena */
    private static final int MAX_CADENA = 4096;
    /** tope de palabras en la lista de la telemetria */
    static final int MAX_LISTA = 40;

    /** origen de los ficheros del modelo */
    interface Fuente {
        /** abre un fichero suelto del recurso. null si falta */
        InputStream abrir(String nombre) throws IOException;
    }

    private SttLexico() {}

    /** palabras que puede emitir una gramatica: cada frase del jsonarray entra entera */
    static Set<String> palabrasDeGramatica(String jsonArray) {
        // sorted set, so callers get the words in a stable order. a null input gives an empty set
        TreeSet<String> palabras = new TreeSet<>();
        if (jsonArray == null) return palabras;
        try {
            JSONArray frases = new JSONArray(jsonArray);
            for (int i = 0; i < frases.length(); i++) {
                // a non-string element throws and ends the loop; words from earlier phrases stay
                // in the set
                anadirFrase(palabras, frases.getString(i));
            }
        } catch (Exception e) {
            // jsonarray roto: no hay nada que validar
        }
        return palabras;
    }

    /** palabras de las frases web del catalogo fijo. cada frase entra entera */
    static Set<String> palabrasDeFrases(Collection<String> frases) {
        TreeSet<String> palabras = new TreeSet<>();
        for (String f : frases) anadirFrase(palabras, f);
        return palabras;
    }

    private static void anadirFrase(Set<String> acumulado, String frase) {
        if (frase == null) return;
        // splitting a blank phrase yields one empty token, which the next line skips
        for (String w : frase.trim().split("\\s+")) {
            if (w.isEmpty() || "[unk]".equals(w)) continue;  // [unk] no es una entrada honesta
            acumulado.add(w);
        }
    }

    /**
     * both the grammar words and the vocabulary pass through here, so composed and decomposed
     * accents compare equal
     */
    static String nfc(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /** resultado de una validacion. legible=false cuando no hubo como comprobar: desconocidas
     *  queda vacia y el diag lo marca, para no leer "0" donde en realidad no se vio nada */
    static final class Resultado {
        final String origen;            // "words.txt" | "Gr.fst" | null si no se pudo leer
        final String error;             // por que no se pudo leer (solo si origen==null)
        final int comprobadas;          // palabras de gramatica examinadas
        final List<String> desconocidas;

        Resultado(String origen, String error, int comprobadas, List<String> desconocidas) {
            this.origen = origen;
            this.error = error;
            this.comprobadas = comprobadas;
            // read-only view over the list passed in; callers always hand over a new list
            this.desconocidas = Collections.unmodifiableList(desconocidas);
        }

        boolean legible() { return origen != null; }

        /** telemetria plana. las desconocidas que estan en fijas se cuentan todas y se
         *  listan hasta MAX_LISTA */
        JSONObject diag(Set<String> fijas) {
            JSONObject d = new JSONObject();
            try {
                d.put("estado", legible() ? "ok" : "no_legible");
                d.put("origen", origen == null ? JSONObject.NULL : origen);
                d.put("error", error == null ? JSONObject.NULL : error);
                d.put("palabras_gramatica", comprobadas);
                // -1 rather than 0 when nothing was read, so "no unknown words" is never reported
                // without a check
                d.put("desconocidas", legible() ? desconocidas.size() : -1);
                JSONArray lista = new JSONArray();
                int totalFijas = 0;
                for (String w : desconocidas) {
                    // with fijas null nothing is counted and the list stays empty
                    if (fijas == null || !fijas.contains(w)) continue;
                    totalFijas++;
                    // counting goes on past the cap, so desconocidas_fijas can exceed the length
                    // of lista_fijas
                    if (lista.length() < MAX_LISTA) lista.put(w);
                }
                d.put("desconocidas_fijas", legible() ? totalFijas : -1);
                d.put("lista_fijas", lista);
            } catch (Exception e) {
                // telemetria: un fallo no debe propagarse
            }
            return d;
        }
    }

    /**
     * tries words.txt first and reads Gr.fst only when words.txt gave no vocabulary. error
     * messages from both attempts are joined with "; ". comprobadas counts distinct words after
     * NFC
     */
    static Resultado desconocidas(Fuente fuente, Collection<String> gramatica) {
        Set<String> pendientes = new HashSet<>();
        // words that differ only in normalization collapse into one here
        for (String w : gramatica) pendientes.add(nfc(w));

        String origen = null;
        String error = null;
        Set<String> vocabulario = null;

        InputStream in = null;
        try {
            in = fuente.abrir(WORDS);
            if (in == null) error = "sin " + WORDS;
            else { vocabulario = leerWordsTxt(in, pendientes); origen = "words.txt"; }
        } catch (IOException | RuntimeException e) {
            // un fallo del lector no debe tirar la comprobacion
            error = WORDS + ": " + e.getClass().getSimpleName();
        } finally {
            // closed here because `in` is reused for Gr.fst below
            cerrar(in);
        }

        // reached when words.txt is missing, fails to read or is empty
        if (vocabulario == null) {
            try {
                in = fuente.abrir(GR_FST);
                if (in == null) {
                    error = (error == null ? "" : error + "; ") + "sin " + GR_FST;
                } else {
                    vocabulario = leerSimbolosFst(in, pendientes);
                    origen = "Gr.fst";
                }
            } catch (IOException | RuntimeException e) {
                // unlike the words.txt branch, this message includes the exception text
                String msg = GR_FST + ": " + e.getClass().getSimpleName() + " " + e.getMessage();
                error = error == null ? msg : error + "; " + msg;
            } finally {
                cerrar(in);
            }
        }

        if (vocabulario == null) {
            // unreadable: origen null and an empty list, which legible() and diag() report as
            // "no_legible"
            return new Resultado(null, error, pendientes.size(), new ArrayList<>());
        }
        List<String> desconocidas = new ArrayList<>();
        // pendientes is a HashSet, so it is sorted here to keep the output order the same on every
        // run
        for (String w : new TreeSet<>(pendientes)) {   // orden fijo
            if (!vocabulario.contains(w)) desconocidas.add(w);
        }
        return new Resultado(origen, null, pendientes.size(), desconocidas);
    }

    private static void cerrar(InputStream in) {
        // a close failure is ignored because the data has already been consumed
        try { if (in != null) in.close(); } catch (IOException ignorar) { /* ya se leyo */ }
    }

    // fuente principal: words.txt, una palabra por linea; el simbolo es lo que va antes
    // del primer espacio o tabulador. devuelve el subconjunto de `pendientes` presente
    static Set<String> leerWordsTxt(InputStream in, Set<String> pendientes) throws IOException {
        // keeps only words from pendientes, so memory grows with the grammar, not with the
        // vocabulary
        Set<String> vistas = new HashSet<>();
        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8), 65536);
        String linea;
        int n = 0;
        while ((linea = r.readLine()) != null) {
            n++;
            int sep = linea.indexOf(' ');
            // a tab counts as the separator only when the line has no space at all
            if (sep < 0) sep = linea.indexOf('\t');
            // a line without a separator is trimmed; with one, the token is taken as is
            String token = nfc(sep < 0 ? linea.trim() : linea.substring(0, sep));
            if (pendientes.contains(token)) vistas.add(token);
        }
        // an empty file counts as a failure, so the caller falls back to Gr.fst
        if (n == 0) throw new IOException("words.txt vacio");
        return vistas;
    }

    // respaldo: las tablas de simbolos que lleva el propio fst binario
    static Set<String> leerSimbolosFst(InputStream in, Set<String> pendientes) throws IOException {
        // DataInputStream is used only for readFully; integers are assembled by hand because its
        // own readers are big-endian
        DataInputStream d = new DataInputStream(new BufferedInputStream(in, 65536));

        // every header field has to be consumed in order so the stream reaches the symbol tables
        if (int32(d) != FST_MAGIC) throw new IOException("no es un FST de OpenFST");
        cadena(d);                                   // cabecero: dos cadenas,
        cadena(d);
        int32(d);                                    // un int32 que no se usa,
        int flags = int32(d);                        // los flags
        int64(d); int64(d); int64(d); int64(d);      // y cuatro int64 que no se usan

        Set<String> porOSymbols = null;
        Set<String> porISymbols = null;
        // the input table comes first in the stream, so it must be read even though the output
        // table is preferred
        if ((flags & HAS_ISYMBOLS) != 0) porISymbols = tablaSimbolos(d, pendientes);
        if ((flags & HAS_OSYMBOLS) != 0) porOSymbols = tablaSimbolos(d, pendientes);

        // se prefiere la tabla de salida; la de entrada queda de respaldo
        if (porOSymbols != null) return porOSymbols;
        if (porISymbols != null) return porISymbols;
        throw new IOException("el FST no lleva tabla de simbolos");
    }

    // devuelve el subconjunto de `pendientes` que consta en la tabla
    private static Set<String> tablaSimbolos(DataInputStream d, Set<String> pendientes)
            throws IOException {
        // layout: magic, a name, an unused int64, the count, then pairs of string and int64
        if (int32(d) != SYMTAB_MAGIC) throw new IOException("tabla de simbolos con magic inesperado");
        cadena(d);
        int64(d);
        long numSymbols = int64(d);
        // the bound is checked before the loop, so a corrupt count cannot drive millions of reads
        if (numSymbols < 0 || numSymbols > MAX_SIMBOLOS) {
            throw new IOException("tabla de simbolos de tamano absurdo: " + numSymbols);
        }
        Set<String> vistas = new HashSet<>();
        for (long i = 0; i < numSymbols; i++) {
            String simbolo = nfc(cadena(d));
            // each symbol is followed by an int64 that is discarded
            int64(d);
            if (pendientes.contains(simbolo)) vistas.add(simbolo);
        }
        // checked after the loop; with zero symbols the loop does not run
        if (numSymbols == 0) throw new IOException("tabla de simbolos vacia");
        return vistas;
    }

    // enteros little-endian
    private static int int32(DataInputStream d) throws IOException {
        int b0 = d.read(), b1 = d.read(), b2 = d.read(), b3 = d.read();
        // read() returns -1 at end of stream, which makes the OR negative
        if ((b0 | b1 | b2 | b3) < 0) throw new EOFException();
        // example: bytes 01 02 00 00 give 0x0201 = 513
        return (b0 & 0xFF) | (b1 & 0xFF) << 8 | (b2 & 0xFF) << 16 | (b3 & 0xFF) << 24;
    }

    private static long int64(DataInputStream d) throws IOException {
        // the mask stops sign extension: an int of -1 becomes 0xFFFFFFFF, not -1L
        long lo = int32(d) & 0xFFFFFFFFL;
        long hi = int32(d) & 0xFFFFFFFFL;
        return lo | hi << 32;
    }

    private static String cadena(DataInputStream d) throws IOException {
        int len = int32(d);
        // checked before allocating, so a corrupt length cannot request a huge buffer
        if (len < 0 || len > MAX_CADENA) throw new IOException("cadena de longitud absurda: " + len);
        byte[] buf = new byte[len];
        // throws EOFException if the stream ends before len bytes
        d.readFully(buf);
        return new String(buf, StandardCharsets.UTF_8);
    }
}
