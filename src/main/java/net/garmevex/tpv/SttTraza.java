/*
 * Keeps a diagnostic trace of one speech-recognition turn. It records timestamps for listening
 * start, first audio, voice, partials, results and delivery, along with the latest capture
 * snapshot, a measurement block, a grammar-versus-free comparison and a rolling log of at most 80
 * events. Reporters share the instance returned by global(), and every mutator and reader is
 * synchronized on it. turno() starts a turn and pideEscuchar() starts a listening cycle, and each
 * resets its own group of fields. json() folds everything into one object, with durations computed
 * by dif(), and limpiar() wipes all state including the log.
 */
package net.garmevex.tpv;

import java.util.ArrayDeque;

import org.json.JSONArray;
import org.json.JSONObject;

final class SttTraza {

	/**
	 * Shared instance handed out by global(), so every reporter writes into the same trace.
	 */
	private static final SttTraza GLOBAL = new SttTraza();

	static SttTraza global() {

		return GLOBAL;
	}

	/**
	 * Cap on the event log: ev() drops the oldest entry as soon as an 81st is added.
	 */
	private static final int MAX = 80;

	private final ArrayDeque<JSONObject> eventos = new ArrayDeque<>();
	/**
	 * Last partial text accepted, which parcial() uses to skip consecutive repeats.
	 */
	private String ultimoParcial = null;

	private String sesion = null;
	private String turno = null;

	/**
	 * Timestamps use -1 for "not yet seen", and dif() relies on that to report -1 for any interval
	 * with a missing end.
	 */
	private long tListening = -1;
	private long tPrimerParcial = -1;
	private long tUltimoParcial = -1;
	private long tEntrega = -1;

	private String motivo = null;
	private String entregado = null;

	/**
	 * First-occurrence times, set only inside ev() when an event with the matching name is logged.
	 */
	private long tPrimerAudio = -1;
	private long tPrimeraVoz = -1;
	private long tPrimerResult = -1;
	private JSONObject medidas = null;
	private JSONObject captura = null;
	private boolean sttListo = false;

	/**
	 * Listening-cycle fields, reset by pideEscuchar() rather than turno(), so they survive a new
	 * turn id.
	 */
	private long tFinVoz = -1;
	private long tSttActivo = -1;
	private boolean vozEmpezada = false;
	private long tVozTurno = -1;

	private JSONObject libre = null;

	/**
	 * Clears per-turn timings, delivery, measurements and the free comparison. It keeps the event
	 * log, the capture snapshot and the listening-cycle fields, then logs a TURNO event at
	 * tListening.
	 */
	synchronized void turno ( String sesion, String turno, long tListening ) {

		this.sesion = sesion;
		this.turno = turno;
		this.tListening = tListening;
		tPrimerParcial = -1;
		tUltimoParcial = -1;
		tEntrega = -1;
		motivo = null;
		entregado = null;
		ultimoParcial = null;
		tPrimerAudio = -1;
		tPrimeraVoz = -1;
		tPrimerResult = -1;
		medidas = null;
		libre = null;
		ev ( tListening, "TURNO", turno );
	}

	synchronized void captura ( JSONObject retencion ) {

		captura = retencion;
	}

	/**
	 * Opens a listening cycle; tEnd becomes the reference point for tts_end_to_stt_active_ms.
	 */
	synchronized void pideEscuchar ( long tEnd ) {

		sttListo = false;
		tFinVoz = tEnd;
		tSttActivo = -1;
		vozEmpezada = false;
		tVozTurno = -1;
	}

	/**
	 * Only the first call after pideEscuchar() counts; later calls leave tVozTurno unchanged.
	 */
	synchronized void vozTurno ( long t ) {

		if ( !vozEmpezada ) {
			vozEmpezada = true;
			tVozTurno = t;
		}
	}

	synchronized boolean vozEmpezada () {

		return vozEmpezada;
	}

	synchronized long primeraVozMs () {

		return dif ( tSttActivo, tVozTurno );
	}

	synchronized void sttActivo ( long t ) {

		sttListo = true;
		tSttActivo = t;
	}

	synchronized void sttInactivo () {

		sttListo = false;
	}

	synchronized boolean sttListo () {

		return sttListo;
	}

	synchronized long finVozASttActivoMs () {

		return dif ( tFinVoz, tSttActivo );
	}

