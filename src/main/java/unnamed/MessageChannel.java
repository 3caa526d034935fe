package unnamed;

/**
 * A channel of plain messages with a codec (Flutter's BasicMessageChannel); engine side, never
 * started here.
 */
public final class MessageChannel {
    public final BinaryMessenger messenger;
    public final String name;
    public final ChannelCodec codec;

    public MessageChannel(BinaryMessenger messenger, String name, ChannelCodec codec, Object taskQueue, int kind) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }
}
