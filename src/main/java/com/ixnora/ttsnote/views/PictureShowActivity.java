package com.ixnora.ttsnote.views;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.thread.ScanPicture;
import com.sp.ispeecher.Tools.FileBrowse;

import java.util.List;

/**
 * Shows one picture of the pictures list (extra picture_path), zoomable by pinch or double tap,
 * with the text recognised in it when the recognize table has a row for it.
 */
public class PictureShowActivity extends BaseActivity {

    public static final String EXTRA_PICTURE_PATH = "picture_path";

    private MatrixImageView mImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_picture_show);
        String path = getIntent().getStringExtra(EXTRA_PICTURE_PATH);
        if (path == null) {
            finish();
            return;
        }
        mCommonTitle = new CommonTitle(this);
        mCommonTitle.InitViews(findViewById(R.id.cl_title));
        mCommonTitle.SetTitle(FileBrowse.getFileName(path));
        mCommonTitle.SetBackVisible(true);
        mCommonTitle.SetOnClickListener(v -> {
            if (v.getId() == R.id.title_arrow_back) {
                finish();
            }
        });
        mImage = findViewById(R.id.picture_image);
        showText(path);
        loadPicture(path);
    }

    private void showText(String path) {
        List<Note> rows = DbHelper.getItem(DbHelper.TABLE_RECOGNIZE, path);
        String text = rows.isEmpty() ? "" : ScanPicture.getString(rows.get(0).getContent(), false, -1)[1].trim();
        if (!text.isEmpty()) {
            TextView textView = findViewById(R.id.picture_text);
            textView.setText(text);
            findViewById(R.id.picture_text_scroll).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decodes on a worker thread at no more than twice the screen size, turned upright by its
     * EXIF orientation. The view takes the bitmap once laid out, since it fits the picture to
     * its size.
     */
    private void loadPicture(String path) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int maxWidth = metrics.widthPixels * 2;
        int maxHeight = metrics.heightPixels * 2;
        new Thread(() -> {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sample = 1;
            while (options.outWidth / sample > maxWidth || options.outHeight / sample > maxHeight) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeFile(path, options);
            int degree = CommonTools.getBitmapDegree(path);
            if (bitmap != null && degree != 0) {
                bitmap = CommonTools.rotateBitmapByDegree(bitmap, degree);
            }
            final Bitmap picture = bitmap;
            mImage.post(() -> {
                if (picture == null) {
                    CommonTools.showToast(getString(R.string.picture_show_failed));
                } else {
                    mImage.setImageBitmap(picture);
                }
            });
        }).start();
    }
}
