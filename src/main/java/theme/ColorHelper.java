package theme;

/** Colours of the current skin. */
public class ColorHelper extends ResourceHelper {
}
