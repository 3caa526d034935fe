/*
 * Opens a message channel named "flutter/settings" on the given messenger with the shared
 * ChannelCodec, and creates an ActivityContext beside it.
 */
package unnamed;

public final class SettingsChannelHost {
    public final MessageChannel channel;
    public final ActivityContext buffer;

    public SettingsChannelHost(final BinaryMessenger messenger) {
        this.buffer = new ActivityContext(22);
        this.channel = new MessageChannel(messenger, "flutter/settings", ChannelCodec.INSTANCE, null, 1);
    }
}
