/*
 * Builds the speech recognizer's grammar as a JSON array of phrases, and keeps one process-wide
 * installed context together with its owner and the current generation. The three static fields
 * are written only under the class lock; an instance may install or release the context only while
 * its generation is current and, for release, only if it owns it. Templates and their vocabulary
 * are built lazily once and cached as unmodifiable collections, and every JSON build starts from
 * them. fiable and colgante judge recognized text against that vocabulary, and normalizar rewrites
 * it before matching.
 */
package net.garmevex.tpv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

/**
 * La gramática del reconocedor de voz: las frases de órdenes, el vocabulario
 * que se considera fiable, el relleno que se añade para absorber el resto del
 * habla, y el contexto instalado con su dueño y generación.
 */
final class SttGramatica {

    /**
     * Volatile so contexto() can read it without taking the class lock; every write happens inside
     * a synchronized method together with dueno.
     */
    private static volatile SttContexto contexto = null;
    /**
     * Compared by identity; null means the context has no owner, as after instalar or
     * liberarSiDueno.
     */
    private static Object dueno = null;
    /**
     * Starts at 0, so the first generation claimed (1 or more) immediately becomes current.
     */
    private static int generacionVigente = 0;

    private SttGramatica() { }

    /** Instala un contexto sin dueño. */
    static synchronized void instalar(SttContexto nuevo) {
        // Clearing the owner means contextoDe with any non-null owner now returns null, and no
        // owner's liberarSiDueno can remove this context.
        contexto = nuevo;
        dueno = null;
    }

    /** La generación vigente solo avanza. */
    static synchronized void reclamar(int generacion) {
        // Monotonic: with the current generation at 5, reclamar(3) leaves it at 5, so an older
        // instance can never take the grammar back.
        if (generacion > generacionVigente) generacionVigente = generacion;
    }

    static synchronized int generacionVigente() {
        return generacionVigente;
    }

    static synchronized boolean instalarSiVigente(SttContexto nuevo, Object solicitante, int generacion) {
        // Exact match only: once a newer generation is claimed, older callers get false and the
        // installed context and owner stay as they were.
        if (generacion != generacionVigente) return false;
        contexto = nuevo;
        dueno = solicitante;
        return true;
    }

    /**
     * Unsynchronized read of the volatile field; the value may change right after and says nothing
     * about who owns it.
     */
    static SttContexto contexto() {
        return contexto;
    }

    /** Consulta del dueño: un solicitante que no es el dueño recibe null. */
    static synchronized SttContexto contextoDe(Object candidato) {
        // Identity comparison, so only the exact owner object sees the context; everyone else gets
        // null.
        return dueno == candidato ? contexto : null;
    }

    static synchronized boolean esDueno(Object candidato) {
        return dueno == candidato;
    }

    /** Suelta el contexto solo si el solicitante es su dueño. */
    static synchronized boolean liberarSiDueno(Object candidato) {
        // A caller that lost ownership, including a second release, returns false without touching
        // the current context; a null candidate matches only an ownerless state.
        if (dueno != candidato) return false;
        contexto = null;
        dueno = null;
        return true;
    }

    /**
     * Each table word yields seven phrases in plantillas(), such as "mesa tres" or "la tres paga".
     */
    static final String[] MESAS = {
        "uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve", "diez",
        "once", "doce", "trece", "catorce", "quince", "dieciséis", "diecisiete", "dieciocho", "diecinueve",
        "veinte", "veintiuno", "veintidós", "veintitrés", "veinticuatro", "veinticinco",
        "veintiséis", "veintisiete", "veintiocho", "veintinueve", "treinta"
    };
    /**
     * Crossed with every product in plantillas(), so each quantity and product pair gives five
     * phrases, such as "ponme dos cañas".
     */
    static final String[] CANTIDADES = { "un", "una", "uno", "dos", "tres", "cuatro", "cinco", "seis" };
    static final int MAX_FIJAS = 2500;
    static final String[] PRODUCTOS = {
        "caña", "cañas", "café", "cafés", "cortado", "cortados", "agua", "aguas",
        "cerveza", "cervezas", "vino", "vinos", "tinto", "blanco",
        "ración", "raciones", "pulpo", "tortilla", "croquetas", "refresco", "refrescos",
        "zumo", "zumos", "tapa", "tapas", "bocadillo", "bocadillos", "bravas", "calamares",
        "ensalada", "flan", "tarta", "helado", "botella", "copa", "copas", "tercio", "clara"
    };
    static final String[] OTRAS = {
        "dime el total", "dime su total", "cuánto es", "cuánto va"
    };
    static final String[] PIEZAS = { "mete", "y", "sale", "saca", "lista", "unos", "unas", "media" };
    static final String[] CORREGIR = {
        "quita", "quítame", "quitar", "elimina", "eliminar", "borra", "borrar", "retira", "retirar",
        "anula", "anular", "cambia", "cambiar", "por", "deja",
        "sobra", "sobran", "menos", "solo", "sólo", "solamente", "nada más", "nada",
        "más", "que", "es", "son", "era", "eran", "que sea", "que sean",
        "mejor", "no", "todas", "todos", "la", "las", "el", "los"
    };
    static final String[] ENVIAR = {
        "envía", "envíalo", "manda", "mándalo", "marcha", "sácalo", "dale",
        "que salga", "a cocina", "pa cocina", "para"
    };
    static final String[] CONTESTAR = { "sí", "vale", "venga", "espera" };

