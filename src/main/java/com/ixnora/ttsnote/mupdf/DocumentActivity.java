/*
 * Opens one PDF through MuPDF in onCreate, keeps that Document for the activity's life and shows a
 * single rendered page in an ImageView. Every way of moving goes through showPage: the buttons,
 * the slider, the outline's result and the page restored from saved state. showPage checks the
 * index, renders the page at screen width and updates the label, slider and buttons together. The
 * outline is flattened into indented items and handed to OutlineActivity through
 * PalletBundleStore. onDestroy removes that stored bundle and destroys the native document.
 */
package com.ixnora.ttsnote.mupdf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdf.fitz.ColorSpace;
import com.artifex.mupdf.fitz.Document;
import com.artifex.mupdf.fitz.Matrix;
import com.artifex.mupdf.fitz.Outline;
import com.artifex.mupdf.fitz.Page;
import com.artifex.mupdf.fitz.Pixmap;
import com.artifex.mupdf.fitz.Rect;
import com.ixnora.ttsnote.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The PDF document screen: one page at a time, drawn to the screen's width; previous and next,
 * a slider to go to any page, and the outline (OutlineActivity), which returns the page picked.
 * Started by MuPDFActivity with ACTION_VIEW on a content Uri and the file's path in
 * "intent_data"; without the path the Uri's content is copied to the cache and opened there.
 */
public class DocumentActivity extends Activity {
    private static final String TAG = "MuPDF";
    private static final int OUTLINE_REQUEST = 1;
    private static final String STATE_PAGE = "page";

    private Document doc;
    private int pageCount;
    /**
     * Index of the page on screen; showPage assigns it only after its range check, and
     * onSaveInstanceState stores it under STATE_PAGE.
     */
    private int current;
    /** The number of the outline bundle in PalletBundleStore, -1 for none. */
    private int outlineBundle = -1;

    private ImageView pageView;
    private TextView pageNumber;
    private Button previous;
    private Button next;
    private SeekBar seek;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        pageView = findViewById(R.id.document_page);
        pageNumber = findViewById(R.id.document_page_number);
        previous = findViewById(R.id.document_previous);
        next = findViewById(R.id.document_next);
        seek = findViewById(R.id.document_seek);
        Button outline = findViewById(R.id.document_outline);

        try {
            doc = Document.openDocument(documentPath());
            pageCount = doc.countPages();
        } catch (RuntimeException | IOException e) {
            Log.w(TAG, "cannot open " + getIntent().getData(), e);
            Toast.makeText(this, R.string.document_open_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // The outline is loaded here only to test whether one exists; showOutline loads it again
        // when asked.
        outline.setEnabled(doc.loadOutline() != null);
        outline.setOnClickListener(v -> showOutline());
        previous.setOnClickListener(v -> showPage(current - 1));
        next.setOnClickListener(v -> showPage(current + 1));
        // The slider runs from 0 to pageCount - 1, so progress equals the page index; with zero
        // pages Math.max keeps the maximum at 0.
        seek.setMax(Math.max(0, pageCount - 1));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // showPage calls seek.setProgress itself, so this check keeps that update from
                // rendering the page a second time.
                if (fromUser) {
                    showPage(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        // A restored index that is out of range is ignored by showPage; with zero pages no page is
        // ever shown.
        showPage(savedInstanceState != null ? savedInstanceState.getInt(STATE_PAGE) : 0);
    }

    /** The file to open: the path in "intent_data", a file Uri's path, else a copy of the Uri's content. */
    private String documentPath() throws IOException {
        String path = getIntent().getStringExtra("intent_data");
        if (path != null) {
            return path;
        }
        Uri uri = getIntent().getData();
        if (uri == null) {
            throw new IOException("no document");
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Every copied document lands in the same cache file, so the next copy overwrites it.
        File copy = new File(getCacheDir(), "document.pdf");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) {
                throw new IOException("cannot read " + uri);
            }
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
        return copy.getPath();
    }

    private void showPage(int index) {
        if (index < 0 || index >= pageCount) {
            return;
        }
        current = index;
        Page page = doc.loadPage(index);
        Rect bounds = page.getBounds();
        // Screen width divided by page width, e.g. 1080 px over a 612-point page gives about 1.76,
        // so the page fills the width; Math.max avoids dividing by zero for an empty page box.
        float scale = getResources().getDisplayMetrics().widthPixels / Math.max(1f, bounds.x1 - bounds.x0);
        // With alpha off the pixmap holds plain RGB samples, which is what toBitmap reads.
        Pixmap pixmap = page.toPixmap(new Matrix(scale), ColorSpace.DeviceRGB, false);
        pageView.setImageBitmap(toBitmap(pixmap));
        // The Bitmap already holds a copy of the pixels, so the native pixmap and page are freed
        // at once.
        pixmap.destroy();
        page.destroy();
        pageNumber.setText(getString(R.string.document_page_number, index + 1, pageCount));
        seek.setProgress(index);
        previous.setEnabled(index > 0);
        next.setEnabled(index < pageCount - 1);
    }

    /** An opaque RGB pixmap as a Bitmap. */
    private static Bitmap toBitmap(Pixmap pixmap) {
        int w = pixmap.getWidth();
        int h = pixmap.getHeight();
        int n = pixmap.getNumberOfComponents();
        int stride = pixmap.getStride();
        byte[] s = pixmap.getSamples();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Rows are stride bytes apart and pixels n bytes apart; e.g. with n = 3 and stride
                // 3240, pixel (2, 1) starts at byte 3246.
                int o = y * stride + x * n;
                argb[y * w + x] = 0xFF000000 | (s[o] & 0xFF) << 16 | (s[o + 1] & 0xFF) << 8 | (s[o + 2] & 0xFF);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private void showOutline() {
        ArrayList<OutlineActivity.Item> items = new ArrayList<>();
        addOutline(doc.loadOutline(), "", items);
        Bundle bundle = new Bundle();
        bundle.putInt("POSITION", current);
        bundle.putSerializable("OUTLINE", items);
        // The previous outline bundle is removed first, so opening the outline again does not
        // leave older bundles stored.
        PalletBundleStore.remove(outlineBundle);
        outlineBundle = PalletBundleStore.put(bundle);
        Intent intent = new Intent(this, OutlineActivity.class);
        intent.putExtra("PALLETBUNDLE", outlineBundle);
        startActivityForResult(intent, OUTLINE_REQUEST);
    }

    /** The outline as one list, each level indented further. */
    private static void addOutline(Outline[] outline, String indent, ArrayList<OutlineActivity.Item> items) {
        if (outline == null) {
            return;
        }
        for (Outline entry : outline) {
            items.add(new OutlineActivity.Item(indent + entry.title, entry.page));
            // Recursion adds four spaces per level, so a child of a top-level entry is indented by
            // four spaces and its own child by eight.
            addOutline(entry.down, indent + "    ", items);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // OutlineActivity answers with the page picked plus one.
        if (requestCode == OUTLINE_REQUEST && resultCode >= RESULT_FIRST_USER) {
            showPage(resultCode - 1);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_PAGE, current);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The outline bundle is also removed here, in case the screen closes while it is still
        // stored.
        PalletBundleStore.remove(outlineBundle);
        if (doc != null) {
            doc.destroy();
        }
    }
}
