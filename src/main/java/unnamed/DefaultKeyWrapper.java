/*
 * Encrypts raw key bytes under a key-store AES key and decrypts them back. secretKey reloads the
 * store and creates the alias's key when it is absent. wrapKey and unwrapKey each get a fresh
 * cipher from getCipher, so no cipher state carries over between calls.
 */
package unnamed;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Wraps keys with an AES-256 key kept in the Android key store (GCM, no padding). A wrapped key is
 * the 12-byte IV followed by the ciphertext and tag. The key is made on first use, not here.
 */
public final class DefaultKeyWrapper implements KeyWrapper {
    public final KeyConfig config;
    public KeyStore keyStore;

    /**
     * The context is not kept; only config is stored.
     */
    public DefaultKeyWrapper(Context context, KeyConfig config) {
        this.config = config;
    }

    @Override
    public void ensureKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        this.keyStore = keyStore;
    }

    private Key secretKey() throws Exception {
        ensureKeyStore();
        if (!this.keyStore.containsAlias(this.config.alias)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(this.config.alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build());
            generator.generateKey();
        }
        return this.keyStore.getKey(this.config.alias, null);
    }

    @Override
    public Cipher getCipher(Context context) throws Exception {
        return Cipher.getInstance("AES/GCM/NoPadding");
    }

    @Override
    public byte[] wrapKey(Key key) throws Exception {
        Cipher cipher = getCipher(null);
        // No IV is passed in, so the provider generates one; getIV reads it back so it can be
        // stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey());
        byte[] iv = cipher.getIV();
        // doFinal appends the 16-byte GCM tag, so a 32-byte key gives 12 + 32 + 16 = 60 bytes in
        // all.
        byte[] body = cipher.doFinal(key.getEncoded());
        byte[] wrapped = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, wrapped, 0, iv.length);
        System.arraycopy(body, 0, wrapped, iv.length, body.length);
        return wrapped;
    }

    @Override
    public Key unwrapKey(byte[] wrappedKey) throws Exception {
        Cipher cipher = getCipher(null);
        // The tag is 128 bits and the IV is the first 12 bytes; an array shorter than 12 bytes
        // fails here.
        cipher.init(Cipher.DECRYPT_MODE, secretKey(), new GCMParameterSpec(128, wrappedKey, 0, 12));
        // doFinal throws if the tag does not match, as with altered bytes or another key. The
        // result is labelled AES whatever the wrapped key was.
        return new SecretKeySpec(cipher.doFinal(wrappedKey, 12, wrappedKey.length - 12), "AES");
    }
}