    static final String[] CONEXION = { "del", "ni", "apunta", "terraza", "perdona", "listo", "cosa", "mismo" };
    // Adjetivos de tamaño y punto que acompañan a la cantidad o al plato.
    static final String[] FORMATO_MODIFICADOR = {
        "pequeña", "pequeñas", "grandes", "entera", "al", "punto", "al punto", "hecho", "hecha", "hechas", "extra"
    };
    static final String[] COBRAR = { "cobra", "cobrar", "paga", "pagan", "pagar", "con tarjeta",
                                     "en efectivo", "en metálico", "tarjeta", "efectivo", "metálico" };
    // Cualificadores que no son productos del catálogo pero entran como frases.
    static final String[] MODIFICADOR_COMUN = {
        "frío", "fría", "fríos", "frías", "muy frío", "muy fría", "del tiempo",
        "templado", "templada", "caliente", "muy caliente", "hielo", "con hielo",
        "sin hielo", "limón", "con limón", "con leche", "leche", "lactosa",
        "sin lactosa", "avena", "soja", "descafeinado", "largo", "larga",
        "corto", "corta", "doble", "manchado", "poco hecha", "poco hecho",
        "muy hecha", "muy hecho", "guarnición", "sin gas", "con gas"
    };
    /** Bebidas comunes en formato "singular|plural|artículo" (plural vacío si no lo hay). */
    static final String[] BEBIDA_COMUN = {
        "combinado|combinados|un", "gin tonic||un", "gin||un", "tonic||un",
        "whisky||un", "ron||un", "tónica|tónicas|una",
        "manzanilla|manzanillas|una", "poleo||un", "descafeinado||un"
    };
    /**
     * Expands each drink entry into spoken forms: "tónica|tónicas|una" gives "tónica", "una
     * tónica", "tónicas" and "dos tónicas", while "gin tonic||un" gives only "gin tonic" and "un
     * gin tonic".
     */
    static List<String> frasesBebidaComun() {
        List<String> f = new ArrayList<>();
        for (String b : BEBIDA_COMUN) {
            // The limit of -1 keeps every field, empty ones included, so p[2] is always the
            // article and an empty p[1] means there is no plural.
            String[] p = b.split("\\|", -1); // [singular, plural(""=no), artículo]
            f.add(p[0]);
            f.add(p[2] + " " + p[0]);
            if (!p[1].isEmpty()) {
                f.add(p[1]);
                f.add("dos " + p[1]);
            }
        }
        return f;
    }
    // Palabras de reservas: nombre, contacto, personas, fecha y hora.
    static final String[] RESERVA = (
        "reserva reservar reservas reservado reservada reservamos reservo " +
        "nombre apellido apellidos llamo llama teléfono móvil número contacto " +
        "personas persona comensales " +
        "mañana pasado tarde noche mediodía hoy " +
        "esta este próximo próxima que viene " +
        "lunes martes miércoles jueves viernes sábado domingo " +
        "enero febrero marzo abril mayo junio julio agosto septiembre setiembre octubre noviembre diciembre " +
        "cuarto punto media las a de la y menos"
    ).split(" ");
    /**
     * Added whole to every grammar regardless of vocabulary; repeats of template words collapse in
     * the LinkedHashSet.
     */
    static final String[] NUMEROS_SUELTOS = {
        "cero","uno","dos","tres","cuatro","cinco","seis","siete","ocho","nueve","diez",
        "once","doce","trece","catorce","quince","dieciséis","diecisiete","dieciocho","diecinueve",
        "veinte","veintiuno","veintidós","veintitrés","veinticuatro","veinticinco","veintiséis","veintisiete","veintiocho","veintinueve","treinta"
    };
    /**
     * Unlike the loose numbers, these enter only as filler and only when they are not already in
     * the vocabulary.
     */
    static final String[] NUMEROS_RELLENO = (
        "cuarenta cincuenta sesenta setenta ochenta noventa cien ciento " +
        "doscientos trescientos cuatrocientos quinientos seiscientos setecientos ochocientos novecientos"
    ).split(" ");
    // Habla común que no son órdenes: absorbe lo que no encaja en las plantillas.
    static final String[] RELLENO = (
        "qué que hay hoy de postre cliente se ha ido está es son era fue ser estar " +
        "tiene tengo tienes hace hacer muy bien mal bueno buena buenas buenos días tardes noches " +
        "hola adiós gracias perdón sí no vale vamos venga ya ahora luego después antes " +
        "aquí allí ahí eso esto esta este ese esa lo le les me te nos os " +
        "mi tu su sus porque pero como cuando donde cuánto cuánta cuál quién cómo dónde " +
        "por para en con sin sobre entre hasta desde " +
        "yo tú él ella nosotros vosotros ellos usted ustedes " +
        "algo nada todo todos todas mucho poco otro otra más menos " +
        "puede puedo quiero quiere quieres " +
        "dame dime traer trae llevar lleva mira oye espera espere un momento " +
        "gente señor señora chico chica amigo casa trabajo " +
        "tiempo día noche semana hora minutos rato vez veces " +
        "comida cena almuerzo desayuno plato postres carta menú " +
        "precio dinero tarjeta efectivo baño calor frío rico rica caro barato " +
        "grande pequeño nuevo viejo primero segundo último igual " +
        "también tampoco siempre nunca creo sé saber ver visto " +
        "dicho decir hablar llamar esperar pagar comer beber tomar pedir salir entrar " +
        "venir ir cuenta han he has hemos estado sido había " +
        "déjame quítale déjalo olvídalo cancela medias descuento invito invita " +
        "nombre empresa factura billetes pagamos pague cobro pago rápido prisa"
    ).split(" ");
    // Consultas de existencias y alérgenos.
    static final String[] CONSULTA = (
        "stock existencias quedan queda quedaban agotado agotada agotados agotadas " +
        "acabado acabada acabados acabadas acabó terminado terminada " +
        "alérgenos gluten celíacos celíaca apta apto marisco moluscos huevo frutos secos " +
        "lleva llevan tiene tienen viene vienen llega llegan"
    ).split(" ");

