/*
 * Turns stored text lines (room for five) into one power-of-two texture and draws it as a single
 * textured quad. The constructor creates the texture and the fixed texture-coordinate and index
 * buffers. SetString stores a line, measures it with the Paint, paints it onto a bitmap, uploads
 * that bitmap and sizes the quad from the texture dimensions times mUnit. Draw binds the texture
 * and draws the quad at the current modelview position.
 */
package com.sp.ispeecher.OpenGL;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLText {

	public final static int DEFAULT_SIZE = 22;
	// The texture pointer
	int[]   mTexArray = new int[1]; 
	int     mTexID = 0;

	/**
	 * mStringCnt is the next free slot and SetString resets it to 0, so at most five lines fit
	 * between resets.
	 */
	private String[] mStrArray;
	
	
	//テクスチャデータ
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mTextureBuffer;
	private ByteBuffer	mIndexBuffer;

	private Paint mPaint;
	private boolean mInit = false;
	private boolean bRefresh = false;
	
	private float mRangeWidth = 0.0f;
	private float mRangeHeight = 0.0f;
	private float mUnit = 0.0f;
	private int   mStringCnt = 0;
	private float mStrWidth = 0.0f;
	private float mStrHeight = 0.0f;
	
	public GLText(GL10 gl, float unit) {
		mUnit = unit;
		
		gl.glGenTextures(1, mTexArray, 0);
		mTexID = mTexArray[0]; 	
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
				
		mStrArray = new String[5];

		//テクスチャ        
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(4 * 3 * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        // Four vertices of three floats at four bytes each, left empty until SetPoints fills them;
        // GL needs direct buffers in native byte order.
        mVertexBuffer = byteBuf.asFloatBuffer();
        ByteBuffer tbb = ByteBuffer.allocateDirect(4 * 2 * 4);
        tbb.order(ByteOrder.nativeOrder());
        mTextureBuffer = tbb.asFloatBuffer();
        // Vertex 0, the quad's top-left in SetPoints, gets t = 0, the first bitmap row uploaded by
        // texImage2D, so the text appears upright.
        float []texture = {  
                    0.0f, 0.0f,  	// A. left-bottom 0
                    1.0f, 0.0f,   	// B. right-bottom 1
                    1.0f, 1.0f,  	// C. right-top 2
                    0.0f, 1.0f   	// D. left-top 3
            };
        mTextureBuffer.put(texture);
        mTextureBuffer.position(0);
		mIndexBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
		// Strip order top-left, bottom-left, top-right, bottom-right yields the two triangles
		// covering the quad.
		mIndexBuffer.put(new byte[] { 0, 3, 1, 2 });
		mIndexBuffer.position(0);
		
		mPaint = new Paint();
		mPaint.setTextSize(DEFAULT_SIZE);
	}
	
	// Textに文字列をセットする。
	// テクスチャ色と文字列をセット
	public void SetString(GL10 gl, String str, int color) {
		mStringCnt = 0;
		bRefresh = false;
		
		// Texture Put!
		AddString(str);
		SetText(gl, color);
	}
	
	public void AddString(String str) {
		// bRefresh flags a change against what this slot held before; an empty (null) slot always
		// counts as changed. Nothing is redrawn here.
		if (!str.equals(mStrArray[mStringCnt]))
			bRefresh = true;
		
		int drawnCharCount = str.length();
		mStrArray[mStringCnt] = str.substring(0, drawnCharCount);
		mStringCnt++;
	}
	
	// 座標位置をセットする
	public void SetPoints(int texWidth, int texHeight) {
		// テクスチャ幅からの実際の表示サイズ
		mRangeWidth = mUnit * texWidth;
		// Height keeps the texture's aspect and the quad is shifted right by 5% of its width: with
		// mUnit 0.01 and a 128x32 texture the quad is 1.28 by 0.32, starting at x 0.064.
		mRangeHeight = mRangeWidth * texHeight / texWidth;
		
		float Width = 0.05f * mRangeWidth;
		float height = 0f;
		float z = 0f;
		
		float vpos[] = {
				// X, Y, Z
				// 左下に合わせる
				0f + Width, height + mRangeHeight, z, 
				mRangeWidth + Width, height + mRangeHeight, z, 
				mRangeWidth + Width, height, z, 
				0f + Width, height, z
		};
		mVertexBuffer.put(vpos);
		mVertexBuffer.position(0);
	}

	//文字列をテクスチャにする
	private void SetText(GL10 gl, int color) {
		Rect bounds = new Rect();
		int width = 0, height = 0;
		for (int loop = 0; loop < mStringCnt; loop++) {
			mPaint.getTextBounds(mStrArray[loop], 0, mStrArray[loop].length(), bounds);
			if (width <= bounds.width()) {
				width = bounds.width();
			}
			if (height <= bounds.height()) {
				height = bounds.height() + 3;
			}
		}
				
		mStrWidth = mUnit * width;
		// Keeps the measured text aspect rather than the padded texture size; GetWidth and
		// GetHight report these values plus 20%.
		mStrHeight = mStrWidth * height / width;

		// A 100x25-pixel text block becomes a 128x32 bitmap.
		int texW = GetValid(width), texH = GetValid(height);

		Bitmap canvas = Bitmap.createBitmap(texW, texH, Bitmap.Config.ARGB_8888);
		Canvas cv = new Canvas(canvas);
		
		mPaint.setColor(color);
		
		for (int loop = 0; loop < mStringCnt; loop++) {
			// The last line's baseline sits 5 pixels above the bitmap bottom and each earlier line
			// one height higher: two lines of height 25 in a 64-tall bitmap get baselines 34 and
			// 59.
			cv.drawText(mStrArray[loop], 0, texH - 5 - ((mStringCnt - 1) - loop) * height, mPaint);
		}
		
		// Generate the texture with created bitmap
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, canvas, 0);
		canvas.recycle();
		
		// 位置バッファセット
		SetPoints(texW, texH);
	}
	
	public void Draw(GL10 gl) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glEnable(GL10.GL_BLEND);
		
		// Swaps the color array for texture coordinates for this draw and reverses the swap at the
		// end, leaving the vertex-and-color state set by the renderer.
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_COLOR_ARRAY);

		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);

		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);

		// MODULATE multiplies texels by the current GL color; with the renderer's alpha blend
		// function, the bitmap's transparent background shows through.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		
		// Draw the vertices as triangle strip
		gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisable(GL10.GL_BLEND);
		
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	}
	
	public float GetWidth() {
		return mStrWidth * 1.2f;
	}
	
	public float GetHight() {
		return mStrHeight * 1.2f;
	}
	
	public void SetTypeface(Typeface font) {
		mPaint.setTypeface(font);
	}
	
	public void SetTextSize(int frame) {
		mPaint.setTextSize(frame);
	}
	
	/**
	 * Smallest power of two not below size, starting at 2 and capped at 1024: 1 or less gives 2,
	 * 100 gives 128, 1024 stays 1024 and 1500 gives 1024.
	 */
	public int GetValid(int size) {
		int loop = 2;	
		if (size <= 1)
			loop = 2;
		else {
			while (true) {
				if (size <= loop) {
					break;
				}
				else {
					loop *= 2;
				}
				
				if (loop > 1024) {
					loop = 1024;
					break;
				}
			}
		}
		
		return loop;
	}
}
