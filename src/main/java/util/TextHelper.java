package util;

/** Clean-up of note and dictionary text for display. */
public class TextHelper {

    /** A path for display, with the doubled separators the storage paths can hold made single. */
    public static String formatPath(String path) {
        if (path == null) {
            return "";
        }
        return path.replaceAll("/{2,}", "/");
    }

    /** Dictionary text with escaped line breaks and HTML line breaks made real ones. */
    public static String normalize(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.replace("\\n", "\n").replaceAll("(?i)<br\\s*/?>", "\n").replace("&nbsp;", " ");
    }

    /** Note content without voice tags and markup, for reading. */
    public static String cleanText(String raw) {
        if (raw == null) {
            return "";
        }
        String text = raw.replaceAll("<--[^\\n]*?-->:", "");
        text = normalize(text).replaceAll("<[^>\\n]+>", "");
        return text.trim();
    }
}
