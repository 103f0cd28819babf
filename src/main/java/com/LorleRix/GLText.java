/*
 * Draws up to five short text lines as one textured quad in OpenGL ES 1.x. Callers fill the lines
 * with SetString and AddString, which only mark the texture for rebuilding when content or count
 * changes. Draw then renders the lines into an Android bitmap with a default Paint, uploads it to
 * the texture created in the constructor, reshapes the quad to the bitmap, and draws it as a
 * triangle strip. The constructor and Draw must run with the GL context current.
 */
package com.LorleRix;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class GLText
{
	int[] mTexArray = new int[1];
	int mTexID = 0;
	
    private String[]  mStrArray;
	
	private boolean  mInit = false;
	private boolean  bRefresh = false;
	private float 	 mRangeWidth = 0.0f;
	private float 	 mRangeHeight = 0.0f;
	/**
	 * World units per 8 pixels of bitmap width; see SetPoints.
	 */
	private float 	 mUnit = 0.0f;
	
	private ByteBuffer  mIndexBuffer;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mTextureBuffer;
	
	private int mStringCnt = 0;
	
	public GLText(GL10 gl, float unit)
	{
		mUnit = unit;
		
		// Needs a current GL context; this texture name is reused for every later upload.
		gl.glGenTextures(1, mTexArray, 0);
		mTexID = mTexArray[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);//设置缩小过滤为使用纹理中坐标最接近的一个像素的颜色作为需要绘制的像素颜色
    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,     GL10.GL_REPEAT);
    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,     GL10.GL_REPEAT);
		
		mStrArray = new String[5];

		// Room for four vertices of three floats; GL needs direct buffers in native byte order.
		ByteBuffer byteBuffer = ByteBuffer.allocateDirect(12 * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		mVertexBuffer = byteBuffer.asFloatBuffer();

		byteBuffer = ByteBuffer.allocateDirect(8 * 4);
		byteBuffer.order(ByteOrder.nativeOrder());
		mTextureBuffer = byteBuffer.asFloatBuffer();

		// Texture corners in the same order as the vertices in SetPoints, with t = 0 at the
		// bitmap's top row, so the text appears upright.
		float[] afT = new float[] 
		{ 
			0.0f, 0.0f, 
			1.0f, 0.0f, 
			1.0f, 1.0f, 
			0.0f, 1.0f 
		};
		
		mTextureBuffer.put(afT);
		mTextureBuffer.position(0);

		// Strip order top-left, bottom-left, top-right, bottom-right gives two triangles covering
		// the quad.
		byte[] aiIndices = new byte[] 
		{ 
				0, 3, 1, 2
		};
					
		mIndexBuffer = ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder());
		mIndexBuffer.put(aiIndices);
		mIndexBuffer.position(0);
	}
	
	public void SetString(String string)
	{
		// A change in line count also forces a rebuild: going from three lines to one redraws even
		// if the first line is unchanged.
		bRefresh = (mStringCnt != 1);
		mStringCnt = 0;
		AddString(string);
	}
	
	public void AddString(String string)
	{
		// The string must not be null, and at most five lines fit before the next SetString; a
		// line that differs from the one stored at this slot marks the texture for rebuilding.
		if(string.equals(mStrArray[mStringCnt]) == false)
		{
			bRefresh = true;
		}
		
        int iLen = string.length();  
        
        // Lines with a minus sign keep 9 characters and others 8, so 3.14159265 becomes 3.141592
        // and -3.14159265 becomes -3.141592.
        if(string.contains("-"))
        {
        	mStrArray[mStringCnt] = string.substring(0, iLen >= 9 ? 9 : iLen);
        }
        else
        {
        	mStrArray[mStringCnt] = string.substring(0, iLen >= 8 ? 8 : iLen);
        }
        
        mStringCnt++;
	}
	
	public void SetPoints(int width, int height)
	{
		// The quad is mUnit world units wide for every 8 bitmap pixels and keeps the bitmap's
		// aspect; unit 0.1 and an 88 x 64 bitmap give 1.1 x 0.8, shifted right by 5% of the width
		// (0.055).
		mRangeWidth = mUnit * width / 8.0f;
		mRangeHeight = mRangeWidth * height / width;
		float padding = mRangeWidth * 0.05f;
		
		// Corners are top-left, top-right, bottom-right and bottom-left, with the bottom edge on y
		// = 0.
		float[] afV = new float[] {
		                padding,
		                mRangeHeight, 0.0f, 
		                mRangeWidth + padding, mRangeHeight, 0.0f, 
		                mRangeWidth + padding,
		                0.0f, 0.0f,
		                padding,
		                0.0f, 0.0f
		        };
        
        mVertexBuffer.put(afV);
        mVertexBuffer.position(0);
	}
	
	private void SetText(GL10 gl)
	{
		// There is nothing to redo until SetString or AddString has set bRefresh.
		if(bRefresh == false)
		{
			return;
		}
		
        Paint  paint  = new Paint();
	    Canvas canvas = new Canvas();
	    Rect   bounds = new Rect();
	    
	    int maxStringWidth = 0;
	    int sumStringHeight = 0;
	    
	    int lineHeight = 0;
	    
	    for(int i = 0; i < mStringCnt; i++)
	    {
	        // Sizes are measured with the same Paint that draws below, so measured and drawn text
	        // match.
	        paint.getTextBounds(mStrArray[i], 0, mStrArray[i].length(), bounds);
	        if(maxStringWidth <= bounds.width())
	        {
	        	maxStringWidth = bounds.width();
	        }
	        
	        
	        // Line height is the tallest line's height plus 3 pixels of spacing.
	        if(lineHeight < bounds.height() + 3)
	        {
	        	lineHeight = bounds.height() + 3;
	        }
	    }
	    
	    // Both sizes are rounded down to a multiple of 4 and doubled: a widest line of 45 px gives
	    // 88, and two lines of height 17 give 64. At least one measurable line is needed, since
	    // createBitmap rejects a zero size.
	    int width = maxStringWidth / 4 * 4 * 2;
	    sumStringHeight = mStringCnt * lineHeight / 4 * 4 * 2;
	    Bitmap bitmap = Bitmap.createBitmap(width, sumStringHeight, Bitmap.Config.ARGB_8888);
	    
	    canvas.setBitmap(bitmap);
	    paint.setColor(0xffffffff);
	    
	    for(int i = 0; i < mStringCnt; i++)
	    {
	    	canvas.drawText(mStrArray[i], 0, sumStringHeight - 3 - (mStringCnt - 1 - i) * lineHeight, paint);
	    }

        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
        // The pixels are in the texture once texImage2D returns, so the bitmap can be freed at
        // once.
        bitmap.recycle();
		
	    // Reshapes the quad to the new bitmap size.
	    SetPoints(width, sumStringHeight);
	}
	
    public void Draw(GL10 gl)
    {
    	SetText(gl);
    	
        // Texturing is switched on only for this draw, which leaves other geometry untextured.
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexID);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTextureBuffer);
        gl.glDrawElements(GL10.GL_TRIANGLE_STRIP, 4,
                        GL10.GL_UNSIGNED_BYTE, mIndexBuffer);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
}
