package net.garmevex.tpv.globalpay;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

/**
 * El servicio al que la app de pago se enlaza para acordar la conversación (handshake) y pasar
 * las respuestas.
 */
public class GlobalPayMessengerService extends Service {

    private static final String TAG = "AscuaGlobalPay";

    private HandlerThread hilo;
    private Messenger messenger;

    @Override
    public void onCreate() {
        super.onCreate();
        // Messages are handled on this thread, not on the main one.
        hilo = new HandlerThread("AscuaGlobalPayMessenger");
        hilo.start();
        // Entrada keeps only the application context, not the Service.
        messenger = new Messenger(new Entrada(getApplicationContext(), hilo));
        GlobalPaySession.get().attachService(messenger, getApplicationContext());
        // GlobalPayDiag.log drops every line until init runs, so anything logged before this point
        // is lost.
        GlobalPayDiag.init(getApplicationContext());                        // diario persistente
    }

    @Override
    public IBinder onBind(Intent intent) {
        // La app de pago SE enlaza con nosotros: se anota en el diario.
        GlobalPayDiag.log("app de pago SE ENLAZA con Ascua " + GlobalPayDiag.importancia());
        // Every bind gets the same Messenger, the one created in onCreate.
        return messenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // La app de pago SE DESENLAZA: se anota en el diario.
        GlobalPayDiag.log("app de pago SE DESENLAZA de Ascua " + GlobalPayDiag.importancia());
        return false;   // sin onRebind
    }

    /**
     * Los mensajes se procesan sobre el hilo propio. Cada mensaje verifica al remitente ANTES de
     * procesarse (defensa en profundidad).
     */
    private static final class Entrada extends Handler {
        private final Context ctx;

        Entrada(Context ctx, HandlerThread hilo) {
            super(hilo.getLooper());
            this.ctx = ctx;
        }

        @Override
        public void handleMessage(Message msg) {
            // Integridad del REMITENTE antes de procesar nada: sendingUid y firma SHA-256.
            String motivo = GlobalPayFirma.verificarRemitente(ctx, msg.sendingUid);
            if (motivo != null) {                                              // falla CERRADO: sin uid o firma no autorizada, se descarta
                Log.w(TAG, "mensaje rechazado: " + motivo);
                // Rejected messages are logged with their keys only, never their values.
                GlobalPayDiag.log("<- what=" + msg.what + " RECHAZADO (" + motivo + ") " + GlobalPayDiag.bundle(msg.getData()));
                return;
            }
            switch (msg.what) {
                case GlobalPayProtocol.WHAT_HANDSHAKE:  // handshake: lo único que manda es el replyTo
                    GlobalPaySession.get().onHandshake(msg.replyTo);
                    break;
                case GlobalPayProtocol.WHAT_RESPONSE:  // respuesta final: trae el campo "appResponse" con el JSON
                    Bundle datos = msg.getData();
                    // Set before the first read of the Bundle, because that read unparcels it.
                    datos.setClassLoader(getClass().getClassLoader());
                    // Si trae algo más que "appResponse", se anotan sus claves (sin valores).
                    if (datos.keySet().size() != 1 || !datos.containsKey(GlobalPayProtocol.KEY_RESPONSE)) {
                        GlobalPayDiag.log("   what=2 con " + GlobalPayDiag.bundle(datos));
                    }
                    // If "appResponse" is missing, onResponse receives null.
                    GlobalPaySession.get().onResponse(datos.getString(GlobalPayProtocol.KEY_RESPONSE, null));
                    break;
                default:
                    Log.w(TAG, "msg.what desconocido: " + msg.what);
                    // Se ignora, pero se anota en el diario con los valores de texto resumidos y censurados.
                    Bundle extra = msg.getData();
                    extra.setClassLoader(getClass().getClassLoader());
                    StringBuilder resumen = new StringBuilder();
                    for (String k : extra.keySet()) {
                        Object v = extra.get(k);
                        // String values go through respuesta, so only censored summaries reach the
                        // diary.
                        resumen.append(k).append('=').append(v instanceof String
                                ? GlobalPayDiag.respuesta((String) v) : String.valueOf(v)).append(' ');
                    }
                    GlobalPayDiag.log("<- what=" + msg.what + " DESCONOCIDO (ignorado) arg1=" + msg.arg1
                                    + " arg2=" + msg.arg2 + " :: " + resumen);
            }
        }
    }

    @Override
    public void onDestroy() {
        // quitSafely still delivers the messages already due, then ends the thread.
        if (hilo != null) hilo.quitSafely();
        super.onDestroy();
    }
}
