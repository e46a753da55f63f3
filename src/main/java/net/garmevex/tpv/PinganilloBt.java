/*
 * Finds a Bluetooth headset (classic SCO or, from API 31, LE Audio), opens a communication channel
 * to it and steers the app's AudioRecord and AudioTrack objects towards it or away from it. One
 * shared instance, created by iniciar and cleared by terminar, serves as the RutaAudio.Audio
 * backend for its RutaAudio. Static hooks record open recordings and tracks in two lock-guarded
 * collections, and aplicar reroutes a copy of them whenever a route is applied. Device add/remove
 * events, plus channel events from the SCO broadcast (before API 31) or the communication-device
 * listener (API 31+), arrive on the main thread and go on to ruta.
 */
package net.garmevex.tpv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Capa de plataforma de la ruta de audio: encuentra y abre el auricular Bluetooth
 * (SCO o LE Audio) y encamina hacia él las grabaciones y pistas abiertas.
 */
final class PinganilloBt implements RutaAudio.Audio {

    private static final String TAG = "AriPinganillo";
    /**
     * Main-looper handler; device callbacks, the SCO receiver, delayed work and teardown all run
     * through it, so ruta is driven from a single thread.
     */
    private static final Handler principal = new Handler(Looper.getMainLooper());

    // Grabaciones y pistas abiertas, para reencaminarlas cuando cambia la ruta;
    // el valor de cada pista dice si es de voz.
    private static final Set<AudioRecord> grabaciones = new HashSet<>();
    /**
     * Each collection is guarded by synchronizing on itself; readers copy it under the lock and
     * route outside it, so a slow setPreferredDevice never blocks alAbrir or alSonar.
     */
    private static final Map<AudioTrack, Boolean> pistas = new HashMap<>();

    /**
     * Volatile so the static hooks on any thread see the latest instance; each hook reads it once
     * into a local, so a concurrent terminar cannot null it mid-call.
     */
    private static volatile PinganilloBt actual;

    private final Context app;
    private final AudioManager am;
    final RutaAudio ruta;

    private AudioDeviceCallback oyenteDispositivos;
    private Object oyenteComunicacion;
    private BroadcastReceiver oyenteSco;
    /**
     * Set only on the pre-31 SCO path, so cerrarCanal turns setBluetoothScoOn back off only when
     * this class turned it on.
     */
    private volatile boolean scoOnPuesto = false; // se puso setBluetoothScoOn

    /**
     * Keeps the application context, so the instance outlives whatever component passed the
     * context in.
     */
    private PinganilloBt(Context cualquiera) {
        app = cualquiera.getApplicationContext();
        am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // ruta is given this object as its platform side; it must exist before escuchar, whose
        // callbacks call into it.
        ruta = new RutaAudio(this);
    }

    /** Idempotente: devuelve la instancia ya iniciada si la hay. */
    static PinganilloBt iniciar(Context cualquiera) {
        PinganilloBt yo = actual;
        if (yo != null) return yo;
        PinganilloBt creada = new PinganilloBt(cualquiera);
        // If registering listeners fails, the instance is still published; it then gets no device
        // or channel events, but routing calls keep working.
        try {
            creada.escuchar();
        } catch (Throwable falla) {
            Log.w(TAG, "sin pinganillo: " + falla.getClass().getSimpleName());
        }
        actual = creada;
        return creada;
    }

    /** Suelta la instancia y, en el hilo principal, cierra la ruta y deja de escuchar. */
    static void terminar() {
        PinganilloBt yo = actual;
        // Cleared before the post, so the static hooks stop routing at once while the actual
        // shutdown runs later on the main thread.
        actual = null;
        if (yo == null) return;
        principal.post(() -> {
            try {
                yo.ruta.terminar();
                yo.dejarDeEscuchar();
            } catch (Throwable falla) {
                Log.w(TAG, "terminar: " + falla.getClass().getSimpleName());
            }
        });
    }

    /** Avisa a la ruta de que el permiso ha cambiado. */
    static void permisoCambiado() {
        PinganilloBt yo = actual;
        // Posted rather than called so RutaAudio only ever runs on the main thread.
        if (yo != null) principal.post(yo.ruta::permisoCambiado);
    }

    /** Vuelca la ruta de audio al diagnóstico; sin instancia, "comandero". */
    static void diag(JSONObject salida) {
        PinganilloBt yo = actual;
        if (yo != null) {
            yo.ruta.diag(salida);
            return;
        }
        try { salida.put("audio_ruta", "comandero"); salida.put("audio_dispositivo", JSONObject.NULL); }
        catch (Exception ignorar) {}
    }

