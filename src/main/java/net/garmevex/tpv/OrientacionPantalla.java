package net.garmevex.tpv;

import android.view.Surface;

/**
 * Decide si esta pantalla muestra A.R.I. apaisada o vertical.
 */
public final class OrientacionPantalla {

    /** Menor lado disponible desde el que se trata la app como tablet. */
    public static final int LADO_CORTO_MIN_DP = 600;

    /** Diagonal (pulgadas) desde la que se trata la pantalla como tablet. */
    public static final double DIAGONAL_MIN_PULGADAS = 7.5d;

    private OrientacionPantalla() {
    }

    /**
     * Diagonal aproximada en pulgadas desde píxeles físicos y dpi por
     * eje. Devuelve {@code 0} si no hay datos válidos.
     */
    public static double diagonalPulgadas(int ancho, int alto, float xdpi, float ydpi) {
        // Written negated so NaN dpi is rejected too. A result of 0 never reaches
        // DIAGONAL_MIN_PULGADAS.
        if (!(xdpi > 0f && ydpi > 0f)) return 0d;
        // Example: 1280x800 px at 160 dpi on both axes is 8 x 5 in, giving sqrt(64+25) ≈ 9.43 in.
        return Math.sqrt(Math.pow(ancho / xdpi, 2) + Math.pow(alto / ydpi, 2));
    }

    /**
     * {@code true} si la geometría natural del panel (sin rotar) ya es
     * apaisada.
     */
    public static boolean naturalApaisada(int ancho, int alto, int rotacion) {
        // At 90 or 270 degrees the reported sizes are swapped relative to the panel's natural
        // orientation. For example, 800x1280 at ROTATION_90 is a natural 1280x800, so apaisada.
        boolean ejesCambiados = rotacion == Surface.ROTATION_90
                || rotacion == Surface.ROTATION_270;
        int naturalAncho = ejesCambiados ? alto : ancho;
        int naturalAlto = ejesCambiados ? ancho : alto;
        return naturalAncho > naturalAlto;
    }

    /**
     * @param ancho       ancho en píxeles del display.
     * @param alto        alto en píxeles del display.
     * @param rotacion    rotación actual del display.
     * @param xdpi        dpi en el eje X; {@code <= 0} si no hay.
     * @param ydpi        dpi en el eje Y; {@code <= 0} si no hay.
     * @param anchoDpDisp lado disponible del display en dp.
     */
    public static boolean horizontal(
            int ancho, int alto, int rotacion, float xdpi, float ydpi, int anchoDpDisp
    ) {
        // Any one criterion is enough: natural landscape panel, at least 600 dp available, or a
        // diagonal of at least 7.5 in.
        return naturalApaisada(ancho, alto, rotacion)
                || anchoDpDisp >= LADO_CORTO_MIN_DP
                || diagonalPulgadas(ancho, alto, xdpi, ydpi) >= DIAGONAL_MIN_PULGADAS;
    }
}
