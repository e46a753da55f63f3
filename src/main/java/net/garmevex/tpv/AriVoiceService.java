/*
 * Keeps background voice listening alive by holding a foreground service, a time-limited partial
 * wake lock and transient audio focus, all tracked in static fields that the static helpers and
 * the service instance share. A policy Decision goes to aplicar, which posts it to the main
 * thread. There aplicarEnMain starts or stops the service, acquires or releases the wake lock and
 * drops audio focus. pedirFoco and soltarFoco manage the focus request and listener pair,
 * detenerYa tears everything down at once, and diag reports the flags and counters as JSON, plus
 * the core's link, controller, policy and coordinator figures when a core instance exists. The
 * service instance itself only shows its notification and releases the wake lock when destroyed.
 */
package net.garmevex.tpv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONObject;

/**
 * Servicio de primer plano que mantiene viva la escucha de "Oye Ari" mientras la app
 * está en segundo plano: notificación propia, WakeLock parcial acotado y foco de audio.
 *
 * Las decisiones de la política se aplican en el hilo principal.
 */
public final class AriVoiceService extends Service {
    private static final String TAG = "AriVoiceService";
    private static final String CANAL = "ari_voz";
    private static final int ID_NOTIF = 4201;
    /**
     * Bound to the main looper; it runs posted decisions and, on API 26+, also delivers audio
     * focus changes to focoOyente.
     */
    private static final Handler principal = new Handler(Looper.getMainLooper());

    // --- Estado del poder ---
    /** Se ha pedido arrancar el servicio. */
    private static boolean servicioPedido = false;
    /** El servicio está vivo (onStartCommand ejecutado, onDestroy aún no). */
    private static boolean servicioVivo = false;
    /**
     * Created lazily once and not reference-counted, so each new acquire replaces the previous
     * timeout instead of stacking, and a single release frees it.
     */
    private static PowerManager.WakeLock wl = null;
    /** Hasta qué elapsedRealtime dura la última adquisición del WakeLock. */
    private static long wlHasta = -1L;
    /**
     * Only set on API 26+; on older versions only focoOyente is kept, and soltarFoco picks which
     * one to abandon from that.
     */
    private static AudioFocusRequest focoPedido = null;
    private static AudioManager.OnAudioFocusChangeListener focoOyente = null;

    // --- Estadísticas de la vida del proceso ---
    private static int arranques, focoPerdidas, wlAdquisiciones, focoConcedidos,
            focoNoConcedidos, focoUltimo = -1, detenciones;

    // =========================================================================
    // API de poder
    // =========================================================================

    /** Aplica una Decision publicándola en el hilo principal. */
    static void aplicar(Context context, PoliticaVozFondo.Decision d) {
        // A null decision is dropped before anything is posted.
        if (d == null) {
            return;
        }
        Context app = context.getApplicationContext();
        // Any exception in the posted task is logged by class name only, and flags already changed
        // by then stay changed.
        principal.post(() -> {
            try {
                aplicarEnMain(app, d);
            } catch (Exception e) {
                Log.w(TAG, "aplicar: " + e.getClass().getSimpleName());
            }
        });
    }

