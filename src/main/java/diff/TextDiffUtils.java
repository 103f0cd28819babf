package diff;

/** Line diff of two versions of a text: how many lines one adds and removes, and where it starts. */
public class TextDiffUtils {

    /**
     * Counts of a diff. oldStartLine and newStartLine are the 1-based lines, in each text, of the
     * first difference; both are 0 when the texts are the same.
     */
    public static class DiffResult {
        public int oldStartLine;
        public int newStartLine;
        public int added;
        public int removed;
    }

    /** Null becomes "", and \r\n or \r line breaks become \n. */
    public static String normalize(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** Lines only in newText count as added, lines only in oldText as removed. */
    public static DiffResult compare(String oldText, String newText) {
        String[] oldLines = splitLines(normalize(oldText));
        String[] newLines = splitLines(normalize(newText));
        int oldSize = oldLines.length;
        int newSize = newLines.length;
        // dp[i][j]: longest common subsequence of oldLines[i..] and newLines[j..]
        int[][] dp = new int[oldSize + 1][newSize + 1];
        for (int i = oldSize - 1; i >= 0; i--) {
            for (int j = newSize - 1; j >= 0; j--) {
                dp[i][j] = oldLines[i].equals(newLines[j])
                        ? dp[i + 1][j + 1] + 1
                        : Math.max(dp[i + 1][j], dp[i][j + 1]);
            }
        }
        DiffResult result = new DiffResult();
        int i = 0;
        int j = 0;
        while (i < oldSize || j < newSize) {
            boolean same = i < oldSize && j < newSize && oldLines[i].equals(newLines[j]);
            if (!same && result.added + result.removed == 0) {
                result.oldStartLine = i + 1;
                result.newStartLine = j + 1;
            }
            if (same) {
                i++;
                j++;
            } else if (j >= newSize || (i < oldSize && dp[i + 1][j] >= dp[i][j + 1])) {
                result.removed++;
                i++;
            } else {
                result.added++;
                j++;
            }
        }
        return result;
    }

    private static String[] splitLines(String text) {
        return text.isEmpty() ? new String[0] : text.split("\n", -1);
    }
}
