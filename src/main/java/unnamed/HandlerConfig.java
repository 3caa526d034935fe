package unnamed;

/** The default handler configuration object that Constants keeps. */
public final class HandlerConfig {
    public static final HandlerConfig STANDARD = new HandlerConfig();
}
