package net.garmevex.tpv;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

/**
 * Una frase de la voz local ya en marcha: reparte sus trozos entre el hilo
 * que canta, los generadores y el aviso.
 */
final class Locucion {

    private static final String TAG = "AriVozLocal";

    private final MotorVozLocal motor;
    private final String texto;
    private final String id;
    private final MedicionVoz.Medida medida;
    /**
     * There is one entry per trozo, with the same index as in trozos. The entry is null where the
     * audio was already available. The list is guarded by its own monitor because cancelar() runs
     * on another thread.
     */
    private final List<Future<DescodificadorOgg.Audio>> generados = new ArrayList<>();
    private volatile AudioTrack pista;
    private volatile boolean cancelada = false;
    private List<String> trozos;

    Locucion(MotorVozLocal motor, String texto, String id) {
        this.motor = motor;
        this.texto = texto;
        this.id = id;
        this.medida = new MedicionVoz.Medida(id, texto, SystemClock.elapsedRealtime());
    }

    /** Corta la locucion: cancela lo que quedaba pendiente y enmudece la pista. */
    void cancelar() {
        cancelada = true;
        synchronized (generados) {
            for (Future<DescodificadorOgg.Audio> g : generados) {
                // cancel(false) does not interrupt a generation already running. Tasks not yet
                // started return null through their own cancelada check.
                if (g != null) g.cancel(false);
            }
        }
        AudioTrack p = pista;
        if (p != null) {
            try {
                p.pause();
                // AudioTrack.flush only discards data when the track is paused or stopped, so
                // pause must come first.
                p.flush();   // enmudecer ya, no cuando acabe de escribir lo que tenia dentro
            } catch (Exception ignorada) {
            }
        }
    }

    /** Manda todos los trozos al generador y canta en cuanto tiene el primero. */
    void empezar() {
        new Thread(this::sonar, "ari-voz-suena").start();
    }

    private void sonar() {
        // una frase pregenerada se canta entera, sin trocear
        trozos = motor.pregenerada(texto) != null
                ? Collections.singletonList(texto)
                : VozLocalTexto.trocear(texto);
        DescodificadorOgg.Audio[] audios = encargar();
        final long[] cantadas = {0L};
        String error = null;
        try {
            for (int i = 0; i < trozos.size() && !cancelada; i++) {
                long t0 = SystemClock.elapsedRealtime();
                // ya listo o en el generador: se espera lo que falte
                DescodificadorOgg.Audio audio = audios[i] != null ? audios[i] : esperarGenerado(i);
                if (cancelada) break;
                if (audio == null) {
                    // no hay audio: o ha fallado la generacion o falta el modelo
                    error = motor.estadoModelo().startsWith("LISTO")
                            ? "VOZ_LOCAL_GENERA" : "VOZ_LOCAL_SIN_MODELO";
                    break;
                }
                // Duration example: 22050 samples at 22050 Hz is 1000 ms. Wait time is only
                // recorded for pieces that had to be generated.
                medida.trozo(audios[i] != null, audios[i] == null
                        ? SystemClock.elapsedRealtime() - t0 : 0, audio.pcm.length * 1000L / audio.tasa);
                if (!escribir(audio)) {
                    error = "VOZ_LOCAL_AUDIO";
                    break;
                }
                // The audio is mono, so samples equal frames, which is what esperarQueSuene
                // compares against.
                cantadas[0] += audio.pcm.length;
            }
            // que el hilo espere a que el altavoz se calle: si no, a la siguiente
            // frase llegaria pisandole la cola a esta
            if (error == null && !cancelada) esperarQueSuene(cantadas[0]);
        } catch (Exception excepcion) {
            error = "VOZ_LOCAL_" + excepcion.getClass().getSimpleName();
        }
        cerrar(error);
    }

    private DescodificadorOgg.Audio[] encargar() {
        DescodificadorOgg.Audio[] audios = new DescodificadorOgg.Audio[trozos.size()];
        // pregenerados y cacheados no se generan; el resto se encarga al generador
        for (int i = 0; i < trozos.size(); i++) {
            audios[i] = motor.pregenerada(trozos.get(i));
            if (audios[i] == null) {
                audios[i] = motor.cacheada(trozos.get(i));
            }
            String trozo = trozos.get(i);
            Future<DescodificadorOgg.Audio> g = audios[i] != null ? null
                    : motor.genera.submit(() -> cancelada ? null : motor.generar(trozo));
            synchronized (generados) {
                // null is added too, so generados.get(i) always matches trozos.get(i).
                generados.add(g);
            }
        }
        return audios;
    }

