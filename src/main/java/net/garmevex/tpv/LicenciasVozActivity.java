/*
 * Shows the voice credits and license texts bundled as assets: onCreate puts a padded, selectable
 * TextView in a ScrollView and fills it from leerTodas, which lists the asset folder, sorts the
 * names and joins each file's UTF-8 text under a header line.
 */
package net.garmevex.tpv;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Pantalla que da los creditos y las licencias de la voz, leidos de los
 * textos que van dentro del APK.
 */
public final class LicenciasVozActivity extends Activity {

    private static final String TAG = "LicenciasVoz";
    private static final String CARPETA = "licencias";

    @Override
    protected void onCreate(Bundle guardado) {
        super.onCreate(guardado);
        TextView cuerpo = new TextView(this);
        // Converts 16 dp to pixels; for example, a density of 2.0 gives 32 px of padding on each
        // side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        cuerpo.setPadding(pad, pad, pad, pad);
        cuerpo.setTextIsSelectable(true);
        cuerpo.setText(leerTodas());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(cuerpo);
        setContentView(scroll);
    }

    private String leerTodas() {
        StringBuilder out = new StringBuilder();
        try {
            String[] ficheros = getAssets().list(CARPETA);
            // A null or empty listing shows a fixed notice instead of a blank screen.
            if (ficheros == null || ficheros.length == 0) {
                return "Esta version no lleva la voz de Ari.";
            }
            // Sorting by name keeps the sections in a stable order, whatever order list returns.
            Arrays.sort(ficheros);
            for (String f : ficheros) {
                out.append("━━━ ").append(f).append(" ━━━\n\n");
                out.append(leer(CARPETA + "/" + f)).append("\n\n");
            }
        } catch (Exception e) {
            Log.w(TAG, "licencias ilegibles: " + e.getClass().getSimpleName());
            // Text already read stays on screen, and the notice is added after it.
            out.append("No se han podido leer las licencias.");
        }
        return out.toString();
    }

    private String leer(String ruta) throws IOException {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                getAssets().open(ruta), StandardCharsets.UTF_8))) {
            String linea;
            while ((linea = in.readLine()) != null) {
                // readLine strips line endings, so a newline is appended after every line,
                // including a last line that had none.
                sb.append(linea).append('\n');
            }
        }
        return sb.toString();
    }
}
