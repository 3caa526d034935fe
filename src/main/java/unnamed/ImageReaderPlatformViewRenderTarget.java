/*
 * Render target that backs a platform view with an ImageReader whose frames are meant for a
 * Flutter image texture entry. resize creates the reader lazily and rebuilds it only when the size
 * changes, getSurface hands out the reader's surface for drawing, and release tears everything
 * down. Image-available callbacks run on a Handler bound to the looper of the thread that
 * constructed this object. API 29 or later is required and is checked in the constructor.
 */
package unnamed;

import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import io.flutter.view.TextureRegistry;

public final class ImageReaderPlatformViewRenderTarget implements RenderSurface {
    public ImageReader imageReader;
    public int width = 0;
    public int height = 0;
    public final Handler handler = new Handler();
    public final ImageReaderListener imageListener = new ImageReaderListener(this);
    public TextureRegistry.ImageTextureEntry textureEntry;

    public ImageReaderPlatformViewRenderTarget(TextureRegistry.ImageTextureEntry textureEntry) {
        // Rejects older platforms up front, so no instance exists on which resize cannot build a
        // reader.
        if (Build.VERSION.SDK_INT < 29) {
            throw new UnsupportedOperationException("ImageReaderPlatformViewRenderTarget requires API version 29+");
        }
        this.textureEntry = textureEntry;
    }

    @Override
    public final void resize(int width, int height) {
        ImageReader imageReader = this.imageReader;
        // Skips all work when a reader already exists at the requested size; for example, calling
        // resize(100, 200) twice builds only one reader.
        if (imageReader == null || this.width != width || this.height != height) {
            if (imageReader != null) {
                // Pushes null to the texture before closing the old reader, then drops the
                // reference to it.
                this.textureEntry.pushImage(null);
                this.imageReader.close();
                this.imageReader = null;
            }
            this.width = width;
            this.height = height;
            int i = Build.VERSION.SDK_INT;
            Handler handler = this.handler;
            ImageReaderListener listener = this.imageListener;
            // API 33 and later configure the reader through the builder helpers, while API 29 to
            // 32 use a compat factory; the final branch is reached only below 29, which the
            // constructor already rejects.
            if (i >= 33) {
                ImageReaderBuilderCompat.ensureSupported();
                ImageReader.Builder builder = ImageReaderBuilderCompat.newBuilder(this.width, this.height);
                ImageReaderBuilderCompat.applyMaxImages(builder);
                ImageReaderBuilderCompat.applyImageFormat(builder);
                ImageReaderBuilderCompat.applyUsage(builder);
                imageReader = builder.build();
                imageReader.setOnImageAvailableListener(listener, handler);
            } else if (i >= 29) {
                imageReader = AndroidCompat.createPrivateImageReaderBuffered(width, height);
                imageReader.setOnImageAvailableListener(listener, handler);
            } else {
                throw new UnsupportedOperationException("ImageReaderPlatformViewRenderTarget requires API version 29+");
            }
            // Stored only after a successful build, so if the build throws, imageReader stays null
            // even though width and height were already updated.
            this.imageReader = imageReader;
        }
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    @Override
    public final long getId() {
        return this.textureEntry.id();
    }

    @Override
    public final Surface getSurface() {
        // Throws NullPointerException if called before the first resize or after release, because
        // imageReader is null at those times.
        return this.imageReader.getSurface();
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final void release() {
        if (this.imageReader != null) {
            this.textureEntry.pushImage(null);
            this.imageReader.close();
            this.imageReader = null;
        }
        // After release, getId throws because textureEntry is null.
        this.textureEntry = null;
    }
}
