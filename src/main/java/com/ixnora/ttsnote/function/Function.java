/*
 * Holds one equation's graph for an OpenGL ES 1.x renderer. OnInit passes the equation and
 * settings to JTools and creates the direct buffers. The arrays filled through JTools.GetVertex
 * are copied into those buffers for drawing. OnInit must run before UpdateVertex or Draw, because
 * those calls use the buffers, the arrow and the text it creates. Each Draw renders the mesh and
 * the axes, refreshes the vertices at most every 40 ms, and may save a PNG of the frame. mInterval
 * is the time step added to mTime on each refresh, and the speed methods adjust it and report it
 * through Normalizer.
 */
package com.ixnora.ttsnote.function;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.sp.ispeecher.Tools.JTools;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * @ClassName: Function
 * @Description: 方程功能封装
 *               各边范围是中心对称的：-range/2~range/2
 * 
 */
public class Function
{
	float				mxRange		= 0;							// 取值范围中的X
	float				myRange		= 0;																// 同上，Y
	float				mzRange		= 0;																// 同上，Z
	float				mInterval	= 0.1f;

	private int			mWidth;																			// 绘制区域的宽度
	private int			mHeight;																		// 绘制区域的高度

	/**
	 * Stays DRAWLINE until SetTexture loads a texture, which switches it to DRAWTRIANGLE.
	 */
	private int			mDrawMode	= DRAWLINE;

	private GLText		mText		= null;

	private float		mRangeWidth	= 0;
	private float		mRangeHeight = 0;
	private float		mTouchX		= 0;
	private float		mTouchY		= 0;

	private final String mFunction;

	/**
	 * Read from JTools in OnInit. A value of 1 draws a curve with X and Y axes; a value of 2 draws
	 * a surface with a Z axis.
	 */
	private int			mCount		= 2;								// 解析式中的参数个数，取值为1/2

	private long		mSysTime	= System.currentTimeMillis();	// 上次更新的时间

	private float		mTime		= 0;									// 参数与时间相关：Function(params,time)=0

	/**
	 * Number of frames left before the picture set by GetPicture is captured.
	 */
	private int			mSnapCount	= 0;

	private static final int DRAWTRIANGLE = 1;

	private static final int DRAWLINE = 2;

	/**
	 * Passed to JTools in OnInit. Draw also divides the index count by it for one-parameter
	 * curves.
	 */
	private static final int mSmooth = 45;								// 光滑度

	private final GLLine	mLine			= new GLLine();

	private GLAwl		mAwl			= null;

	private String		mPicture		= null;

	private boolean		mSnap			= false;							// 是否需要保存截图

	private String		mSnapPath		= null;							// 截图的路径

	private int			mTextureFG		= 0;

	private final Texture	mTexture		= new Texture();

	/**
	 * True when the function string contains "r". Such graphs are recomputed on every refresh as
	 * mTime advances; other graphs are computed once.
	 */
	private boolean		mRunner			= false;

	private boolean		mInitTexCood	= false;

	/**
	 * Holds 135*45 = 6075 floats. The index array holds twice as many shorts, 12150.
	 */
	float[]				vertex			= new float[135 * 45];

	short[]				indices			= new short[135 * 45 * 2];

	float[]				texcood			= new float[135 * 45];

	int					mIndexCnt		= 0;								// 顶点索引有效个数，不调用JNI时，mIndexCnt保持不变

	/**
	 * Direct, native-order buffers created in OnInit from the array sizes above. GL reads them as
	 * client arrays.
	 */
	private FloatBuffer	mVertexBuffer;

	private ShortBuffer	mIndexBuffer;

	private FloatBuffer	mTexCoordBuffer;

	public Function(String function)
	{
		mFunction = function;
		if (function.contains("r"))
		{
			mRunner = true;
		}
	}

	public void OnInit(GL10 gl, float width, float height)
	{
		// 计算取值区域
		mRangeWidth = width;
		mRangeHeight = height;
		JTools.SetRange(width);
		JTools.SetDrawMode(mDrawMode);
		JTools.SetFunction(mFunction);
		JTools.SetSmooth(mSmooth);		
		// The parameter count is read back after the equation is set, and it chooses between curve
		// and surface drawing.
		mCount = JTools.GetParams();

		// Byte sizes are 4 per float and 2 per short, so 6075 floats need 24300 bytes.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertex.length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asFloatBuffer();
		
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices.length * 2);
		ibb.order(ByteOrder.nativeOrder());
		mIndexBuffer = ibb.asShortBuffer();
		
