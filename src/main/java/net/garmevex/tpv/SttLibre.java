package net.garmevex.tpv;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** decide el reintento libre frente a la gramatica. sin efectos colaterales salvo el
 *  flag del pedido web */
final class SttLibre {

    /** por debajo de esta confianza se reintenta en libre */
    static final float UMBRAL_CONF = 0.85f;

    /** palabras que abren un turno de texto libre (reservas, datos de contacto) */
    static final Set<String> ABRE_LIBRE = new HashSet<>(Arrays.asList(
            "reserva", "reservar", "reservas", "reservado", "reservada",
            "reservamos", "reservo", "reservame",
            "nombre", "apellido", "apellidos", "llamo", "telefono", "movil",
            "numero", "contacto"));

    /** pedido de reintento web pendiente. one-shot */
    private static final AtomicBoolean PEDIDO_WEB = new AtomicBoolean(false);

    /** conectores y ruido: si la gramatica los oyo y el libre no, no significan nada */
    static final Set<String> VACIAS = new HashSet<>(Arrays.asList(
            "el", "la", "los", "las", "lo", "un", "una", "unos", "unas", "de", "del",
            "a", "al", "y", "e", "o", "u", "en", "por", "para", "que", "se", "le",
            "les", "me", "te", "ya", "pues", "eh", "oye", "mira", "[unk]"));

    /**
     * clave is the value written as libre_motivo; NINGUNO has none, so no key is written
     */
    enum Motivo {
        NINGUNO(null),
        NO_FIABLE("no_fiable"),
        WEB("web"),
        ABIERTA("abierta"),
        BAJA_CONFIANZA("baja_confianza");

        final String clave;
        Motivo(String clave) { this.clave = clave; }
    }

    private SttLibre() {}

    static Motivo decidir(boolean audioFiable, float confianza, boolean efectoWeb) {
        return decidir(audioFiable, confianza, efectoWeb, false);
    }

    static Motivo decidir(boolean audioFiable, float confianza, boolean efectoWeb,
                          boolean textoAbierto) {
        // the order sets the priority: unreliable audio, then web, then open text, then confidence
        if (!audioFiable) return Motivo.NO_FIABLE;
        if (efectoWeb) return Motivo.WEB;
        if (textoAbierto) return Motivo.ABIERTA;
        // a negative confidence means no data and never triggers a retry. 0.84 retries, 0.85 does
        // not
        if (confianza >= 0 && confianza < UMBRAL_CONF) return Motivo.BAJA_CONFIANZA;
        return Motivo.NINGUNO;
    }

    /** true si el texto lleva alguna palabra de ABRE_LIBRE */
    static boolean abierta(String texto) {
        if (texto == null) return false;
        // lowercasing comes first because sinTildes only maps lowercase vowels. punctuation is
        // kept, so "reserva," does not match
        for (String w : sinTildes(texto.toLowerCase(Locale.ROOT)).trim().split("\\s+")) {
            if (ABRE_LIBRE.contains(w)) return true;
        }
        return false;
    }

    /**
     * stays set until tomarPedidoWeb or olvidarPedidoWeb clears it
     */
    static void pedirWeb() { PEDIDO_WEB.set(true); }

    /** one-shot: consume y limpia la bandera */
    static boolean tomarPedidoWeb() { return PEDIDO_WEB.getAndSet(false); }

    /** descarta un pedido pendiente */
    static void olvidarPedidoWeb() { PEDIDO_WEB.set(false); }

    /** consulta la bandera sin consumirla */
    static boolean pedidoWebPendiente() { return PEDIDO_WEB.get(); }

    /** compara contenido, no letras tal cual: tildes, mayusculas, conectores, orden y
     *  repeticiones no cuentan */
    static boolean difiere(String encontrado, String libre) {
        Set<String> en = contenido(encontrado);
        Set<String> lib = contenido(libre);
        // example: "Dos cañas" and "las dos cañas dos" give the same set, so the result is false
        return !en.equals(lib);
    }

    /** palabras lexicas del turno: sin tildes, sin conectores, sin duplicados */
    static Set<String> contenido(String texto) {
        Set<String> out = new HashSet<>();
        if (texto == null) return out;
        for (String w : sinTildes(texto.toLowerCase(Locale.ROOT)).trim().split("\\s+")) {
            if (!w.isEmpty() && !VACIAS.contains(w)) out.add(w);
        }
        return out;
    }

    private static String sinTildes(String s) {
        // ñ is left as it is
        return s.replace('á', 'a').replace('é', 'e').replace('í', 'i')
                .replace('ó', 'o').replace('ú', 'u').replace('ü', 'u');
    }
}
