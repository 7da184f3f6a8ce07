/*
 * Replaces the platform key store for tests with one static map of secret keys that the Store and
 * AesGenerator nested classes share. A generator that was given a KeyGenParameterSpec writes each
 * new key into the map under the spec's alias, and a KeyStore of this type reads it back from
 * there. install must run before any key is made, since it registers the provider and empties the
 * map.
 */
package com.selrofen.testing;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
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

/**
 * Stand-in for the platform's "AndroidKeyStore" JCA provider, which the JVM that Robolectric runs
 * on does not have: an in-memory key store and an AES key generator that takes a
 * KeyGenParameterSpec and keeps the new key in that store under the spec's alias. Keys are plain
 * AES keys, so the JDK's AES/GCM cipher works with them (it picks the IV itself on encryption, as
 * the platform key store does). Install it before the app starts.
 */
public final class AndroidKeyStoreStandIn extends Provider {

    /**
     * The provider name and the key store type are the same string, so
     * Security.removeProvider(NAME) and KeyStore.getInstance(NAME) both find this provider.
     */
    public static final String NAME = "AndroidKeyStore";

    /**
     * One map for the whole JVM: every Store instance and every generator sees the same keys until
     * install clears them.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "In-memory stand-in for the platform key store");
        // The JCA creates these classes by name through reflection, so they must stay public
        // static classes with no-argument constructors.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    /**
     * Registers the provider (after the JDK's own, as on the platform) with an empty store. A
     * provider left by an earlier test (possibly from another class loader) is replaced.
     */
    public static synchronized void install() {
        // Security.addProvider does nothing when a provider of that name is already registered, so
        // without this removal an earlier instance would stay in use.
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
        // Cleared after registering, so keys made by an earlier test are gone before the next one
        // starts.
        KEYS.clear();
    }

    public static final class Store extends KeyStoreSpi {
        @Override
        public Key engineGetKey(String alias, char[] password) {
            return KEYS.get(alias);
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam) {
            // The protection parameter is ignored; an unknown alias gives null.
            SecretKey key = KEYS.get(alias);
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            // Only secret keys are kept, so every certificate lookup finds nothing.
            return null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            // No creation time is recorded; any stored alias reports the current time.
            return KEYS.containsKey(alias) ? new Date() : null;
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            // Only SecretKey instances fit, and any other key type throws ClassCastException; the
            // password and chain are ignored.
            KEYS.put(alias, (SecretKey) key);
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            // The raw bytes are taken as an AES key.
            KEYS.put(alias, new SecretKeySpec(key, "AES"));
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("Certificates are not kept");
        }

        @Override
        public void engineDeleteEntry(String alias) {
            KEYS.remove(alias);
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(KEYS.keySet());
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public int engineSize() {
            return KEYS.size();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return KEYS.containsKey(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return null;
        }

        /**
         * Nothing is written out or read in, so KeyStore.load(null) succeeds and the store's
         * contents are just the shared map.
         */
        @Override
        public void engineStore(OutputStream stream, char[] password) {
        }

        @Override
        public void engineLoad(InputStream stream, char[] password) {
        }
    }

    public static final class AesGenerator extends KeyGeneratorSpi {
        private String alias;
        /**
         * The default when neither the spec nor an init call sets a size: 256 bits gives a 32-byte
         * key.
         */
        private int keySizeBits = 256;
        private SecureRandom random = new SecureRandom();

        @Override
        protected void engineInit(SecureRandom random) {
            this.random = random;
        }

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            // Only a KeyGenParameterSpec carries the alias the key is stored under, so any other
            // parameter type is refused.
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
            }
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            // A spec built without a key size reports -1 here, which keeps the current size.
            if (spec.getKeySize() > 0) {
                keySizeBits = spec.getKeySize();
            }
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            // This init does not touch the alias, so a generator that was earlier given a spec
            // still stores new keys under that alias.
            keySizeBits = keysize;
            if (random != null) {
                this.random = random;
            }
        }

        @Override
        protected SecretKey engineGenerateKey() {
            // Bits become bytes: 128 gives 16 and 256 gives 32. The size is not checked against
            // the sizes AES allows.
            byte[] bytes = new byte[keySizeBits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // A key made without a spec is returned but not stored.
            if (alias != null) {
                KEYS.put(alias, key);
            }
            return key;
        }
    }
}
