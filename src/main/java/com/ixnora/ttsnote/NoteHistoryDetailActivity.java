/*
 * Shows how a note's current text differs from a version that can be restored, and lets the user
 * restore that version. onCreate reads both texts and a display time from the launching Intent,
 * takes summary counts and a start line from TextDiffUtils.compare, and renders its own line diff.
 * buildDiffSpannable aligns the lines by longest common subsequence, buildHunks groups changed
 * rows with surrounding context, and buildHunkHeader writes an @@ header for each group.
 * Confirming the restore dialog sends the version's title, content, timestamp and the old start
 * line back as an OK result and closes the screen.
 */
package com.ixnora.ttsnote;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import diff.TextDiffUtils;

import dialog.ListDialog;

import listener.ConfirmCallback;

import com.ixnora.ttsnote.views.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class NoteHistoryDetailActivity extends BaseActivity {

    /**
     * One row of the aligned diff: op is ' ' for a line in both texts, '-' for a line only in the
     * old text and '+' for a line only in the new text.
     */
    private static class DiffLine {
        final char op;
        final String text;
        /**
         * oldLine and newLine are 1-based line numbers in each text at this row; on a '+' row
         * oldLine is the next old line still to come, and likewise newLine on a '-' row.
         */
        final int oldLine;
        final int newLine;

        DiffLine(char op, String text, int oldLine, int newLine) {
            this.op = op;
            this.text = text;
            this.oldLine = oldLine;
            this.newLine = newLine;
        }
    }

    /**
     * Index range into the DiffLine list, start inclusive and end exclusive.
     */
    private static class Hunk {
        final int start;
        final int end;

        Hunk(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Copied from the TextDiffUtils result; oldStartLine is returned as extra_restore_diff_line on
     * confirm.
     */
    private int oldStartLine = 0;
    private int newStartLine = 0;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_history_detail);

        ImageButton btnBack = (ImageButton) findViewById(R.id.btn_back);
        TextView tvTitle = (TextView) findViewById(R.id.card_title);
        TextView tvTime = (TextView) findViewById(R.id.tv_time_badge);
        TextView tvDiffContent = (TextView) findViewById(R.id.tv_diff_content);
        TextView tvDiffSummary = (TextView) findViewById(R.id.tv_diff_summary);
        TextView btnRestore = (TextView) findViewById(R.id.btn_restore);

        tvTitle.setText(R.string.history_detail_title);
        tvTime.setText(getIntent().getStringExtra("extra_display_time"));

        // The current content is the old side and the version to restore is the new side, so '-'
        // rows exist only now and '+' rows only in the restorable version.
        String oldContent = getIntent().getStringExtra("extra_detail_current_content");
        String newContent = getIntent().getStringExtra("extra_restore_content");
        TextDiffUtils.DiffResult diffInfo = TextDiffUtils.compare(oldContent, newContent);
        oldStartLine = diffInfo.oldStartLine;
        newStartLine = diffInfo.newStartLine;
        // The rendered diff is computed here separately from TextDiffUtils.compare; only the
        // summary counts and start lines come from compare.
        tvDiffContent.setText(buildDiffSpannable(oldContent, newContent));
        tvDiffSummary.setText(getString(R.string.history_detail_diff_summary, diffInfo.added, diffInfo.removed));

        btnBack.setOnClickListener(v -> finish());
        btnRestore.setOnClickListener(v -> showRestoreDialog());
    }

    private CharSequence buildDiffSpannable(String oldContent, String newContent) {
        String oldText = TextDiffUtils.normalize(oldContent);
        String newText = TextDiffUtils.normalize(newContent);
        String[] oldLines = splitLines(oldText);
        String[] newLines = splitLines(newText);
        int oldSize = oldLines.length;
        int newSize = newLines.length;
        // Longest common subsequence table over lines
        int[][] dp = new int[oldSize + 1][newSize + 1];
        // Fills from the end, so dp[i][j] is the common-line count of oldLines[i..] and
        // newLines[j..]; the extra row and column stay 0 for empty suffixes.
        for (int i = oldSize - 1; i >= 0; i--) {
            for (int j = newSize - 1; j >= 0; j--) {
                if (oldLines[i].equals(newLines[j])) {
                    dp[i][j] = dp[i + 1][j + 1] + 1;
                } else {
                    dp[i][j] = Math.max(dp[i + 1][j], dp[i][j + 1]);
                }
            }
        }
        ArrayList<DiffLine> lines = new ArrayList<>();
        int i = 0;
        int j = 0;
        int oldLineNo = 1;
        int newLineNo = 1;
        while (i < oldSize && j < newSize) {
            if (oldLines[i].equals(newLines[j])) {
                lines.add(new DiffLine(' ', oldLines[i], oldLineNo, newLineNo));
                i++;
                j++;
                oldLineNo++;
                newLineNo++;
            } else if (dp[i + 1][j] >= dp[i][j + 1]) {
                lines.add(new DiffLine('-', oldLines[i], oldLineNo, newLineNo));
                i++;
                oldLineNo++;
            } else {
                lines.add(new DiffLine('+', newLines[j], oldLineNo, newLineNo));
                j++;
                newLineNo++;
            }
        }
        // Once one side is used up, the rest of the other side is all removals or all additions.
        while (i < oldSize) {
            lines.add(new DiffLine('-', oldLines[i], oldLineNo, newLineNo));
            i++;
            oldLineNo++;
        }
        while (j < newSize) {
            lines.add(new DiffLine('+', newLines[j], oldLineNo, newLineNo));
            j++;
            newLineNo++;
        }
        ArrayList<Hunk> hunks = buildHunks(lines);
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int removedColor = getColor(R.color.comm_text_secondary);
        int addedColor = getColor(R.color.theme_primary);
        // No hunks means no changed rows, for example identical texts, so an empty result is
        // returned.
        if (hunks.isEmpty()) {
            return new SpannableString(sb);
        }
        for (int hunkIndex = 0; hunkIndex < hunks.size(); hunkIndex++) {
            Hunk hunk = hunks.get(hunkIndex);
            sb.append(buildHunkHeader(lines, hunk.start, hunk.end));
            for (int idx = hunk.start; idx < hunk.end; idx++) {
                DiffLine line = lines.get(idx);
                int startPos = sb.length();
                sb.append(line.op)
                        .append(line.text)
                        .append('\n');
                // The span covers the op character, the text and the newline; context rows get no
                // color.
                int colorPos = sb.length();
                if (line.op == '-') {
                    sb.setSpan(new ForegroundColorSpan(removedColor), startPos, colorPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else if (line.op == '+') {
                    sb.setSpan(new ForegroundColorSpan(addedColor), startPos, colorPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            // A blank line separates hunks, with none after the last.
            if (hunkIndex != hunks.size() - 1) {
                sb.append('\n');
            }
        }
        return new SpannableString(sb);
    }

    // Groups changed lines into hunks with up to three lines of context on each side
    private ArrayList<Hunk> buildHunks(List<DiffLine> lines) {
        ArrayList<Hunk> hunks = new ArrayList<>();
        int i = 0;
        while (i < lines.size()) {
            // Skips context rows up to the next change; when none is left, all hunks are built.
            while (i < lines.size() && lines.get(i).op == ' ') {
                i++;
            }
            if (i >= lines.size()) {
                break;
            }
            // Three rows of leading context, clamped at the list start.
            int start = Math.max(0, i - 3);
            int end = i;
            // Counts context rows since the last change, which end tracks.
            int trailing = 0;
            while (i < lines.size()) {
                if (lines.get(i).op == ' ') {
                    trailing++;
                } else {
                    end = i;
                    trailing = 0;
                }
                // Up to six unchanged rows between changes (three of context after one, three
                // before the next) keep them in one hunk, so no row is shown twice. A seventh ends
                // it. For changes at rows 5 and 12 there is one hunk, and for 5 and 13 there are two.
                if (trailing > 6) {
                    break;
                }
                i++;
            }
            // end becomes exclusive and takes three rows of trailing context, clamped at the list
            // end. After a break, i stays on the seventh context row and the outer loop resumes
            // from there.
            end = Math.min(lines.size(), end + 4);
            hunks.add(new Hunk(start, end));
        }
        return hunks;
    }

    private String buildHunkHeader(List<DiffLine> lines, int start, int end) {
        int oldStart = -1;
        int newStart = -1;
        int oldCount = 0;
        int newCount = 0;
        for (int i = start; i < end; i++) {
            DiffLine line = lines.get(i);
            // The old range starts at the first row present in the old text and counts every row
            // that is not '+'; the new range works the same way for rows that are not '-'.
            if (oldStart < 0 && line.op != '+') {
                oldStart = line.oldLine;
            }
            if (newStart < 0 && line.op != '-') {
                newStart = line.newLine;
            }
            if (line.op != '+') {
                oldCount++;
            }
            if (line.op != '-') {
                newCount++;
            }
        }
        // A hunk with no old rows, such as one that only adds lines, falls back to the first row's
        // oldLine with a count of 0; newStart falls back the same way.
        if (oldStart < 0) {
            oldStart = lines.get(start).oldLine;
        }
        if (newStart < 0) {
            newStart = lines.get(start).newLine;
        }
        // For rows ' a'(1,1), '-b'(2,2), '+c'(3,2) this gives "@@ -1,2 +1,2 @@".
        return "@@ -" + formatRange(oldStart, oldCount) + " +" + formatRange(newStart, newCount) + " @@\n";
    }

    private String formatRange(int start, int count) {
        // A single-line range is written as just the start; any other count, including 0, is
        // written as start,count.
        if (count == 1) {
            return String.valueOf(start);
        }
        return start + "," + count;
    }

    private String[] splitLines(String text) {
        if (text == null || text.length() == 0) {
            return new String[0];
        }
        // The -1 limit keeps trailing empty strings, so "a\n" gives two lines, "a" and "".
        return text.split("\n", -1);
    }

    private void showRestoreDialog() {
        String message = getIntent().getStringExtra("extra_display_time");
        String content = getString(R.string.history_detail_restore_confirm) + "\n" + message;
        // The dialog cannot be dismissed with Back or by tapping outside, so the user must pick
        // cancel or confirm.
        new ListDialog.DialogBuilder(this)
                .setBackCancelable(false)
                .setOutsideCancelable(false)
                .setAutoDismiss(true)
                .createConfirmDialog(getString(R.string.history_detail_title), content, getString(R.string.btn_cancel), getString(R.string.btn_confirm), new ConfirmCallback() {
                    @Override
                    public void onConfirm(String s) {
                        Intent data = new Intent();
                        data.putExtra("extra_restore_title", getIntent().getStringExtra("extra_restore_title"));
                        data.putExtra("extra_restore_content", getIntent().getStringExtra("extra_restore_content"));
                        // The timestamp is 0 when the launching Intent has no extra_restore_ts.
                        data.putExtra("extra_restore_ts", getIntent().getLongExtra("extra_restore_ts", 0L));
                        // The caller receives the old start line from TextDiffUtils.compare.
                        data.putExtra("extra_restore_diff_line", oldStartLine);
                        setResult(android.app.Activity.RESULT_OK, data);
                        finish();
                    }
                }, null, false)
                .show();
    }
}
