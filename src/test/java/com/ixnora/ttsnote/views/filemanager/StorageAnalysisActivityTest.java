/*
 * Builds a music folder with two subfolders, holding one file of 10 bytes and one of 5000 bytes.
 * It opens the storage analysis screen on that folder and checks the rows are sorted by size,
 * biggest first, rather than by name. The test waits for the summary to become visible. It then
 * measures and lays out the list itself so the rows exist as children before they are read.
 */
package com.ixnora.ttsnote.views.filemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixnora.ttsnote.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageAnalysisActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsTheBiggerOfTwoFoldersFirst() throws Exception {
        File folder = tmp.newFolder("music");
        // By name "a_small" comes first; by size "b_big" does.
        Files.write(new File(tmp.newFolder("music", "a_small"), "x.bin").toPath(), new byte[10]);
        Files.write(new File(tmp.newFolder("music", "b_big"), "y.bin").toPath(), new byte[5000]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StorageAnalysisActivity.class)
                .putExtra(StorageAnalysisActivity.EXTRA_ANALYSIS_PATH, folder.getPath());
        StorageAnalysisActivity screen = Robolectric.buildActivity(StorageAnalysisActivity.class, intent).setup().get();
        View summary = screen.findViewById(R.id.tv_summary);
        // Up to 100 rounds, each a real 10 ms sleep plus 20 ms of looper time, stopping once the
        // summary shows. If it never shows, the loop ends quietly and the row checks below report
        // the failure.
        for (int i = 0; i < 100 && summary.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }

        RecyclerView rows = screen.findViewById(R.id.rv_analysis);
        // The list only binds the rows it has room for, and at 1080 by 1920 both rows fit.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        // There is one row per subfolder. The files x.bin and y.bin inside them are not listed as
        // rows of their own.
        assertEquals(2, rows.getChildCount());
        assertEquals("b_big", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_entry_name)).getText().toString());
        assertEquals("a_small", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_entry_name)).getText().toString());
    }
}
