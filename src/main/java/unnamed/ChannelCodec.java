package unnamed;

/**
 * The JSON message codec shared by message channels.
 */
public final class ChannelCodec {
    public static final ChannelCodec INSTANCE = new ChannelCodec();
}
