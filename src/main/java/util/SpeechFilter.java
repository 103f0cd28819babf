package util;

import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.SentenceParser;

import textmetrics.GlyphMetrics;

/** Text clean-up for speech and display: paths, sizes, short previews. */
public class SpeechFilter {

    /** The last segment of a path. */
    public static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        String p = trimSlash(path);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** The folder part of a path, without the name. */
    public static String getDirectory(String path) {
        if (path == null) {
            return "";
        }
        String p = trimSlash(path);
        int cut = p.lastIndexOf('/');
        return cut < 0 ? "" : p.substring(0, cut + 1);
    }

    public static String displayName(String path) {
        return getFileName(path);
    }

    /** A file name as {name shown in a listing, extension}. */
    public static String[] splitFileName(String name, int count) {
        int dot = name.lastIndexOf('.');
        return new String[] {name, dot > 0 ? name.substring(dot + 1) : ""};
    }

    /** Both name the same folder, whatever their trailing slashes. */
    public static boolean matchesPrefix(String path, String prefix) {
        if (path == null || prefix == null) {
            return false;
        }
        return trimSlash(path).equals(trimSlash(prefix));
    }

    /** A byte count as B/KB/MB/GB text. */
    public static String formatNumber(String bytes) {
        return CommonTools.getFileSizeString(bytes);
    }

    /** The first lines of a text, with "…" when more follow. */
    public static String truncate(String text, int maxLines) {
        if (text == null) {
            return "";
        }
        String[] lines = text.split("\n", -1);
        if (lines.length <= maxLines) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < maxLines; i++) {
            sb.append(i == 0 ? "" : "\n").append(lines[i]);
        }
        return sb.append("…").toString();
    }

    /**
     * Where to cut a text so that it holds at most maxUnits display units: a wide (CJK) character
     * counts two, any other one.
     */
    public static int cutIndex(String text, int maxUnits) {
        int units = 0;
        for (int i = 0; i < text.length(); i++) {
            units += GlyphMetrics.charWidth(text.charAt(i));
            if (units > maxUnits) {
                return i;
            }
        }
        return text.length();
    }

    /** The text to speak without its voice tag. */
    public static String filter(String text) {
        if (text == null) {
            return "";
        }
        int end = text.indexOf("-->:");
        if (SentenceParser.isWrapped(text) && end >= 0) {
            text = text.substring(end + 4);
        }
        return text.trim();
    }

    private static String trimSlash(String path) {
        String p = path.replace('\\', '/');
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }
}