    private static void aplicarEnMain(Context context, PoliticaVozFondo.Decision d) {
        // servicioPedido makes start and stop edge-triggered: three decisions in a row with
        // servicio true issue one start, and a stop is sent only when the flag was set.
        if (d.servicio && !servicioPedido) {
            Intent intent = new Intent(context, AriVoiceService.class);
            // On API 26+ a background start must go through startForegroundService, which requires
            // the service to call startForeground soon; onStartCommand does so.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
            // Set only once the start went through, so a refused start is tried again.
            servicioPedido = true;
        } else if (!d.servicio && servicioPedido) {
            servicioPedido = false;
            context.stopService(new Intent(context, AriVoiceService.class));
        }
        // A zero or negative duration is ignored, so the lock is never taken without a timeout.
        // Example: wakelockMs 30000 at elapsedRealtime 100000 gives wlHasta 130000.
        if (d.wakelock == PoliticaVozFondo.Accion.ADQUIRIR && d.wakelockMs > 0L) {
            if (wl == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ascua:ari-voz-sesion");
                    wl.setReferenceCounted(false);
                }
            }
            PowerManager.WakeLock lock = wl;
            if (lock != null) {
                lock.acquire(d.wakelockMs);
                // wlHasta keeps the deadline after the timeout passes; diag clamps the remaining
                // time to zero.
                wlHasta = SystemClock.elapsedRealtime() + d.wakelockMs;
                wlAdquisiciones++;
            }
        } else if (d.wakelock == PoliticaVozFondo.Accion.SOLTAR) {
            soltarWakeLock();
        }
        // Only SOLTAR acts on focus here; focus is requested separately through pedirFoco.
        if (d.foco == PoliticaVozFondo.Accion.SOLTAR) {
            soltarFoco(context);
        }
    }

    private static void soltarWakeLock() {
        PowerManager.WakeLock lock = wl;
        // Releases only a held lock and swallows errors from release; the deadline is cleared
        // either way, so diag then reports zero remaining.
        if (lock != null && lock.isHeld()) {
            try {
                wl.release();
            } catch (Exception ignored) {
            }
        }
        wlHasta = -1L;
    }

    /** Pide foco de audio transitorio para la voz del asistente; devuelve el resultado
     *  de la petición (0 si no hay AudioManager o falla). */
    static int pedirFoco(Context context, CoordinadorVoz.OyenteFoco oyente) {
        Context app = context.getApplicationContext();
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at FAILED means an exception during the request is recorded and counted as not
        // granted.
        int r = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        if (am == null) {
            // Without an AudioManager the failure is recorded, but neither counter moves and no
            // previous focus is abandoned.
            focoUltimo = AudioManager.AUDIOFOCUS_REQUEST_FAILED;
            return AudioManager.AUDIOFOCUS_REQUEST_FAILED;
        }
        // Abandons any earlier request first, so at most one request and listener pair is tracked
        // at a time.
        soltarFoco(app);
        // Counts permanent and transient losses, but not the can-duck kind, then forwards every
        // change to the caller's oyente when one was given.
        focoOyente = cambio -> {
            if (cambio == AudioManager.AUDIOFOCUS_LOSS
                    || cambio == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                focoPerdidas++;
            }
            if (oyente != null) {
                oyente.onCambio(cambio);
            }
        };
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Transient gain with assistant and speech attributes; pre-O devices use the
                // legacy stream-based call with the same gain type.
                focoPedido = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                        .setAudioAttributes(new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_ASSISTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build())
                        .setOnAudioFocusChangeListener(focoOyente, principal)
                        .build();
                r = am.requestAudioFocus(focoPedido);
            } else {
                r = am.requestAudioFocus(focoOyente, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception e) {
            Log.w(TAG, "foco: " + e.getClass().getSimpleName());
        }
        focoUltimo = r;
        // Any result other than GRANTED counts as not granted, so each call that gets past the
        // AudioManager check bumps exactly one of the two counters.
        if (r == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            focoConcedidos++;
        } else {
            focoNoConcedidos++;
        }
        return r;
    }

    static void soltarFoco(Context context) {
        AudioManager am = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return;
        }
        try {
            AudioFocusRequest pedido = focoPedido;
            // Both fields are cleared even if abandoning throws, so diag reports "foco" as false
            // afterwards.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && pedido != null) {
                am.abandonAudioFocusRequest(pedido);
            } else {
                AudioManager.OnAudioFocusChangeListener o = focoOyente;
                if (o != null) {
                    am.abandonAudioFocus(o);
                }
            }
        } catch (Exception ignored) {
        }
        focoPedido = null;
        focoOyente = null;
    }

    /** ¿Otra app está realmente sonando? Ante la duda se responde que sí. */
    static boolean audioOcupado(Context context) {
        AudioManager am = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        // Missing manager or an error both answer true, so callers treat the audio as busy.
        if (am == null) {
            return true;
        }
        try {
            return am.isMusicActive();
        } catch (Exception e) {
            return true;
        }
    }

    // =========================================================================
    // Estado del audio, parada y diagnóstico
    // =========================================================================

    /** El audio está en modo normal (sin llamada ni comunicación en curso). */
    static boolean audioLibre(Context context) {
        AudioManager am = (AudioManager) context.getApplicationContext()
                .getSystemService(Context.AUDIO_SERVICE);
        boolean libre = false;
        // Opposite default to audioOcupado: a missing manager or an error means not free, and any
        // mode other than normal, such as a call or ringtone, also gives false.
        if (am == null) {
            return false;
        }
        try {
            if (am.getMode() == AudioManager.MODE_NORMAL) {
                libre = true;
            }
        } catch (Exception ignored) {
        }
        return libre;
    }

    /** Parada completa e inmediata: WakeLock + foco + servicio.
     *  Se marca servicioPedido=false para que una próxima decisión vuelva a arrancarlo. */
    static void detenerYa(Context context) {
        Context app = context.getApplicationContext();
        // Wake lock and focus are released before the stop request, and detenciones counts the
        // call even if stopService throws.
        soltarWakeLock();
        soltarFoco(app);
        servicioPedido = false;
        detenciones++;
        try {
            app.stopService(new Intent(app, AriVoiceService.class));
        } catch (Exception ignored) {
        }
    }

    static JSONObject diag() {
        JSONObject j = new JSONObject();
        try {
            j.put("servicio_pedido", servicioPedido);
            j.put("servicio_vivo", servicioVivo);
            j.put("wakelock", wl != null && wl.isHeld());
            // Example: wlHasta 130000 read at 120000 reports 10000, at 140000 reports 0; a cleared
            // deadline of -1 reports 0.
            j.put("wakelock_restante_ms", wlHasta > 0
                    ? Math.max(0, wlHasta - SystemClock.elapsedRealtime()) : 0);
            j.put("wakelock_adquisiciones", wlAdquisiciones);
            j.put("foco", focoPedido != null || focoOyente != null);
            j.put("foco_perdidas", focoPerdidas);
            j.put("foco_concedidos", focoConcedidos);
            j.put("foco_no_concedidos", focoNoConcedidos);
            j.put("foco_ultimo_resultado", focoUltimo);
            j.put("detenciones", detenciones);
            j.put("arranques", arranques);
            // Core figures appear only when AriVoiceNucleo.actual() returns an instance; an
            // exception stops filling further keys but keeps those already put.
            AriVoiceNucleo n = AriVoiceNucleo.actual();
            if (n != null) {
                j.put("web_enganchada", n.enlace.conectado());
                j.put("enganches", n.enlace.enganches());
                j.put("sustituciones", n.enlace.sustituciones());
                j.put("desenganches_ignorados", n.enlace.desenganchesIgnorados());
                j.put("eventos_sin_web", n.enlace.eventosSinWeb());
                j.put("wake_suspendido", n.controller.suspendido());
                j.put("sesion_agotada", n.politica.agotada());
                j.put("rearme_pendiente", n.politica.reArmePendiente());
                j.put("eventos_vetados", n.enlace.eventosVetados());
                j.put("interrumpido", n.politica.interrumpido());
                j.put("esperando_web", n.politica.esperandoWeb());
                j.put("renderer_perdidos", n.coordinador.rendererPerdidos());
                j.put("interrupciones", n.coordinador.interrupciones());
                j.put("reanudaciones", n.coordinador.reanudaciones());
                j.put("sesiones_denegadas", n.coordinador.sesionesDenegadas());
                j.put("foco_bajar_volumen", n.politica.focoBajarVolumen());
                j.put("stale_focus_callback", n.coordinador.focoCallbacksViejos());
                j.put("foco_peticion_viva", n.coordinador.peticionFocoViva());
                j.put("foco_sondas", n.coordinador.sondasFoco());
                j.put("interrupcion_causa", n.coordinador.causa().name());
                j.put("tts_descartados", n.enlace.ttsDescartados());
                j.put("tts_request_descartada", n.enlace.ttsPedidosDescartados());
                j.put("tts_en_curso", n.enlace.ttsEnCurso());
                j.put("stale_bridge_command", n.enlace.comandosViejos());
                j.put("bridge_command_ok", n.enlace.comandosAutorizados());
            }
        } catch (Exception ignored) {
        }
        return j;
    }

    // =========================================================================
    // Ciclo de vida del servicio
    // =========================================================================

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counts every start command, including repeated starts delivered to a running service.
        arranques++;
        servicioVivo = true;
        try {
            // A failure here is logged and the method still returns normally.
            startForeground(ID_NOTIF, notificacion());
        } catch (Exception e) {
            Log.w(TAG, "startForeground: " + e.getClass().getSimpleName());
        }
        // With START_NOT_STICKY the system does not recreate the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Only the wake lock is released here; servicioPedido and audio focus are left as they are
        // and are cleared only by aplicarEnMain, soltarFoco or detenerYa.
        servicioVivo = false;
        soltarWakeLock();
        try {
            stopForeground(true);
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    private Notification notificacion() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created only when it does not exist yet; IMPORTANCE_LOW keeps the ongoing
        // notification silent.
        if (nm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                      && nm.getNotificationChannel(CANAL) == null) {
            NotificationChannel ch = new NotificationChannel(CANAL, "Ari Voice",
                    NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Ari escucha «Oye Ari» mientras la app esta en segundo plano");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        // FLAG_IMMUTABLE is required for pending intents when targeting API 31+; SINGLE_TOP reuses
        // MainActivity if it is already on top.
        PendingIntent abrir = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CANAL)
                : new Notification.Builder(this);
        // The small icon is the application's own icon from its manifest.
        return b.setSmallIcon(getApplicationInfo().icon)
                .setContentTitle("Ari escucha")
                .setContentText("Di «Oye Ari» para tomar la comanda")
                .setOngoing(true)
                .setContentIntent(abrir)
                .build();
    }

    @Override
    public IBinder onBind(Intent i) {
        // Binding is not supported; the service is controlled only through start and stop.
        return null;
    }
}
