package unnamed;

public abstract class Constants {

    /**
     * Static initializers run in textual order, so this is set before SharedConfig is touched.
     */
    public static final HandlerConfig defaultHandler = HandlerConfig.STANDARD;

    static {
        // Touches SharedConfig so that its static state is initialized.
        int mode = SharedConfig.mode;
    }
}
