/*
 * Text and identifier helpers: limpiar() strips tags and control characters into one capped line,
 * idWeb() accepts only short web-prefixed ids made of plain characters, and the es* checks test
 * prefixes.
 */
package net.garmevex.tpv;

final class TextoTts {

	static final int MAX = 200;

	static final String NATIVO = "ari_native_";

	static final String WEB = "web-";

	private TextoTts () {

	}

	static String limpiar ( String entrada ) {

		if ( entrada == null ) return null;
		String t = entrada.replaceAll ( "<[^>]*>" , " " );
		t = t.replaceAll ( "[\\p{Cc}\\p{Cf}]" , " " );
		t = t.replaceAll ( "\\s+" , " " ).trim ();
		if ( t.isEmpty () ) return null;
		// Over 200 characters, the text is cut at the last space when that space lies past
		// character 100, otherwise hard at 200.
		if ( t.length () > MAX ) {

			String tope = t.substring ( 0 , MAX );
			int corte = tope.lastIndexOf ( ' ' );
			if ( corte > MAX / 2 ) tope = tope.substring ( 0 , corte );

			t = tope.trim ();
		}
		return t;
	}

	static String idWeb ( String id ) {

		if ( id == null ) return null;
		String s = id.trim ();

		if ( !s.startsWith ( WEB ) || s.length () > 64 ) return null;
		if ( !s.matches ( "[A-Za-z0-9._:-]+" ) ) return null;
		return s;
	}

	static boolean esWeb ( String id ) {

		return id != null && id.startsWith ( WEB );
	}

	static boolean esNativo ( String id ) {

		return id != null && id.startsWith ( NATIVO );
	}
}
