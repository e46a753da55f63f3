package net.garmevex.tpv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * La web del CashDro 3 abierta dentro del TPV, en una WebView.
 * Rellena sola el login con las credenciales guardadas y, si se pide,
 * lleva a la pantalla de carga o al botón de cambio.
 *
 * Seguridad: la WebView acepta únicamente el certificado cuya
 * huella (SPKI SHA-256) ya está guardada por CashdroBridge
 * (pin_primary/pin_backup) o confirmada antes en la propia WebView; y
 * no navega a ningún otro host (cualquier enlace externo se cancela).
 */
public class CashdroWebActivity extends Activity {

    private static final String TAG = "CashdroWeb";

    /** Extras del intent: host del cajón y pantalla de destino ("load"/"change"). */
    public static final String EXTRA_HOST = "cashdro_host";
    public static final String EXTRA_DESTINO = "cashdro_destino";

    /** Ruta de la web del cajón; se abre en #/login. */
    private static final String WEB_PATH = "/Cashdro3Web/";

    private String host;
    private WebView webView;
    /** Evita apilar dos diálogos de certificado si el error salta en varios recursos. */
    private boolean dialogoAbierto;
    /** Una sola inyección del autologin. */
    private boolean autologinHecho;
    /** "load"/"change": pantalla a la que ir tras entrar; "" = nada que hacer. */
    private String destino = "";
    private boolean destinoHecho;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        host = getIntent() == null ? null
                : getIntent().getStringExtra(EXTRA_HOST);
        // Trimmed before the check so surrounding spaces do not reject a valid IP.
        host = host == null ? null : host.trim();
        // Solo IPs privadas: esto es un https embebido con certificado
        // pineado, no admite dominios ni IPs públicas.
        if (host == null || !CashdroBridge.isRfc1918(host)) {
            Log.w(TAG, "host invalido, se cierra");
            finish();
            return;
        }
        destino = getIntent() == null ? null
                : getIntent().getStringExtra(EXTRA_DESTINO);
        // Trimmed and lowercased. For example, " LOAD " becomes "load". Any other value means no
        // destination.
        destino = destino == null ? "" : destino.trim().toLowerCase();
        if (!destino.equals("load") && !destino.equals("change")) destino = "";

        LinearLayout raiz = new LinearLayout(this);
        raiz.setOrientation(LinearLayout.VERTICAL);
        raiz.setBackgroundColor(Color.parseColor("#0D0C0A"));

        LinearLayout barra = new LinearLayout(this);
        barra.setOrientation(LinearLayout.HORIZONTAL);
        barra.setGravity(Gravity.CENTER_VERTICAL);
        int pad = dp(10);
        barra.setPadding(pad, pad, pad, pad);
        barra.setBackgroundColor(Color.parseColor("#1A1815"));

