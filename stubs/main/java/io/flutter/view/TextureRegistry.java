// Stand-in for Flutter's io.flutter.view.TextureRegistry (the engine's texture entries); only the members the app calls.
package io.flutter.view;

import android.media.Image;

public interface TextureRegistry {
    interface TextureEntry {
        long id();
    }

    interface ImageTextureEntry extends TextureEntry {
        void pushImage(Image image);
    }
}
