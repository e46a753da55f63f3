/*
 * Installs and validates a fixed set of model files in a cache folder named after VERSION. The
 * files come either from a local folder or over https, and each must match its expected size and
 * SHA-256. They are staged in a sibling ".tmp" folder, and a marker file holding VERSION is
 * written last. The staging folder is then renamed to the destination. listo later checks only the
 * marker and the file sizes. The install methods return null on success, or a short code naming
 * the failed step and usually the file.
 */
package net.garmevex.tpv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class ModeloVoz {
    static final class Fichero {
        final String nombre;
        final long bytes;
        final String sha256;
        Fichero(String nombre, long bytes, String sha256) {
            this.nombre = nombre;
            this.bytes = bytes;
            this.sha256 = sha256;
        }
    }

    /**
     * Names the install folder and is the marker's content, so changing it sends carpeta to a new
     * folder and makes listo reject existing installs.
     */
    static final String VERSION = "supertonic-3-tts-int8-2026-05-11";
    static final String MARCA = "VERIFICADO";
    /**
     * Each entry's size and hash are enforced when installing or downloading; listo rechecks only
     * the sizes.
     */
    static final Fichero[] FICHEROS = new Fichero[] {
        new Fichero("duration_predictor.int8.onnx",   3_700_147L, "c3eb91414d5ff8a7a239b7fe9e34e7e2bf8a8140d8375ffb14718b1c639325db"),
        new Fichero("text_encoder.int8.onnx",        36_416_150L, "c7befd5ea8c3119769e8a6c1486c4edc6a3bc8365c67621c881bbb774b9902ff"),
        new Fichero("vector_estimator.int8.onnx",    78_400_833L, "20cd86fa5c6effedfda0e7cffe5b0569ca401c440a0c3a1d72bf39286c0db3fd"),
        new Fichero("vocoder.int8.onnx",             25_991_073L, "e923d60f53f95eb1ce235f1dc33ec56d9c057823c96fa6f8acf98f32b0da6152"),
        new Fichero("tts.json",                           8_253L, "42078d3aef1cd43ab43021f3c54f47d2d75ceb4e75f627f118890128b06a0d09"),
        new Fichero("unicode_indexer.bin",              262_144L, "8402ca48e5189a8950138580b0fff64db6f072f24ac07cd54ba8b2fbb9883b30"),
        new Fichero("voice.bin",                        517_168L, "67d5209b0ee8ce6c74105ffbe12fe6a7628aea3b4ba2fcb308a4a67938a93ce8")
    };

    static long bytesTotales() {
        long total = 0L;
        for (Fichero f : FICHEROS) total += f.bytes;
        return total;
    }

    private ModeloVoz() {}

    static File carpeta(File cachePrivado) {
        // Layout is cachePrivado/voz/VERSION.
        return new File(new File(cachePrivado, "voz"), VERSION);
    }

    static boolean listo(File carpeta) {
        return listo(carpeta, FICHEROS);
    }

    // Fast check: the marker must hold the current version and sizes must match; hashes were verified at install time.
    static boolean listo(File carpeta, Fichero[] ficheros) {
        File marca = new File(carpeta, MARCA);
        if (!marca.isFile() || !VERSION.equals(leerMarca(marca))) return false;
        for (Fichero f : ficheros) {
            // File.length gives 0 for a missing file, so any absent file fails here, since no
            // expected size is 0.
            if (new File(carpeta, f.nombre).length() != f.bytes) return false;
        }
        return true;
    }

    static String instalarDesde(File fuente, File destino) {
        return instalarDesde(fuente, destino, FICHEROS);
    }

    static String instalarDesde(File fuente, File destino, Fichero[] ficheros) {
        for (Fichero f : ficheros) {
            File archivo = new File(fuente, f.nombre);
            // The size is compared before hashing, so a file of the wrong length fails without
            // being read in full.
            if (archivo.length() != f.bytes) return "tamano:" + f.nombre;
            try {
                if (!f.sha256.equals(sha256(archivo))) return "sha256:" + f.nombre;
            } catch (IOException e) {
                return "lectura:" + f.nombre;
            }
        }
        // When source and destination are the same folder, the files have just been verified in
        // place, so only the marker is added.
        if (fuente.getAbsoluteFile().equals(destino.getAbsoluteFile())) {
            return escribirMarca(destino);
        }
        // Any leftover staging folder from an earlier attempt is removed first; mkdirs returning
        // false reports "carpeta".
        File tmp = new File(destino.getParentFile(), destino.getName() + ".tmp");
        borrar(tmp);
        if (!tmp.mkdirs()) return "carpeta";
        try {
            for (Fichero f : ficheros) {
                try (InputStream in = new FileInputStream(new File(fuente, f.nombre))) {
                    // No digest is passed because the source files were hashed in the loop above.
                    copiar(in, new File(tmp, f.nombre), null);
                }
            }
        } catch (IOException e) {
            borrar(tmp);
            return "copia";
        }
        return cerrarInstalacion(tmp, destino);
    }

    static String descargar(String baseUrl, File destino) {
        return descargar(baseUrl, destino, FICHEROS);
    }

    static String descargar(String baseUrl, File destino, Fichero[] ficheros) {
        if (baseUrl == null || baseUrl.trim().isEmpty()) return "sin_url";
        String base = baseUrl.trim().replaceAll("/+$", "");
        if (!base.startsWith("https://")) return "url_no_https";
        File tmp = new File(destino.getParentFile(), destino.getName() + ".tmp");
        borrar(tmp);
        if (!tmp.mkdirs()) return "carpeta";
        for (Fichero f : ficheros) {
            // The first file that fails stops the loop and deletes the staging folder, so a
            // partial set never reaches cerrarInstalacion.
            String error = descargarUno(base + "/" + f.nombre, new File(tmp, f.nombre), f);
            if (error != null) {
                borrar(tmp);
                return error;
            }
        }
        return cerrarInstalacion(tmp, destino);
    }

    private static String descargarUno(String url, File destino, Fichero f) {
        HttpURLConnection conexion = null;
        try {
            conexion = (HttpURLConnection) new URL(url).openConnection();
            conexion.setConnectTimeout(15_000);
            conexion.setReadTimeout(30_000);
            // Redirects are not followed so the download cannot leave the given https host.
            conexion.setInstanceFollowRedirects(false);
            // Any status other than 200 fails, including an unfollowed 3xx: a 302 for tts.json
            // gives "http_302:tts.json".
            if (conexion.getResponseCode() != 200) return "http_" + conexion.getResponseCode() + ":" + f.nombre;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = conexion.getInputStream()) {
                // The hash is computed while the stream is written, so the file is not read a
                // second time.
                copiar(in, destino, digest);
            }
            if (destino.length() != f.bytes) return "tamano:" + f.nombre;
            if (!f.sha256.equals(hex(digest.digest()))) return "sha256:" + f.nombre;
            return null;
        } catch (IOException | NoSuchAlgorithmException e) {
            // Network failures and a missing SHA-256 provider both become "red:" plus the file
            // name.
            return "red:" + f.nombre;
        } finally {
            // Runs on the early returns as well, so every opened connection is closed.
            if (conexion != null) conexion.disconnect();
        }
    }

    /**
     * Writing the marker into the staging folder before the rename means the destination only ever
     * gets a marker together with all its files. Then the old destination is deleted, its parent
     * created and the staging folder renamed over it.
     */
    private static String cerrarInstalacion(File tmp, File destino) {
        String error = escribirMarca(tmp);
        if (error != null) {
            borrar(tmp);
            return error;
        }
        borrar(destino);
        // The mkdirs result is not checked; if the parent is still missing, the rename fails and
        // "renombrar" is returned.
        destino.getParentFile().mkdirs();
        if (!tmp.renameTo(destino)) {
            borrar(tmp);
            return "renombrar";
        }
        return null;
    }

    private static String escribirMarca(File carpeta) {
        File marca = new File(carpeta, MARCA);
        try (FileOutputStream out = new FileOutputStream(marca)) {
            // Only the version bytes are written, with no newline; leerMarca trims whatever it
            // reads anyway.
            out.write(VERSION.getBytes("UTF-8"));
            return null;
        } catch (IOException e) {
            return "marca";
        }
    }

    private static String leerMarca(File marca) {
        try (InputStream in = new FileInputStream(marca)) {
            // A single read of up to 128 bytes, enough for VERSION; the text is trimmed before it
            // is compared.
            byte[] buffer = new byte[128];
            int read = in.read(buffer);
            return read > 0 ? new String(buffer, 0, read, "UTF-8").trim() : "";
        } catch (IOException e) {
            // An unreadable marker yields a value that never equals VERSION, so listo returns
            // false.
            return "";
        }
    }

    static String sha256(File archivo) throws IOException {
        try (InputStream in = new FileInputStream(archivo)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) digest.update(buffer, 0, read);
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Wrapped as IOException so that instalarDesde reports it as "lectura:" plus the file
            // name.
            throw new IOException(e);
        }
    }

    private static void copiar(InputStream in, File destino, MessageDigest digest) throws IOException {
        try (OutputStream out = new FileOutputStream(destino)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
                if (digest != null) digest.update(buffer, 0, read);
            }
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // Two lowercase hex digits per byte, with a negative byte formatted from its unsigned
        // value (-1 gives "ff"), matching the form of the expected hashes.
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Deletes depth-first: listFiles is null for plain files, and delete results are ignored.
     */
    private static void borrar(File archivo) {
        if (archivo == null || !archivo.exists()) return;
        File[] hijos = archivo.listFiles();
        if (hijos != null) for (File hijo : hijos) borrar(hijo);
        archivo.delete();
    }
}
