package theme;

/** Colours of the current skin. */
public class ThemeColors extends j6.ResourceHelper {
}
