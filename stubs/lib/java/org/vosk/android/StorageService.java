/*
 * Stand-in for org.vosk.android.StorageService of vosk-android, whose AAR no registry serves here.
 * Written from its one caller (VoskWakeWordEngine): it copies a model folder out of the APK's
 * assets and opens it with org.vosk.Model (com.alphacephei:vosk), answering on the main thread.
 */
package org.vosk.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.vosk.Model;

public final class StorageService {

    public interface Callback<R> {
        void onComplete(R result);
    }

    private StorageService() { }

    /**
     * Copies assets/{@code sourcePath} into {@code <files>/<targetPath>/<sourcePath>} on a worker
     * thread and opens the model there. A missing asset folder or a model that does not open ends
     * in {@code onError}.
     */
    public static void unpack(Context context, String sourcePath, String targetPath,
                              Callback<Model> onComplete, Callback<IOException> onError) {
        Handler main = new Handler(Looper.getMainLooper());
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                File destino = new File(new File(app.getFilesDir(), targetPath), sourcePath);
                if (!copiar(app.getAssets(), sourcePath, destino)) {
                    throw new IOException("no model in assets/" + sourcePath);
                }
                Model model;
                try {
                    model = new Model(destino.getAbsolutePath());
                } catch (IOException e) {
                    throw e;
                } catch (Throwable t) {
                    throw new IOException("model does not open: " + t, t);
                }
                main.post(() -> onComplete.onComplete(model));
            } catch (IOException e) {
                main.post(() -> onError.onComplete(e));
            }
        }, "vosk-unpack").start();
    }

    /** Copies a folder of assets; false when the folder is empty or missing. */
    private static boolean copiar(AssetManager assets, String ruta, File destino) throws IOException {
        String[] hijos = assets.list(ruta);
        if (hijos == null || hijos.length == 0) return false;
        if (!destino.isDirectory() && !destino.mkdirs()) throw new IOException("cannot create " + destino);
        for (String hijo : hijos) {
            String origen = ruta + "/" + hijo;
            String[] nietos = assets.list(origen);
            if (nietos != null && nietos.length > 0) {
                copiar(assets, origen, new File(destino, hijo));
                continue;
            }
            try (InputStream in = assets.open(origen);
                 OutputStream out = new FileOutputStream(new File(destino, hijo))) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
        }
        return true;
    }
}
