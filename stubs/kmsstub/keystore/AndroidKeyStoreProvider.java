/*
 * A stand-in for the device's "AndroidKeyStore" JCA provider, which a JVM or Robolectric lacks. Keys live
 * in memory, by alias, for the life of the class loader (one store per process/sandbox); the keys are plain
 * JCA keys, so Cipher/Signature of the default providers use them. It offers what the app calls:
 *  - KeyStore "AndroidKeyStore": load(null), getKey, getEntry, setEntry (secret key entries, e.g. with a
 *    KeyProtection), setCertificateEntry, getCertificate, containsAlias, deleteEntry, aliases;
 *  - KeyGenerator "AES" initialised with a KeyGenParameterSpec: a random key stored under the spec's alias;
 *  - KeyPairGenerator "EC" initialised with a KeyGenParameterSpec: a P-256 (or the spec's curve) pair stored
 *    as a PrivateKeyEntry with a self-signed certificate (the spec's subject, serial and dates) of its key.
 * install() registers it, as a device registers its own at start.
 */
package kmsstub.keystore;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keeps every entry in static in-memory maps, so keys vanish with the class loader, whereas the
 * real Android Keystore persists them on the device; its keys are plain JCA keys whose material
 * stays readable, while real AndroidKeyStore private keys give null from getEncoded() and are used
 * only through the keystore.
 */
public final class AndroidKeyStoreProvider extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Map<String, Date> CREATED = Collections.synchronizedMap(new LinkedHashMap<>());

    public AndroidKeyStoreProvider() {
        super(NAME, "1.0", "in-memory stand-in for the Android Keystore");
        putService(new Svc(this, "KeyStore", NAME));
        putService(new Svc(this, "KeyGenerator", "AES"));
        putService(new Svc(this, "KeyPairGenerator", "EC"));
    }

    /** Replaces any provider of this name (java.security.Security is shared across sandboxes), then adds this one. */
    public static synchronized void install() {
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private static void put(String alias, KeyStore.Entry e) {
        ENTRIES.put(alias, e);
        CREATED.put(alias, new Date());
    }

    private static final class Svc extends Service {
        Svc(Provider p, String type, String algorithm) {
            super(p, type, algorithm, AndroidKeyStoreProvider.class.getName() + "$" + type, null, null);
        }

        @Override
        public Object newInstance(Object param) {
            switch (getType()) {
                case "KeyStore": return new Store();
                case "KeyGenerator": return new AesGenerator();
                default: return new EcGenerator();
            }
        }
    }

    private static final class Store extends KeyStoreSpi {
        @Override public void engineLoad(InputStream in, char[] password) {}
        @Override public void engineStore(OutputStream out, char[] password) {
            throw new UnsupportedOperationException("AndroidKeyStore cannot be stored");
        }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) { return ENTRIES.get(alias); }
        /**
         * The protection parameter, such as a KeyProtection, is ignored, so its purposes and other
         * limits are not kept or enforced on the stored key, unlike the real keystore.
         */
        @Override public void engineSetEntry(String alias, KeyStore.Entry e, KeyStore.ProtectionParameter p) { put(alias, e); }

        @Override public Key engineGetKey(String alias, char[] password) {
            KeyStore.Entry e = ENTRIES.get(alias);
            if (e instanceof KeyStore.SecretKeyEntry) return ((KeyStore.SecretKeyEntry) e).getSecretKey();
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getPrivateKey() : null;
        }

        @Override public Certificate[] engineGetCertificateChain(String alias) {
            KeyStore.Entry e = ENTRIES.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }

        @Override public Certificate engineGetCertificate(String alias) {
            KeyStore.Entry e = ENTRIES.get(alias);
            if (e instanceof KeyStore.TrustedCertificateEntry) return ((KeyStore.TrustedCertificateEntry) e).getTrustedCertificate();
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificate() : null;
        }

        @Override public Date engineGetCreationDate(String alias) { return CREATED.get(alias); }

        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (key instanceof SecretKey) put(alias, new KeyStore.SecretKeyEntry((SecretKey) key));
            else if (key instanceof PrivateKey) put(alias, new KeyStore.PrivateKeyEntry((PrivateKey) key, chain));
            else throw new KeyStoreException("unsupported key " + key);
        }

        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded key entries are not supported");
        }

        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            put(alias, new KeyStore.TrustedCertificateEntry(cert));
        }

        @Override public void engineDeleteEntry(String alias) {
            ENTRIES.remove(alias);
            CREATED.remove(alias);
        }

        @Override public Enumeration<String> engineAliases() {
            synchronized (ENTRIES) {
                return Collections.enumeration(new ArrayList<>(ENTRIES.keySet()));
            }
        }

        @Override public boolean engineContainsAlias(String alias) { return ENTRIES.containsKey(alias); }
        @Override public int engineSize() { return ENTRIES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return engineGetKey(alias, null) != null; }
        @Override public boolean engineIsCertificateEntry(String alias) { return ENTRIES.get(alias) instanceof KeyStore.TrustedCertificateEntry; }

        @Override public String engineGetCertificateAlias(Certificate cert) {
            for (String alias : Collections.list(engineAliases())) {
                if (cert.equals(engineGetCertificate(alias))) return alias;
            }
            return null;
        }
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec p) throws InvalidAlgorithmParameterException {
        if (!(p instanceof KeyGenParameterSpec)) {
            throw new InvalidAlgorithmParameterException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        return (KeyGenParameterSpec) p;
    }

    private static final class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom r) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        @Override protected void engineInit(int keySize, SecureRandom r) { engineInit(r); }
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) throws InvalidAlgorithmParameterException {
            spec = spec(p);
            if (r != null) random = r;
        }

        /**
         * Only the alias and key size are read from the spec; the purposes, block modes, paddings
         * and user-authentication settings that the real keystore enforces when the key is used
         * are ignored here.
         */
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialised");
            byte[] key = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            random.nextBytes(key);
            SecretKey k = new SecretKeySpec(key, "AES");
            put(spec.getKeystoreAlias(), new KeyStore.SecretKeyEntry(k));
            return k;
        }
    }

    private static final class EcGenerator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override public void initialize(int keySize, SecureRandom r) {
            throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
        }
        @Override public void initialize(AlgorithmParameterSpec p, SecureRandom r) throws InvalidAlgorithmParameterException {
            spec = spec(p);
            if (r != null) random = r;
        }

        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialised");
            try {
                java.security.KeyPairGenerator g = java.security.KeyPairGenerator.getInstance("EC");
                // A key size set in the spec is not read, so only an explicit curve spec changes
                // the curve from P-256; the real keystore also chooses the curve from the spec's
                // key size.
                AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec();
                g.initialize(curve != null ? curve : new ECGenParameterSpec("secp256r1"), random);
                KeyPair kp = g.generateKeyPair();
                BigInteger serial = spec.getCertificateSerialNumber();
                Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                        spec.getCertificateSubject(), serial, spec.getCertificateNotBefore(),
                        spec.getCertificateNotAfter(), spec.getCertificateSubject(), kp.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
                put(spec.getKeystoreAlias(), new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] {cert}));
                return kp;
            } catch (Exception e) {
                throw new IllegalStateException("EC key generation failed", e);
            }
        }
    }
}
