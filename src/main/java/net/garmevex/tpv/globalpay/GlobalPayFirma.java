package net.garmevex.tpv.globalpay;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Verificación de la INTEGRIDAD del remitente. El Messenger podría recibir mensajes de cualquier
 * proceso, y la appResponse lleva datos de la transacción: solo se aceptan los de la app de pago
 * firmada con una huella admitida.
 *
 * <p>Defensa en profundidad, NO un candado infranqueable: se comprueba el paquete del remitente y
 * la FIRMA (SHA-256) de la app de pago instalada. */
public final class GlobalPayFirma {

    /** Huella SHA-256 admitida de la app de pago (com.oblarix.app). */
    private static final String FIRMA_GLOBALPAY = "6d8664d3843a645056070e7bb871da9e2c83deeffdd125249dd1edb56d0e7062";
    /**
     * The sender uid check and the signature check both refer to this package.
     */
    private static final String PAQUETE_PAGO = "com.oblarix.app";

    private GlobalPayFirma() { }

    /** Lista de firmas admitidas. */
    static List<String> admitidos() {
        return parseLista(FIRMA_GLOBALPAY);
    }

    /** Parte la lista por comas, normaliza cada firma y descarta lo vacío. */
    static List<String> parseLista(String lista) {
        List<String> out = new ArrayList<>();
        if (lista == null) return out;
        // The list is comma-separated, so the constant can hold several fingerprints: "AB:CD, ef"
        // gives ["abcd", "ef"].
        for (String s : lista.split(",")) {
            String n = normalizar(s);
            if (!n.isEmpty()) out.add(n);
        }
        return out;
    }

    /** Firma en HEX minúscula sin separadores: tolera mayúsculas, espacios y los ":". */
    static String normalizar(String firmaHex) {
        if (firmaHex == null) return "";
        return firmaHex.replace(":", "").replace(" ", "").trim().toLowerCase(Locale.ROOT);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        // %02x on a byte gives two digits even when the byte is negative: -1 becomes "ff".
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    /** Huellas (SHA-256 HEX) de los certificados con que está firmada la app instalada, o vacía si no
     * se pudo leer (no instalada, sin visibilidad). */
    public static List<String> huellasInstaladas(Context ctx, String paquete) {
        List<String> huellas = new ArrayList<>();
        try {
            PackageManager pm = ctx.getPackageManager();
            android.content.pm.Signature[] certs;
            // From API 28 the signers come from signingInfo; getApkContentsSigners gives the
            // current signers.
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(paquete, PackageManager.GET_SIGNING_CERTIFICATES);
                if (pi.signingInfo == null) return huellas;
                certs = pi.signingInfo.getApkContentsSigners();
            } else {
                PackageInfo pi = pm.getPackageInfo(paquete, PackageManager.GET_SIGNATURES);
                certs = pi.signatures;
            }
            if (certs == null) return huellas;
            // digest() resets the instance, so one MessageDigest serves every certificate.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (android.content.pm.Signature c : certs) huellas.add(hex(md.digest(c.toByteArray())));
        } catch (Exception ignored) { }   // no instalada / sin visibilidad → vacía (no se puede verificar)
        return huellas;
    }

    /** ¿La app de pago instalada está firmada con una huella admitida? */
    public static boolean appDePagoReconocida(Context ctx) {
        return todosAdmitidos(huellasInstaladas(ctx, PAQUETE_PAGO), admitidos());
    }

    /** Comprueba si TODOS los certificados de la app están admitidos; vacío = no reconocida (no se autoriza). */
    static boolean todosAdmitidos(List<String> huellas, List<String> admitidos) {
        if (huellas == null || huellas.isEmpty() || admitidos == null || admitidos.isEmpty()) return false;
        // Every certificate must be admitted; a single unknown certificate rejects the app.
        for (String h : huellas) if (!admitidos.contains(h)) return false;
        return true;
    }

    /**
     * Verifica al remitente: que el uid sea de com.oblarix.app y que esa app de pago esté firmada
     * con una huella admitida. Devuelve el motivo del rechazo o null si es seguro. Falla CERRADO:
     * sin identidad o sin firma reconocida, no se autoriza.
     */
    static String verificarRemitente(Context ctx, int sendingUid) {
        // Message.sendingUid is -1 when the system did not set it.
        if (sendingUid < 0) return "remitente sin uid";
        boolean esAppDePago = false;
        String[] paquetes = ctx.getPackageManager().getPackagesForUid(sendingUid);
        // A uid can be shared by several packages; it is enough that one of them is the payment
        // app.
        if (paquetes != null) for (String p : paquetes) if (PAQUETE_PAGO.equals(p)) { esAppDePago = true; break; }
        if (!esAppDePago) return "remitente no es " + PAQUETE_PAGO;
        if (!appDePagoReconocida(ctx)) {
            // Only the first fingerprint goes into the reason, for the diary.
            List<String> h = huellasInstaladas(ctx, PAQUETE_PAGO);
            return "firma de la app de pago no admitida: " + (h.isEmpty() ? "?" : h.get(0));
        }
        return null;
    }

}
