package net.garmevex.tpv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Verificación local del resultado que el motor Vosk emite para la frase de
 * despertar {@code oye ari}: exige las dos palabras consecutivas, confianza
 * mínima y media suficientes y duraciones dentro de los límites, y aplica un
 * antirrebote entre aceptaciones.
 */
final class WakeGate {

    /** ACCEPT no cuenta como rechazo. */
    enum Motivo { ACCEPT, REJECT_LOW_CONF, REJECT_WORDS, REJECT_DURATION, REJECT_INVALID, REJECT_DEBOUNCE }

    /** Confianza mínima de cada palabra del par. */
    static final double MIN_CONF_PALABRA = 0.85;
    /** Confianza media mínima del par. */
    static final double MIN_CONF_MEDIA = 0.92;
    static final long MIN_FRASE_MS = 300;
    static final long MAX_FRASE_MS = 2000;
    /** Hueco máximo entre el fin de oye y el inicio de ari. */
    static final long MAX_HUECO_MS = 700;
    /** Duración mínima de cada palabra por separado. */
    static final long MIN_PALABRA_MS = 80;
    /** Tiempo mínimo entre dos aceptaciones. */
    static final long DEBOUNCE_MS = 1500;

    /** Frases señuelo que se añaden a la gramática junto a la frase buena. */
    static final String[] SENUELOS = {
        "oye", "ari", "oye ahí", "oye aquí", "oye haz", "oye mari",
        "hay", "ahí", "aquí", "dari", "mari", "sari",
        "oye tío", "oye tía", "oye mira", "oye pues", "oye ya", "oye vale",
        "oye y", "oye a", "oye la", "ali", "dani", "ani", "andy", "harry",
        "ahí va", "vale"
    };

    static final String[] PAR = AriWakeConfig.PALABRA.split(" ");

    /** Gramática emitida a Vosk: la frase, los señuelos y [unk]. */
    static String gramatica() {
        JSONArray a = new JSONArray();
        a.put(AriWakeConfig.PALABRA);
        for (String s : SENUELOS) a.put(s);
        a.put("[unk]");
        // [unk] lets speech outside the grammar come out as [unk] instead of being forced onto a
        // listed phrase.
        return a.toString();
    }

    /** Evalúa el JSON de un candidato. */
    interface Verificador {
        Decision evaluar(String json) throws Exception;
    }

    /** Recibe el despertar de un candidato aceptado. */
    interface Destino {
        void despertar(long ahoraMs);
    }

    static final class Decision {
        final Motivo motivo;
        /**
         * duracionMs is -1 in the same cases, and diag omits both.
         */
        final double minConf;   // NaN si no hay campos que medir
        final double avgConf;
        final long duracionMs;  // fin de ari menos inicio de oye
        final int palabras;

        Decision(Motivo m, double min, double avg, long dur, int palabras) {
            this.motivo = m; this.minConf = min; this.avgConf = avg;
            this.duracionMs = dur; this.palabras = palabras;
        }

        boolean aceptado() { return motivo == Motivo.ACCEPT; }
    }

    /**
     * Starts at half of Long.MIN_VALUE so that ahoraMs minus this value cannot overflow. The first
     * accepted candidate therefore always clears the debounce. With Long.MIN_VALUE itself, the
     * subtraction would wrap negative and reject it.
     */
    private long ultimoAceptado = Long.MIN_VALUE / 2;

    private int candidatos, aceptados, rechazados;
    /**
     * Indexed by ordinal. The ACCEPT slot always stays at zero.
     */
    private final int[] porMotivo = new int[Motivo.values().length];
    private Decision ultima;
    private final Verificador verificador;

    WakeGate() { this(WakeGate::evaluar); }

    WakeGate(Verificador verificador) {
        this.verificador = (verificador != null) ? verificador : WakeGate::evaluar;
    }

    synchronized int candidatos() { return candidatos; }
    synchronized int aceptados() { return aceptados; }
    synchronized int rechazados() { return rechazados; }

    synchronized int rechazadosPor(Motivo m) { return porMotivo[m.ordinal()]; }

    synchronized Decision ultima() { return ultima; }

