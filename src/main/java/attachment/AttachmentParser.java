package attachment;

import android.text.Html;

import com.ixnora.ttsnote.state.NoteAttachmentType;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.SpeechFilter;

/**
 * Finds a note's attachments: the pictures (img src) and linked files (a href) of its rich text,
 * in the order they appear, then its recorded audio.
 */
public class AttachmentParser {
    private static final Pattern TAG = Pattern.compile(
            "<img\\b[^>]*?\\bsrc\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>"
                    + "|<a\\b[^>]*?\\bhref\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public static ArrayList<AttachmentItem> parse(String richText, ArrayList<AudioEntry> audio) {
        ArrayList<AttachmentItem> items = new ArrayList<>();
        if (richText != null) {
            Matcher m = TAG.matcher(richText);
            while (m.find()) {
                if (m.group(1) != null) {
                    String path = m.group(1);
                    items.add(new AttachmentItem(NoteAttachmentType.IMAGE, path, -1,
                            SpeechFilter.getFileName(path), path));
                } else if (isFile(m.group(2))) {
                    String path = m.group(2);
                    // The link's words name the file; a bare link shows the file name.
                    String label = Html.fromHtml(m.group(3), Html.FROM_HTML_MODE_LEGACY).toString().trim();
                    items.add(new AttachmentItem(NoteAttachmentType.FILE, path, -1,
                            label.isEmpty() ? SpeechFilter.getFileName(path) : label, path));
                }
            }
        }
        if (audio != null) {
            for (AudioEntry entry : audio) {
                String text = entry.text == null || entry.text.isEmpty()
                        ? SpeechFilter.getFileName(entry.path) : entry.text;
                items.add(new AttachmentItem(NoteAttachmentType.AUDIO, entry.path, entry.highlight, text, entry.path));
            }
        }
        return items;
    }

    /** The items of one kind, in order; ALL keeps them all. */
    public static ArrayList<AttachmentItem> filter(ArrayList<AttachmentItem> items, NoteAttachmentType type) {
        ArrayList<AttachmentItem> result = new ArrayList<>();
        for (AttachmentItem item : items) {
            if (type == NoteAttachmentType.ALL || item.getType() == type) {
                result.add(item);
            }
        }
        return result;
    }

    /** A link to a file on the device; web and mail links are no attachments. */
    private static boolean isFile(String href) {
        int scheme = href.indexOf("://");
        return !href.isEmpty() && !href.startsWith("mailto:")
                && (scheme < 0 || href.regionMatches(true, 0, "file", 0, scheme));
    }
}
