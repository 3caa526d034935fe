/*
 * Runs when the ImageReader has a frame ready. It takes the newest frame and passes it to the
 * target's texture entry without closing it here.
 */
package unnamed;

import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

/**
 * Pushes the newest image of the reader to the render target's texture entry.
 */
public final class ImageReaderListener implements ImageReader.OnImageAvailableListener {
    public final ImageReaderPlatformViewRenderTarget target;

    public ImageReaderListener(ImageReaderPlatformViewRenderTarget target) {
        this.target = target;
    }

    @Override
    public final void onImageAvailable(ImageReader reader) {
        Image image;
        try {
            // acquireLatestImage drops older queued frames, and it throws when maxImages are
            // already held; that failure is logged and the frame skipped.
            image = reader.acquireLatestImage();
        } catch (IllegalStateException e) {
            Log.e("ImageReaderPlatformViewRenderTarget", "onImageAvailable acquireLatestImage failed: " + e);
            return;
        }
        // null means no new image was queued.
        if (image != null) {
            this.target.textureEntry.pushImage(image);
        }
    }
}