    /**
     * Built once under the class lock and then shared; callers get an unmodifiable list.
     */
    private static List<String> plantillas;
    // Todas las palabras que aparecen en las plantillas de órdenes.
    private static Set<String> vocabOrdenes;

    /**
     * Splits every template on single spaces, so multi-word phrases such as "nada más" contribute
     * "nada" and "más" separately.
     */
    static synchronized Set<String> vocabOrdenes() {
        if (vocabOrdenes == null) {
            Set<String> vocabTmp = new HashSet<>();
            for (String f : plantillas()) vocabTmp.addAll(Arrays.asList(f.split(" ")));
            vocabOrdenes = Collections.unmodifiableSet(vocabTmp);
        }
        return vocabOrdenes;
    }

    // Plantillas de órdenes: mesas, productos con cantidad y las frases sueltas.
    static synchronized List<String> plantillas() {
        // Later calls return the cached list, so changes to the arrays after the first call never
        // reach the grammar.
        if (plantillas != null) return plantillas;
        // LinkedHashSet: deduplica las frases repetidas entre listas.
        Set<String> f = new LinkedHashSet<>();
        for (String m : MESAS) {
            f.add("abre la mesa " + m);
            f.add("abre mesa " + m);
            f.add("abrir la mesa " + m);
            f.add("mesa " + m);
            f.add("abre la " + m);
            f.add("cobra la " + m);
            f.add("la " + m + " paga");
        }
        for (String p : PRODUCTOS)
            for (String c : CANTIDADES) {
                f.add("añade " + c + " " + p);
                f.add("pon " + c + " " + p);
                f.add("ponme " + c + " " + p);
                f.add("mete " + c + " " + p);
                f.add(c + " " + p);
            }
        // Products also stand alone, without quantity or verb.
        f.addAll(Arrays.asList(PRODUCTOS));
        f.addAll(Arrays.asList(OTRAS));
        f.addAll(Arrays.asList(PIEZAS));
        f.addAll(Arrays.asList(CORREGIR));
        f.addAll(Arrays.asList(ENVIAR));
        f.addAll(Arrays.asList(CONTESTAR));
        f.addAll(Arrays.asList(CONEXION));
        f.addAll(Arrays.asList(FORMATO_MODIFICADOR));
        f.addAll(Arrays.asList(COBRAR));
        f.addAll(Arrays.asList(MODIFICADOR_COMUN));
        f.addAll(frasesBebidaComun());
        List<String> listaOrdenada = new ArrayList<>(f);
        // Sorting after deduplication gives the same order on every run, so the fixed JSON is
        // identical from one build to the next.
        Collections.sort(listaOrdenada); // orden estable → json determinista
        return plantillas = Collections.unmodifiableList(listaOrdenada);
    }