		ByteBuffer tbb = ByteBuffer.allocateDirect(texcood.length * 4);
		tbb.order(ByteOrder.nativeOrder());
		mTexCoordBuffer = tbb.asFloatBuffer();
		
		// The arrow and the text scale with the range width, at 1/50 and 1/40 of it.
		mAwl = new GLAwl(width / 50);
		mText = new GLText(gl, width / 40);
		// Makes the next UpdateVertex upload the texture coordinates once, and fill the new
		// buffers even for a graph without "r".
		mInitTexCood = false;
		mIndexCnt = 0;
	}

	/**
	 * @Title: onTouch
	 * @Description: 跟踪点，在屏幕的坐标系里 (X,Y)
	 * @return void
	 */
	public void onTouchEvent(final float normalX, final float normalY)
	{
		// Maps 0..1 screen fractions to graph units centred on zero. Y is flipped because screen Y
		// grows downward. For example, normalX 0.75 with width 10 gives X = 2.5.
		mTouchX = (normalX - 0.5f) * mRangeWidth;
		mTouchY = (0.5f - normalY) * mRangeHeight;
	}

	public void GetPicture(final String file)
	{
		mPicture = file;
		// The capture is delayed by a random 0 to 24 frames.
		mSnapCount = (int) (Math.random() * 25);
	}

	public void UpdateVertex()
	{
		// A static graph is computed only while mIndexCnt is still 0. Graphs containing "r"
		// refresh on every call.
		if (mRunner || mIndexCnt == 0)
		{
			final int num = JTools.GetVertex(indices, vertex, texcood, mTime);
			// A zero count keeps the previous indices and the previous mIndexCnt.
			if (num != 0)
			{
				mIndexCnt = num;
				mIndexBuffer.put(indices);
				mIndexBuffer.position(0);
			}
			if (!mInitTexCood)
			{
				mTexCoordBuffer.put(texcood);
				mTexCoordBuffer.position(0);
				mInitTexCood = true;
			}
			mVertexBuffer.put(vertex);
			mVertexBuffer.position(0);
			// An interval of 0 freezes mTime, so an "r" graph stops moving.
			mTime += mInterval;
		}
	}
	
	void SetTexture(GL10 gl, InputStream in, String path)
	{
		int[] tmp = new int[1];
		// Any earlier texture is deleted first, so only one texture name is held.
		if (mTextureFG != 0)
		{
			gl.glDeleteTextures(1, new int[] { mTextureFG }, 0);
		}
		gl.glGenTextures(1, tmp, 0);
		mTextureFG = tmp[0];		
		boolean ret = false;
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureFG);
		if(in != null)
		{
			// The stream is used if present; with neither a stream nor a path, ret stays false.
			ret = mTexture.SetTexture(gl, in);
		}
		else if(path != null)
		{
			ret = mTexture.SetTexture(gl, path);
		}
		
		if(ret)
		{
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
			
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
			// A loaded texture switches drawing to triangles, both here and in JTools, and the
			// mode stays there.
			mDrawMode = DRAWTRIANGLE;
			JTools.SetDrawMode(mDrawMode);
		}
		else
		{
			// On failure the name is freed and mTextureFG is set to 0, which makes Draw skip
			// texturing.
			gl.glDeleteTextures(1, tmp, 0);
			mTextureFG = 0;
		}
		
	}
	
	/**
	 * Recomputes indices at the current mTime. It does not advance time or re-upload vertices or
	 * texture coordinates.
	 */
	public void UpdateIndex()
	{
		final int num = JTools.GetVertex(indices, vertex, texcood, mTime);
		if (num != 0)
		{
			mIndexCnt = num;
			mIndexBuffer.put(indices);
			mIndexBuffer.position(0);
		}
	}

	/**
	 * @Title: Draw
	 * @Description: 绘制函数的图形
	 * @return void
	 */
	public void Draw(GL10 gl)
	{
		// The count is taken before the refresh at the end of this call, so it matches the buffers
		// bound for this frame.
		final int count = mIndexCnt;
		
		gl.glPushMatrix();		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		
		// Textured drawing turns lighting and blending off, and they are turned back on after the
		// mesh is drawn.
		if(mTextureFG != 0)
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureFG);
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glDisable(GL10.GL_LIGHTING);
			gl.glDisable(GL10.GL_BLEND);
			gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexCoordBuffer);
		}
		
		// One-parameter curves draw only mIndexCnt / 45 indices. For example, 4050 gives 90
		// indices, which is 45 line segments.
		if (mCount == 1)
		{
			GLES20.glDrawElements(GL10.GL_LINES, mIndexCnt / mSmooth, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		}
		else if(mDrawMode == DRAWLINE)
		{
			GLES20.glDrawElements(GL10.GL_LINES, count, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		}
		else
		{
			GLES20.glDrawElements(GL10.GL_TRIANGLES, count, GL10.GL_UNSIGNED_SHORT, mIndexBuffer);
		}
		gl.glDisable(GL10.GL_DEPTH_TEST);
		
		if(mTextureFG != 0)
		{
			gl.glDisable(GL10.GL_TEXTURE_2D);
			gl.glEnable(GL10.GL_LIGHTING);
			gl.glEnable(GL10.GL_BLEND);
		}
		
		DrawLine(gl);
		
		gl.glPopMatrix();

		// The refresh runs after drawing, at most once per 40 ms, so the time step is added at
		// most about 25 times a second.
		final long now = System.currentTimeMillis();
		if (now - mSysTime >= 40)
		{
			UpdateVertex();
			mSysTime = now;
		}
		if (mPicture != null)
		{
			// This is a post-decrement, so a count of 3 captures on the fourth frame.
			if (mSnapCount-- <= 0)
			{
				final int x = mWidth > mHeight ? (mWidth - mHeight) / 2 : 0;
				// Square crop with side min(width, height), offset along the longer side by half
				// the difference. 720x1280 gives y = 280 and len = 720.
				final int y = mHeight > mWidth ? (mHeight - mWidth) / 2 : 0;
				final int len;
				if (mWidth < mHeight)
				{
					len = mWidth;
				}
				else
				{
					len = mHeight;
				}
				SavePNG(x, y, len, len, mPicture, gl);
				mPicture = null;
			}
		}
		// One full-window snapshot is taken per SnapShoot call. The flag clears even when the path
		// is null.
		if (mSnap)
		{
			if (mSnapPath != null)
			{
				SavePNG(0, 0, mWidth, mHeight, mSnapPath, gl);
			}
			mSnap = false;
		}
	}

	/**
	 * @Title: DrawPointWithLine
	 * @Description: 与canvas不同，调用GL*实现
	 * @return void
	 */
	public void DrawPointWithLine(GL10 gl)
	{
		gl.glDisable(GL10.GL_LIGHTING);
		float y = 0;
		float z = 0;
		// For a curve, Y is the function value at the touch X. For a surface, Y is the touch Y and
		// Z is computed from X and Y.
		if (mCount == 1)
		{
			y = JTools.GetValue(mTouchX, 0.0f, mTime);
		}
		else
		{
			y = mTouchY;
			z = JTools.GetValue(mTouchX, y, mTime);
		}
		// Guide lines run from the axes to the touched point, one line per axis in use.
		mLine.draw(gl, new PointTD(mTouchX, 0, z), new PointTD(mTouchX, y, z));
		mLine.draw(gl, new PointTD(0, y, z), new PointTD(mTouchX, y, z));
		if (mCount == 2)
		{
			mLine.draw(gl, new PointTD(mTouchX, y, 0), new PointTD(mTouchX, y, z));
		}

		// The label is drawn at the point. It lists X and Y, plus Z for a surface.
		gl.glPushMatrix();
		gl.glTranslatef(mTouchX, y, z);
		String str = "X = " + mTouchX;
		mText.SetString(str);
		str = "Y = " + y;
		mText.AddString(str);
		if (mCount == 2)
		{
			str = "Z = " + z;
			mText.AddString(str);
		}
		mText.Draw(gl);
		gl.glPopMatrix();

		gl.glEnable(GL10.GL_LIGHTING);
	}

	/**
	 * @Title: DrawLine
	 * @Description: 与canvas不同，调用GL*实现
	 * @return void
	 */
	public void DrawLine(GL10 gl)
	{
		// Half-lengths of the axes are 95% of the width for X and 80% of the height or width for Y
		// and Z. A width of 10 gives X from -4.75 to 4.75.
		final float xRange = mRangeWidth * 0.95f / 2;
		final float yRange = mRangeHeight * 0.8f / 2;
		final float zRange = mRangeWidth * 0.8f / 2;
		// Each arrow is placed len back from the end of its axis, and its label is shifted by half
		// of len.
		float len = mAwl.GetLength() * 0.9f;
		gl.glDisable(GL10.GL_LIGHTING);		
		// X坐标轴
		mLine.draw(gl, new PointTD(-xRange, 0, 0), new PointTD(xRange, 0, 0));
		gl.glPushMatrix();
		gl.glTranslatef(xRange - len, 0, 0);
		// Rotating -90 degrees about Z turns the upward arrow to point along +X, and the reverse
		// rotation keeps the label upright.
		gl.glRotatef(-90.f, 0, 0, 1);
		mAwl.Draw(gl);		
		gl.glTranslatef(-len / 2, len / 2, 0);
		gl.glRotatef(90.f, 0, 0, 1);
		mText.SetString("X"); //$NON-NLS-1$
		mText.Draw(gl);
		gl.glPopMatrix();
		
		// Y坐标轴
		mLine.draw(gl, new PointTD(0, -yRange, 0), new PointTD(0, yRange, 0));
		gl.glPushMatrix();
		gl.glTranslatef(0, yRange - len, 0);
		mAwl.Draw(gl);
		gl.glTranslatef(-len / 2, len / 2, 0);
		mText.SetString("Y"); //$NON-NLS-1$
		mText.Draw(gl);
		gl.glPopMatrix();
		
		// Z坐标轴
		if (mCount == 2)
		{
			mLine.draw(gl, new PointTD(0, 0, -zRange), new PointTD(0, 0, zRange));
			gl.glPushMatrix();
			gl.glTranslatef(0, 0, zRange - len);
			gl.glRotatef(90.f, 1, 0, 0);
			mAwl.Draw(gl);
			gl.glTranslatef(-len / 2, len / 2, 0);
			gl.glRotatef(-90.f, 1, 0, 0);
			mText.SetString("Z"); //$NON-NLS-1$
			mText.Draw(gl);
			gl.glPopMatrix();
		}

		gl.glEnable(GL10.GL_LIGHTING);
	}

	/**
	 * @Title: SavePixels
	 * @Description: 保存像素图
	 * @param x
	 *            起始坐标x
	 * @param y
	 *            起始坐标y
	 * @param w
	 *            宽度
	 * @param h
	 *            高度
	 * @param gl
	 * @return Bitmap
	 */
	public Bitmap SavePixels(int x, int y, int w, int h, GL10 gl)
	{
		// One int per pixel, so w*h ints. A 720x1280 window needs 921600.
		int size = w * h;
		int[] piexls = new int[size];
		int[] colors = new int[size];
		IntBuffer buffer = IntBuffer.wrap(piexls);
		buffer.position(0);
		// glReadPixels measures x and y from the bottom-left corner of the framebuffer.
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
		JTools.ColorFormat(piexls, colors, w, h);
		// buffer中的像素值格式为gl的，与bitmap需要的像素格式有出入，所以需要重新处理。
		Bitmap bmp = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
		return bmp;
	}

	/**
	 * @Title: SavePNG
	 * @Description: 图片保存为PNG格式
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param name
	 * @param gl
	 * @return void
	 */
	public void SavePNG(int x, int y, int w, int h, final String name, GL10 gl)
	{
		Bitmap bmp = SavePixels(x, y, w, h, gl);
		FileUse.ImageSave(bmp, name);
	}

	/**
	 * Window size in pixels, used only to choose snapshot regions.
	 */
	public void SetWindow(int width, int height)
	{
		mWidth = width;
		mHeight = height;
	}

	public float getInterval()
	{
		return Normalizer(mInterval);
	}

	/**
	 * SpeedAdjust makes each step grow with the interval itself, and the result is capped at 0.5.
	 */
	public float Faster()
	{
		mInterval += SpeedAdjust();
		if (mInterval >= 0.499f)
		{
			mInterval = 0.5f;
		}
		return Normalizer(mInterval);
	}

	public float Slower()
	{
		mInterval -= SpeedAdjust();
		// Values at or below 0.001 snap to 0, which stops the animation.
		if (mInterval <= 0.001)
		{
			mInterval = 0.f;
		}
		return Normalizer(mInterval);
	}

	/**
	 * @Title: SpeedAdjust
	 * @Description: 不同大小的动画间隔改变值不能一样
	 * @return float
	 */
	public float SpeedAdjust()
	{
		// The step is (int)(interval*10 + 1) / 100, so 0.1 gives 0.02 and 0.25 gives 0.03.
		return (int) (mInterval * 10 + 1.0) / 100.f;
	}

	public float GetSpeed()
	{
		return Normalizer(mInterval);
	}

	public void SetSpeed(float speed)
	{
		// Takes a raw interval, not a value scaled by Normalizer.
		mInterval = speed;
	}

	public void SnapShoot(final String path)
	{
		mSnap = true;
		mSnapPath = path;
	}

	public float Normalizer(float val)
	{
		// Truncates the interval times 10 to one decimal, so 0.1 gives 1.0 and 0.5 gives 5.0.
		return (int) (val * 100) / 10.f;
	}

	public void Release()
	{
	}
}
