/*
 * Splits ImageReader.Builder setup into separate steps: the caller makes the builder with
 * newBuilder, applies each setting, then builds. ImageReader.Builder exists only from API 33.
 */
package unnamed;

import android.graphics.ImageFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;

/** ImageReader.Builder set up as on API 29-32: 4 images, PRIVATE format, GPU-sampled usage. */
public final class ImageReaderBuilderCompat {

    public static void ensureSupported() {
    }

    public static ImageReader.Builder newBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static void applyMaxImages(ImageReader.Builder builder) {
        builder.setMaxImages(4);
    }

    public static void applyImageFormat(ImageReader.Builder builder) {
        // PRIVATE images cannot be read by the CPU; they reach the GPU through the buffer, which
        // matches the sampled usage set below.
        builder.setImageFormat(ImageFormat.PRIVATE);
    }

    public static void applyUsage(ImageReader.Builder builder) {
        builder.setUsage(HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }
}
