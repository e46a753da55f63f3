/*
 * The start of the program here: a stand-in for the POS web page and for the device around the
 * app. It launches MainActivity under Robolectric with the page stand-in (PaginaWeb) answering the
 * window.ASCUA handshake, registers the outside services (Dispositivos) and the in-memory key
 * store, then reads bridge calls one per line from stdin and calls them on the objects that
 * MainActivity registered on its WebView, printing each return value ("<-"), each URL loaded
 * ("carga:") and script the app evaluates into a page ("js:") and each activity it starts
 * ("actividad:"). An activity of the app itself is opened, as Android would, and the text it
 * shows is printed. The microphone is a stand-in that gives silence in real time (Microfono).
 *
 *   AndroidRed.info                          Bridge.method arg1 arg2 ... (a JSON argument is one word;
 *   AndroidPrint.imprimirTexto hola mundo     the last argument takes the rest of the line)
 *   resultado -1 clave=valor ...             answers the activity last started for a result
 *   deniega -1010                            the card terminal declines its next operation
 *   abre LicenciasVozActivity                opens an activity of the manifest, as the launcher would
 *   espera 2000                              lets the app run for that many ms
 *   salir
 */
package net.garmevex.tpv.consola;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import net.garmevex.tpv.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

public final class Consola {

    static final String[] PUENTES =
            {"AndroidPrint", "PaymentBridge", "AndroidCashdro", "AndroidGlobalPay", "AndroidRed", "AndroidAri"};

    private Consola() { }

    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(Sesion.class);
        for (Failure f : r.getFailures()) System.err.println(f.getTrace());
        // Los hilos de la app (impresion, datafono, voz) no acaban solos.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** La sesion, dentro de Robolectric. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = PaginaWeb.class)
    public static class Sesion {

