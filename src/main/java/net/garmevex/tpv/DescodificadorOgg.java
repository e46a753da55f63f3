/*
 * Decodes an audio asset to 16-bit mono PCM using MediaExtractor and MediaCodec. leer points the
 * extractor at the asset, selects track 0 and starts a decoder for its MIME type. It then loops:
 * alimentar queues at most one compressed sample per pass until it marks end of stream, and each
 * decoded output buffer is appended to an Acumulador. The loop ends when an output buffer carries
 * the end-of-stream flag. The samples are averaged down to mono and returned with the sample rate,
 * and the codec and extractor are released even on failure.
 */
package net.garmevex.tpv;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

final class DescodificadorOgg {
    /**
     * Dequeue timeout in microseconds, 10 ms.
     */
    private static final long ESPERA_US = 10_000;

    private DescodificadorOgg() {
    }

    static Audio leer(AssetManager assets, String ruta) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        try {
            try (AssetFileDescriptor fd = assets.openFd(ruta)) {
                extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            }
            // Only track 0 is decoded; other tracks are ignored.
            extractor.selectTrack(0);
            MediaFormat formato = extractor.getTrackFormat(0);
            int tasa = formato.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int canales = formato.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

            codec = MediaCodec.createDecoderByType(formato.getString(MediaFormat.KEY_MIME));
            codec.configure(formato, null, null, 0);
            codec.start();

            Acumulador salida = new Acumulador();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean finEntrada = false;
            boolean finSalida = false;
            while (!finSalida) {
                if (!finEntrada) {
                    finEntrada = alimentar(extractor, codec);
                }
                int indice = codec.dequeueOutputBuffer(info, ESPERA_US);
                // The decoder's output format can differ from the track format, so the rate and
                // channel count used for the result follow the latest output format.
                if (indice == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat nuevo = codec.getOutputFormat();
                    tasa = nuevo.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    canales = nuevo.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (indice >= 0) {
                    ByteBuffer bloque = codec.getOutputBuffer(indice);
                    // The buffer is limited to the valid region and read as little-endian 16-bit
                    // samples.
                    if (bloque != null && info.size > 0) {
                        ((Buffer) bloque).position(info.offset);
                        ((Buffer) bloque).limit(info.offset + info.size);
                        salida.anadir(bloque.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer());
                    }
                    // Each dequeued buffer is returned to the codec whether or not it held data.
                    codec.releaseOutputBuffer(indice, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        finSalida = true;
                    }
                }
            }
            return new Audio(aMono(salida.todo(), canales), tasa);
        } finally {
            if (codec != null) {
                try {
                    // A stop failure is swallowed so release and the extractor release still run.
                    codec.stop();
                } catch (Exception ignorada) {
                }
                codec.release();
            }
            extractor.release();
        }
    }

    /**
     * Returns true only once end of stream has been queued. No free input buffer within the
     * timeout, or a queued sample, both return false so the caller tries again on its next pass.
     */
    private static boolean alimentar(MediaExtractor extractor, MediaCodec codec) {
        int indice = codec.dequeueInputBuffer(ESPERA_US);
        if (indice < 0) {
            return false;
        }
        ByteBuffer bloque = codec.getInputBuffer(indice);
        // A null input buffer is treated like exhausted input and ends the stream.
        int leidos = bloque == null ? -1 : extractor.readSampleData(bloque, 0);
        if (leidos < 0) {
            codec.queueInputBuffer(indice, 0, 0, 0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            return true;
        }
        codec.queueInputBuffer(indice, 0, leidos, extractor.getSampleTime(), 0);
        extractor.advance();
        return false;
    }

    /**
     * Averages each frame of interleaved channels: stereo [100, 300, -50, 50] becomes [200, 0].
     * Integer division drops samples from any incomplete final frame.
     */
    private static short[] aMono(short[] pcm, int canales) {
        if (canales <= 1) {
            return pcm;
        }
        short[] medios = new short[pcm.length / canales];
        for (int i = 0; i < medios.length; i++) {
            int suma = 0;
            for (int c = 0; c < canales; c++) {
                suma += pcm[i * canales + c];
            }
            medios[i] = (short) (suma / canales);
        }
        return medios;
    }

    static final class Audio {
        final short[] pcm;
        final int tasa;

        Audio(short[] pcm, int tasa) {
            this.pcm = pcm;
            this.tasa = tasa;
        }
    }

    private static final class Acumulador {
        /**
         * Starts with room for 44100 samples and grows to the larger of double the capacity or the
         * exact need: a full 44100 plus 1000 more grows to 88200.
         */
        private short[] datos = new short[44100];
        private int n = 0;

        void anadir(ShortBuffer bloque) {
            int len = bloque.remaining();
            if (n + len > datos.length) {
                short[] mayor = new short[Math.max(datos.length * 2, n + len)];
                System.arraycopy(datos, 0, mayor, 0, n);
                datos = mayor;
            }
            bloque.get(datos, n, len);
            n += len;
        }

        /**
         * Returns a copy trimmed to exactly the samples written.
         */
        short[] todo() {
            short[] out = new short[n];
            System.arraycopy(datos, 0, out, 0, n);
            return out;
        }
    }
}