    /** La gramática fija, sin contexto, en JSON. */
    static String json() {
        // A fresh copy of the templates is passed because json(frases, vocab) starts from its own
        // set anyway and the cached list is unmodifiable.
        return json(new LinkedHashSet<>(plantillas()), vocabOrdenes());
    }

    // Las frases van enteras; el relleno solo con palabras que no sean ya del
    // vocabulario de órdenes. Cierra con "[unk]".
    private static String json(LinkedHashSet<String> frases, Set<String> vocab) {
        // Order is kept: templates first, then loose numbers, then each filler list in turn, each
        // word appearing once.
        LinkedHashSet<String> todas = new LinkedHashSet<>(frases);
        todas.addAll(Arrays.asList(NUMEROS_SUELTOS));
        // Filler skips words already in the vocabulary, so "hola" is added but "que", already a
        // template word, is not added again.
        for (String w : RELLENO) if (!vocab.contains(w)) todas.add(w);
        for (String w : RESERVA) if (!vocab.contains(w)) todas.add(w);
        for (String w : CONSULTA) if (!vocab.contains(w)) todas.add(w);
        for (String w : NUMEROS_RELLENO) if (!vocab.contains(w)) todas.add(w);
        JSONArray array = new JSONArray();
        for (String s : todas) array.put(s);
        // "[unk]" always goes last, after all phrases and filler.
        array.put("[unk]");
        return array.toString();
    }

    /** La gramática fija más las plantillas del contexto, en JSON. */
    static String json(SttContexto contexto) {
        // Without a context this is exactly the fixed grammar.
        if (contexto == null) return json();
        LinkedHashSet<String> frases = new LinkedHashSet<>(plantillas());
        // Context templates go after the fixed ones; any that repeat a fixed phrase are dropped by
        // the set.
        frases.addAll(contexto.plantillas());
        // The context's words count as vocabulary here, so they are not added a second time as
        // filler.
        return json(frases, vocabActual(contexto));
    }

    private static Set<String> vocabActual(SttContexto contexto) {
        // Copies before adding because the cached vocabulary is unmodifiable and shared.
        if (contexto == null) return vocabOrdenes();
        Set<String> vocab = new HashSet<>(vocabOrdenes());
        vocab.addAll(contexto.vocab());
        return vocab;
    }

    /**
     * Accepts only text of two or more words, all known: "pon dos cañas" is true, "mesa" alone is
     * false for being one word, and "dos cañas hola" is false because "hola" is only filler.
     */
    static boolean fiable(String texto) {
        if (texto == null) return false;
        String s = texto.trim();
        if (s.isEmpty() || s.contains("[unk]")) return false;
        String[] ws = s.split("\\s+"); // al menos dos palabras, todas del vocabulario
        if (ws.length < 2) return false;
        // Uses whatever context is installed, whoever owns it, read once without the lock.
        SttContexto contexto = contexto();
        Set<String> vocab = vocabOrdenes();
        for (String w : ws)
            if (!vocab.contains(w) && (contexto == null || !contexto.vocab().contains(w))) return false;
        return true;
    }

    // Una frase que termina en una palabra colgante está incompleta.
    static boolean colgante(String t) {
        if (t == null) return false;
        String s = t.trim();
        if (s.isEmpty()) return false;
        String[] ws = s.split("\\s+");
        // Only the last word counts: "abre la" ends in "la" and is incomplete, "abre la mesa tres"
        // is not.
        return COLGANTES.contains(ws[ws.length - 1]);
    }

    // Palabras tras las que una orden no puede terminar.
    static final Set<String> COLGANTES = new HashSet<>(Arrays.asList(
        "abre", "abrir", "mesa", "la", "el", "los", "las", "un", "una", "unos", "unas",
        "añade", "pon", "ponme", "mete", "sale", "saca", "lista", "dime",
        "a", "al", "de", "del", "y", "con", "sin", "su", "cuánto",
        "par", "media",
        "quita", "quítame", "quitar", "elimina", "borra", "retira", "anula", "cambia",
        "deja", "sobra", "sobran", "por", "que", "sea", "sean", "todas", "todos", "para",
        "pa", "en", "vez", "lugar", "del", "ni", "apunta", "terraza", "extra",
        "cobra", "cobrar", "paga", "pagan", "pagar",
        "reservar", "teléfono", "móvil", "número"
    ));

    static String normalizar(String s) {
        if (s == null) return "";
        // The padding spaces let " su total " match at the edges, so "dime su total" becomes "dime
        // subtotal" while words that merely contain those letters stay as they are; null becomes
        // "".
        return (" " + s.trim() + " ").replace(" su total ", " subtotal ").trim();
    }
}
