/*
 * Stands in for wake-word detection with a manual trigger and never detects anything itself.
 * arrancar stores the signals and reports ready at once. dispararManual sends despertar with the
 * elapsed-realtime clock, but only between arrancar and parar or liberar. The stateful methods
 * share the instance lock, so a manual trigger and a stop never interleave.
 */
package net.garmevex.tpv;

import android.os.SystemClock;
import android.util.Log;

public final class DebugWakeWordEngine implements WakeWordEngine {
    private static final String TAG = "AriWake";

    private WakeWordEngine.Senales senales;
    private boolean escuchando = false;

    @Override
    public Estado estado() {
        return Estado.LISTO;
    }

    @Override
    public synchronized void arrancar(WakeWordEngine.Senales senales) {
        this.senales = senales;
        escuchando = true;
        Log.w(TAG, "[debug] disparador MANUAL activo — esto NO es deteccion de wake");
        if (senales != null) {
            senales.listo();
        }
    }

    @Override
    public synchronized void parar() {
        escuchando = false;
    }

    @Override
    public synchronized void liberar() {
        parar();
        senales = null;
    }

    /**
     * Returns false before arrancar, after parar or liberar, or when arrancar got null signals.
     */
    public synchronized boolean dispararManual() {
        if (!escuchando || senales == null) {
            return false;
        }
        senales.despertar(SystemClock.elapsedRealtime());
        return true;
    }

    @Override
    public boolean esLocal() {
        return true;
    }

    @Override
    public String nombre() {
        return "debug-manual";
    }

    @Override
    public String palabra() {
        return AriWakeConfig.PALABRA;
    }
}
