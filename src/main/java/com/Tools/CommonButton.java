/*
 * Draws a button by hand: a gray frame, centered text and a colored inner rectangle that shows at
 * full strength while pressed and fades out over 350 ms after release. Touch events set the state,
 * and onDraw reads the fade start in mAnimStart and schedules its own redraws until the fade ends.
 * The text position is cached whenever size or text changes.
 */
package com.Tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.LorleRix.R;

// -----------------------------------------------------------------------------
public class CommonButton extends Button
{
    /**
     * Fade length in ms; onDraw uses it as the end test and the alpha formula divides by it.
     */
    static final int    CLICK_FEEDBACK_DURATION   = 350;
    static final int    CLICK_FEEDBACK_INTERVAL   = 10;
    
    static final int    FRAME_COLOR         = Color.GRAY;
    /**
     * Loaded from resources in init; each frame ORs an alpha value into its top byte.
     */
    int                 CLICK_FEEDBACK_COLOR;

   
    View.OnClickListener mListener = null;

    // Measured beforehand for speed.
    float                mTextX;
    float                mTextY;

    Paint                mFeedbackPaint;
    /**
     * Start time in ms of the release fade, or -1 when no fade runs.
     */
    long                 mAnimStart;

    public CommonButton(
            Context context,
            AttributeSet attrs)
    {
        super(context, attrs);

        init();
    }

    private void init()
    {
        Resources res = getResources();
        CLICK_FEEDBACK_COLOR = res.getColor(R.color.magic_flame);
        
        mFeedbackPaint = new Paint();
        mFeedbackPaint.setStyle(Paint.Style.STROKE);
        mFeedbackPaint.setStrokeWidth(2);
        
        getPaint().setColor(res.getColor(R.color.button_text));
        mAnimStart = -1;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        measureText();
    }

    private void measureText()
    {
        Paint paint = getPaint();

        mTextX = (getWidth() - paint.measureText(getText().toString())) / 2;
        // ascent is negative, so for height 100, ascent -30 and descent 8 the baseline lands at
        // (100+30-8)/2 = 61, which centers the glyph box vertically.
        mTextY = (getHeight() - paint.ascent() - paint.descent()) / 2;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int after)
    {
        measureText();
    }

    private void drawMagicFlame(int offset, Canvas canvas)
    {
        // Alpha drops linearly with elapsed ms: offset 0 gives 255, offset 175 gives 255-127 = 128
        // (integer division), and the shift moves it into the ARGB alpha byte.
        int alpha = (255 - 255 * offset / CLICK_FEEDBACK_DURATION) << 24;

        mFeedbackPaint.setColor(alpha | CLICK_FEEDBACK_COLOR);
        
        // Inset by one pixel so it sits inside the outer frame.
        canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, mFeedbackPaint);
    }
    
    private void drawFlame(int offset, Canvas canvas)
    {
        int alpha = (255 - 255 * offset / CLICK_FEEDBACK_DURATION) << 24;

        mFeedbackPaint.setColor(alpha | FRAME_COLOR);
        canvas.drawRect(0, 0, getWidth(), getHeight(), mFeedbackPaint);
        
    }

    @Override
    public void onDraw(Canvas canvas)
    {
    	
        if (mAnimStart != -1)
        {
            // Once 350 ms have passed the fade stops, and that frame draws no flame.
            int offset = (int)(System.currentTimeMillis() - mAnimStart);
            if (offset >= CLICK_FEEDBACK_DURATION)
            {
                mAnimStart = -1;
            }
            else
            {
                drawMagicFlame(offset, canvas);
                // Asks for the next frame in 10 ms; the chain stops when the branch above resets
                // mAnimStart.
                postInvalidateDelayed(CLICK_FEEDBACK_INTERVAL);
            }
        }
        else if (isPressed())
        {
            int offset = 0;
            drawMagicFlame(offset, canvas);
        }
       
        
        // Fixed offset for the frame: 255*128/350 = 93, so the alpha byte computed is 162.
        int offset = 128;
        drawFlame(offset, canvas);

        CharSequence text = getText();

        canvas.drawText(text, 0, text.length(), mTextX, mTextY, getPaint());
    }

    public void animateClickFeedback()
    {
        mAnimStart = System.currentTimeMillis();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        boolean stillDown = super.onTouchEvent(ev);

        switch (ev.getAction())
        {
        case MotionEvent.ACTION_DOWN: 
        	// Redraw so the pressed branch of onDraw shows the flame.
        	invalidate();
        	
        	break;
       
        
        case MotionEvent.ACTION_UP: 
            // Release starts the timed fade instead of clearing the flame at once.
            animateClickFeedback();
            break;
        case MotionEvent.ACTION_CANCEL:
           // Redraw to drop the pressed flame with no fade.
           invalidate();
            break;
        default:
            // We don't care about the other actions.
            break;
        }

        return stillDown;
    }
}
