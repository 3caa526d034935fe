package unnamed;

/**
 * The messenger the channels register with, by channel name (Flutter's BinaryMessenger).
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
