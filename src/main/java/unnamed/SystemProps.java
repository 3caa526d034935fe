package unnamed;

/** Read only to force class initialisation; not a constant, so the read is not inlined. */
public final class SystemProps {
    public static int initMarker;
}
