/*
 * Static helpers that each forward their arguments to one Android call: BiometricPrompt builder
 * setup, crypto object wrapping, a cast of an authentication result, and ImageDecoder allocator
 * setup.
 */
package unnamed;

import android.content.Context;
import android.graphics.ImageDecoder;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.ExecutorService;

import javax.crypto.Cipher;

public abstract class BiometricUtils {
    /**
     * Passes the label, executor and listener unchanged to setNegativeButton, so the button's
     * click callback runs on the given executor. applyNegativeButton below does the same.
     */
    public static void addNegativeButton(BiometricPrompt.Builder builder, CharSequence charSequence, ExecutorService executorService, DialogClickListener dialogClickListener) {
        builder.setNegativeButton(charSequence, executorService, dialogClickListener);
    }

    public static void applyNegativeButton(BiometricPrompt.Builder builder, CharSequence charSequence, ExecutorService executorService, DialogClickListener dialogClickListener) {
        builder.setNegativeButton(charSequence, executorService, dialogClickListener);
    }

    /**
     * The cast throws ClassCastException if obj is any other type, while null passes through. The
     * result is not used further.
     */
    public static void checkAuthResult(Object obj) {
        BiometricPrompt.AuthenticationResult authenticationResult = (BiometricPrompt.AuthenticationResult) obj;
    }

    public static void configureDecoder(ImageDecoder imageDecoder) {
        // Decoded bitmaps are kept in software memory rather than on the GPU.
        imageDecoder.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE);
    }

    /**
     * The CryptoObject wraps the cipher so a prompt built with it ties a successful authentication
     * to that cipher.
     */
    public static BiometricPrompt.CryptoObject newCryptoObject(Cipher cipher) {
        return new BiometricPrompt.CryptoObject(cipher);
    }

    public static BiometricPrompt.Builder newPromptBuilder(Context context) {
        return new BiometricPrompt.Builder(context);
    }

    public static void noOp() {
    }
}
