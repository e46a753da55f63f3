/*
 * Records timing measurements for spoken phrases and reports them as JSON. Each Medida collects
 * one phrase's audio chunks, time to first audio and errors. MedicionVoz keeps the most recent MAX
 * of them in a queue, together with the model load time and memory. All access to that queue and
 * those figures goes through synchronized methods.
 */
package net.garmevex.tpv;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MedicionVoz {
    /**
     * Capacity of the queue: once 50 entries are held, each new one evicts the oldest.
     */
    static final int MAX = 50;
    static final int MAX_TEXTO = 60;

    static final class Medida {
        final String id;
        final String texto;
        final long tPedido;
        int trozos = 0;
        int trozosPregenerados = 0;
        /**
         * -1 means no audio has been produced yet; primerAudio sets it once, measured from
         * tPedido.
         */
        long msHastaAudio = -1L;
        long msGeneracion = 0L;
        long msAudio = 0L;
        String error = null;
        boolean cortada = false;

        Medida(String id, String texto, long tPedido) {
            this.id = id;
            // Null becomes empty and longer text is cut to MAX_TEXTO characters, so a 75-character
            // phrase keeps its first 60.
            this.texto = texto == null ? "" : (texto.length() > MAX_TEXTO ? texto.substring(0, MAX_TEXTO) : texto);
            this.tPedido = tPedido;
        }

        /**
         * Called once per chunk: the generation and audio times are summed, and chunks played from
         * cache are counted separately.
         */
        void trozo(boolean reproducidoDesdeCache, long msGen, long msAud) {
            trozos++;
            if (reproducidoDesdeCache) trozosPregenerados++;
            msGeneracion += msGen;
            msAudio += msAud;
        }

        // Only the first audio chunk sets the latency.
        void primerAudio(long tAudio) {
            if (msHastaAudio < 0) msHastaAudio = tAudio - tPedido;
        }

        boolean pregenerada() {
            // True only when at least one chunk exists and every chunk came from cache: 3 of 3
            // gives true, 0 chunks gives false.
            return trozos > 0 && trozosPregenerados == trozos;
        }

        JSONObject json() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("texto", texto);
            o.put("pregenerada", pregenerada());
            o.put("trozos", trozos);
            o.put("trozos_pregenerados", trozosPregenerados);
            o.put("ms_hasta_audio", msHastaAudio);
            o.put("ms_generacion", msGeneracion);
            o.put("ms_audio", msAudio);
            o.put("cortada", cortada);
            // JSONObject.NULL keeps the "error" key with a JSON null, because org.json drops a key
            // that is put with a Java null.
            o.put("error", error == null ? JSONObject.NULL : error);
            return o;
        }
    }

    private final ArrayDeque<Medida> ultimas = new ArrayDeque<>();
    /**
     * Both figures stay -1 until modeloCargado runs, and json reports them as they are.
     */
    private long cargaModeloMs = -1L;
    private long memoriaModeloKb = -1L;

    synchronized void guardar(Medida medida) {
        if (ultimas.size() >= MAX) ultimas.removeFirst();
        ultimas.addLast(medida);
    }

    synchronized void modeloCargado(long cargaModeloMs, long memoriaModeloKb) {
        this.cargaModeloMs = cargaModeloMs;
        this.memoriaModeloKb = memoriaModeloKb;
    }

    synchronized Medida ultima() {
        // Returns null while nothing has been stored.
        return ultimas.peekLast();
    }

    synchronized JSONObject json() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("carga_modelo_ms", cargaModeloMs);
        o.put("memoria_modelo_kb", memoriaModeloKb);
        JSONArray a = new JSONArray();
        for (Medida medida : ultimas) a.put(medida.json());
        o.put("frases", a);
        return o;
    }
}
