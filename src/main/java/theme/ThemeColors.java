package theme;

/** Colours of the current skin. */
public class ThemeColors extends ResourceHelper {
}
