// Stand-in for the Paddle-Lite OCR demo's OcrResultModel: one recognised text line and the
// corners of its box.
package com.baidu.paddle.lite.demo.ocr;

import android.graphics.Point;

import java.util.List;

public class OcrResultModel {
    private final String label;
    private final List<Point> points;

    public OcrResultModel(String label, List<Point> points) {
        this.label = label;
        this.points = points;
    }

    public String getLabel() {
        return label;
    }

    /** The corners as "x,y" pairs separated by ';', e.g. "10,20;110,20;110,40;10,40". */
    public String getPointsString() {
        StringBuilder sb = new StringBuilder();
        for (Point p : points) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(p.x).append(',').append(p.y);
        }
        return sb.toString();
    }
}