    private DescodificadorOgg.Audio esperarGenerado(int i) throws Exception {
        Future<DescodificadorOgg.Audio> g;
        synchronized (generados) {
            g = generados.get(i);
        }
        try {
            // This is only reached when audios[i] is null, so g is not null. A generation failure
            // arrives as ExecutionException and is reported by sonar().
            return g.get();
        } catch (CancellationException cancelado) {
            return null;
        }
    }

    /** true si se ha escrito todo o se ha cancelado, false si la pista se ha roto. */
    private boolean escribir(DescodificadorOgg.Audio audio) {
        if (pista == null) {
            // The track is created at the first piece's sample rate, and every later piece is
            // written to it.
            pista = crearPista(audio.tasa);
            if (pista == null) return false;
            pista.play();
        }
        int ofs = 0;
        while (ofs < audio.pcm.length && !cancelada) {
            int n = pista.write(audio.pcm, ofs, audio.pcm.length - ofs);
            // A write that returns zero or an error code counts as success only when a cancel
            // caused it.
            if (n <= 0) return cancelada;
            // This fires only while msHastaAudio is still negative, on the first write of a piece.
            if (ofs == 0 && medida.msHastaAudio < 0) {
                primeraNota();
            }
            ofs += n;
        }
        return true;
    }

    /** Primera nota fuera: desde aqui el oido del mostrador esta sordo. */
    private void primeraNota() {
        long ahora = SystemClock.elapsedRealtime();
        medida.primerAudio(ahora);
        motor.eco.empieza();
        MotorVoz.Oyente oyente = motor.oyente();
        if (oyente != null) oyente.inicio(id, ahora);
    }

    private static AudioTrack crearPista(int tasa) {
        try {
            int minimo = AudioTrack.getMinBufferSize(tasa, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            AudioAttributes attrs = PinganilloBt.atributosVoz();
            AudioTrack pista = new AudioTrack.Builder()
                    .setAudioAttributes(attrs)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(tasa).setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                    .setBufferSizeInBytes(Math.max(minimo, tasa / 5 * 2))
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
            PinganilloBt.alSonar(pista, attrs);
            return pista;
        } catch (Exception excepcion) {
            Log.w(TAG, "sin pista de audio: " + excepcion.getClass().getSimpleName());
            return null;
        }
    }

    /** Espera a que la cabeza de reproduccion pase el ultimo frame escrito. */
    private void esperarQueSuene(long frames) throws InterruptedException {
        AudioTrack p = pista;
        if (p == null) return;
        // The limit is the expected duration plus 1 s of margin. For example, 44100 frames at
        // 22050 Hz allows 3000 ms. max(1) avoids dividing by zero.
        long limite = SystemClock.elapsedRealtime() + frames * 1000 / Math.max(1, p.getSampleRate()) + 1000;
        while (!cancelada && SystemClock.elapsedRealtime() < limite) {
            // The playback head is an unsigned 32-bit counter held in an int, so it is masked to
            // read it unsigned.
            long pos = p.getPlaybackHeadPosition() & 0xffffffffL;
            if (pos >= frames) return;
            Thread.sleep(15);
        }
    }

    private void cerrar(String error) {
        AudioTrack p = pista;
        pista = null;
        if (p != null) {
            PinganilloBt.alCallar(p);
            try {
                p.stop();
            } catch (Exception ignorada) {
            }
            p.release();
        }
        // The echo tail only starts if audio actually reached the speaker.
        if (medida.msHastaAudio >= 0) {
            motor.eco.termina(SystemClock.elapsedRealtime());
        }
        medida.cortada = cancelada;
        // A cancelled phrase reports no error, even if one occurred.
        medida.error = cancelada ? null : error;
        motor.terminada(this);
        motor.guardarMedida(medida);
        MotorVoz.Oyente oyente = motor.oyente();
        if (cancelada) {
            if (oyente != null) oyente.fin(id, true);
        } else if (error != null) {
            motor.sinVoz(texto, error);
            if (oyente != null) oyente.error(id, error);
        } else if (oyente != null) {
            oyente.fin(id, false);
        }
    }
}
