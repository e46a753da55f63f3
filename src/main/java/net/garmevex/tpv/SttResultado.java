package net.garmevex.tpv;

import org.json.JSONObject;

/** texto reconocido y su procedencia, mas la columna gramatica|libre cuando hubo
 *  reintento libre */
final class SttResultado {

    final String texto;
    /** -1 si no hay dato */
    final float confianza;
    /** etiqueta de via: "ctx" = gramatica, "libre" = reconocimiento libre */
    final String via;
    /** lo capturado por la gramatica; null si no hay */
    final String gramatica;
    /** confianza de la gramatica. -1 = no consta */
    final float gramaticaConf;
    /** transcripcion libre; null si no hubo */
    final String libre;
    /** por que disparo el libre */
    final SttLibre.Motivo motivo;

    SttResultado(String texto, float confianza, String via, String grTexto, float grConf,
                 String libre, SttLibre.Motivo motivo) {
        // texto is never null
        this.texto = texto == null ? "" : texto;
        this.confianza = confianza;
        this.via = via;
        // blank text is stored as null, so conLibre() and difiere() treat whitespace as absent
        this.gramatica = vacioANull(grTexto);
        this.gramaticaConf = grConf;
        this.libre = vacioANull(libre);
        // never null, so anadirA can read motivo.clave without a check
        this.motivo = motivo == null ? SttLibre.Motivo.NINGUNO : motivo;
    }

    static SttResultado simple(String texto, float confianza, String via) {
        return new SttResultado(texto, confianza, via, null, -1f, null, SttLibre.Motivo.NINGUNO);
    }

    /** desde un turno: la gramatica solo cuenta si el turno fue contextual */
    static SttResultado de(SttTurno t) {
        // overall confidence is -1; the grammar confidence comes from confianzaMin. a
        // non-contextual turn drops the grammar text, so difiere() returns null
        return new SttResultado(t.entregado(), -1f, t.via(),
                t.contextual() ? t.gramaticaTexto() : null, t.confianzaMin(),
                t.libreTexto(), t.motivoLibre());
    }

    boolean conLibre() { return libre != null; }

    /** null = no se pudo comparar (falta la gramatica o el libre) */
    Boolean difiere() {
        if (gramatica == null || libre == null) return null;
        return SttLibre.difiere(gramatica, libre);
    }

    /** pega la columna al json de salida. tolerante a fallos: una clave que no se ponga
     *  vale mas que tirarse */
    void anadirA(JSONObject salida) {
        try {
            // any other via value is left out of the json
            if ("ctx".equals(via) || "libre".equals(via)) salida.put("via", via);
            if (gramatica != null) salida.put("gramatica", gramatica);
            // confidence is written only alongside the grammar text, and never the -1 "no data"
            // value
            if (gramatica != null && gramaticaConf >= 0) salida.put("gramatica_conf", redondear(gramaticaConf));
            if (libre != null) {
                salida.put("libre", libre);
                // libre_motivo and libre_difiere appear only when there is a free transcription
                if (motivo.clave != null) salida.put("libre_motivo", motivo.clave);
                Boolean dif = difiere();
                if (dif != null) salida.put("libre_difiere", dif.booleanValue());
            }
        } catch (Exception ignorada) {
            // campo de medicion: nunca tira el turno
        }
    }

    /** redondea a tres decimales */
    private static double redondear(float v) {
        // example: 0.8456f gives 0.846
        return Math.round(v * 1000.0) / 1000.0;
    }

    private static String vacioANull(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
