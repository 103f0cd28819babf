package attachment;

import com.ixnora.ttsnote.state.NoteAttachmentType;

/**
 * One attachment of a note: its kind, its file, the sentence it belongs to (-1 for none), what a
 * row shows of it (content) and where it is kept (source).
 */
public class AttachmentItem {
    private final NoteAttachmentType type;
    private final String path;
    private final int highlight;
    private final CharSequence content;
    private final CharSequence source;

    AttachmentItem(NoteAttachmentType type, String path, int highlight, CharSequence content, CharSequence source) {
        this.type = type;
        this.path = path;
        this.highlight = highlight;
        this.content = content;
        this.source = source;
    }

    public NoteAttachmentType getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public int getHighlight() {
        return highlight;
    }

    public CharSequence getContent() {
        return content;
    }

    public CharSequence getSource() {
        return source;
    }
}
