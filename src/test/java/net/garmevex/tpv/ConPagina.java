/*
 * Base class for Robolectric tests that start MainActivity under the PaginaWeb shadow, so the
 * scripts and loads the WebView receives can be read back. Before every test, preparar resets the
 * page record, installs the key store and registers the devices, even for tests that never start
 * the activity. A test then calls arrancar, takes a JavaScript bridge with puente, and waits on
 * evaluated scripts or filled lists with guion and llega, which poll through Bucle with a timeout.
 * cerrar tears the activity down only when arrancar has run.
 */
package net.garmevex.tpv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.List;

import net.garmevex.tpv.consola.AlmacenClavesMemoria;
import net.garmevex.tpv.consola.Bucle;
import net.garmevex.tpv.consola.Dispositivos;
import net.garmevex.tpv.consola.PaginaWeb;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity arrancada como en la consola: pagina, dispositivos y almacen de claves. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PaginaWeb.class)
public abstract class ConPagina {

    protected Application app;
    protected ActivityController<MainActivity> control;
    protected MainActivity actividad;
    protected ShadowWebView web;

    @Before
    public void preparar() {
        app = RuntimeEnvironment.getApplication();
        AlmacenClavesMemoria.instalar();
        PaginaWeb.reiniciar();
        Dispositivos.registrar(app);
    }

    /** Sin impresora Nyx: su servicio enlaza sin canal. */
    protected void sinNyx() {
        // Registers a null binder for the printer service intent, so binding to it connects
        // without a channel. It must run before arrancar, because the activity binds while it
        // starts.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("net.nyx.printerservice.IPrinterService").setPackage("net.nyx.printerservice"),
                new ComponentName("net.nyx.printerservice", "x"), null);
    }

    protected MainActivity arrancar() {
        control = Robolectric.buildActivity(MainActivity.class).setup();
        actividad = control.get();
        // The WebView shadow holds the JavaScript interfaces the activity registered, which puente
        // reads by name.
        web = shadowOf(actividad.getWebView());
        Bucle.durante(100);
        return actividad;
    }

    @SuppressWarnings("unchecked")
    protected <T> T puente(String nombre) {
        // T is inferred from the caller's variable. An unknown name gives null, and a wrong type
        // fails with ClassCastException at the assignment.
        return (T) web.getJavascriptInterface(nombre);
    }

    /** El primer script evaluado que contiene el texto, esperando hasta 10 s. */
    protected String guion(String texto) {
        // A one-element array lets the lambda hand the match back. It stays null when no script
        // matches within 10 s, and the caller then fails on that null.
        String[] hallado = {null};
        Bucle.hasta(() -> {
            for (String g : PaginaWeb.guiones()) {
                if (g.contains(texto)) {
                    hallado[0] = g;
                    return true;
                }
            }
            return false;
        }, 10_000);
        return hallado[0];
    }

    protected static <T> boolean llega(List<T> lista) {
        return Bucle.hasta(() -> {
            // The emptiness check runs under the list's own monitor.
            synchronized (lista) {
                return !lista.isEmpty();
            }
        }, 10_000);
    }

    @After
    public void cerrar() {
        // A test that never called arrancar has no activity to close.
        if (control == null) return;
        actividad.finish();
        control.pause().stop().destroy();
    }
}