        Button volver = new Button(this);
        volver.setText("← Volver al TPV");
        volver.setAllCaps(false);
        volver.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        volver.setTextColor(Color.WHITE);
        volver.setBackgroundColor(Color.parseColor("#F56820"));
        volver.setPadding(dp(16), dp(8), dp(16), dp(8));
        volver.setOnClickListener(v -> finish());
        barra.addView(volver, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));

        TextView titulo = new TextView(this);
        titulo.setText("CashDro · " + host);
        titulo.setTextColor(Color.parseColor("#F2EDE6"));
        titulo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        titulo.setTypeface(Typeface.DEFAULT_BOLD);
        titulo.setPadding(dp(14), 0, 0, 0);
        barra.addView(titulo, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        Button recargar = new Button(this);
        recargar.setText("Recargar");
        recargar.setAllCaps(false);
        recargar.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        recargar.setTextColor(Color.parseColor("#F2EDE6"));
        recargar.setBackgroundColor(Color.TRANSPARENT);
        recargar.setOnClickListener(v -> {
            // webView is null after onDestroy, so a late click does nothing.
            if (webView != null) webView.reload();
        });
        barra.addView(recargar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)));
        raiz.addView(barra, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(this);
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);  // la web del cajón lo necesita
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        // Nada por http dentro de la página https.
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.setWebViewClient(new Cliente());
        raiz.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        setContentView(raiz);
        // Opening straight on #/login lets the autologin script find the form. A certificate the
        // system does not accept goes through onReceivedSslError and the fingerprint check.
        webView.loadUrl("https://" + host + WEB_PATH + "#/login");
    }

    private class Cliente extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            intentarAutologin(view, url);
            irADestino(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view,
                WebResourceRequest request) {
            // Solo navega el propio cajón; cualquier otro host
            // —un enlace externo, una redirección— se cancela.
            return !mismoHost(request == null ? null : request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Same rule as the other overload. A null URL also counts as another host and is
            // cancelled.
            return !mismoHost(url == null ? null : Uri.parse(url));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) {
            try {
                // A null URL or an error on any other host or scheme is cancelled without asking,
                // because mismoHost requires https and this exact host.
                Uri uri = error.getUrl() == null ? null : Uri.parse(error.getUrl());
                if (!mismoHost(uri)) {
                    handler.cancel();  // recurso de otro origen
                    return;
                }
                String spki = huellaSpki(error.getCertificate());
                if (spki == null) {
                    handler.cancel();
                    avisar("No se pudo leer el certificado del CashDro.");
                    return;
                }
                SharedPreferences prefs = CashdroBridge.securePrefs(CashdroWebActivity.this);
                String hostPrefs = prefs.getString("host", "").trim();
                String hostPinWeb = prefs.getString("web_pin_host", "").trim();
                // The bridge pins count only when the bridge's saved host is this same host. The
                // WebView pin counts only when web_pin_host is this host. A fingerprint saved for
                // one drawer never unlocks another IP.
                String primary = host.equalsIgnoreCase(hostPrefs)
                        ? prefs.getString("pin_primary", "") : "";
                String backup = host.equalsIgnoreCase(hostPrefs)
                        ? prefs.getString("pin_backup", "") : "";
                String guardado = host.equalsIgnoreCase(hostPinWeb)
                        ? prefs.getString("web_pin", "") : "";
                // A SHA-256 digest in Base64 NO_WRAP is always 44 characters (32 bytes), and
                // huellaSpki never returns an empty one. So an empty stored pin can never match,
                // and a missing primary or guardado simply fails to accept.
                if (spki.equals(primary)
                        || (!backup.isEmpty() && spki.equals(backup))
                        || spki.equals(guardado)) {
                    handler.proceed();
                    return;
                }
                // Whether a fingerprint already exists is decided by primary and guardado only.
                // With either one present, a mismatch is refused outright and never offered for
                // confirmation.
                boolean hayHuella = !primary.isEmpty() || !guardado.isEmpty();
                if (!hayHuella) {
                    // Primera vez con este cajón: se pregunta si se confía.
                    confirmarPrimeraVez(handler, spki, prefs);
                } else {
                    // Huella distinta de la guardada: no se sigue.
                    handler.cancel();
                    avisar("El certificado del CashDro de " + host
                            + " no coincide con el guardado.\n\nSi han cambiado o"
                            + " reiniciado el cajón, revisa su configuración."
                            + " Si no, no sigas: alguien podría estar suplantándolo.");
                }
            } catch (Exception e) {
                // Any failure while checking ends in cancel, so an SSL error never proceeds by
                // default.
                Log.w(TAG, "ssl error handler", e);
                handler.cancel();
            }
        }
    }

    /**
     * Rellena sola el login con las credenciales guardadas cuando la web
     * termina de cargar. Solo en el host del cajón configurado y solo
     * una vez; sin credenciales guardadas no hace nada.
     */
    private void intentarAutologin(final WebView view, String url) {
        if (autologinHecho || view == null) return;
        try {
            if (!mismoHost(url == null ? null : Uri.parse(url))) return;
            SharedPreferences prefs = CashdroBridge.securePrefs(this);
            if (!host.equalsIgnoreCase(prefs.getString("host", "").trim())) {
                return; // las credenciales son de otro cajón
            }
            // Con destino (carga / cambio) se entra con las credenciales
            // web, si las hay.
            String fallbackUser = prefs.getString("user", "");
            String fallbackPass = prefs.getString("pass", "");
            String webUser = prefs.getString("web_user", "");
            String webPass = prefs.getString("web_pass", "");
            String user = fallbackUser;
            String pass = fallbackPass;
            // Web credentials replace user/pass only when there is a destination and both are set.
            // For example, destino "load" with web_user set but web_pass empty still logs in with
            // user/pass.
            if (!destino.isEmpty() && !webUser.isEmpty() && !webPass.isEmpty()) {
                user = webUser;
                pass = webPass;
            }
            if (user.isEmpty() || pass.isEmpty()) return;
            // The flag is set before injecting, so later onPageFinished calls (reloads, redirects)
            // inject nothing. When credentials are missing the flag stays false, and a later load
            // tries again.
            autologinHecho = true;
            view.evaluateJavascript(scriptAutologin(user, pass), null);
            // Runs 35 s later, after the script's own 30 s limit, so the state it reads is final
            // and not an intermediate one.
            view.postDelayed(() -> revisarAutologin(view), 35000L);
        } catch (Exception e) {
            Log.w(TAG, "autologin", e);
        }
    }

    /**
     * Tras entrar en la web, lleva a la pantalla de destino: la de carga
     * o la que abre el botón «Cambio».
     */
    private void irADestino(final WebView view, String url) {
        if (destinoHecho || destino.isEmpty() || view == null) return;
        if (!mismoHost(url == null ? null : Uri.parse(url))) return;
        // Set before injecting, so only the first finished page on the host runs the destination
        // script.
        destinoHecho = true;
        view.evaluateJavascript(scriptDestino(destino), null);
        // Si no se ha llegado al destino, avisa: mejor decirlo que
        // quedarse dentro sin movimiento.
        view.postDelayed(() -> {
            if (isFinishing() || webView == null) return;
            webView.evaluateJavascript("(window.__ascuaDest||{}).estado||''", est -> {
                // evaluateJavascript returns the value JSON-encoded, so "\"hecho\"" becomes hecho
                // once the quotes are removed.
                String e = est == null ? "" : est.replace("\"", "");
                if (!"hecho".equals(e)) {
                    Toast.makeText(this, "CashDro: no he encontrado "
                            + ("load".equals(destino) ? "la pantalla de carga"
                               : "el botón «Cambio»")
                            + ". Entra desde el menú del cajón.", Toast.LENGTH_LONG).show();
                }
            });
        }, 50000L);
    }

    /**
     * Script que espera a estar dentro con el hash estable y va al
     * destino: en "load" cambia el hash; en "change" pulsa el elemento
     * visible más interno con el texto exacto "Cambio". El destino se
     * da por hecho tras tres comprobaciones seguidas; como mucho 5
     * intentos y 45 s.
     */
    static String scriptDestino(String destino) {
        // The hash must stay unchanged for 1200 ms before acting. The destination counts as
        // reached after three checks about 500 ms apart. Sorting by descendant count clicks the
        // innermost element whose text is "Cambio", not a container that holds it.
        return "(function(D){if(window.__ascuaDest)return;var X=window.__ascuaDest="
                + "{estado:'esperando',intentos:0};var t0=Date.now(),ult=null,desde=Date.now(),ok=0;"
                + "function vis(e){var r=e.getClientRects();if(!r.length)return false;var c=getComputedStyle(e);return c.visibility!=='hidden'&&c.display!=='none';}"
                + "function dentro(){return !/login/i.test(location.hash)&&!document.querySelector('input[type=password]');}"
                + "function enDestino(){return D==='load'?/^#\\/load/.test(location.hash):/^#\\/change/.test(location.hash);}"
                + "function paso(){if(Date.now()-t0>45000){if(X.estado!=='hecho')X.estado='no-encontrado';return;}"
                + "if(!dentro()){ult=location.hash;desde=Date.now();ok=0;setTimeout(paso,400);return;}"
                + "if(location.hash!==ult){ult=location.hash;desde=Date.now();setTimeout(paso,400);return;}"
                + "if(Date.now()-desde<1200){setTimeout(paso,300);return;}"
                + "if(enDestino()){if(++ok>=3){X.estado='hecho';return;}setTimeout(paso,500);return;}"
                + "ok=0;if(X.intentos>=5){X.estado='no-encontrado';return;}X.intentos++;X.estado='navegando';"
                + "if(D==='load'){location.hash='#/load';setTimeout(paso,600);return;}"
                + "var c=[].slice.call(document.querySelectorAll('button,a,li,div,span,td,[role=button],[ng-click]')).filter(function(e){return vis(e)&&/^cambio$/i.test((e.innerText||'').trim());});"
                + "c.sort(function(a,b){return a.querySelectorAll('*').length-b.querySelectorAll('*').length;});"
                + "if(c[0])c[0].click();setTimeout(paso,900);}"
                + "setTimeout(paso,800);})(" + JSONObject.quote(destino) + ");";
    }

    /**
     * Mira el estado del script de autologin y avisa si el cajón no
     * aceptó las credenciales o no se pudo entrar; "enviado" fuera del
     * login y "ya-dentro" no molestan.
     */
    private void revisarAutologin(final WebView view) {
        if (isFinishing() || view == null || webView == null) return;
        view.evaluateJavascript(
                "JSON.stringify({s:(window.__ascuaAL||{}).estado||'sin-script',"
                + "d:(window.__ascuaAL||{}).detalle||'',h:location.hash})",
                r -> {
                    try {
                        // The callback receives the JSON encoding of the string JSON.stringify
                        // built, a quoted string. The tokenizer unwraps it into the object text
                        // before parsing. Any other result throws and is only logged.
                        String json = r == null ? "" : new JSONTokener(r).nextValue().toString();
                        JSONObject o = new JSONObject(json);
                        String s = o.optString("s");
                        String h = o.optString("h");
                        String d = o.optString("d");
                        String msg = null;
                        // "enviado" with the hash still on login means the credentials were
                        // rejected. Any state other than "enviado" or "ya-dentro", including
                        // "sin-script" when a reload has cleared window.__ascuaAL, is reported
                        // with its state and detail.
                        if ("enviado".equals(s) && h.toLowerCase().contains("login")) {
                            // Se envió el login y se sigue en el login.
                            msg = "CashDro: no ha aceptado el usuario o la contraseña"
                                    + " guardados. Entra a mano o revisa la conexión en Caja.";
                        } else if (!"enviado".equals(s) && !"ya-dentro".equals(s)) {
                            msg = "CashDro: no he podido entrar solo ("
                                    + s + (d.isEmpty() ? "" : " · " + d) + "). Entra a mano.";
                        }
                        if (msg != null) Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.w(TAG, "revisar autologin", e);
                    }
                });
    }

    /**
     * Script de autologin: escribe los valores con el setter nativo del
     * campo y dispara los eventos para que la web los recoja; si la
     * contraseña es de solo lectura, la teclea pulsando las teclas en
     * pantalla. Deja su estado en window.__ascuaAL.
     */
    static String scriptAutologin(String user, String pass) {
        // JSONObject.quote turns each credential into an escaped JS string literal, so quotes or
        // backslashes in the password stay inside the string. The script polls every 400 ms and
        // stops polling once it sends the password. The typed user goes in only once (userHecho).
        // In step 2 the user field is the last text field before the password. The on-screen
        // keyboard is attempted once, and it fails if any character has no key.
        return "(function(U,P){"
                + "if(window.__ascuaAL)return;"
                + "var A=window.__ascuaAL={estado:'buscando',detalle:''};"
                + "var t0=Date.now(),userHecho=false,vistoLogin=false;"
                + "function vis(e){if(!e||e.disabled||e.readOnly)return false;var r=e.getClientRects();if(!r.length)return false;var c=getComputedStyle(e);return c.visibility!=='hidden'&&c.display!=='none'&&parseFloat(c.opacity||'1')>0;}"
                + "function pon(e,v){e.focus();try{var d=Object.getOwnPropertyDescriptor(Object.getPrototypeOf(e),'value');if(d&&d.set)d.set.call(e,v);else e.value=v;}catch(x){e.value=v;}"
                + "['input','change','keyup','blur'].forEach(function(n){e.dispatchEvent(new Event(n,{bubbles:true}));});}"
                + "function vis2(e){if(!e)return false;var r=e.getClientRects();if(!r.length)return false;var c=getComputedStyle(e);return c.visibility!=='hidden'&&c.display!=='none';}"
                // campos visibles y editables
                + "function ins(){return [].slice.call(document.querySelectorAll('input,textarea')).filter(vis);}"
                // contraseñas visibles, también las de solo lectura
                + "function pws(){return [].slice.call(document.querySelectorAll('input[type=password]')).filter(vis2);}"
                + "function clicables(){return [].slice.call(document.querySelectorAll('button,a,li,div,span,td,[role=button],[ng-click],[onclick]')).filter(vis2);}"
                + "function teclear(pw,v){var ok=true;v.split('').forEach(function(ch){var k=clicables().filter(function(b){return (b.innerText||'').trim()===ch&&b.children.length<=1;})[0];if(k)k.click();else ok=false;});return ok;}"
                // lista de usuarios: pulsa la del operador
                + "function pulsarUsuario(){var u=String(U).trim().toLowerCase();var c=clicables().filter(function(b){return (b.innerText||'').trim().toLowerCase()===u;});c.sort(function(a,b){return a.querySelectorAll('*').length-b.querySelectorAll('*').length;});if(c[0]){c[0].click();return true;}return false;}"
                + "function txt(e){return /^(text|email|tel|search|)$/i.test((e.getAttribute('type')||'').toLowerCase());}"
                + "function boton(raiz){var bs=[].slice.call((raiz||document).querySelectorAll('button,input[type=submit],input[type=button],[role=button],a.btn,.btn')).filter(vis);"
                + "var pref=bs.filter(function(b){return /entrar|acceder|login|iniciar|aceptar|siguiente|continuar|next|ok|enviar|sign/i.test((b.innerText||b.value||b.getAttribute('aria-label')||'').trim());});"
                + "return pref[0]||bs.filter(function(b){return b.type==='submit';})[0]||null;}"
                // enviar: el botón si se ve; si no, el formulario; si
                // tampoco, Intro sobre el propio campo.
                + "function enviar(campo){"
                + "var f=campo.form;var b=boton(f||document);"
                + "if(b){b.click();return;}"
                + "if(f&&f.requestSubmit){f.requestSubmit();return;}"
                + "['keydown','keypress','keyup'].forEach(function(n){campo.dispatchEvent(new KeyboardEvent(n,{key:'Enter',code:'Enter',keyCode:13,which:13,bubbles:true}));});}"
                + "function paso(){"
                + "var l=ins();"
                // 1) contraseña de solo lectura: se pulsan las teclas en pantalla.
                + "var pw=pws()[0];"
                + "if(pw&&pw.readOnly&&!A.tecleado){A.tecleado=true;vistoLogin=true;A.estado='teclado';"
                + "if(teclear(pw,P)){A.estado='enviado';setTimeout(function(){var b=boton(pw.form||document);if(b)b.click();},300);return;}"
                + "A.detalle='teclado sin teclas para la contraseña';}"
                // 2) contraseña editable: usuario (campo de texto anterior)
                // y contraseña, y se envía.
                + "else if(pw&&!pw.readOnly){vistoLogin=true;"
                + "var us=null;l.forEach(function(e){if(e!==pw&&txt(e)&&(e.compareDocumentPosition(pw)&4))us=e;});"
                + "if(us&&!us.value)pon(us,U);else if(us&&us.value!==U&&!userHecho)pon(us,U);"
                + "pon(pw,P);A.estado='enviado';setTimeout(function(){enviar(pw);},250);return;}"
                // 3) campo de usuario suelto: se escribe y se envía.
                + "var cu=l.filter(function(e){return txt(e)&&/us(e)?r|login|name|nombre|cuenta|operador/i.test((e.name||'')+' '+(e.id||'')+' '+(e.placeholder||'')+' '+(e.getAttribute('formcontrolname')||'')+' '+(e.getAttribute('aria-label')||''));})[0]"
                + "||(l.length===1&&txt(l[0])?l[0]:null);"
                + "if(cu&&!userHecho){vistoLogin=true;pon(cu,U);userHecho=true;A.estado='usuario';"
                + "setTimeout(function(){enviar(cu);},250);}"
                // 3b) sin campos: se pulsa el usuario en la lista.
                + "else if(!pw&&!cu&&!userHecho&&pulsarUsuario()){vistoLogin=true;userHecho=true;A.estado='usuario-pulsado';}"
                // a los 30 s se deja el diagnóstico y se para.
                + "if(Date.now()-t0>30000){A.estado=vistoLogin?'sin-contrasena':(/login/i.test(location.hash)?'sin-campos':'ya-dentro');"
                + "A.detalle=l.length+' campos: '+l.map(function(e){return (e.getAttribute('type')||'text')+(e.name?'/'+e.name:'')+(e.getAttribute('formcontrolname')?'/'+e.getAttribute('formcontrolname'):'');}).join(',');return;}"
                + "setTimeout(paso,400);}paso();})("
                + JSONObject.quote(user) + "," + JSONObject.quote(pass) + ");";
    }

    /** Primera vez: preguntar, y solo si se confía, guardar la huella. */
    private void confirmarPrimeraVez(SslErrorHandler handler, String spki,
            SharedPreferences prefs) {
        // A second certificate error while the dialog is up is cancelled, not queued. Only the
        // first request waits for the answer, and the rest come back with Recargar.
        if (dialogoAbierto) {
            handler.cancel();
            return;
        }
        dialogoAbierto = true;
        // Shows only the first 16 of the 44 Base64 characters, enough for the operator to compare
        // by eye.
        String corta = spki.length() > 16 ? spki.substring(0, 16) : spki;
        new AlertDialog.Builder(this)
                .setTitle("Primera conexión con este CashDro")
                .setMessage("IP: " + host
                        + "\nHuella del certificado: " + corta + "…"
                        + "\n\n¿Es el CashDro de este local? Si confías,"
                        + " se guardará esta huella y se usará también"
                        + " para cobrar.")
                .setCancelable(false)
                .setPositiveButton("Confiar", (d, w) -> {
                    dialogoAbierto = false;
                    // Se guarda la huella junto al host al que pertenece.
                    prefs.edit().putString("web_pin", spki)
                            .putString("web_pin_host", host).apply();
                    // Only the request that raised this error continues. Later errors on this host
                    // match guardado and proceed without asking.
                    handler.proceed();
                })
                .setNegativeButton("Cancelar", (d, w) -> {
                    dialogoAbierto = false;
                    handler.cancel();
                    // Declining stores nothing, so the next opening asks again.
                    finish();
                })
                .show();
    }

    private void avisar(String detalle) {
        // No dialog on an activity that is already closing.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle("CashDro")
                .setMessage(detalle)
                .setPositiveButton("Volver al TPV", (d, w) -> finish())
                .show();
    }

    /**
     * The port is not compared. Scheme and host are compared case-insensitively, and a null uri is
     * never the same host.
     */
    private boolean mismoHost(Uri uri) {
        return uri != null && "https".equalsIgnoreCase(uri.getScheme())
                && host.equalsIgnoreCase(uri.getHost());
    }

    /** Huella SPKI SHA-256 (base64/NO_WRAP) del certificado de la sesión. */
    static String huellaSpki(SslCertificate cert) {
        // The hash covers the DER public key (SubjectPublicKeyInfo), not the whole certificate, so
        // a reissued certificate with the same key keeps the same fingerprint. Any failure returns
        // null, and the caller cancels.
        if (cert == null) return null;
        try {
            Bundle b = SslCertificate.saveState(cert);
            // saveState keeps the certificate's DER bytes under this key. Without them there is
            // nothing to hash.
            byte[] der = b == null ? null : b.getByteArray("x509-certificate");
            if (der == null) return null;
            X509Certificate x509 = (X509Certificate) CertificateFactory
                    .getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
            byte[] spki = x509.getPublicKey().getEncoded();
            return Base64.encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(spki), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Converts dp to pixels for this screen. For example, dp(48) at density 2.0 gives 96 px.
     */
    private int dp(int valor) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                valor, getResources().getDisplayMetrics()));
    }

    @Override
    public void onBackPressed() {
        // Back navega dentro de la web del cajón; sin historial,
        // cierra la pantalla.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Parar la carga, cortar el cliente (ningún evento tardío
            // puede invocar al activity) y soltar la vista antes de
            // destroy, para no filtrar el activity.
            webView.stopLoading();
            webView.setWebViewClient(new WebViewClient());
            ViewParent padre = webView.getParent();
            if (padre instanceof ViewGroup) ((ViewGroup) padre).removeView(webView);
            // destroy comes last, after the view is out of its parent, and the field is cleared so
            // the click handlers and delayed checks see null.
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
