/*
 * Lets the user photograph a page and runs an OCR predictor on the picture, showing the annotated
 * image, the recognized text and the inference time. Model work runs on a HandlerThread through
 * workerHandler, which posts response codes to uiHandler on the main thread; uiHandler dismisses
 * the matching progress dialog and calls the success or failure hook. onResume reads the predictor
 * settings from the default shared preferences and, when any of them differs from the fields,
 * stores them and starts a model load. A successful load runs the model on the configured sample
 * image. A camera result is decoded, passed through Utils.rotateBitmap with its EXIF orientation
 * and fed to the predictor. The handlers are created in onCreate, so loadModel and runModel only
 * work once onCreate has finished.
 */
package com.ixnora.ttsnote.views;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import common.ToastUtil;

import com.baidu.paddle.lite.demo.ocr.Predictor;
import com.baidu.paddle.lite.demo.ocr.Utils;
import com.ixnora.ttsnote.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import util.Logger;

public class OcrActivity extends BaseActivity {

    private static final String TAG = OcrActivity.class.getSimpleName();
    public static final int OPEN_GALLERY_REQUEST_CODE = 0;
    public static final int TAKE_PHOTO_REQUEST_CODE = 1;
    /**
     * Message codes for workerHandler. They share numbers with the activity request codes above,
     * but they travel on a separate channel, so they only need to be distinct from each other.
     */
    public static final int REQUEST_LOAD_MODEL = 0;
    public static final int REQUEST_RUN_MODEL = 1;
    /**
     * Reply codes that the worker thread sends to uiHandler, one success and one failure for each
     * request kind.
     */
    public static final int RESPONSE_LOAD_MODEL_SUCCESSED = 0;
    public static final int RESPONSE_LOAD_MODEL_FAILED = 1;
    public static final int RESPONSE_RUN_MODEL_SUCCESSED = 2;
    public static final int RESPONSE_RUN_MODEL_FAILED = 3;
    /**
     * Each dialog is created by loadModel or runModel and dismissed by uiHandler when the matching
     * response arrives.
     */
    protected ProgressDialog loadingDialog = null;
    protected ProgressDialog runningDialog = null;
    protected Handler uiHandler = null;
    /**
     * Bound to workerThread's looper in onCreate, so it is null until onCreate has run.
     */
    protected Handler workerHandler = null;
    protected HandlerThread workerThread = null;

    /**
     * These fields hold the settings the predictor was last loaded with. Starting with empty
     * strings and empty arrays makes the first onResume comparison see a change and load the
     * model.
     */
    protected String modelPath = "";
    protected String labelPath = "";
    protected String imagePath = "";
    protected int cpuThreadNum = 1;
    protected String cpuPowerMode = "";
    protected String inputColorFormat = "";
    protected long[] inputShape = new long[]{};
    protected float[] inputMean = new float[]{};
    protected float[] inputStd = new float[]{};
    protected float scoreThreshold = 0.1f;

    /**
     * Used from both threads: init and runModel execute on the worker thread, while setInputImage
     * and the output getters run on the UI thread between message round trips.
     */
    protected Predictor predictor = new Predictor();

    protected TextView infoView;
    protected ImageView imageView;
    protected TextView timeView;
    protected TextView outputTextView;
    private Button runButton;
    /**
     * Absolute path of the file handed to the camera app. It is set just before capture starts and
     * is read back in onActivityResult to decode the photo and its EXIF data.
     */
    private String photoPath;

    /**
     * Creates a uniquely named file in the app-specific external Pictures directory. The name is a
     * timestamp prefix of the form "yyyyMMdd_HHmmss", and createTempFile inserts a generated part
     * between the prefix and the suffix, so two captures in the same second still get different
     * files.
     */
    private File createImageFile() throws IOException {
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String stamp = sdf1.format(new Date());
        String fileName = "JPEG_" + stamp + "_";
        File storageDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(fileName, ".bmp", storageDir);
        return imageFile;
    }

