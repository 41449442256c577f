// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" with a KeyStore that holds RSA key pairs by alias and an RSA KeyPairGenerator
// that makes one from the alias and key size of a KeyGenParameterSpec. Keys are kept in memory
// and dropped when a new provider is made. Register it from inside Robolectric's sandbox (Host),
// so that it sees the sandbox's android classes.
package standin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreStandIn extends Provider {
  private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

  public AndroidKeyStoreStandIn() {
    super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
    KEYS.clear();
    put("KeyStore.AndroidKeyStore", Store.class.getName());
    put("KeyPairGenerator.RSA", Generator.class.getName());
  }

  /** Gives the public key of a key pair, as the device's self-signed certificate does. */
  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;

    PublicKeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    @Override public PublicKey getPublicKey() { return key; }
    /**
     * Unlike the device's self-signed certificate, this one has no encoding and cannot verify
     * anything; only getPublicKey works.
     */
    @Override public byte[] getEncoded() { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey key) { throw new UnsupportedOperationException(); }
    @Override public void verify(PublicKey key, String provider) { throw new UnsupportedOperationException(); }
    @Override public String toString() { return "stand-in certificate of " + key.getAlgorithm() + " key"; }
  }

  public static final class Generator extends KeyPairGeneratorSpi {
    private String alias;
    private int size;

    @Override
    public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
      // Only the alias and key size are read; the purposes, digests and paddings the device's
      // keystore binds to a key are ignored, so these keys work for any operation.
      KeyGenParameterSpec params = (KeyGenParameterSpec) spec;
      alias = params.getKeystoreAlias();
      size = params.getKeySize();
    }

    @Override
    public void initialize(int size, SecureRandom random) {
      throw new UnsupportedOperationException("needs a KeyGenParameterSpec");
    }

    @Override
    public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(size);
        // A plain software RSA pair: its private key's getEncoded gives the key bytes, where an
        // AndroidKeyStore private key returns null.
        KeyPair pair = rsa.generateKeyPair();
        KEYS.put(alias, pair);
        return pair;
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  public static final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }

    @Override
    public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
    }

    // LicenseStore calls none of these.
    @Override public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }
    @Override public int engineSize() { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }
    @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
    @Override public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