    /**
     * Entrada de candidatos: evalúa el JSON con el verificador, aplica el
     * antirrebote, actualiza contadores y, si aceptó, llama a
     * {@code destino.despertar} fuera del bloqueo.
     *
     * @param json    JSON del resultado Vosk emitido por el motor
     * @param ahoraMs tiempo del candidato, en milisegundos
     * @param destino receptor del candidato aceptado; puede ser null
     * @return decisión evaluada e incorporada a contadores y última muestra
     */
    Decision procesarCandidato(String json, long ahoraMs, Destino destino) {
        Decision d;
        synchronized (this) {
            candidatos++;
            try {
                d = verificador.evaluar(json);
                // A null or throwing verifier counts as REJECT_INVALID, so every candidate lands
                // in exactly one counter.
                if (d == null) d = new Decision(Motivo.REJECT_INVALID, Double.NaN, Double.NaN, -1L, 0);
            } catch (Throwable t) {
                d = new Decision(Motivo.REJECT_INVALID, Double.NaN, Double.NaN, -1L, 0);
            }
            // Debounce only turns an acceptance into a rejection and keeps its measurements.
            // Rejected candidates never move the window.
            if (d.aceptado() && (ahoraMs - ultimoAceptado) < DEBOUNCE_MS) {
                d = new Decision(Motivo.REJECT_DEBOUNCE, d.minConf, d.avgConf, d.duracionMs, d.palabras);
            }
            ultima = d;
            if (d.aceptado()) {
                aceptados++;
                // Only an acceptance restarts the 1500 ms window. Debounce rejections do not
                // extend it.
                ultimoAceptado = ahoraMs;
            } else {
                rechazados++;
                porMotivo[d.motivo.ordinal()]++;
            }
        }
        // Runs after the lock is released, so a slow receiver does not block other candidates or
        // the counter getters.
        if (d.aceptado() && destino != null) destino.despertar(ahoraMs);
        return d;
    }

    /**
     * Núcleo puro: solo entra el JSON. Cada elemento de {@code "result"} debe
     * tener {@code "conf"}, {@code "start"}, {@code "end"} y {@code "word"}.
     * Cualquier campo ausente, fuera de rango o no finito → REJECT_INVALID.
     */
    static Decision evaluar(String jsonParcial) {
        if (jsonParcial == null) return invalido();
        JSONObject o;
        try { o = new JSONObject(jsonParcial); } catch (Exception e) { return invalido(); }
        // Solo se evalúan resultados con "text" que no sean parciales.
        if (!o.has("text") || o.has("partial")) return invalido();

        String[] txt = tokens(o.optString("text", ""));
        // The text is checked before "result", so text without the pair reports REJECT_WORDS with
        // zero words rather than REJECT_INVALID.
        if (posicionPar(txt) < 0) return new Decision(Motivo.REJECT_WORDS, Double.NaN, Double.NaN, -1, 0);

        JSONArray r = o.optJSONArray("result");
        if (r == null || r.length() == 0) return invalido();
        double[] conf = new double[r.length()];
        String[] w = new String[r.length()];
        long[] ini = new long[r.length()], fin = new long[r.length()];
        for (int i = 0; i < r.length(); i++) {
            JSONObject p = r.optJSONObject(i);
            if (p == null || !p.has("conf") || !p.has("start") || !p.has("end") || !p.has("word")) {
                return invalido();
            }
            conf[i] = p.optDouble("conf", Double.NaN);
            double s = p.optDouble("start", Double.NaN), f = p.optDouble("end", Double.NaN);
            // The 1.0001 ceiling tolerates confidences a hair above 1 from rounding.
            if (!finito(conf[i]) || !finito(s) || !finito(f) || conf[i] < 0 || conf[i] > 1.0001
                    || s < 0 || f < 0) {
                return invalido();
            }
            // Seconds are rounded to milliseconds, for example 1.25 becomes 1250.
            ini[i] = aMs(s);
            fin[i] = aMs(f);
            if (fin[i] < ini[i]) return invalido();
            w[i] = VoskWakeWordEngine.normalizar(p.optString("word", ""));
        }

        // El texto y las palabras del resultado deben coincidir, sin contar «[unk]».
        if (!sinUnk(txt).equals(sinUnk(w))) {
            return new Decision(Motivo.REJECT_WORDS, Double.NaN, Double.NaN, -1, r.length());
        }
        int p = posicionPar(w);
        if (p < 0) return new Decision(Motivo.REJECT_WORDS, Double.NaN, Double.NaN, -1, r.length());

        // For example, 0.90 and 0.96 give min 0.90 and avg 0.93, which passes. 0.86 and 0.95 give
        // avg 0.905, which fails.
        double min = Math.min(conf[p], conf[p + 1]);
        double avg = (conf[p] + conf[p + 1]) / 2.0;
        // Spans from the start of oye to the end of ari, gap included. For example, oye 0.50–0.80
        // s and ari 1.00–1.40 s give 900 ms with a 200 ms gap.
        long dur = fin[p + 1] - ini[p];
        // Confidence is checked before duration, so a candidate failing both reports
        // REJECT_LOW_CONF.
        if (min < MIN_CONF_PALABRA || avg < MIN_CONF_MEDIA) {
            return new Decision(Motivo.REJECT_LOW_CONF, min, avg, dur, r.length());
        }
        for (int i = p; i <= p + 1; i++) {
            if ((fin[i] - ini[i]) < MIN_PALABRA_MS) {
                return new Decision(Motivo.REJECT_DURATION, min, avg, dur, r.length());
            }
        }
        // Only an upper bound applies, so overlapping words (a negative gap) pass.
        if ((ini[p + 1] - fin[p]) > MAX_HUECO_MS) {
            return new Decision(Motivo.REJECT_DURATION, min, avg, dur, r.length());
        }
        // Both bounds are inclusive: exactly 300 or 2000 ms is accepted.
        if (dur < MIN_FRASE_MS || dur > MAX_FRASE_MS) {
            return new Decision(Motivo.REJECT_DURATION, min, avg, dur, r.length());
        }
        return new Decision(Motivo.ACCEPT, min, avg, dur, r.length());
    }

