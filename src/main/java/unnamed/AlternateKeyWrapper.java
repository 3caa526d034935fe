/*
 * Wraps and unwraps AES keys with an RSA key pair kept in the Android key store under the
 * configured alias. Each wrap or unwrap loads the store and creates the 2048-bit pair if the alias
 * is missing. It then runs an OAEP cipher with the public key to wrap, or with the private key to
 * unwrap.
 */
package unnamed;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.MGF1ParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Wraps keys with an RSA key pair kept in the Android key store (OAEP with SHA-256). The pair is
 * made on first use, not here.
 */
public final class AlternateKeyWrapper implements KeyWrapper {
    /**
     * SHA-256 is the main digest, while MGF1 uses SHA-1; wrap and unwrap both pass this spec, so
     * both sides use the same padding parameters.
     */
    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
    public final KeyConfig config;
    public KeyStore keyStore;

    public AlternateKeyWrapper(Context context, KeyConfig config) {
        this.config = config;
    }

    @Override
    public void ensureKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // Loading with null opens the Android key store without a password stream; the store is
        // loaded again on every key lookup.
        keyStore.load(null);
        this.keyStore = keyStore;
    }

    private Key key(boolean publicKey) throws Exception {
        ensureKeyStore();
        // The pair is generated only when the alias is absent, so the first wrap or unwrap creates
        // it and later calls reuse it.
        if (!this.keyStore.containsAlias(this.config.alias)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(this.config.alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setDigests("SHA-256", "SHA-1").setEncryptionPaddings("OAEPPadding").setKeySize(2048).build());
            generator.generateKeyPair();
        }
        // The public key is taken from the stored certificate, and the private key is read with no
        // password.
        return publicKey ? this.keyStore.getCertificate(this.config.alias).getPublicKey() : this.keyStore.getKey(this.config.alias, null);
    }

    @Override
    public Cipher getCipher(Context context) throws Exception {
        return Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
    }

    @Override
    public byte[] wrapKey(Key key) throws Exception {
        Cipher cipher = getCipher(null);
        cipher.init(Cipher.WRAP_MODE, key(true), OAEP);
        return cipher.wrap(key);
    }

    @Override
    public Key unwrapKey(byte[] wrappedKey) throws Exception {
        Cipher cipher = getCipher(null);
        cipher.init(Cipher.UNWRAP_MODE, key(false), OAEP);
        // The recovered bytes are rebuilt as an AES secret key.
        return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }
}
