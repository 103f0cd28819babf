/*
 * Checks PdfDirectBookLoader on a generated two-page PDF that is loaded once to fill the cache and
 * again to read from it. It also checks two failures: a .pdf file holding plain text, and a path
 * with no file. setUp first points the storage roots at the external storage directory, so the
 * cache lands under FileBrowse.SD_APP_ROOT.
 */
package org.geometerplus.fbreader.formats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.ixnora.ttsnote.mupdf.TwoPagePdf;
import com.sp.ispeecher.Tools.FileBrowse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PdfDirectBookLoaderTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // As the app's start-up thread does; the cache goes under the app's external files.
        FileBrowse.RootPath(app, Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);
    }

    @Test
    public void turnsAPdfIntoItsLinesInPageOrderAndLoadsItAgainFromTheCache() throws Exception {
        // The PDF is written into the app's files folder; the checks below expect two pages.
        File pdf = TwoPagePdf.write(new File(app.getFilesDir(), "two.pdf"));

        PdfDirectBookLoader.LoadResult first = PdfDirectBookLoader.loadWithStats(pdf.getPath());
        assertTrue(first.ok);
        assertFalse(first.cacheHit);
        assertFalse(first.hasMore);
        assertEquals(2, first.pageCount);
        // Each PDF gets its own cache folder directly under SD_APP_ROOT/pdf_direct.
        assertEquals(new File(FileBrowse.SD_APP_ROOT, "pdf_direct"), new File(first.cacheDir).getParentFile());
        // There is one cached paragraph per page, in page order, and each paragraph is that page's
        // lines joined by single spaces.
        assertEquals(Arrays.asList(String.join(" ", TwoPagePdf.PAGE_ONE), String.join(" ", TwoPagePdf.PAGE_TWO)),
                PdfDirectBookLoader.readCachedParagraphs(pdf.getPath()));

        PdfDirectBookLoader.LoadResult second = PdfDirectBookLoader.loadWithStats(pdf.getPath());
        assertTrue(second.ok);
        // The second load is served from the cache; emitted and loadedPdfPages both come to 2, the
        // page count.
        assertTrue(second.cacheHit);
        assertEquals(2, second.emitted);
        assertEquals(2, PdfDirectBookLoader.loadedPdfPages());
    }

    @Test
    public void aFileThatIsNoPdfEndsInTheErrorPath() throws Exception {
        File notPdf = new File(app.getFilesDir(), "notes.pdf");
        Files.write(notPdf.toPath(), "plain words, not a PDF".getBytes("UTF-8"));

        PdfDirectBookLoader.LoadResult r = PdfDirectBookLoader.loadWithStats(notPdf.getPath());
        assertFalse(r.ok);
        assertTrue(r.error, r.error.startsWith("RuntimeException"));
        // A failed load leaves no events.tsv in its cache folder and reports no more pages.
        assertFalse(new File(r.cacheDir, "events.tsv").exists());
        assertFalse(PdfDirectBookLoader.hasMorePages());
        // A path with no file gives the fixed error text "missing file" instead of throwing.
        assertEquals("missing file",
                PdfDirectBookLoader.loadWithStats(new File(app.getFilesDir(), "gone.pdf").getPath()).error);
    }
}
