package unnamed;

public abstract class zf {
}
