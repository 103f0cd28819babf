package listener;

/** The confirm button of a dialog was pressed; text is what the dialog hands back, if anything. */
public interface ConfirmCallback {
    void onConfirm(String text);
}
