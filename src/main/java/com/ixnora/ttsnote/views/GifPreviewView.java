/*
 * Plays an animated GIF read from a file path, drawing each frame fit-centered over a checkerboard
 * background. setGifPath reads the whole file, parses its header and builds a Glide
 * StandardGifDecoder backed by Glide's bitmap and array pools. A posted Runnable then advances the
 * decoder, stores the frame and re-posts itself with that frame's delay scaled by the playback
 * speed. Playback starts and stops with window attachment and visibility, and clear releases the
 * decoder.
 */
package com.ixnora.ttsnote.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GifPreviewView extends View {
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final Runnable frameAdvancer = new Runnable() {
        @Override
        public void run() {
            // Returning here without re-posting is what ends the frame loop.
            if (!playing || decoder == null || frameCount <= 0 || getVisibility() != VISIBLE) {
                return;
            }

            decoder.advance();
            currentFrame = decoder.getNextFrame();
            invalidate();

            int frameIndex = decoder.getCurrentFrameIndex();
            int frameDelayMs = frameIndex >= 0 ? decoder.getDelay(frameIndex) : 0;
            // Frame delays are raised to at least 40 ms, divided by the speed (never below 0.25),
            // and the result is floored at 16 ms. For example, a 100 ms frame at speed 2 waits 50
            // ms. A 20 ms frame becomes 40 ms, then 13 ms at speed 3, then 16 ms.
            frameDelayMs = Math.max(40, frameDelayMs);
            long adjustedDelayMs = Math.max(
                    16L,
                    Math.round(frameDelayMs / Math.max(0.25f, playbackSpeed))
            );

            postDelayed(this, adjustedDelayMs);
        }
    };

    private GifDecoder decoder;
    private Bitmap currentFrame;
    private int frameCount = 0;
    private float playbackSpeed = 1f;
    private boolean playing = false;

    public GifPreviewView(Context context) {
        super(context);
        init();
    }

    public GifPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GifPreviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        buildCheckerboard();
    }

    private void startPlayback() {
        // Stopping first removes any pending advancer, so at most one frame loop is scheduled.
        stopPlayback();
        playing = true;
        post(frameAdvancer);
    }

    private void stopPlayback() {
        playing = false;
        removeCallbacks(frameAdvancer);
    }

    private void buildCheckerboard() {
        // Each square is 12 dp but at least 12 px; the tile holds two by two squares with the
        // darker pair on the diagonal, and the shader repeats it across the view.
        int tileSize = Math.max(12, Math.round(12f * getResources().getDisplayMetrics().density));
        Bitmap tile = Bitmap.createBitmap(tileSize * 2, tileSize * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(tile);

        Paint tilePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tilePaint.setStyle(Paint.Style.FILL);

        tilePaint.setColor(0xFFF7F7F7);
        canvas.drawRect(0f, 0f, tile.getWidth(), tile.getHeight(), tilePaint);

        tilePaint.setColor(0xFFE5E7EB);
        canvas.drawRect(0f, 0f, tileSize, tileSize, tilePaint);
        canvas.drawRect(tileSize, tileSize, tileSize * 2f, tileSize * 2f, tilePaint);

        backgroundPaint.setShader(new BitmapShader(tile, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
    }

    public void clear() {
        // After this only the checkerboard is drawn.
        stopPlayback();

        if (decoder != null) {
            decoder.clear();
            decoder = null;
        }
        currentFrame = null;
        frameCount = 0;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Playback resumes only if a GIF is loaded and the view is visible.
        if (decoder != null && getVisibility() == VISIBLE) {
            startPlayback();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopPlayback();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawRect(0f, 0f, getWidth(), getHeight(), backgroundPaint);

        if (currentFrame == null || currentFrame.isRecycled()) {
            return;
        }

        // Frame sizes are floored at 1 to avoid dividing by zero, and the smaller ratio fits the
        // whole frame, centered. For example, a 200 by 100 frame in a 400 by 400 view scales by 2
        // to 400 by 200 and is shifted down 100 px.
        float sourceWidth = Math.max(1, currentFrame.getWidth());
        float sourceHeight = Math.max(1, currentFrame.getHeight());
        float scale = Math.min(getWidth() / sourceWidth, getHeight() / sourceHeight);

        float drawnWidth = sourceWidth * scale;
        float drawnHeight = sourceHeight * scale;

        float dx = (getWidth() - drawnWidth) * 0.5f;
        float dy = (getHeight() - drawnHeight) * 0.5f;

        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(scale, scale);
        canvas.drawBitmap(currentFrame, 0f, 0f, framePaint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            buildCheckerboard();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any visibility other than VISIBLE stops the loop; becoming visible restarts it when a
        // decoder exists.
        if (visibility == VISIBLE && decoder != null) {
            startPlayback();
        } else {
            stopPlayback();
        }
    }

    public boolean setGifPath(String path) {
        // Any earlier GIF is released first, so a failed load leaves the view empty.
        clear();

        try {
            byte[] rawData = Files.readAllBytes(Paths.get(path));

            GifHeaderParser headerParser = new GifHeaderParser().setData(rawData);
            GifHeader header = headerParser.parseHeader();
            // Headers with no frames or a non-OK parse status are rejected before a decoder is
            // built.
            if (header == null || header.getNumFrames() <= 0 || header.getStatus() != GifDecoder.STATUS_OK) {
                return false;
            }

            GifBitmapProvider provider = new GifBitmapProvider(
                    Glide.get(getContext()).getBitmapPool(),
                    Glide.get(getContext()).getArrayPool()
            );

            // Sample size 1 decodes frames at full resolution.
            decoder = new StandardGifDecoder(provider, header, ByteBuffer.wrap(rawData), 1);
            frameCount = decoder.getFrameCount();
            if (frameCount <= 0) {
                return false;
            }

            // One advance moves the decoder to frame 0, which is shown right away.
            decoder.advance();
            currentFrame = decoder.getNextFrame();

            startPlayback();
            // The first frame is shown for its own delay before the advancer runs.
            removeCallbacks(frameAdvancer);
            postDelayed(frameAdvancer, Math.max(16L, Math.round(
                    Math.max(40, decoder.getDelay(0)) / Math.max(0.25f, playbackSpeed))));
            // Returns whether the first frame decoded; any exception, such as an unreadable file,
            // releases the decoder and returns false.
            return currentFrame != null;
        } catch (Exception exception) {
            clear();
            return false;
        }
    }

    public void setPlaybackSpeed(float speed) {
        // Speed is clamped to 0.25 through 3, so 5 becomes 3, and changes under 0.001 are ignored.
        // While playing, the advancer is re-posted at once so the new speed applies to the next
        // delay, which also advances a frame immediately.
        float clampedSpeed = Math.max(0.25f, Math.min(3.0f, speed));
        if (Math.abs(clampedSpeed - playbackSpeed) < 0.001f) {
            return;
        }

        playbackSpeed = clampedSpeed;

        if (playing) {
            removeCallbacks(frameAdvancer);
            post(frameAdvancer);
        }
    }
}