    /** ¿La voz sale ahora por el pinganillo? */
    static boolean vozPorPinganillo() {
        PinganilloBt yo = actual;
        return yo != null && yo.ruta.pinganillo();
    }

    /** Registra una grabación y, si la ruta es el pinganillo, la encamina allí. */
    static void alAbrir(AudioRecord grabacion) {
        if (grabacion == null) return;
        synchronized (grabaciones) { grabaciones.add(grabacion); }
        PinganilloBt yo = actual;
        // A new recording is steered only if the route is already the headset; otherwise no
        // preferred device is set and the system picks the input.
        if (yo != null && yo.ruta.pinganillo()) {
            yo.enrutar(grabacion, RutaAudio.Ruta.PINGANILLO);
        }
    }

    static void alCerrar(AudioRecord grabacion) {
        if (grabacion == null) return;
        synchronized (grabaciones) { grabaciones.remove(grabacion); }
    }

    /** Atributos para la voz: comunicación si va por el pinganillo, media si no. */
    static AudioAttributes atributosVoz() {
        // Read once, when the attributes are built: a track created while the route is not the
        // headset keeps media usage, and alSonar will then store it as non-voice.
        boolean pinganillo = vozPorPinganillo();
        return new AudioAttributes.Builder()
                .setUsage(pinganillo ? AudioAttributes.USAGE_VOICE_COMMUNICATION
                                     : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build();
    }

    /** Registra una pista; es de voz si sus atributos son de comunicación. */
    static void alSonar(AudioTrack pista, AudioAttributes atributos) {
        if (pista == null) return;
        // The voice flag comes only from the usage; null attributes count as non-voice. Calling
        // again with the same track overwrites its flag.
        boolean voz = atributos != null &&
                atributos.getUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION;
        synchronized (pistas) { pistas.put(pista, voz); }
        PinganilloBt yo = actual;
        if (yo != null && yo.ruta.pinganillo()) {
            yo.enrutar(pista, voz, RutaAudio.Ruta.PINGANILLO);
        }
    }

    static void alCallar(AudioTrack pista) {
        if (pista == null) return;
        synchronized (pistas) { pistas.remove(pista); }
    }

    /** Stream para los tonos: el de llamada si la voz va por el pinganillo, el de música si no. */
    static int streamTonos() {
        return vozPorPinganillo()
                ? android.media.AudioManager.STREAM_VOICE_CALL
                : android.media.AudioManager.STREAM_MUSIC;
    }

    // ── RutaAudio.Audio ────────────────────────────────────────────────────

    @Override
    public boolean permiso() {
        // Before API 31 there is no BLUETOOTH_CONNECT runtime permission; a failing check counts
        // as not granted.
        if (Build.VERSION.SDK_INT < 31) return true; // pre-31 viene dado
        try {
            return app.checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;
        } catch (Exception ignorar) {
            return false;
        }
    }

    @Override
    public String auricular() {
        // null means no headset input is present; an empty string means one is present but reports
        // no product name.
        AudioDeviceInfo dispositivo = dispositivoBt(AudioManager.GET_DEVICES_INPUTS);
        if (dispositivo == null) return null;
        CharSequence nombre = dispositivo.getProductName();
        return nombre == null ? "" : nombre.toString();
    }

    @Override
    public boolean abrirCanal() {
        if (am == null) return false;
        // true only means the request went out; the channel counts as open when the SCO broadcast
        // or the communication-device listener reports it.
        if (Build.VERSION.SDK_INT >= 31) return Api31.abrir(this);
        try {
            am.startBluetoothSco();
            return true;
        } catch (Exception falla) {
            Log.w(TAG, "startBluetoothSco: " + falla.getClass().getSimpleName());
            return false;
        }
    }

    @Override
    public void cerrarCanal() {
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                Api31.cerrar(am);
            } else {
                // Turns SCO off before stopping it, the reverse of the order used when the channel
                // opened.
                if (scoOnPuesto) { am.setBluetoothScoOn(false); scoOnPuesto = false; }
                am.stopBluetoothSco();
            }
        } catch (Exception falla) {
            Log.w(TAG, "cerrar canal: " + falla.getClass().getSimpleName());
        }
    }

    @Override
    public void aplicar(RutaAudio.Ruta ruta) {
        Log.d(TAG, "ruta -> " + ruta);
        SttTraza.global().ev(SystemClock.elapsedRealtime(), "AUDIO_RUTA", ruta.name());
        List<AudioRecord> grabs;
        // Recordings are rerouted first, then tracks, each from a copy taken under its own lock.
        synchronized (grabaciones) { grabs = new ArrayList<>(grabaciones); }
        for (AudioRecord g : grabs) enrutar(g, ruta);
        List<Map.Entry<AudioTrack, Boolean>> snap;
        synchronized (pistas) { snap = new ArrayList<>(pistas.entrySet()); }
        for (Map.Entry<AudioTrack, Boolean> e : snap) {
            enrutar(e.getKey(), e.getValue(), ruta);
        }
    }

    @Override
    public void aviso() {
        try {
            // A 350 ms tone on the music stream at volume 90 of ToneGenerator's 0–100 range; the
            // generator is released 600 ms later, after the tone has ended.
            final ToneGenerator tono = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
            tono.startTone(ToneGenerator.TONE_PROP_NACK, 350);
            principal.postDelayed(() -> {
                try { tono.release(); } catch (Exception ignorar) {}
            }, 600);
        } catch (Exception falla) {
            Log.w(TAG, "aviso: " + falla.getClass().getSimpleName());
        }
    }

    @Override
    public void despues(Runnable trabajo, long ms) {
        principal.postDelayed(trabajo, ms);
    }

    @Override
    public long ahora() {
        // elapsedRealtime is monotonic and keeps counting in deep sleep, so delays and session
        // budgets do not jump when the wall clock changes.
        return SystemClock.elapsedRealtime();
    }

    // ── Oídos ──────────────────────────────────────────────────────────────

    private void escuchar() {
        if (am == null) return;
        oyenteDispositivos = new AudioDeviceCallback() {
            @Override public void onAudioDevicesAdded(AudioDeviceInfo[] añadidos) { ruta.dispositivos(); }
            @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] retirados) { ruta.dispositivos(); }
        };
        // Any add or remove just makes ruta re-evaluate; Android also reports the devices already
        // connected right after registering.
        am.registerAudioDeviceCallback(oyenteDispositivos, principal);

        if (Build.VERSION.SDK_INT >= 31) {
            // The early return means the SCO broadcast receiver is registered only below API 31.
            oyenteComunicacion = Api31.escuchar(this);
            return;
        }
        // Antes de API 31, el estado del canal llega por el broadcast de SCO.
        oyenteSco = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                // Registering replays the last sticky SCO state; skipping it means only fresh
                // transitions open or drop the channel.
                if (isInitialStickyBroadcast()) return; // la foto vieja no abre canal
                // -1 is the value when the extra is missing, and it is handled like a disconnect;
                // other states, such as connecting, are ignored.
                int estado = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                if (estado == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    // SCO is switched on before ruta hears of it; if that fails, canalAbierto is
                    // still called.
                    try { am.setBluetoothScoOn(true); scoOnPuesto = true; } catch (Exception ignorar) {}
                    ruta.canalAbierto();
                } else if (estado == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                        || estado == -1) {
                    ruta.canalCaido();
                }
            }
        };
        // Passing the main handler makes onReceive run on the main thread, like the device
        // callback.
        app.registerReceiver(oyenteSco,
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED), null, principal);
    }

    private void dejarDeEscuchar() {
        if (am == null) return;
        // Each unregister sits in its own try, so one failure does not skip the rest; the fields
        // are then cleared so a second call does nothing.
        try { if (oyenteDispositivos != null) am.unregisterAudioDeviceCallback(oyenteDispositivos); }
        catch (Exception ignorar) {}
        if (Build.VERSION.SDK_INT >= 31 && oyenteComunicacion != null) {
            try { Api31.dejar(am, oyenteComunicacion); } catch (Exception ignorar) {}
        }
        if (oyenteSco != null) {
            try { app.unregisterReceiver(oyenteSco); } catch (Exception ignorar) {}
        }
        oyenteDispositivos = null;
        oyenteComunicacion = null;
        oyenteSco = null;
    }

    /** SCO clásico o, desde API 31, auricular LE Audio. */
    private static boolean esBt(AudioDeviceInfo dispositivo) {
        if (dispositivo == null) return false;
        int tipo = dispositivo.getType();
        return tipo == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || (Build.VERSION.SDK_INT >= 31 && tipo == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    /** Prefiere un auricular LE Audio; si no, el primer SCO. */
    private AudioDeviceInfo dispositivoBt(int rol) {
        // An LE Audio headset wins even if an SCO device came first: a list of [SCO, BLE] returns
        // BLE, a list of [SCO1, SCO2] returns SCO1. Null if none matches or the query throws.
        if (am == null) return null;
        try {
            AudioDeviceInfo mejor = null;
            for (AudioDeviceInfo d : am.getDevices(rol)) {
                if (Build.VERSION.SDK_INT >= 31
                        && d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) return d;
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && mejor == null) mejor = d;
            }
            return mejor;
        } catch (Exception ignorar) {
            return null;
        }
    }

    private AudioDeviceInfo altavoz() {
        if (am == null) return null;
        try {
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) return d;
            }
        } catch (Exception ignorar) {}
        return null;
    }

    private void enrutar(AudioRecord grabacion, RutaAudio.Ruta ruta) {
        try {
            // A null preference clears any earlier steering and leaves the input to the system.
            grabacion.setPreferredDevice(ruta == RutaAudio.Ruta.PINGANILLO
                    ? dispositivoBt(AudioManager.GET_DEVICES_INPUTS) : null);
        } catch (Exception falla) {
            Log.w(TAG, "enrutar captura: " + falla.getClass().getSimpleName());
        }
    }

    private void enrutar(AudioTrack pista, boolean voz, RutaAudio.Ruta ruta) {
        try {
            android.media.AudioDeviceInfo destino;
            // Routing rule: headset route → Bluetooth output; other routes → built-in speaker for
            // voice, no preference for the rest.
            if (ruta == RutaAudio.Ruta.PINGANILLO) {
                destino = dispositivoBt(AudioManager.GET_DEVICES_OUTPUTS);
            } else if (voz) {
                // La voz fuera del pinganillo va al altavoz interno.
                destino = altavoz();
            } else {
                destino = null; // sin preferencia: decide el sistema
            }
            // If the wanted device is not found, destino is null and the track simply loses its
            // preference.
            pista.setPreferredDevice(destino);
        } catch (Exception falla) {
            Log.w(TAG, "enrutar voz: " + falla.getClass().getSimpleName());
        }
    }

    /** Llamadas de API 31; solo se invocan tras comprobar la versión. */
    private static final class Api31 {

        static boolean abrir(PinganilloBt yo) {
            try {
                AudioDeviceInfo objetivo = null;
                // Same preference as dispositivoBt, but over the devices allowed for
                // communication: the first LE headset stops the search, otherwise the first SCO is
                // kept.
                for (AudioDeviceInfo d : yo.am.getAvailableCommunicationDevices()) {
                    if (d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET) { objetivo = d; break; }
                    if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO && objetivo == null) objetivo = d;
                }
                if (objetivo == null) return false;
                // If no suitable device exists or the system refuses it, false is returned and no
                // channel event is posted.
                if (!yo.am.setCommunicationDevice(objetivo)) return false;
                // Si ya quedó puesto un dispositivo BT, se avisa ya; si no, lo hará
                // el oyente de comunicación.
                android.media.AudioDeviceInfo puesto = yo.am.getCommunicationDevice();
                if (PinganilloBt.esBt(puesto)) {
                    // Posted so ruta hears of the open channel after abrirCanal has returned, not
                    // while the call is still running.
                    PinganilloBt.principal.post(yo.ruta::canalAbierto);
                }
                return true;
            } catch (Exception falla) {
                Log.w(TAG, "setCommunicationDevice: " + falla.getClass().getSimpleName());
                return false;
            }
        }

        static void cerrar(AudioManager am) {
            am.clearCommunicationDevice();
        }

        static Object escuchar(final PinganilloBt yo) {
            android.media.AudioManager.OnCommunicationDeviceChangedListener oyente =
                    new AudioManager.OnCommunicationDeviceChangedListener() {
                @Override public void onCommunicationDeviceChanged(AudioDeviceInfo dispositivo) {
                    // Any device that is not Bluetooth, including null when the device is cleared,
                    // counts as the channel dropping.
                    if (PinganilloBt.esBt(dispositivo)) {
                        yo.ruta.canalAbierto();
                    } else {
                        yo.ruta.canalCaido();
                    }
                }
            };
            // The main executor delivers these events on the same thread as the other callbacks.
            yo.am.addOnCommunicationDeviceChangedListener(yo.app.getMainExecutor(), oyente);
            // Returned as Object so the field that stores it does not name an API 31 type.
            return oyente;
        }

        static void dejar(AudioManager am, Object oyente) {
            am.removeOnCommunicationDeviceChangedListener(
                    (AudioManager.OnCommunicationDeviceChangedListener) oyente);
        }
    }
}
