package net.garmevex.tpv;

/** Control pequeño para no borrar la caché en cada arranque. */
final class MarcaCacheUnaVez {

    static final String VERSION_MARCA = "ascua-brand-2026-09-21";
    static final String PREFS = "ascua_marca_cache";
    static final String CLAVE = "version_marca_aplicada";

    private MarcaCacheUnaVez() {
    }

    interface Almacen {
        String leer();
        void guardar(String version);
    }

    /**
     * Devuelve true solo la primera vez de {@link #VERSION_MARCA}. La marca
     * queda también si la limpieza falla: un error transitorio de almacenamiento
     * no debe convertirse en borrado permanente en cada arranque.
     */
    static boolean aplicar(Almacen almacen, Runnable limpieza) {
        // A null or different stored version triggers one cleanup. Changing VERSION_MARCA triggers
        // one more cleanup on the next start.
        if (VERSION_MARCA.equals(almacen.leer())) return false;
        try {
            limpieza.run();
        } catch (RuntimeException ignorada) {
            // la marca se guarda igual, abajo
        }
        almacen.guardar(VERSION_MARCA);
        return true;
    }
}
