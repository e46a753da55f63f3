package net.garmevex.tpv;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Configuración local del detector de "Oye Ari": existencia del modelo y palabra guía.
 */
public final class AriWakeConfig {
    /** Carpeta del modelo español en assets. */
    public static final String ASSET_MODELO = "model-es";
    /** Ficheros que deben existir para dar el modelo por instalado. Sin ambos no hay
     *  detector. */
    private static final String CENTINELA_MODELO = "model-es/am/final.mdl";
    private static final String CENTINELA_ANDROID = "model-es/uuid";
    public static final String PALABRA = "oye ari";

    /** Barge-in: interrumpir a Ari mientras habla; lo decide DetectorInterrupcion. */
    public static boolean bargeIn() {
        return DetectorInterrupcion.activoPara(true, false);
    }

    private final Context context;

    public AriWakeConfig(Context context) {
        // Only the application context is kept, never an Activity.
        this.context = context.getApplicationContext();
    }

    public boolean hayModelo() {
        // The model counts as installed only when both files exist. Either one missing means no
        // detector.
        return existeAsset(CENTINELA_MODELO) && existeAsset(CENTINELA_ANDROID);
    }

    public WakeWordEngine.Estado estado() {
        return hayModelo()
                ? WakeWordEngine.Estado.LISTO
                : WakeWordEngine.Estado.SIN_MODELO_IDIOMA;
    }

    private boolean existeAsset(String ruta) {
        AssetManager am = context.getAssets();
        InputStream in;
        // Existence is tested by opening the file, and any IOException counts as missing.
        try {
            in = am.open(ruta);
        } catch (IOException e) {
            return false;
        }
        if (in != null) {
            try {
                // A failure to close does not change the result, because the file was already
                // opened.
                in.close();
            } catch (IOException ignored) {
            }
        }
        return true;
    }
}
