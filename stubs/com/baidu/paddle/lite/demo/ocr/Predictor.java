// Stand-in for the Paddle-Lite OCR demo's Predictor (text detection and recognition). No OCR
// engine or model runs here: init() records its arguments and reports whether the model files
// are there (a directory under the app's assets, or an absolute path); runModel() on a loaded
// model and an image finds no text lines, so the results stay empty.
package com.baidu.paddle.lite.demo.ocr;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Predictor {
    private boolean loaded;
    private String modelPath;
    private String labelPath;
    private int cpuThreadNum;
    private String cpuPowerMode;
    private String inputColorFormat;
    private long[] inputShape;
    private float[] inputMean;
    private float[] inputStd;
    private float scoreThreshold;
    private Bitmap inputImage;

    public boolean init(Context context, String modelPath, String labelPath, int cpuThreadNum, String cpuPowerMode,
                        String inputColorFormat, long[] inputShape, float[] inputMean, float[] inputStd,
                        float scoreThreshold) {
        this.modelPath = modelPath;
        this.labelPath = labelPath;
        this.cpuThreadNum = cpuThreadNum;
        this.cpuPowerMode = cpuPowerMode;
        this.inputColorFormat = inputColorFormat;
        this.inputShape = inputShape;
        this.inputMean = inputMean;
        this.inputStd = inputStd;
        this.scoreThreshold = scoreThreshold;
        loaded = modelFilesExist(context, modelPath);
        return loaded;
    }

    private static boolean modelFilesExist(Context context, String modelPath) {
        if (modelPath == null || modelPath.isEmpty()) {
            return false;
        }
        if (modelPath.charAt(0) == '/') {
            String[] files = new File(modelPath).list();
            return files != null && files.length > 0;
        }
        try {
            String[] files = context.getAssets().list(modelPath);
            return files != null && files.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void releaseModel() {
        loaded = false;
    }

    public void setInputImage(Bitmap image) {
        inputImage = image;
    }

    /** There is no OCR engine here: a run finds no lines. */
    public boolean runModel() {
        return loaded && inputImage != null;
    }

    public float inferenceTime() {
        return 0;
    }

    /** The input image: no text boxes are drawn on it. */
    public Bitmap outputImage() {
        return inputImage;
    }

    public String outputResult() {
        return "";
    }

    public ArrayList<OcrResultModel> GetResults() {
        return new ArrayList<>();
    }
}
