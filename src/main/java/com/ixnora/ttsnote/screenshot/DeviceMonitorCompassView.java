/*
 * Draws a compass card in a square area centred in the view: a ring, the four cardinal letters and
 * a needle that turn against the heading, and a fixed pointer above the ring. setAzimuthDeg stores
 * a heading normalised to 0–360 and requests a redraw, while setColors swaps the three colours.
 * onDraw sizes everything from the view's smaller side, so the compass scales with the view.
 */
package com.ixnora.ttsnote.screenshot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import util.DisplayUtil;

public class DeviceMonitorCompassView extends View {
    private float azimuthDeg;

    private int labelColor = 0xff1e293b;
    private int needleColor = 0xffe53935;
    private int ringColor = 0xff64748b;

    /**
     * The paints are reused across draws, and onDraw resets their colours and text size each time.
     */
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint indexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DeviceMonitorCompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DisplayUtil.toPx(context, 1));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setFakeBoldText(true);
        needlePaint.setStyle(Paint.Style.FILL);
        indexPaint.setStyle(Paint.Style.FILL);
    }

    public void setColors(int labelColor, int needleColor, int ringColor) {
        this.labelColor = labelColor;
        this.needleColor = needleColor;
        this.ringColor = ringColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        int size = Math.min(width, height);
        int cx = width / 2;
        int cy = height / 2;
        // The ring takes 84% of the smaller side, so a 200 px side gives a radius of 84 px.
        float radius = size * 0.42f;

        ringPaint.setColor(ringColor);
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(size * 0.16f);
        needlePaint.setColor(needleColor);
        indexPaint.setColor(needleColor);

        canvas.drawCircle(cx, cy, radius, ringPaint);

        canvas.save();
        // Rotating by the negative heading turns the letters and needle opposite to the device, so
        // north stays pointing north on screen.
        canvas.rotate(-azimuthDeg, cx, cy);
        drawLabel(canvas, cx, cy, radius, "N", 0f);
        drawLabel(canvas, cx, cy, radius, "E", 90f);
        drawLabel(canvas, cx, cy, radius, "S", 180f);
        drawLabel(canvas, cx, cy, radius, "W", 270f);

        Path needle = new Path();
        needle.moveTo(cx, cy - radius * 0.72f);
        needle.lineTo(cx - radius * 0.08f, cy + radius * 0.18f);
        needle.lineTo(cx + radius * 0.08f, cy + radius * 0.18f);
        needle.close();
        // setColor resets alpha from the colour, so the translucency must be applied after it on
        // every draw.
        needlePaint.setAlpha(220);
        canvas.drawPath(needle, needlePaint);
        canvas.restore();

        // Drawn after restore, so this pointer stays at the top of the ring regardless of heading.
        Path index = new Path();
        index.moveTo(cx, cy - radius - size * 0.04f);
        index.lineTo(cx - size * 0.05f, cy - radius + size * 0.02f);
        index.lineTo(cx + size * 0.05f, cy - radius + size * 0.02f);
        index.close();
        canvas.drawPath(index, indexPaint);
    }

    private void drawLabel(Canvas canvas, int cx, int cy, float radius, String label, float degrees) {
        // Subtracting 90 puts 0 degrees at the top: for "N" the angle is -90, so cos is 0 and sin
        // is -1 and the label sits 0.78·radius above centre.
        double rad = Math.toRadians(degrees - 90f);
        float x = cx + (float) (Math.cos(rad) * radius * 0.78f);
        // drawText places text on its baseline, so shifting down by 0.35 of the text size roughly
        // centres the letter on the point.
        float y = cy + (float) (Math.sin(rad) * radius * 0.78f) + labelPaint.getTextSize() * 0.35f;
        canvas.drawText(label, x, y, labelPaint);
    }

    public void setAzimuthDeg(float azimuthDeg) {
        // Java's % keeps the sign, so -30 gives -30, which the next step turns into 330.
        float next = azimuthDeg % 360f;
        if (next < 0f) {
            next += 360f;
        }
        // Changes below 0.2 degrees are dropped, so tiny sensor jitter does not redraw the view.
        if (Math.abs(this.azimuthDeg - next) < 0.2f) {
            return;
        }
        this.azimuthDeg = next;
        invalidate();
    }
}