    /** Texto normalizado partido en palabras; vacío si no queda nada. */
    static String[] tokens(String texto) {
        String s = VoskWakeWordEngine.normalizar(texto);
        // Avoids split returning a single empty token for empty text.
        return s.isEmpty() ? new String[0] : s.split(" ");
    }

    /** Posición del par {@code oye ari} consecutivo, o -1. */
    static int posicionPar(String[] txt) {
        if (txt == null) return -1;
        // Fewer than two tokens never match.
        for (int i = 0; i + 1 < txt.length; i++) {
            if (PAR[0].equals(txt[i]) && PAR[1].equals(txt[i + 1])) return i;
        }
        return -1;
    }

    private static List<String> sinUnk(String[] w) {
        List<String> out = new ArrayList<>();
        for (String p : w) if (!"[unk]".equals(p)) out.add(p);
        return out;
    }

    static long aMs(double seg) { return Math.round(seg * 1000.0); }

    private static Decision invalido() {
        return new Decision(Motivo.REJECT_INVALID, Double.NaN, Double.NaN, -1, 0);
    }

    private static boolean finito(double d) { return !Double.isNaN(d) && !Double.isInfinite(d); }

    /** Contadores y última decisión para diagnóstico. */
    synchronized JSONObject diag() {
        JSONObject o = new JSONObject();
        try {
            o.put("wake_candidate_count", candidatos);
            o.put("wake_accepted_count", aceptados);
            o.put("wake_rejected_count", rechazados);
            o.put("wake_last_reason", ultima == null ? "NONE" : ultima.motivo.name());
            if (ultima != null && finito(ultima.minConf)) {
                // Rounded to three decimals, for example 0.93456 becomes 0.935.
                o.put("wake_last_min_conf", Math.round(ultima.minConf * 1000.0) / 1000.0);
            }
            if (ultima != null && finito(ultima.avgConf)) {
                o.put("wake_last_avg_conf", Math.round(ultima.avgConf * 1000.0) / 1000.0);
            }
            if (ultima != null && ultima.duracionMs >= 0) o.put("wake_last_duration_ms", ultima.duracionMs);
            JSONObject porM = new JSONObject();
            for (Motivo m : Motivo.values()) if (m != Motivo.ACCEPT) porM.put(m.name(), porMotivo[m.ordinal()]);
            o.put("wake_rejects_by_reason", porM);
            o.put("wake_gate", "conf>=" + MIN_CONF_PALABRA + "/avg>=" + MIN_CONF_MEDIA
                    + " dur " + MIN_FRASE_MS + "-" + MAX_FRASE_MS + "ms");
        } catch (Exception ignored) { }
        return o;
    }
}