	/**
	 * Null, empty and consecutive repeated partials are dropped, so the log records only changes.
	 * For example, partials "dos", "dos", "dos cafés" log two events, and the first "dos" fixes
	 * tPrimerParcial.
	 */
	synchronized void parcial ( long t, String text ) {

		if ( text == null || text.isEmpty () ) return;
		if ( text.equals ( ultimoParcial ) ) return;
		ultimoParcial = text;
		if ( tPrimerParcial < 0 ) tPrimerParcial = t;
		tUltimoParcial = t;
		ev ( t, "PARCIAL", text );
	}

	/**
	 * Overwrites any earlier delivery in the turn, so the last call wins, unlike cierre().
	 */
	synchronized void entrega ( long t, String motivo, String text ) {

		tEntrega = t;
		this.motivo = motivo;
		entregado = text;
		ev ( t, "ENTREGA", motivo + " «" + text + "»" );
	}

	/**
	 * If a put fails, the object stays partly filled instead of aborting. Confidence is rounded to
	 * three decimals (0.87349 becomes 0.873), and a negative value is written as null.
	 */
	synchronized void libre ( long t, SttResultado r, long msGramatica, long msLibre ) {

		JSONObject o = new JSONObject ();
		try {
			o.put ( "gramatica", r.gramatica == null ? JSONObject.NULL : r.gramatica );
			o.put ( "libre", r.libre == null ? JSONObject.NULL : r.libre );
			o.put ( "confianza", r.gramaticaConf >= 0 ? Math.round ( r.gramaticaConf * 1000.0 ) / 1000.0 : JSONObject.NULL );
			o.put ( "enviado", "libre".equals ( r.via ) ? "libre" : "gramatica" );
			o.put ( "libre_motivo", r.motivo.clave == null ? JSONObject.NULL : r.motivo.clave );
			Object diff = r.difiere ();
			o.put ( "difiere", diff == null ? JSONObject.NULL : diff );
			o.put ( "ms_gramatica", msGramatica );
			o.put ( "ms_libre", msLibre );
		}
		catch ( Exception ignored ) {
		}
		libre = o;
		ev ( t, "STT_LIBRE", "enviado=" + o.optString ( "enviado" ) + " motivo=" + o.opt ( "libre_motivo" ) + " conf=" + o.opt ( "confianza" ) + " ms_g=" + msGramatica + " ms_l=" + msLibre );
	}

	/**
	 * Keeps a reason already set by entrega() or an earlier cierre(), so the first reason wins;
	 * the event is logged either way.
	 */
	synchronized void cierre ( long t, String motivo ) {

		if ( this.motivo == null ) this.motivo = motivo;
		ev ( t, "CIERRE", motivo );
	}

	/**
	 * The first PRIMER_AUDIO, PRIMERA_VOZ and RESULT events also fix their timestamps, and details
	 * longer than 240 characters are cut to 240.
	 */
	synchronized void ev ( long t, String ev, String d ) {

		if ( "PRIMER_AUDIO".equals ( ev ) && tPrimerAudio < 0 ) tPrimerAudio = t;
		if ( "PRIMERA_VOZ".equals ( ev ) && tPrimeraVoz < 0 ) tPrimeraVoz = t;
		if ( "RESULT".equals ( ev ) && tPrimerResult < 0 ) tPrimerResult = t;

		JSONObject o = new JSONObject ();
		try {
			o.put ( "t", t );
			o.put ( "ev", ev );
			if ( d != null ) o.put ( "d", d.length () > 240 ? d.substring ( 0 , 240 ) : d );
		}
		catch ( Exception ignored ) {
		}
		eventos.addLast ( o );
		while ( eventos.size () > MAX ) eventos.removeFirst ();
	}

