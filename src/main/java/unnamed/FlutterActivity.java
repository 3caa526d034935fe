package unnamed;

import android.app.Activity;

import java.util.HashMap;

/**
 * The activity that hosts the Flutter UI. It is its own messenger: each channel registers here
 * under its name, and the Dart side reaches it by that name.
 */
public abstract class FlutterActivity extends Activity implements BinaryMessenger {
    public final HashMap<String, Object> channels = new HashMap<>();

    @Override
    public void setMessageHandler(String channel, Object handler) {
        channels.put(channel, handler);
    }
}
