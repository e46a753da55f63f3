package net.garmevex.tpv.globalpay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import net.garmevex.tpv.MainActivity;

/** Servicio de PRIMER PLANO durante la espera del resultado de la app de pago, con su notificación
 * obligatoria.
 *
 * <p>Mantiene el proceso de Ascua en primer plano mientras la app de pago ocupa la pantalla, para que el
 * sistema no lo congele y el resultado no se pierda. Cada arranque se anota en el diario. Los fallos al
 * arrancar se capturan para no cerrar la app. */
public class GlobalPayEsperaService extends Service {

    private static final String CANAL = "globalpay_espera";
    /**
     * startForeground requires a non-zero id.
     */
    private static final int ID_NOTIF = 4721;

    static void empezar(Context ctx) {
        try {
            Intent i = new Intent(ctx.getApplicationContext(), GlobalPayEsperaService.class);
            // From API 26, a service started this way must call startForeground within a few
            // seconds or the system stops the app.
            if (Build.VERSION.SDK_INT >= 26) ctx.getApplicationContext().startForegroundService(i);
            else                             ctx.getApplicationContext().startService(i);
        } catch (Exception e) {
            // El servicio no arrancó. La transacción sigue (best-effort); se anota.
            GlobalPayDiag.log("servicio espera NO arrancado: " + e.getClass().getSimpleName());
            android.util.Log.w("AscuaGlobalPay", "espera: " + e.getClass().getSimpleName());
        }
    }

    static void parar(Context ctx) {
        try { ctx.getApplicationContext().stopService(
                new Intent(ctx.getApplicationContext(), GlobalPayEsperaService.class)); }
        catch (Exception ignored) { }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // Done first, to meet the startForegroundService deadline.
            startForeground(ID_NOTIF, notificacion());
            GlobalPayDiag.log("servicio espera en primer plano " + GlobalPayDiag.importancia());
        } catch (Exception e) {
            // Va al diario (no a logcat).
            GlobalPayDiag.log("startForeground fallo: " + e.getClass().getSimpleName());
        }
        // If the system kills the service, it is not recreated without a new start.
        return START_NOT_STICKY;
    }

    private Notification notificacion() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created once; later calls reuse the existing one.
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel c = new NotificationChannel(CANAL, "Cobro con tarjeta",
                    NotificationManager.IMPORTANCE_LOW);   // baja: un cobro no pide sonar
            c.setDescription("Ascua espera el resultado de la app de pago");
            c.setShowBadge(false);
            nm.createNotificationChannel(c);
        }
        // Tocarla vuelve a la actividad principal sin crear otra encima.
        PendingIntent abrir = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Before API 26 the builder takes no channel.
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CANAL)
                : new Notification.Builder(this);
        return b.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Cobro con tarjeta")
                .setContentText("Ascua espera el resultado del datáfono")
                .setOngoing(true).setContentIntent(abrir).build();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

}