	synchronized void medidas ( long tActivo, long audioMs, long decodMs,
			long backlog, long perdidoMs, int sueloRms, int picoRms,
			int muestreo, int fuente, String dispositivo, String via,
			String modo ) {

		JSONObject o = new JSONObject ();
		try {
			o.put ( "t_activo", tActivo );
			o.put ( "audio_ms", audioMs );
			o.put ( "decod_ms", decodMs );
			// Real-time factor to three decimals: 500 ms of decoding for 2000 ms of audio gives
			// 0.25. It is null when there was no audio, which avoids dividing by zero.
			o.put ( "rtf", audioMs > 0 ? Math.round ( decodMs * 1000.0 / audioMs ) / 1000.0 : JSONObject.NULL );
			o.put ( "backlog_max_ms", backlog );
			o.put ( "perdido_ms", perdidoMs );
			o.put ( "suelo_rms", sueloRms );
			o.put ( "pico_rms", picoRms );
			// Peak level in dBFS to one decimal, computed as 20·log10(peak/32768): a peak of 16384
			// gives -6.0. It is null for a zero peak, where the logarithm is undefined.
			o.put ( "pico_dbfs", picoRms > 0 ? Math.round ( Math.log10 ( picoRms / 32768.0 ) * 200.0 ) / 10.0 : JSONObject.NULL );
			o.put ( "muestreo", muestreo );
			o.put ( "fuente", fuente );
			o.put ( "dispositivo", dispositivo == null ? JSONObject.NULL : dispositivo );
			o.put ( "via", via == null ? JSONObject.NULL : via );
			o.put ( "modo", modo );
		}
		catch ( Exception ignored ) {
		}
		medidas = o;
		// Uses activation time as the listening start when none was set, so the first_* intervals
		// still have a base.
		if ( tListening < 0 ) tListening = tActivo;
	}

	synchronized JSONObject json () {

		JSONObject o = new JSONObject ();
		try {
			o.put ( "voice_session_id", sesion == null ? JSONObject.NULL : sesion );
			o.put ( "voice_turn_id", turno == null ? JSONObject.NULL : turno );
			o.put ( "listening_a_primer_parcial_ms", dif ( tListening, tPrimerParcial ) );
			o.put ( "ultimo_parcial_a_entrega_ms", dif ( tUltimoParcial, tEntrega ) );
			o.put ( "motivo_cierre", motivo == null ? JSONObject.NULL : motivo );
			o.put ( "entregado", entregado == null ? JSONObject.NULL : entregado );
			o.put ( "first_audio_ms", dif ( tListening, tPrimerAudio ) );
			o.put ( "first_voice_ms", dif ( tListening, tPrimeraVoz ) );
			o.put ( "first_partial_ms", dif ( tListening, tPrimerParcial ) );
			o.put ( "result_ms", dif ( tListening, tPrimerResult ) );
			o.put ( "delivered_ms", dif ( tListening, tEntrega ) );
			o.put ( "medidas", medidas == null ? JSONObject.NULL : medidas );
			o.put ( "stt_libre", libre == null ? JSONObject.NULL : libre );
			o.put ( "stt_ready", sttListo );
			o.put ( "voice_started", vozEmpezada );
			o.put ( "voice_started_ms", dif ( tSttActivo, tVozTurno ) );
			o.put ( "tts_end_to_stt_active_ms", dif ( tFinVoz, tSttActivo ) );
			// Capture fields default to CLOSED, 0 and false when no snapshot was recorded or a key
			// is missing.
			o.put ( "capture_state", captura == null ? "CLOSED" : captura.optString ( "capture_state", "CLOSED" ) );
			o.put ( "capture_generation", captura == null ? 0 : captura.optInt ( "capture_generation", 0 ) );
			o.put ( "turn_generation", captura == null ? 0 : captura.optInt ( "turn_generation", 0 ) );
			o.put ( "prepared_reused", captura != null && captura.optBoolean ( "prepared_reused", false ) );
			o.put ( "captura", captura == null ? JSONObject.NULL : captura );
			JSONArray a = new JSONArray ();
			for ( JSONObject ev : eventos ) a.put ( ev );
			o.put ( "eventos", a );
		}
		catch ( Exception ignored ) {
		}
		return o;
	}

	synchronized void limpiar () {

		eventos.clear ();
		ultimoParcial = null;
		sesion = null;
		turno = null;
		tListening = -1;
		tPrimerParcial = -1;
		tUltimoParcial = -1;
		tEntrega = -1;
		motivo = null;
		entregado = null;
		tPrimerAudio = -1;
		tPrimeraVoz = -1;
		tPrimerResult = -1;
		medidas = null;
		captura = null;
		sttListo = false;
		tFinVoz = -1;
		tSttActivo = -1;
		vozEmpezada = false;
		tVozTurno = -1;
		libre = null;
	}

	/**
	 * Returns b - a, or -1 when either time is unset; for example, dif(1000, 1350) is 350 and
	 * dif(-1, 1350) is -1.
	 */
	private static long dif ( long a, long b ) {

		return ( a < 0 || b < 0 ) ? -1 : b - a;
	}
}
