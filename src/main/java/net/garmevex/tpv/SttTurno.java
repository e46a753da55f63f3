/*
 * Decides, one recognizer callback at a time, when a spoken turn ends and which text it delivers.
 * A turn starts PREPARADO or ACTIVO and takes partials, results and a final result. Each callback
 * returns an Accion telling the caller to schedule or cancel a delayed close, deliver, report no
 * speech, or ask for a free transcription. Regla picks the policy: DEMO10 delivers on the first
 * non-empty result, V2 schedules a close after each result, and V3 waits only when
 * SttGramatica.colgante accepts the text and may route through ESPERANDO_LIBRE, answered via
 * libre(). Once CERRADO, the callbacks return IGNORAR or NADA and change nothing.
 */
package net.garmevex.tpv;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SttTurno {

	static final long GRACIA_MS = 700L;

	enum Fase {
		PREPARADO, ACTIVO, ESPERANDO_LIBRE, CERRADO
	}

	enum Regla {
		DEMO10, V2, V3
	}

	enum Accion {
		NADA, IGNORAR, PROGRAMAR_CIERRE, CANCELAR_CIERRE, ENTREGAR, SIN_HABLA, PEDIR_LIBRE
	}

	private final Regla regla;
	/**
	 * True only for V3 with the context flag, so the two-argument constructor never makes a
	 * contextual turn.
	 */
	private final boolean contextual;
	private Fase fase;
	/**
	 * Non-empty result texts in arrival order; texto() joins them with single spaces.
	 */
	private final List<String> segmentos = new ArrayList<> ();
	/**
	 * Set when a close is scheduled; a later non-empty partial clears it, and venceGracia() acts
	 * only while it stays set.
	 */
	private boolean cierrePendiente = false;
	private String entregado = null;
	private String via = null;
	/**
	 * Lowest word confidence across accepted results, or -1 until some result carries one.
	 */
	private float confMin = -1f;

	private boolean pedidoWeb = false;
	private boolean libreOpcional = false;
	/**
	 * Reason saved by cerrarFiable(), used to close once an optional free transcription arrives.
	 */
	private String motivoPendiente = null;
	private String gramaticaTexto = null;
	private String libreTexto = null;
	private SttLibre.Motivo motivoLibre = SttLibre.Motivo.NINGUNO;

	/**
	 * Timings read directly by callers; -1 means not yet reached.
	 */
	long tActivo = -1;
	long tPrimerParcial = -1;
	long tUltimoParcial = -1;
	long tUltimoResult = -1;
	long tCierre = -1;
	String motivoCierre = null;

	SttTurno ( boolean ctx, boolean preparado ) {
		this ( ctx ? Regla.V2 : Regla.DEMO10, false, preparado );
	}

	SttTurno ( Regla regla, boolean ctx, boolean preparado ) {
		this.regla = regla;
		this.contextual = ctx && regla == Regla.V3;
		this.fase = preparado ? Fase.PREPARADO : Fase.ACTIVO;
	}

	Fase fase () {
		return fase;
	}

	Regla regla () {
		return regla;
	}

	boolean contextual () {
		return contextual;
	}

	String via () {
		return via;
	}

	void pedirLibreWeb () {
		pedidoWeb = true;
	}

	float confianzaMin () {
		return confMin;
	}

	String gramaticaTexto () {
		return gramaticaTexto;
	}

	String libreTexto () {
		return libreTexto;
	}

	SttLibre.Motivo motivoLibre () {
		return motivoLibre;
	}

	boolean libreOpcional () {
		return libreOpcional;
	}

	/**
	 * Moves a prepared turn to ACTIVO; for a turn created active, it only records the first
	 * activation time.
	 */
	void activar ( long t ) {

		if ( fase == Fase.PREPARADO ) {
			fase = Fase.ACTIVO;
			tActivo = t;
		} else if ( fase == Fase.ACTIVO && tActivo < 0 ) tActivo = t;
	}

	/**
	 * A non-empty partial means speech resumed, so any pending close is cancelled; empty partials
	 * change nothing.
	 */
	Accion parcial ( String json, long t ) {

		if ( fase != Fase.ACTIVO ) return Accion.IGNORAR;
		String text = campo ( json , "partial" );
		if ( text.isEmpty () ) return Accion.NADA;
		if ( tPrimerParcial < 0 ) tPrimerParcial = t;
		tUltimoParcial = t;
		if ( cierrePendiente ) {
			cierrePendiente = false;
			return Accion.CANCELAR_CIERRE;
		}
		return Accion.NADA;
	}

	/**
	 * Every call in ACTIVO updates tUltimoResult, even for empty text, but nothing is decided
	 * until some segment exists. Under V3, contextual text that SttGramatica.fiable rejects goes
	 * to a free request before the dangling check.
	 */
	Accion resultado ( String json, long t ) {

		if ( fase != Fase.ACTIVO ) return Accion.IGNORAR;
		String text = campo ( json , "text" );
		tUltimoResult = t;
		if ( !text.isEmpty () ) {
			segmentos.add ( text );
			anotarConfianza ( json );
		}
		if ( segmentos.isEmpty () ) return Accion.NADA;

		switch ( regla ) {
			case DEMO10:
				return cerrar ( t , "result" , "libre" );
			case V2:
				cierrePendiente = true;
				return Accion.PROGRAMAR_CIERRE;
			default:
				String acumulado = texto ();
				if ( contextual && !SttGramatica.fiable ( acumulado ) ) return pedirLibre ( t );
				if ( SttGramatica.colgante ( acumulado ) ) {
					cierrePendiente = true;
					return Accion.PROGRAMAR_CIERRE;
				}
				return cerrarFiable ( t , "result" );
		}
	}

	/**
	 * The final result always ends the wait. With no segments it reports SIN_HABLA; otherwise it
	 * delivers or asks for a free transcription.
	 */
	Accion finalResult ( String json, long t ) {

		if ( fase != Fase.ACTIVO ) return Accion.IGNORAR;
		String text = campo ( json , "text" );
		if ( !text.isEmpty () ) {
			segmentos.add ( text );
			anotarConfianza ( json );
		}
		if ( segmentos.isEmpty () ) {
			fase = Fase.CERRADO;
			tCierre = t;
			motivoCierre = "final_vacio";
			return Accion.SIN_HABLA;
		}
		if ( contextual && !SttGramatica.fiable ( texto () ) ) return pedirLibre ( t );
		return cerrarFiable ( t , "final" );
	}

	/**
	 * Grace expiry does nothing unless a close is still pending, since a later partial may have
	 * cancelled it.
	 */
	Accion venceGracia ( long t ) {

		if ( fase != Fase.ACTIVO || !cierrePendiente ) return Accion.NADA;
		if ( contextual && !SttGramatica.fiable ( texto () ) ) return pedirLibre ( t );
		return cerrarFiable ( t , "gracia" );
	}

	/**
	 * Adds any last text carried by the expiry, then closes the same way tope() does.
	 */
	Accion alVencer ( String json, long t ) {

		if ( fase != Fase.ACTIVO ) return Accion.NADA;
		String text = campo ( json , "text" );
		if ( !text.isEmpty () ) {
			segmentos.add ( text );
			anotarConfianza ( json );
		}
		return tope ( t );
	}

	Accion tope ( long t ) {

		if ( fase != Fase.ACTIVO ) return Accion.NADA;
		if ( segmentos.isEmpty () ) {
			fase = Fase.CERRADO;
			tCierre = t;
			motivoCierre = "tope_sin_habla";
			return Accion.SIN_HABLA;
		}
		if ( contextual && !SttGramatica.fiable ( texto () ) ) return pedirLibre ( t );
		return cerrarFiable ( t , "tope" );
	}

	/**
	 * Answer to PEDIR_LIBRE. When optional, the grammar text is delivered with via "ctx" and the
	 * free text is kept only for comparison. Otherwise, an empty answer ends with no speech and a
	 * non-empty one becomes the delivered text with via "libre".
	 */
	Accion libre ( String transcripcion, long t ) {

		if ( fase != Fase.ESPERANDO_LIBRE ) return Accion.NADA;
		String libre = transcripcion == null ? "" : transcripcion.trim ();
		if ( libreOpcional ) {
			libreTexto = libre.isEmpty () ? null : SttGramatica.normalizar ( libre );
			fase = Fase.CERRADO;
			tCierre = t;
			motivoCierre = motivoPendiente;
			via = "ctx";
			entregado = gramaticaTexto;
			return Accion.ENTREGAR;
		}
		if ( libre.isEmpty () ) {
			fase = Fase.CERRADO;
			tCierre = t;
			motivoCierre = "libre_vacio";
			return Accion.SIN_HABLA;
		}
		fase = Fase.CERRADO;
		tCierre = t;
		motivoCierre = "libre";
		via = "libre";
		entregado = SttGramatica.normalizar ( libre );
		libreTexto = entregado;
		return Accion.ENTREGAR;
	}

	/**
	 * Closes without delivering anything, and leaves an earlier close untouched.
	 */
	void abortar ( long t, String argumento ) {

		if ( fase == Fase.CERRADO ) return;
		fase = Fase.CERRADO;
		tCierre = t;
		motivoCierre = "abortado:" + argumento;
	}

	String entregado () {
		return entregado;
	}

	String texto () {

		StringBuilder s = new StringBuilder ();
		for ( String c : segmentos ) {
			if ( s.length () > 0 ) s.append ( ' ' );
			s.append ( c );
		}
		return s.toString ();
	}

	/**
	 * Mandatory request: with libreOpcional false, libre() delivers the free text instead of the
	 * grammar text.
	 */
	private Accion pedirLibre ( long t ) {

		fase = Fase.ESPERANDO_LIBRE;
		cierrePendiente = false;
		motivoCierre = "pide_libre";
		gramaticaTexto = SttGramatica.normalizar ( texto () );
		motivoLibre = SttLibre.Motivo.NO_FIABLE;
		libreOpcional = false;
		return Accion.PEDIR_LIBRE;
	}

	/**
	 * Non-contextual turns deliver at once. Contextual ones ask SttLibre.decidir, then either
	 * deliver with via "ctx" or wait for an optional free transcription.
	 */
	private Accion cerrarFiable ( long t , String argumento ) {

		if ( !contextual ) return cerrar ( t , argumento , "libre" );
		SttLibre.Motivo m = SttLibre.decidir ( true , confMin , pedidoWeb ,
				SttLibre.abierta ( texto () ) );
		if ( m == SttLibre.Motivo.NINGUNO ) return cerrar ( t , argumento , "ctx" );
		if ( fase == Fase.CERRADO ) return Accion.NADA;

		fase = Fase.ESPERANDO_LIBRE;
		cierrePendiente = false;
		motivoPendiente = argumento;
		motivoCierre = "pide_libre";
		gramaticaTexto = SttGramatica.normalizar ( texto () );
		motivoLibre = m;
		libreOpcional = true;
		return Accion.PEDIR_LIBRE;
	}

	private void anotarConfianza ( String json ) {

		float c = confianzaMinima ( json );
		if ( c < 0f ) return;
		confMin = confMin < 0f ? c : Math.min ( confMin , c );
	}

	/**
	 * Compact log form with the text and the confidence to three decimals, or the raw JSON when no
	 * confidence exists.
	 */
	static String resumenResult ( String json ) {

		float conf = confianzaMinima ( json );
		if ( conf < 0f ) return json;
		JSONObject resumen = new JSONObject ();
		try {
			resumen.put ( "text" , campo ( json , "text" ) );
			resumen.put ( "conf" , Math.round ( conf * 1000.0 ) / 1000.0 );
			return resumen.toString ();
		} catch ( Exception ignored ) {
			return json;
		}
	}

	/**
	 * Minimum word confidence in the "result" array, clamped to [0,1]. Returns -1 for null or
	 * unparsable JSON, or when no word has a usable conf. Example: confs 0.92, 1.3 and 0.41 give
	 * 0.41, while a single 1.3 gives 1.0.
	 */
	static float confianzaMinima ( String json ) {

		if ( json == null ) return -1f;
		try {
			JSONArray palabras = new JSONObject ( json ).optJSONArray ( "result" );
			if ( palabras == null || palabras.length () == 0 ) return -1f;
			double min = Double.MAX_VALUE;
			for ( int i = 0 ; i < palabras.length () ; i++ ) {
				JSONObject o = palabras.optJSONObject ( i );
				if ( o == null || !o.has ( "conf" ) ) continue;
				double c = o.optDouble ( "conf" , Double.NaN );
				if ( !Double.isNaN ( c ) && c < min ) min = c;
			}
			if ( min == Double.MAX_VALUE ) return -1f;
			return (float) Math.max ( 0.0 , Math.min ( 1.0 , min ) );
		} catch ( Exception ignored ) {
			return -1f;
		}
	}

	private Accion cerrar ( long t, String motivo, String via ) {

		if ( fase == Fase.CERRADO ) return Accion.NADA;
		fase = Fase.CERRADO;
		cierrePendiente = false;
		tCierre = t;
		motivoCierre = motivo;
		this.via = via;
		// Only V3 normalizes the delivered text; DEMO10 and V2 deliver the joined segments as they
		// came.
		entregado = regla == Regla.V3 ? SttGramatica.normalizar ( texto () ) : texto ();
		if ( contextual ) gramaticaTexto = entregado;
		return Accion.ENTREGAR;
	}

	/**
	 * A missing field, null input or bad JSON all yield "", so callers only need to test
	 * isEmpty().
	 */
	static String campo ( String json, String nombre ) {

		if ( json == null ) return "";
		try {
			String v = new JSONObject ( json ).optString ( nombre , "" );
			return v == null ? "" : v.trim ();
		} catch ( Exception ignored ) {
			return "";
		}
	}
}
