package attachment;

/** One recorded audio of a note: the sentence it belongs to (-1 for none), its text and its file. */
public class AudioEntry {
    final int highlight;
    final String text;
    final String path;

    public AudioEntry(int highlight, String text, String path) {
        this.highlight = highlight;
        this.text = text;
        this.path = path;
    }
}
