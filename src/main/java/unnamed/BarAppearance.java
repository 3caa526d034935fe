package unnamed;

/**
 * The system bar style requested by the platform channel. A style is 0 when unset, else the
 * mode's ordinal + 1 (1 LIGHT, 2 DARK); a null color or contrast flag leaves that setting as is.
 */
public final class BarAppearance {
    public int statusBarStyle;
    public int navigationBarStyle;
    public Integer statusBarColor;
    public Integer navigationBarColor;
    public Integer navigationBarDividerColor;
    public Boolean statusBarContrastEnforced;
    public Boolean navigationBarContrastEnforced;
}
