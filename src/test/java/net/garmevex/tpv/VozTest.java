/*
 * Tests for the voice features: the AndroidAri bridge inside a started MainActivity, the wake and
 * speech-to-text helpers, the listening cue, the phrase cache and audio capture. Bridge tests
 * grant the microphone permission first. They then read events and state from the scripts
 * evaluated in the page or from getState. The other tests build their objects directly, feeding
 * recognizer JSON made by the vosk helper or fake environments. After each test the STT mode, the
 * installed grammar and the AudioRecord source are reset through static calls, so no setting
 * carries into the next test.
 */
package net.garmevex.tpv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.garmevex.tpv.consola.Bucle;
import net.garmevex.tpv.consola.Microfono;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

public class VozTest extends ConPagina {

    private AriBridge ari() {
        // The permission is granted before arrancar so that the activity starts with the
        // microphone available, and getState reports GRANTED.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        arrancar();
        return puente("AndroidAri");
    }

    @After
    public void modoPorDefecto() {
        // Tests change these through static setters, so they are put back to the context mode with
        // no grammar and no fake microphone.
        AriSttModo.fijar(AriSttModo.CTX);
        SttGramatica.instalar(null);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void startWakeSinModeloAvisaConError() {
        ari().startWake();
        String g = guion("WAKE_SIN_MODELO_IDIOMA");
        assertNotNull(g);
        // The event is JSON embedded in a JavaScript string literal, so its quotes appear escaped
        // in the script.
        assertTrue(g.contains("\\\"tipo\\\":\\\"ERROR\\\""));
    }

    @Test
    public void contextoSttAceptadoYRechazado() throws Exception {
        AriBridge a = ari();
        // The double space in the first template is accepted, and both templates are counted as
        // phrases.
        JSONObject ok = new JSONObject(a.setSttContext("{\"plantillas\":[\"Pon  dos cañas\",\"cobra la mesa\"]}"));
        assertTrue(ok.getBoolean("ok"));
        assertEquals(2, ok.getInt("frases"));
        // A list holding only a blank template gives sin_plantillas, and text that is not JSON
        // gives json_invalido.
        assertEquals("sin_plantillas", new JSONObject(a.setSttContext("{\"plantillas\":[\" \"]}")).getString("motivo"));
        assertEquals("json_invalido", new JSONObject(a.setSttContext("no")).getString("motivo"));
    }

    @Test
    public void modoSttSeFijaDesdeLaWeb() {
        AriBridge a = ari();
        assertEquals("libre", a.setSttModo("libre"));
        assertFalse(AriSttModo.contextual());
        // An unknown mode leaves the bridge answering libre.
        assertEquals("libre", a.setSttModo("otro"));
        assertEquals("ctx", a.setSttModo("ctx"));
    }

    @Test
    public void speakTextRechazadoYAceptado() throws Exception {
        // Los ficheros del modelo copiados a la carpeta externa se instalan desde ella, sin descargar.
        File copia = ModeloVoz.carpeta(app.getExternalFilesDir(null));
        // One file of the model is written with a single byte, so the model is found in the
        // external folder but reported as SIN_MODELO on the size check for that file.
        assertTrue(copia.mkdirs());
        Files.write(new File(copia, ModeloVoz.FICHEROS[0].nombre).toPath(), new byte[] {1});
        // Clears the static engine instance so that the engine is built again and sees the folder
        // just written.
        ReflectionHelpers.setStaticField(MotorVozLocal.class, "instancia", null);
        AriBridge a = ari();
        // The id needs the "web-" prefix, and text made only of tags is refused. The accepted call
        // still ends in a TTS_NO_LISTO event.
        assertFalse(a.speakText("hola", "sin-prefijo"));
        assertFalse(a.speakText("<b></b>", "web-1"));
        assertTrue(a.speakText("hola", "web-1"));
        // Sin modelo ni frases pregeneradas no hay voz: la web recibe el error del TTS.
        assertNotNull(guion("TTS_NO_LISTO"));
        assertEquals("SIN_MODELO:tamano:" + ModeloVoz.FICHEROS[0].nombre, new JSONObject(a.getState())
                .getJSONObject("tts").getJSONObject("voz").getString("modelo_estado"));
    }

    @Test
    public void servicioRechazadoSeReintentaEInterrupcionAcabaConElAudioLibre() throws Exception {
        AriBridge a = ari();
        // Android rechaza arrancar el servicio desde segundo plano: la siguiente decision lo reintenta.
        boolean[] rechazar = {true};
        // The wrapper returns itself as the application context, so the service start goes through
        // this override. The override throws while rechazar[0] is true.
        Context ctx = new ContextWrapper(app) {
            @Override public Context getApplicationContext() { return this; }
            @Override public ComponentName startForegroundService(Intent i) {
                if (rechazar[0]) throw new ForegroundServiceStartNotAllowedException("fondo");
                return super.startForegroundService(i);
            }
        };
        // A decision whose first flag is false is applied first. The decision with that flag true
        // then hits the refused start.
        AriVoiceService.aplicar(ctx, new PoliticaVozFondo.Decision(false, PoliticaVozFondo.Accion.NADA, 0,
                PoliticaVozFondo.Accion.NADA, false));
        PoliticaVozFondo.Decision servicio = new PoliticaVozFondo.Decision(true, PoliticaVozFondo.Accion.NADA, 0,
                PoliticaVozFondo.Accion.NADA, false);
        AriVoiceService.aplicar(ctx, servicio);
        Bucle.durante(20);
        rechazar[0] = false;
        // Drains the services recorded so far, so the next read returns only the retry.
        while (shadowOf(app).getNextStartedService() != null) { }
        // With rejection off, applying the same decision again starts AriVoiceService.
        AriVoiceService.aplicar(ctx, servicio);
        Bucle.durante(20);
        assertEquals(AriVoiceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // Perdida transitoria con el audio libre; la ganancia llega con la llamada aun en curso.
        assertTrue(a.triggerWake());
        Bucle.durante(50);
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener foco = shadowOf(am).getLastAudioFocusRequest().listener;
        // Transient loss, then a gain while the phone is in call mode: the state stays
        // interrupted.
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        am.setMode(AudioManager.MODE_IN_CALL);
        foco.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(new JSONObject(a.getState()).getJSONObject("fondo").getBoolean("interrumpido"));
        // Once the mode is normal again, ten seconds on the main looper clear the interrupted
        // flag.
        am.setMode(AudioManager.MODE_NORMAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(new JSONObject(a.getState()).getJSONObject("fondo").getBoolean("interrumpido"));
    }

    @Test
    public void cerrarSesionYEstado() throws Exception {
        AriBridge a = ari();
        assertTrue(a.triggerWake());
        // Escaped quotes again, because the event arrives inside a string literal.
        assertNotNull(guion("\\\"tipo\\\":\\\"WAKE\\\""));
        a.closeSession();
        assertNotNull(guion("\\\"estado\\\":\\\"SLEEPING\\\""));
        JSONObject e = new JSONObject(a.getState());
        assertEquals("SLEEPING", e.getString("estado"));
        assertEquals("2.0.38", e.getString("version_name"));
        assertEquals("GRANTED", e.getString("mic_permission"));
        assertEquals("ctx", e.getString("stt_modo"));
        // No wake model is installed in these tests, so wake is reported as unavailable.
        assertFalse(e.getBoolean("wake_disponible"));
    }

    @Test
    public void licenciasListaSusFicheros() {
        String texto = textoDe(Robolectric.buildActivity(LicenciasVozActivity.class).setup().get());
        // The license text has a section per file, with apache-2.0.txt before vosk.txt.
        assertTrue(texto.indexOf("━━━ apache-2.0.txt ━━━") < texto.indexOf("━━━ vosk.txt ━━━"));
        assertTrue(texto.contains("Apache License"));
        assertTrue(texto.contains("━━━ sherpa-onnx.txt ━━━"));
    }

    private static String textoDe(LicenciasVozActivity act) {
        android.view.ViewGroup raiz = act.findViewById(android.R.id.content);
        // The content view is a ScrollView whose first child is the TextView holding all the text.
        ScrollView scroll = (ScrollView) raiz.getChildAt(0);
        return ((TextView) scroll.getChildAt(0)).getText().toString();
    }

    private static String vosk(String texto, double... palabras) {
        // palabras: conf, start, end por cada palabra del texto.
        StringBuilder r = new StringBuilder("{\"result\":[");
        // palabras must hold three numbers per word, in the order conf, start, end, so "oye ari"
        // takes six.
        String[] w = texto.split(" ");
        for (int i = 0; i < w.length; i++) {
            if (i > 0) r.append(',');
            r.append("{\"conf\":").append(palabras[3 * i]).append(",\"start\":").append(palabras[3 * i + 1])
                    .append(",\"end\":").append(palabras[3 * i + 2]).append(",\"word\":\"").append(w[i]).append("\"}");
        }
        return r.append("],\"text\":\"").append(texto).append("\"}").toString();
    }

    @Test
    public void compuertaDelWakeConResultadosDeVosk() {
        // Confidences of 0.95 and 0.97, with words spanning 0.5 to 1.3 s, give ACCEPT.
        String bueno = vosk("oye ari", 0.95, 0.5, 0.8, 0.97, 0.9, 1.3);
        assertEquals(WakeGate.Motivo.ACCEPT, WakeGate.evaluar(bueno).motivo);
        // A first-word confidence of 0.86 is too low. Spanning 0.5 to 1.9 s is too long. "mari" is
        // not the wake phrase. A partial result is invalid.
        assertEquals(WakeGate.Motivo.REJECT_LOW_CONF, WakeGate.evaluar(vosk("oye ari", 0.86, 0.5, 0.8, 0.95, 0.9, 1.3)).motivo);
        assertEquals(WakeGate.Motivo.REJECT_DURATION, WakeGate.evaluar(vosk("oye ari", 0.95, 0.5, 0.8, 0.97, 1.6, 1.9)).motivo);
        assertEquals(WakeGate.Motivo.REJECT_WORDS, WakeGate.evaluar(vosk("oye mari", 0.95, 0.5, 0.8, 0.97, 0.9, 1.3)).motivo);
        assertEquals(WakeGate.Motivo.REJECT_INVALID, WakeGate.evaluar("{\"partial\":\"oye ari\"}").motivo);
        WakeGate g = new WakeGate();
        List<Long> despertares = new ArrayList<>();
        // Timestamps in ms: 10 000 wakes, 11 000 is rejected by the debounce 1 000 ms later, and
        // 11 600 wakes again. Only accepted candidates reach the callback.
        g.procesarCandidato(bueno, 10_000, despertares::add);
        assertEquals(WakeGate.Motivo.REJECT_DEBOUNCE, g.procesarCandidato(bueno, 11_000, despertares::add).motivo);
        g.procesarCandidato(bueno, 11_600, despertares::add);
        assertEquals(List.of(10_000L, 11_600L), despertares);
    }

    @Test
    public void turnoContextualConResultadosDeVosk() {
        // With the template installed, the phrase is reliable, and the turn delivers it at once
        // through ctx.
        SttGramatica.instalar(SttContexto.desdeJson("{\"plantillas\":[\"pon dos bocadillos de lomo\"]}"));
        assertTrue(SttGramatica.fiable("pon dos bocadillos de lomo"));
        SttTurno t = new SttTurno(SttTurno.Regla.V3, true, false);
        assertEquals(SttTurno.Accion.ENTREGAR,
                t.resultado(vosk("pon dos bocadillos de lomo", .99, 0, .2, .99, .2, .4, .99, .4, .8, .99, .8, .9, .99, .9, 1.2), 100));
        assertEquals("ctx", t.via());
        assertEquals("pon dos bocadillos de lomo", t.entregado());

        SttGramatica.instalar(null);
        SttTurno otro = new SttTurno(SttTurno.Regla.V3, true, false);
        // Sin el contexto, "lomo" no es del vocabulario: el texto no es fiable y se pide el libre.
        assertEquals(SttTurno.Accion.PEDIR_LIBRE,
                otro.resultado(vosk("pon dos bocadillos de lomo", .99, 0, .2, .99, .2, .4, .99, .4, .8, .99, .8, .9, .99, .9, 1.2), 100));
        assertEquals(SttTurno.Accion.ENTREGAR, otro.libre("pon dos bocadillos de lomo", 200));
        assertEquals("libre", otro.via());
        SttTurno vacio = new SttTurno(SttTurno.Regla.V3, true, false);
        // A final result with empty text ends the turn as SIN_HABLA.
        assertEquals(SttTurno.Accion.SIN_HABLA, vacio.finalResult("{\"text\":\"\"}", 50));
    }

    @Test
    public void contextoSttNormalizaYCompara() {
        // Templates are lowercased, repeated spaces are collapsed, duplicates are dropped and the
        // list is sorted. Because "pantalla" has no effect, a and b match in content and in
        // huella.
        SttContexto a = SttContexto.desdeJson("{\"plantillas\":[\"Cobra la  MESA\",\"pon dos\",\"pon dos\"]}");
        SttContexto b = SttContexto.desdeJson("{\"plantillas\":[\"pon dos\",\"cobra la mesa\"],\"pantalla\":\"x\"}");
        assertEquals(List.of("cobra la mesa", "pon dos"), a.plantillas());
        assertTrue(a.mismoContenido(b));
        assertEquals(a.huella, b.huella);
        assertNotEquals(a.huella, SttContexto.desdeJson("{\"plantillas\":[\"pon tres\"]}").huella);
        assertTrue(a.vocab().contains("mesa"));
        // diag builds a new object on each call.
        assertNotEquals(System.identityHashCode(a.diag()), System.identityHashCode(a.diag()));
        // Each bad input throws IllegalArgumentException with the expected reason as its message.
        for (String[] caso : new String[][]{{null, "json_vacio"}, {"[1]", "json_invalido"},
                {"{\"plantillas\":[1]}", "plantilla_no_texto"}, {"{}", "sin_plantillas"}}) {
            try {
                SttContexto.desdeJson(caso[0]);
                fail(caso[1]);
            } catch (IllegalArgumentException e) {
                assertEquals(caso[1], e.getMessage());
            }
        }
    }

    @Test
    public void avisoDeEscuchaVibraUnaVezPorTurno() {
        boolean[] apagada = {true};
        List<Long> vibraciones = new ArrayList<>();
        AvisoEscucha aviso = new AvisoEscucha(new AvisoEscucha.Entorno() {
            public boolean pantallaApagada() { return apagada[0]; }
            public boolean vibrador() { return true; }
            public void vibrar(long ms) { vibraciones.add(ms); }
            public boolean demo() { return false; }
        });
        // Turn ids look like "s#tN". Listening on t0 does not count for the requested t1, and
        // listening false does not vibrate.
        aviso.pedir("s#t1");
        aviso.escuchando("s#t0", true);
        assertEquals(0, aviso.vibraciones());
        aviso.escuchando("s#t1", false);
        assertEquals("s#t1", aviso.pedido());
        // The first listening true on the requested turn vibrates and clears the request. A repeat
        // on the same turn does not vibrate again.
        aviso.escuchando("s#t1", true);
        aviso.escuchando("s#t1", true);
        assertEquals(1, aviso.vibraciones());
        assertNull(aviso.pedido());
        // Escuchando antes de pedirlo tambien vale; cancelar lo olvida.
        aviso.escuchando("s#t2", true);
        aviso.pedir("s#t2");
        assertEquals(2, vibraciones.size());
        aviso.escuchando("s#t3", true);
        // cancelar forgets the pending turn. With the screen on, listening on t3 does not vibrate
        // either.
        aviso.cancelar();
        aviso.pedir("s#t3");
        apagada[0] = false;
        aviso.escuchando("s#t3", true);
        assertEquals(2, aviso.vibraciones());
    }

    @Test
    public void cacheDeFrasesAcotadaYFirmada() throws Exception {
        File dir = new File(app.getFilesDir(), "cache-prueba");
        // A cache tied to signature "firma-1", holding at most two entries. The last argument is a
        // size limit that a 600-sample phrase exceeds.
        CacheFrasesVoz c = new CacheFrasesVoz(dir, "firma-1", 2, 1_000);
        assertNull(c.leer("hola"));
        c.guardar("hola", new short[]{1, -2, 3}, 24000);
        // Samples and sample rate come back as they were saved.
        CacheFrasesVoz.Pcm p = c.leer("hola");
        assertEquals(24000, p.tasa);
        assertEquals(-2, p.pcm[1]);
        c.guardar("adios", new short[10], 24000);
        // Reading hola makes adios the least used, so saving gracias evicts adios.
        c.leer("hola");
        c.guardar("gracias", new short[10], 24000);
        // Tres entradas con tope de dos: se va la menos usada.
        assertNull(c.leer("adios"));
        assertNotNull(c.leer("gracias"));
        c.guardar("larga", new short[600], 24000);
        assertNull(c.leer("larga"));
        // Saves: hola, adios and gracias, but not the oversized one. Hits: hola twice and gracias
        // once. Misses: the first hola, adios and larga.
        assertEquals(3, c.guardados());
        assertEquals(3, c.aciertos());
        assertEquals(3, c.fallos());
        // A new instance with the same signature finds hola on disk, while a different signature
        // finds nothing.
        assertNotNull(new CacheFrasesVoz(dir, "firma-1", 2, 1_000).leer("hola"));
        assertNull(new CacheFrasesVoz(dir, "firma-2", 2, 1_000).leer("hola"));
        assertNull(new CacheFrasesVoz(dir, "firma-1", 2, 1_000).leer("gracias"));
    }

    @Test
    public void capturaDeAudioEntregaBloquesYFallos() {
        int[] lecturas = {0};
        // Samples alternate +300 and -300, so each block's level is 300. From the sixth read on,
        // the read returns -3.
        ShadowAudioRecord.setSourceProvider(r -> new Microfono(r.getSampleRate()) {
            @Override protected short muestra(int i) { return (short) (i % 2 == 0 ? 300 : -300); }
            @Override public int readInShortArray(short[] buf, int off, int n, boolean bloquea) {
                return ++lecturas[0] > 5 ? -3 : super.readInShortArray(buf, off, n, bloquea);
            }
        });
        List<short[]> bloques = new ArrayList<>();
        List<Integer> niveles = new ArrayList<>();
        List<String> errores = new ArrayList<>();
        AudioCaptura c = new AudioCaptura(new AudioCaptura.Receptor() {
            @Override public synchronized void bloque(short[] m, int n, long reloj, int nivel) {
                bloques.add(m);
                niveles.add(nivel);
            }
            @Override public synchronized void error(String codigo, String detalle) { errores.add(codigo); }
        });
        assertTrue(c.abrir());
        assertTrue(Bucle.hasta(() -> !errores.isEmpty(), 5000));
        // The failing read ends capture with a single MIC_LECTURA error, after five full blocks.
        assertEquals(List.of("MIC_LECTURA"), errores);
        assertEquals(5, bloques.size());
        // Each block is a new array rather than one reused buffer.
        assertNotEquals(bloques.get(0), bloques.get(1));
        assertEquals(AudioCaptura.BLOQUE, bloques.get(0).length);
        assertEquals(300, (int) niveles.get(0));
        // The sample count covers just the five delivered blocks, and capture has stopped.
        assertEquals(5L * AudioCaptura.BLOQUE, c.muestras);
        assertFalse(c.corriendo());
        assertEquals(16000, c.muestreoReal);
        // After resetting the read counter, capture can be opened again, and aperturas counts both
        // openings.
        lecturas[0] = 0;
        assertTrue(c.abrir());
        assertEquals(2, c.aperturas);
        // Closing waits up to 1000 for capture to stop.
        c.cerrarYEsperar(1000);
        assertFalse(c.corriendo());
    }
}
