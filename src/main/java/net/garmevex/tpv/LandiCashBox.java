package net.garmevex.tpv;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

/**
 * Cajon portamonedas del terminal LANDI: se enlaza una vez con su servicio y se le pide abrir con
 * un mensaje. Sin servicio en el terminal, se anota y no pasa nada.
 */
final class LandiCashBox {

    private static final String TAG = "LandiCajon";
    /** Servicio del cajon en el terminal: paquete, accion y mensaje de apertura. */
    static final String PAQUETE = "com.landi.cashbox";
    static final String ACCION = "com.landi.cashbox.CASH_BOX";
    static final int MSG_ABRIR = 1;

    private static Messenger servicio;
    private static boolean enlazado;
    /** Apertura pedida antes de que el enlace conteste. */
    private static boolean abrirPendiente;

    private static final ServiceConnection CONEXION = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName nombre, IBinder binder) {
            synchronized (LandiCashBox.class) {
                servicio = binder == null ? null : new Messenger(binder);
                if (servicio == null) Log.w(TAG, "el servicio del cajon no dio canal");
                if (abrirPendiente && servicio != null) enviarAbrir();
                abrirPendiente = false;
            }
        }

        @Override public void onServiceDisconnected(ComponentName nombre) {
            synchronized (LandiCashBox.class) {
                servicio = null;
            }
        }
    };

    private LandiCashBox() { }

    /** Enlaza con el servicio del cajon, una sola vez. No lanza nunca. */
    static synchronized void iniciarServicio(Context context) {
        if (enlazado) return;
        try {
            enlazado = context.getApplicationContext().bindService(
                    new Intent(ACCION).setPackage(PAQUETE), CONEXION, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.w(TAG, "bindService: " + e.getClass().getSimpleName());
        }
        if (!enlazado) Log.w(TAG, "sin servicio de cajon LANDI en este terminal");
    }

    /** Abre el cajon; si el enlace aun no ha contestado, se abre al conectar. */
    static synchronized void abrir(Context context) {
        if (servicio != null) {
            enviarAbrir();
            return;
        }
        iniciarServicio(context);
        if (enlazado) abrirPendiente = true;
    }

    private static void enviarAbrir() {
        try {
            servicio.send(Message.obtain(null, MSG_ABRIR));
            Log.d(TAG, "cajon LANDI: apertura enviada");
        } catch (Exception e) {
            Log.w(TAG, "cajon LANDI: " + e.getClass().getSimpleName());
        }
    }
}
