/*
 * Renders up to five short lines of text as one textured quad. SetString and AddString store the
 * lines and flag a refresh when they change. On Draw, a refresh measures the lines with a default
 * Paint, draws them in white into an ARGB bitmap and uploads it to the texture created in the
 * constructor. It then resizes the quad to match the bitmap. The constructor and Draw issue GL
 * calls, so both need a current context.
 */
package com.ixnora.ttsnote.function;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLText {
	/**
	 * Texture name generated once in the constructor and reused for every upload.
	 */
	int[] mTexArray = new int[1];
	int mTexID = 0;

	// 預設已經設定文字紋理
	private final boolean mInit = false;

	// 重新更新紋理
	private boolean bRefresh = false;

	// 產生紋理的空間
	private float mRangeWidth = 0.0f;
	/**
	 * Quad size in GL units, set by SetPoints.
	 */
	private float mRangeHeight = 0.0f;

	// 文字
	private final String[] mStrArray;
	/**
	 * Number of lines stored since the last SetString, and the index of the next free slot.
	 */
	private int mStringCnt = 0;

	// 單位
	private float mUnit;

	/**
	 * The unit scales pixel sizes into GL units for the quad.
	 */
	public GLText(GL10 gl, float unit) {

		mUnit = unit;

		gl.glGenTextures(1, mTexArray, 0);
		mTexID = mTexArray[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);

		gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,
				GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
		
		// Five slots, so a sixth AddString without a SetString in between throws
		// ArrayIndexOutOfBoundsException.
		mStrArray = new String[5];
		
		// 建立Vertex
		ByteBuffer vb = ByteBuffer.allocateDirect(4 * 4 * 3);
		vb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vb.asFloatBuffer();

		// 建立Texture
		ByteBuffer tb = ByteBuffer.allocateDirect(4 * 4 * 2);
		tb.order(ByteOrder.nativeOrder());
		mTextureBuffer = tb.asFloatBuffer();
		// Texture coordinates pair one-to-one with the four vertices written in SetPoints.
		float[] texture = { 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f };
		mTextureBuffer.put(texture);
		((Buffer) mTextureBuffer).position(0);

		// 設定索引
		mIndexBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
		// The order top-left, bottom-left, top-right, bottom-right forms a two-triangle strip
		// covering the quad.
		mIndexBuffer.put(new byte[] { 0, 3, 1, 2 });
		((Buffer) mIndexBuffer).position(0);
	}
	
	private final FloatBuffer mVertexBuffer;
	private final FloatBuffer mTextureBuffer;
	private final ByteBuffer mIndexBuffer;
	
	public void SetString(String str) {
		// A refresh is needed whenever the previous text had a line count other than one; writing
		// then restarts at slot 0.
		bRefresh = (mStringCnt != 1);
		mStringCnt = 0;
		AddString(str);
	}
	
	public void AddString(String str) {
		// An empty slot holds null, which never equals the new string, so a first use always
		// refreshes.
		if (!str.equals(mStrArray[mStringCnt])) {
			// 如果文字變更，則必須更新點
			bRefresh = true;
		}
		
		// 只能顯示到8個
		int maxLen;

		// A string is cut to 9 characters if it contains "-", otherwise to 8; "-12345678901"
		// becomes "-12345678".
		if(str.contains("-")) {
			maxLen = str.length() >= 9 ? 9 : str.length(); // 增加“-”符號可以顯示更多字元
		}
		else {
			maxLen = str.length() >= 8 ? 8 : str.length();
		}
		
		mStrArray[mStringCnt] = str.substring(0, maxLen);
		mStringCnt++;
	}
	
	public void SetPoints(int width, int height) {
		// Width is unit·pixels/8, and height keeps the bitmap's aspect; with a unit of 0.01 and a
		// 128x64 bitmap, the quad is 0.16 by 0.08.
		mRangeWidth = mUnit * (float)width / 8.0f;
		mRangeHeight = mRangeWidth * (float)height / (float)width;

		// 四個點
		float p0 = mRangeWidth * 0.05f;
		float p1 = mRangeWidth + p0;
		float p4 = mRangeHeight;
		float[] vertex = { p0, p4, 0.0f, // 左上角
				p1, p4, 0.0f, // 右上角
				p1, 0.0f, 0.0f, // 右下角
				p0, 0.0f, 0.0f // 左下角
				};
		mVertexBuffer.put(vertex);
		((Buffer) mVertexBuffer).position(0);
	}
	
	private void SetText(GL10 gl) {
		if (bRefresh) {
			// 使用道Paint
			Paint paint = new Paint();
			// 必須使用道Canvas
			Canvas canvas = new Canvas();
			// 矩型空間
			Rect rect = new Rect();
			// 產生紋理的寬跟高
			int texWidth;
			int texHeight;

			// 每行文字的高度
			int totalHeight = 0;
			{
				// 先計算矩型空間
				int maxWidth = 0;
				for (int i = 0; i < mStringCnt; i++) {
					paint.getTextBounds(mStrArray[i], 0, mStrArray[i].length(), rect);
					if (maxWidth <= rect.width()) {
						maxWidth = rect.width();
					}
					// The tallest line plus 3 pixels sets the pitch between lines.
					if (totalHeight < rect.height() + 3) {
						totalHeight = rect.height() + 3;
					}
				}

				// Sizes are rounded down to a multiple of 4 and then doubled, so 53 becomes 104.
				// If every line is empty, the width is 0 and Bitmap.createBitmap throws.
				texWidth = (maxWidth / 4 * 4) * 2;
				texHeight = ((mStringCnt * totalHeight) / 4 * 4) * 2;
			}
			
			// 產生新點陣圖
			Bitmap bitmap = Bitmap.createBitmap(texWidth, texHeight,
					Bitmap.Config.ARGB_8888);
			canvas.setBitmap(bitmap);
			
			paint.setColor(0xFFFFFFFF); 
			// 繪製文字
			// Y軸由下而上
			int charOffsetY;
			for (int i = 0; i < mStringCnt; i++) {
				// Lines are laid out from the bottom: the last line's baseline sits 3 pixels above
				// the bottom, and each earlier line sits one pitch higher. With two lines, a pitch
				// of 20 and a height of 80, the baselines are 57 and 77.
				charOffsetY = 3 + (mStringCnt - 1 - i) * totalHeight;
				canvas.drawText(mStrArray[i], 0.0f, texHeight - charOffsetY, paint);
			}
			
			// Bind and Create Texture
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);
			// 圖片轉為紋理
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

			// 回收點陣圖空間
			bitmap.recycle();
			
			// 更新點
			SetPoints(texWidth, texHeight);
		}
	}
	
	public void Draw(GL10 gl) {
		// 設定繪製文字紋理
		SetText(gl);

		// Texturing is enabled only for this quad, then turned off again to match the renderer's
		// default.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4, GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}
}