        private final PrintStream out = System.out;
        private final ExecutorService javaBridge = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "JavaBridge");
            t.setDaemon(true);
            return t;
        });
        private ActivityController<MainActivity> control;
        private MainActivity actividad;

        @Test
        public void consola() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            AlmacenClavesMemoria.instalar();
            Dispositivos.salida = out::println;
            Dispositivos.registrar(app);
            Dispositivos.RED.escuchar();
            shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
            Microfono.instalar();
            PaginaWeb.eco = out::println;

            control = Robolectric.buildActivity(MainActivity.class).setup();
            actividad = control.get();
            Bucle.durante(300);
            ShadowWebView web = shadowOf(actividad.getWebView());
            StringBuilder puentes = new StringBuilder();
            for (String p : PUENTES) if (web.getJavascriptInterface(p) != null) puentes.append(' ').append(p);
            String pagina = web.getLastLoadedUrl();
            out.println("pagina: " + pagina + " (cargas: " + PaginaWeb.cargas().stream().filter(pagina::equals).count() + ")");
            out.println("puentes:" + (puentes.length() == 0 ? " ninguno" : puentes));
            actividades();

            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String linea; (linea = in.readLine()) != null; ) {
                linea = linea.trim();
                if (linea.isEmpty() || linea.startsWith("#")) continue;
                out.println("> " + linea);
                if (linea.equals("salir")) break;
                try {
                    orden(web, linea);
                    actividades();
                } catch (Exception e) {
                    out.println("!! " + e);
                }
            }
        }

        private void orden(ShadowWebView web, String linea) throws Exception {
            String[] p = linea.split("\\s+");
            switch (p[0]) {
                case "espera":
                    Bucle.durante(Long.parseLong(p[1]));
                    return;
                case "deniega":
                    Dispositivos.INSTORE.estadoSiguiente = Integer.parseInt(p[1]);
                    return;
                case "abre":
                    abrir(new Intent(Intent.ACTION_MAIN).setClassName(RuntimeEnvironment.getApplication(), deManifiesto(p[1])));
                    return;
                case "resultado":
                    responder(Integer.parseInt(p[1]), Arrays.copyOfRange(p, 2, p.length));
                    Bucle.durante(500);
                    return;
                default:
                    llamar(web, linea);
            }
        }

        /** Bridge.metodo args: en el hilo del puente, como desde la pagina. */
        private void llamar(ShadowWebView web, String linea) throws Exception {
            int punto = linea.indexOf('.');
            int blanco = linea.indexOf(' ');
            if (punto < 0 || (blanco >= 0 && blanco < punto)) throw new IllegalArgumentException("Puente.metodo args");
            Object puente = web.getJavascriptInterface(linea.substring(0, punto));
            if (puente == null) throw new IllegalStateException("puente no registrado: " + linea.substring(0, punto));
            String resto = blanco < 0 ? "" : linea.substring(blanco + 1).trim();
            String nombre = linea.substring(punto + 1, blanco < 0 ? linea.length() : blanco);
            String[] palabras = resto.isEmpty() ? new String[0] : resto.split("\\s+");
            Method m = metodo(puente, nombre, palabras.length);
            int n = m.getParameterCount();
            Object[] args = new Object[n];
            for (int i = 0; i < n; i++) {
                String v = i == n - 1 && palabras.length > n
                        ? String.join(" ", Arrays.copyOfRange(palabras, i, palabras.length)) : palabras[i];
                args[i] = convertir(m.getParameterTypes()[i], v);
            }
            Future<Object> f = javaBridge.submit(() -> {
                try {
                    return m.invoke(puente, args);
                } catch (InvocationTargetException e) {
                    throw (Exception) (e.getCause() instanceof Exception ? e.getCause() : e);
                }
            });
            Bucle.hasta(f::isDone, 120_000);
            Object r = f.get();
            if (m.getReturnType() != void.class) out.println("<- " + r);
            // Lo que el puente deja en marcha (hilos, servicios) llega en este rato.
            Bucle.durante(1500);
        }

        private static Method metodo(Object puente, String nombre, int palabras) {
            Method elegido = null;
            for (Method m : puente.getClass().getMethods()) {
                if (!m.getName().equals(nombre) || !m.isAnnotationPresent(JavascriptInterface.class)) continue;
                int n = m.getParameterCount();
                if (n == palabras) return m;
                if (n > 0 && palabras > n) elegido = m;
            }
            if (elegido == null) throw new IllegalArgumentException("no hay " + nombre + " con " + palabras + " argumentos");
            return elegido;
        }

        private static Object convertir(Class<?> tipo, String v) {
            if (tipo == int.class) return Integer.parseInt(v);
            if (tipo == long.class) return Long.parseLong(v);
            if (tipo == boolean.class) return Boolean.parseBoolean(v);
            if (tipo == double.class) return Double.parseDouble(v);
            if (tipo == float.class) return Float.parseFloat(v);
            return "null".equals(v) ? null : v;
        }

        /** Contesta a la ultima activity lanzada para resultado, con extras clave=valor. */
        private void responder(int codigo, String[] extras) {
            ShadowActivity sa = shadowOf(actividad);
            ShadowActivity.IntentForResult ultima = null;
            // startActivity tambien pasa por aqui, con requestCode -1: esas no esperan resultado.
            for (ShadowActivity.IntentForResult i; (i = sa.getNextStartedActivityForResult()) != null; ) {
                if (i.requestCode >= 0) ultima = i;
            }
            if (ultima == null) throw new IllegalStateException("ninguna activity espera resultado");
            Intent datos = new Intent();
            for (String e : extras) {
                int igual = e.indexOf('=');
                if (igual > 0) datos.putExtra(e.substring(0, igual), e.substring(igual + 1));
            }
            out.println("resultado " + codigo + " para " + ultima.intent.toUri(0));
            sa.receiveResult(ultima.intent, codigo, datos);
        }

        /**
         * Las activities lanzadas; las de la propia app se abren, como haria Android: MainActivity
         * (singleTask) ya corre y recibe el intent en onNewIntent.
         */
        private void actividades() throws ClassNotFoundException {
            Application app = RuntimeEnvironment.getApplication();
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                out.println("actividad: " + i.toUri(0));
                ComponentName c = i.getComponent();
                if (c == null || !c.getPackageName().equals(app.getPackageName())) continue;
                if (c.getClassName().equals(MainActivity.class.getName())) {
                    control.newIntent(i);
                    out.println("pantalla: MainActivity (ya abierta, recibe el intent)");
                } else {
                    abrir(i);
                }
            }
        }

        /** El nombre completo de una activity del manifiesto, dado el corto o el completo. */
        private static String deManifiesto(String nombre) throws PackageManager.NameNotFoundException {
            Application app = RuntimeEnvironment.getApplication();
            for (ActivityInfo a : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
                if (a.name.equals(nombre) || a.name.endsWith("." + nombre)) return a.name;
            }
            throw new IllegalArgumentException("no hay " + nombre + " en el manifiesto");
        }

        /** Crea y reanuda la activity, deja que cargue y ensena el texto que muestra. */
        private void abrir(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> clase =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(clase, intent).setup().get();
            Bucle.durante(500);
            out.println("pantalla: " + clase.getSimpleName() + (a.isFinishing() ? " (se cierra)" : ""));
            if (!a.isFinishing()) textos(a.getWindow().getDecorView());
        }

        private void textos(View v) {
            if (v instanceof TextView && ((TextView) v).length() > 0) {
                out.println("    " + ((TextView) v).getText().toString().trim().replace("\n", "\n    "));
            }
            if (!(v instanceof ViewGroup)) return;
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textos(((ViewGroup) v).getChildAt(i));
        }
    }
}
