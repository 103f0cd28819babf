package com.ixnora.ttsnote.views.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.views.BaseActivity;
import com.ixnora.ttsnote.views.CommonTitle;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a picture for the pictures list: the system camera shoots into a temporary file, the
 * paper in it is found and its perspective corrected, and the result is saved as a .jpg into the
 * folder the pictures list scans, where the next scan recognises its text. The result is
 * RESULT_OK with the saved path in picture_path, or RESULT_CANCELED.
 */
public class TakePhoteActivity extends BaseActivity {

    public static final String EXTRA_PICTURE_PATH = "picture_path";
    private static final int REQUEST_CAPTURE = 1;
    private static final String STATE_CAPTURE_PATH = "capture_path";
    /** The photo is decoded no smaller than the corrector's largest output side. */
    private static final int MIN_DECODE_SIDE = 2600;

    private String mCapturePath;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_phote);
        mCommonTitle = new CommonTitle(this);
        mCommonTitle.InitViews(findViewById(R.id.cl_title));
        mCommonTitle.SetTitle(getString(R.string.title_photo));
        mCommonTitle.SetBackVisible(true);
        mCommonTitle.SetOnClickListener(v -> {
            if (v.getId() == R.id.title_arrow_back) {
                finish();
            }
        });
        mStatus = findViewById(R.id.take_phote_status);
        if (savedInstanceState != null) {
            // Recreated while the camera was in front: its result is still to come.
            mCapturePath = savedInstanceState.getString(STATE_CAPTURE_PATH);
        } else {
            startCamera();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CAPTURE_PATH, mCapturePath);
    }

    /** The camera writes the photo into a file of the app's Pictures folder, shared by uri. */
    private void startCamera() {
        try {
            File file = File.createTempFile("JPEG_", ".jpg", getExternalFilesDir(Environment.DIRECTORY_PICTURES));
            mCapturePath = file.getAbsolutePath();
            Uri uri = FileProvider.getUriForFile(this, "com.ixnora.ttsnote.fileprovider", file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CAPTURE);
        } catch (IOException | ActivityNotFoundException e) {
            CommonTools.showToast(getString(R.string.take_phote_no_camera));
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (resultCode != RESULT_OK || mCapturePath == null) {
            if (mCapturePath != null) {
                new File(mCapturePath).delete();
            }
            finish();
            return;
        }
        mStatus.setText(R.string.take_phote_correcting);
        String capture = mCapturePath;
        new Thread(() -> {
            String saved = savePicture(capture);
            runOnUiThread(() -> onSaved(saved));
        }).start();
    }

    /** Returns the saved picture's path, or null when the photo could not be read or written. */
    private String savePicture(String capture) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(capture, options);
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= MIN_DECODE_SIDE) {
            sample *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap photo = BitmapFactory.decodeFile(capture, options);
        if (photo == null) {
            return null;
        }
        int degree = CommonTools.getBitmapDegree(capture);
        if (degree != 0) {
            photo = CommonTools.rotateBitmapByDegree(photo, degree);
        }
        Bitmap paper = DocumentPerspectiveCorrector.correct(photo);

        String folder = PrefsHelper.getInstance().GetRecognizeFolders();
        FileBrowse.MakeDirs(folder);
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date());
        File picture = new File(folder, "IMG_" + stamp + ".jpg");
        CommonTools.SaveBitmap(paper, picture.getAbsolutePath());
        new File(capture).delete();
        return picture.length() > 0 ? picture.getAbsolutePath() : null;
    }

    private void onSaved(String path) {
        if (path == null) {
            CommonTools.showToast(getString(R.string.take_phote_failed));
        } else {
            CommonTools.showToast(getString(R.string.take_phote_saved, path));
            Intent data = new Intent();
            data.putExtra(EXTRA_PICTURE_PATH, path);
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
