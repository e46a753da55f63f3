/*
 * Stand-in for Android's hardware-backed "AndroidKeyStore", which Robolectric does not have: an
 * in-memory JCA provider with AES key generation from a KeyGenParameterSpec and a key store of
 * secret keys, enough for androidx.security's MasterKey and Tink's keyset encryption. Installed
 * by the start (Consola) and by the tests; the keys live as long as the process.
 */
package net.garmevex.tpv.consola;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AlmacenClavesMemoria extends Provider {

    private static final Map<String, SecretKey> CLAVES = new ConcurrentHashMap<>();

    private AlmacenClavesMemoria() {
        super("AndroidKeyStore", "1.0", "AndroidKeyStore en memoria (stand-in)");
        put("KeyStore.AndroidKeyStore", Almacen.class.getName());
        put("KeyGenerator.AES", Generador.class.getName());
    }

    /** Registra el proveedor, sustituyendo a uno anterior del mismo nombre. */
    public static synchronized void instalar() {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AlmacenClavesMemoria());
    }

    /** Claves AES bajo el alias del KeyGenParameterSpec (leido por su nombre de metodo). */
    public static final class Generador extends KeyGeneratorSpi {
        private final SecureRandom azar = new SecureRandom();
        private String alias;
        private int bits = 256;

        @Override protected void engineInit(SecureRandom random) { }

        @Override protected void engineInit(int keysize, SecureRandom random) {
            bits = keysize;
        }

        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
            try {
                alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
                int tam = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
                if (tam > 0) bits = tam;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("se esperaba un KeyGenParameterSpec", e);
            }
        }

        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            azar.nextBytes(bytes);
            SecretKey clave = new SecretKeySpec(bytes, "AES");
            if (alias != null) CLAVES.put(alias, clave);
            return clave;
        }
    }

    /** El almacen: solo claves secretas, sin certificados; load y store no leen ni escriben nada. */
    public static final class Almacen extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return CLAVES.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return CLAVES.containsKey(alias) ? new Date() : null; }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            CLAVES.put(alias, new SecretKeySpec(key.getEncoded(), key.getAlgorithm()));
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override public void engineDeleteEntry(String alias) { CLAVES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CLAVES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return CLAVES.containsKey(alias); }
        @Override public int engineSize() { return CLAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CLAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
