/*
 * Static wrappers, one platform call each, for newer Android APIs: biometric confirmation,
 * SurfaceControl layering and visibility, surface and insets builders, ImageReader creation with
 * fixed settings, and executor-based service binding. They keep no state, so they can be called in
 * any order; the SurfaceControl ones only record changes on the given transaction, which take
 * effect once the caller applies it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.hardware.biometrics.BiometricPrompt;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

import java.util.concurrent.Executor;

public abstract class AndroidCompat {
    public static void setConfirmationRequired(BiometricPrompt.Builder builder, boolean required) {
        builder.setConfirmationRequired(required);
    }

    public static void raiseSurfaceLayer(SurfaceControl.Transaction transaction, SurfaceControl surface) {
        // Sets the surface's z-order within its parent to 1000; like the other transaction calls,
        // nothing changes until the transaction is applied.
        transaction.setLayer(surface, 1000);
    }

    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl surface) {
        transaction.setVisibility(surface, true);
    }

    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surface) {
        transaction.setVisibility(surface, false);
    }

    public static void doNothing() {
    }

    public static WindowInsets.Builder createWindowInsetsBuilder(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static SurfaceControl.Builder createSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    public static Surface createSurface(SurfaceControl surfaceControl) {
        return new Surface(surfaceControl);
    }

    public static ImageReader createPrivateImageReader(int width, int height) {
        // After width and height come the image format, the most images the reader can hold at
        // once (7 here), and the usage flags.
        return ImageReader.newInstance(width, height, 34, 7, 256L);
    }

    public static ImageReader createPrivateImageReaderBuffered(int width, int height) {
        // Same format and usage as createPrivateImageReader, but at most 4 images at once.
        return ImageReader.newInstance(width, height, 34, 4, 256L);
    }

    public static ImageReader createRgbaImageReader(int width, int height) {
        // Differs from the readers above in format and usage flags, and holds at most 3 images.
        return ImageReader.newInstance(width, height, 1, 3, 768L);
    }

    public static boolean bindService(Context context, Intent intent, Executor executor, BoundServiceConnection connection) {
        // Passes fixed binding flags; connection callbacks run on the given executor, and the
        // result is bindService's own boolean.
        return context.bindService(intent, 4225, executor, connection);
    }

    public static Insets createBottomInsets(int bottomInset) {
        return Insets.of(0, 0, 0, bottomInset);
    }
}
