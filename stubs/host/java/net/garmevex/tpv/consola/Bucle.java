/*
 * Part of the start's page stand-in: runs the app's main looper in step with real time, so that
 * work posted from bridge threads, executors and stand-in services arrives as on a device.
 */
package net.garmevex.tpv.consola;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Bucle {

    private Bucle() { }

    /** Hace correr el hilo principal hasta que se cumpla la condicion o pasen {@code ms}. */
    public static boolean hasta(BooleanSupplier condicion, long ms) {
        long ultimo = System.currentTimeMillis();
        long fin = ultimo + ms;
        while (true) {
            long ahora = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1L, ahora - ultimo)));
            ultimo = ahora;
            if (condicion.getAsBoolean()) return true;
            if (System.currentTimeMillis() >= fin) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Hace correr el hilo principal durante {@code ms}. */
    public static void durante(long ms) {
        hasta(() -> false, ms);
    }
}
