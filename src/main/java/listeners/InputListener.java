package listeners;

/** The formula keypad's listener; the editor types into a text field instead, so it has no work. */
public class InputListener {
}