    /**
     * Returns true only when both the storage permission (whose name comes from Logger) and the
     * camera permission are granted. Otherwise it requests both at once with request code 0 and
     * returns false, so the tap that triggers the prompt does not start the camera and the user
     * must tap again after granting.
     */
    private boolean hasCameraPermissions() {
        int result = ContextCompat.checkSelfPermission(this, Logger.getStoragePermission());
        int result2 = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (result == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Logger.getStoragePermission(), Manifest.permission.CAMERA},  0);
            return false;
        }
    }

    /**
     * Does nothing when no app can handle the capture intent or when the temp file cannot be
     * created; in the second case it only logs and shows a toast.
     */
    private void dispatchTakePicture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        if (takePictureIntent.resolveActivity(this.getPackageManager()) != null) {
            // 创建用于保存图片的文件
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // 错误处理
                Log.e("MainActitity", ex.getMessage(), ex);
                ToastUtil.showToast("Create Camera temp file failed: " + ex.getMessage());
            }

            // 继续只有当文件被成功创建
            if (photoFile != null) {
                Log.i(TAG, "FILEPATH " + getExternalFilesDir("Pictures").getAbsolutePath());
                // getUriForFile throws unless a FileProvider is declared for this authority and
                // covers the file's directory. The content URI lets the camera app write into this
                // app's storage.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "com.ixnora.ttsnote.fileprovider",
                        photoFile);
                // Must be set before launching the capture, because onActivityResult reads the
                // photo only through this path.
                photoPath = photoFile.getAbsolutePath();
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST_CODE);
                Log.i(TAG, "startActivityForResult finished");
            }
        }
    }

    /**
     * Shows a modal, non-cancelable dialog and queues the load. The result arrives asynchronously
     * as RESPONSE_LOAD_MODEL_* on uiHandler.
     */
    public void loadModel() {
        Logger.debug("show alert");
        loadingDialog = ProgressDialog.show(OcrActivity.this, "",
                "Loading model...", false, false);
        workerHandler.sendEmptyMessage(REQUEST_LOAD_MODEL);
    }

    /**
     * Same pattern as loadModel; runningDialog stays up until uiHandler receives
     * RESPONSE_RUN_MODEL_*.
     */
    public void runModel() {
        Logger.debug("show alert");
        runningDialog = ProgressDialog.show(OcrActivity.this, "",
                "Running model...", false, false);
        workerHandler.sendEmptyMessage(REQUEST_RUN_MODEL);
    }

    /**
     * Runs on the UI thread after a successful load and feeds the configured sample image straight
     * into a run. For example, the default "images/5.jpg" has no leading '/', so it is read from
     * the APK assets; an absolute path that does not exist ends the method silently.
     */
    public void onLoadModelSuccessed() {
        // load test image from file_path
        Bitmap image = null;
        try {
            if (!imagePath.isEmpty()) {
                if (imagePath.charAt(0) != '/') { // relative path which will be loaded as asset
                    InputStream imageStream = getAssets().open(imagePath);
                    image = BitmapFactory.decodeStream(imageStream);
                } else {  // absolute path
                    if (!new File(imagePath).exists()) {
                        return;
                    }
                    image = BitmapFactory.decodeFile(imagePath);
                }
                // BitmapFactory returns null for undecodable data; in that case, or when the model
                // is not loaded, no run is queued.
                if (image != null && predictor.isLoaded()) {
                    predictor.setInputImage(image);
                    runModel();
                }
            }
        } catch (IOException e) {
            ToastUtil.showToast("Load image failed!");
            e.printStackTrace();
        }
    }

    public void onLoadModelFailed() {

    }

    /**
     * Runs on the UI thread after a successful inference. The output image replaces the shown
     * image only when the predictor produced one, while the text and the time are always updated.
     */
    public void onRunModelSuccessed() {
        // obtain results and update UI
        timeView.setText("Inference time: " + predictor.inferenceTime() + " ms");
        Bitmap outputImage = predictor.outputImage();
        if (outputImage != null) {
            imageView.setImageBitmap(outputImage);
        }
        outputTextView.setText(predictor.outputResult());
        // Resets the scroll offset that ScrollingMovementMethod may have left from an earlier
        // result, so the new text shows from its top.
        outputTextView.scrollTo(0, 0);
    }

    public void onRunModelFailed() {

    }

    /**
     * Entry point for camera and gallery images. An image that arrives before the model has loaded
     * is dropped, not queued.
     */
    public void onImageChanged(Bitmap image) {
        if (image != null && predictor.isLoaded()) {
            predictor.setInputImage(image);
            runModel();
        }
    }

    /**
     * Called on the worker thread; the boolean returned by predictor.init decides whether a load
     * success or a load failure is sent back.
     */
    public boolean onLoadModel() {
        return predictor.init(this, modelPath, labelPath,
                cpuThreadNum, cpuPowerMode, inputColorFormat, inputShape, inputMean, inputStd, scoreThreshold);
    }

    /**
     * The short-circuit skips inference when no model is loaded and reports it as a run failure.
     */
    public boolean onRunModel() {
        return predictor.isLoaded() && predictor.runModel();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // a denial just like an explicit refusal; nothing is requested again.
        if (grantResults.length < 2
                || grantResults[0] != PackageManager.PERMISSION_GRANTED
                || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            // User has denied a permission, prompt toast
            ToastUtil.showToast("Permission Denied");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored, so the previous image and output stay on
        // screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case OPEN_GALLERY_REQUEST_CODE:
                    if (intent == null) {
                        break;
                    }
                    try {
                        // A file path in the "intent_data" extra takes priority; otherwise the
                        // image is read from the content URI in the intent data.
                        String path = intent.getStringExtra("intent_data");
                        final Bitmap bitmap;
                        if (path != null && !path.isEmpty()) {
                            bitmap = BitmapFactory.decodeFile(path);
                        } else {
                            ContentResolver resolver = getContentResolver();
                            Uri uri = intent.getData();
                            if (uri == null) {
                                return;
                            }
                            bitmap = MediaStore.Images.Media.getBitmap(resolver, uri);
                        }
                        if (bitmap != null) {
                            onImageChanged(bitmap);
                        }
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                    }
                    break;
                case TAKE_PHOTO_REQUEST_CODE:
                    // Without the path there is no file to decode, so the result is dropped.
                    if (photoPath == null) {
                        Log.e(TAG, "currentPhotoPath is null");
                        break;
                    }
                    ExifInterface ei = null;
                    try {
                        ei = new ExifInterface(photoPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        break;
                    }
                    // ORIENTATION_UNDEFINED is returned when the photo has no orientation tag;
                    // either value is passed on unchanged to Utils.rotateBitmap.
                    int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_UNDEFINED);
                    Log.i(TAG, "rotation " + orientation);

                    final Bitmap bitmap = Utils.rotateBitmap(BitmapFactory.decodeFile(photoPath), orientation);
                    onImageChanged(bitmap);

                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(2131492943);

        // 清除首选项以保证新的首选项在onResume()始终生效
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Clearing the OCR settings makes onResume read the hard-coded defaults on each creation.
        // Together with the empty initial fields, this forces a model load. The file holds the
        // app's other settings too, so only the OCR keys are removed.
        for (String key : new String[]{"MODEL_PATH_KEY", "LABEL_PATH_KEY", "IMAGE_PATH_KEY", "CPU_THREAD_NUM_KEY",
                "CPU_POWER_MODE_KEY", "INPUT_COLOR_FORMAT_KEY", "INPUT_SHAPE_KEY", "INPUT_MEAN_KEY",
                "INPUT_STD_KEY", "SCORE_THRESHOLD_KEY"}) {
            edit.remove(key);
        }
        // commit writes the removals synchronously before the activity goes on to build its
        // handlers and views.
        edit.commit();

        // 页面UI交互主线程
        uiHandler = new Handler() {
            // Created without a Looper argument, so it binds to the looper of the thread running
            // onCreate, which is the main thread. Every response dismisses its dialog before
            // calling the hook, so the hooks run with the dialog already gone.
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case RESPONSE_LOAD_MODEL_SUCCESSED:
                        loadingDialog.dismiss();
                        onLoadModelSuccessed();
                        break;
                    case RESPONSE_LOAD_MODEL_FAILED:
                        loadingDialog.dismiss();
                        ToastUtil.showToast("Load model failed!");
                        onLoadModelFailed();
                        break;
                    case RESPONSE_RUN_MODEL_SUCCESSED:
                        runningDialog.dismiss();
                        onRunModelSuccessed();
                        break;
                    case RESPONSE_RUN_MODEL_FAILED:
                        runningDialog.dismiss();
                        ToastUtil.showToast("Run model failed!");
                        onRunModelFailed();
                        break;
                    default:
                        break;
                }
            }
        };

        // 非UI交互线程
        workerThread = new HandlerThread("Predictor Worker");
        // The thread must be started before getLooper below, which blocks until the thread's
        // looper exists.
        workerThread.start();
        // Handles one message at a time in queue order, so a run request queued behind a load
        // waits until that load finishes.
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Only the boolean outcome crosses back to the UI thread; the predictor's
                    // results stay in the predictor for the UI hooks to read.
                    case REQUEST_LOAD_MODEL:
                        // 加载并预处理模型和图片
                        if (onLoadModel()) {
                            uiHandler.sendEmptyMessage(RESPONSE_LOAD_MODEL_SUCCESSED);
                        } else {
                            uiHandler.sendEmptyMessage(RESPONSE_LOAD_MODEL_FAILED);
                        }
                        break;
                    case REQUEST_RUN_MODEL:
                        // 运行模型推理
                        if (onRunModel()) {
                            uiHandler.sendEmptyMessage(RESPONSE_RUN_MODEL_SUCCESSED);
                        } else {
                            uiHandler.sendEmptyMessage(RESPONSE_RUN_MODEL_FAILED);
                        }
                        break;
                    default:
                        break;
                }
            }
        };

        infoView = findViewById(R.id.info_textView);
        imageView = findViewById(R.id.image_img);
        timeView = findViewById(R.id.time_textView);
        outputTextView = findViewById(R.id.output_textView);

        // Despite its id, this button starts a camera capture, and only after the permission check
        // passes.
        runButton = (Button) findViewById(R.id.album_run_btn);
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 检查权限
                if (OcrActivity.this.hasCameraPermissions()) {
                    dispatchTakePicture();
                }
            }
        });

        infoView.setMovementMethod(ScrollingMovementMethod.getInstance());
        outputTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    /**
     * Re-reads every setting, falling back to the hard-coded default for any missing key, and sets
     * settingsChanged if anything differs from the applied fields. Strings are compared
     * case-insensitively, so a change in letter case alone does not reload the model.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Load configuration
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // These locals shadow the fields, which are reached through this. until the new values are
        // applied.
        String modelPath = sharedPreferences.getString("MODEL_PATH_KEY", "models/PP-OCRv5_mobile");
        String labelPath = sharedPreferences.getString("LABEL_PATH_KEY", "labels/ppocr_keys_ocrv5.txt");
        String imagePath = sharedPreferences.getString("IMAGE_PATH_KEY", "images/5.jpg");
        boolean settingsChanged = false;
        settingsChanged |= !modelPath.equalsIgnoreCase(this.modelPath);
        settingsChanged |= !labelPath.equalsIgnoreCase(this.labelPath);
        settingsChanged |= !imagePath.equalsIgnoreCase(this.imagePath);
        // Threads and threshold are stored as strings; a non-numeric value makes parseInt or
        // parseFloat throw NumberFormatException out of onResume.
        int cpuThreadNum = Integer.parseInt(sharedPreferences.getString("CPU_THREAD_NUM_KEY", "4"));
        settingsChanged |= cpuThreadNum != this.cpuThreadNum;
        String cpuPowerMode = sharedPreferences.getString("CPU_POWER_MODE_KEY", "LITE_POWER_HIGH");
        settingsChanged |= !cpuPowerMode.equalsIgnoreCase(this.cpuPowerMode);
        String inputColorFormat = sharedPreferences.getString("INPUT_COLOR_FORMAT_KEY", "BGR");
        settingsChanged |= !inputColorFormat.equalsIgnoreCase(this.inputColorFormat);
        long[] inputShape = Utils.parseLongsFromString(sharedPreferences.getString("INPUT_SHAPE_KEY", "1,3,960"), ",");
        float[] inputMean = Utils.parseFloatsFromString(sharedPreferences.getString("INPUT_MEAN_KEY", "0.485,0.456,0.406"), ",");
        float[] inputStd = Utils.parseFloatsFromString(sharedPreferences.getString("INPUT_STD_KEY", "0.229,0.224,0.225"), ",");
        // Length checks come first; on the first resume the empty field arrays against, for
        // example, the three parsed values of "1,3,960" already mark a change.
        settingsChanged |= inputShape.length != this.inputShape.length;
        settingsChanged |= inputMean.length != this.inputMean.length;
        settingsChanged |= inputStd.length != this.inputStd.length;
        // The element loops run only when nothing has changed yet, which also guarantees equal
        // lengths, so no index goes past the shorter array.
        if (!settingsChanged) {
            for (int i = 0; i < inputShape.length; i++) {
                settingsChanged |= inputShape[i] != this.inputShape[i];
            }
            for (int i = 0; i < inputMean.length; i++) {
                settingsChanged |= inputMean[i] != this.inputMean[i];
            }
            for (int i = 0; i < inputStd.length; i++) {
                settingsChanged |= inputStd[i] != this.inputStd[i];
            }
        }
        float scoreThreshold = Float.parseFloat(sharedPreferences.getString("SCORE_THRESHOLD_KEY", "0.1"));
        settingsChanged |= scoreThreshold != this.scoreThreshold;
        // On a change all ten fields are replaced together and the model is reloaded. The info
        // text shows the part of modelPath after the last '/', so "models/PP-OCRv5_mobile" shows
        // "PP-OCRv5_mobile", and a path without '/' is shown whole because lastIndexOf returns -1.
        if (settingsChanged) {
            // update settings
            this.modelPath = modelPath;
            this.labelPath = labelPath;
            this.imagePath = imagePath;
            this.cpuThreadNum = cpuThreadNum;
            this.cpuPowerMode = cpuPowerMode;
            this.inputColorFormat = inputColorFormat;
            this.inputShape = inputShape;
            this.inputMean = inputMean;
            this.inputStd = inputStd;
            this.scoreThreshold = scoreThreshold;
            // update UI
            infoView.setText("Model: " + this.modelPath.substring(this.modelPath.lastIndexOf("/") + 1)
                    + "\nCPU Thread Num: " + this.cpuThreadNum
                    + "\nCPU Power Mode: " + this.cpuPowerMode);
            infoView.scrollTo(0, 0);
            // load model
            loadModel();
        }
    }

    @Override
    protected void onDestroy() {
        // Requests still queued on the worker thread are discarded; the predictor is released
        // there, after the request it may be running, and the thread then ends.
        workerHandler.removeCallbacksAndMessages(null);
        // The release is posted after the queue is cleared so that it is not removed itself. It
        // runs on the worker thread, so it cannot overlap an inference that is already in
        // progress.
        workerHandler.post(() -> {
            if (predictor != null) {
                predictor.releaseModel();
            }
        });
        // quitSafely still delivers messages already due, including the release posted above,
        // before the looper stops.
        workerThread.quitSafely();
        super.onDestroy();
    }

}
