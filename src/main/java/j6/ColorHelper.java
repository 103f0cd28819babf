package j6;

/** Colours of the current skin. */
public class ColorHelper extends ResourceHelper {
}
