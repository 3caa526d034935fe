/*
 * Declares operations to ready a key store, obtain a Cipher for an Android Context, and turn a Key
 * into wrapped bytes and back; every one may throw checked exceptions.
 */
package unnamed;

import android.content.Context;

import java.io.IOException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;

public interface KeyWrapper {

    void ensureKeyStore() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    Cipher getCipher(Context context) throws Exception;

    byte[] wrapKey(Key key) throws Exception;

    Key unwrapKey(byte[] wrappedKey) throws Exception;

}
