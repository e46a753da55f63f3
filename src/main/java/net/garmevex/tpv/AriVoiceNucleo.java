/*
 * Keeps one process-wide voice core, built on first request from the application context. It
 * creates the Vosk wake engine, an STT engine, the controller, the web link, the background policy
 * and the coordinator, then wires them together. The coordinator reaches the controller, the voice
 * service and the main thread only through adapter objects built here, and uses elapsedRealtime as
 * its clock. Pages connect and disconnect through the coordinator, and liberar clears the instance
 * so the next obtener builds a new one.
 */
package net.garmevex.tpv;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

/** Singleton proceso de voz: motores, orquestador, política y coordinación. */
final class AriVoiceNucleo {
    private static final String TAG = "AriNucleo";

    /**
     * Synchronized so that calls racing on first use get the same instance; only the application
     * context is kept.
     */
    static synchronized AriVoiceNucleo obtener(Context context) {
        if (instancia == null) {
            instancia = new AriVoiceNucleo(context.getApplicationContext());
        }
        return instancia;
    }

    /**
     * Never creates an instance: returns null before the first obtener and after liberar.
     */
    static synchronized AriVoiceNucleo actual() {
        return instancia;
    }

    final AriVoiceController controller;
    final EnlaceWeb enlace;
    final PoliticaVozFondo politica;
    final CoordinadorVoz coordinador;
    private final Context app;
    private static AriVoiceNucleo instancia;

    private AriVoiceNucleo(Context context) {
        app = context;
        enlace = new EnlaceWeb();
        politica = new PoliticaVozFondo();
        AriWakeConfig config = new AriWakeConfig(context);
        WakeWordEngine wake = new VoskWakeWordEngine(context, config);
        // The STT engine shares the wake engine when that is a Vosk engine, with barge-in taken
        // from the config; otherwise the Android engine is used.
        SpeechToTextEngine stt = wake instanceof VoskWakeWordEngine
                ? new VoskSpeechToTextEngine((VoskWakeWordEngine) wake,
                AriWakeConfig.bargeIn())
                : new AndroidSpeechToTextEngine(context);
        AriVoiceController ctrl = new AriVoiceController(context, wake, stt);
        controller = ctrl;
        controller.preparar();
        // The main-thread handler serves both the coordinator's Hilo adapter and the Bluetooth
        // activity callback, so their work runs in one queue.
        Handler principal = new Handler(Looper.getMainLooper());
        // Costuras del coordinador hacia las piezas reales.
        coordinador = new CoordinadorVoz(enlace, politica,
                new CoordinadorVoz.Voz() {
                    @Override public AriVoiceController.Estado estado() {
                        return ctrl.estado();
                    }
                    @Override public boolean wakeArmado() {
                        return ctrl.wakeArmado();
                    }
                    @Override public void suspender(boolean suspender) {
                        ctrl.suspender(suspender);
                    }
                    @Override public void startWake() {
                        ctrl.startWake();
                    }
                    @Override public void stopWake() {
                        ctrl.stopWake();
                    }
                    @Override public void closeSession() {
                        ctrl.closeSession();
                    }
                    @Override public void liberar() {
                        ctrl.liberar();
                    }
                }, new CoordinadorVoz.Fondo() {
            @Override public int pedirFoco(CoordinadorVoz.OyenteFoco o) {
                return AriVoiceService.pedirFoco(app, o);
            }
            @Override public void soltarFoco() {
                AriVoiceService.soltarFoco(app);
            }
            @Override public void aplicar(PoliticaVozFondo.Decision d) {
                AriVoiceService.aplicar(app, d);
            }
            @Override public void detener() {
                AriVoiceService.detenerYa(app);
            }
            @Override public boolean audioOcupado() {
                return AriVoiceService.audioOcupado(app);
            }
            @Override public boolean audioLibre() {
                return AriVoiceService.audioLibre(app);
            }
        }, new CoordinadorVoz.Hilo() {
            @Override public void post(Runnable r) {
                principal.post(r);
            }
            @Override public void postDelayed(Runnable r, long ms) {
                principal.postDelayed(r, ms);
            }
        }, SystemClock::elapsedRealtime);
        // The controller reports to the web link rather than to any page, and the coordinator is
        // installed as its guard.
        controller.setOyente(enlace);
        controller.setGuardia(coordinador);
        // Bluetooth is optional: any Throwable is caught and logged by class name, and the
        // controller is then left without an activity callback.
        try {
            PinganilloBt bt = PinganilloBt.iniciar(context);
            // La actividad se entrega encolada en el hilo principal.
            controller.setActividad((wakeArmado, turnoVivo) ->
                    principal.post(() -> bt.ruta.actividad(wakeArmado, turnoVivo)));
        } catch (Throwable e) {
            Log.w(TAG, "sin pinganillo: " + e.getClass().getSimpleName());
        }
    }

    void conectarWeb(AriVoiceController.Oyente oyente) {
        // Sets the web link as the controller's listener again on each page connection, then lets
        // the coordinator attach the page's own listener.
        controller.setOyente(enlace);
        coordinador.conectarWeb(oyente);
    }

    void desconectarWeb(AriVoiceController.Oyente oyente) {
        coordinador.desconectarWeb(oyente);
    }

    void rendererPerdido(AriVoiceController.Oyente oyente) {
        coordinador.rendererPerdido(oyente);
    }

    /**
     * The instance is detached under the class lock, but teardown runs outside it. A second call
     * finds null and returns, and an obtener made meanwhile builds a new core while the old
     * coordinator is still ending.
     */
    static void liberar() {
        AriVoiceNucleo actual;
        synchronized (AriVoiceNucleo.class) {
            actual = instancia;
            instancia = null;
        }
        if (actual == null) return;
        actual.coordinador.terminar();
        PinganilloBt.terminar();
    }
}
