/*
 * Renders a function surface over a textured background, usable as both a GLSurfaceView renderer
 * and a wallpaper renderer. Each frame draws the background in eye space, then pushes the scene
 * back by a fixed depth plus a pinch-controlled zoom offset, rotates it by touch-driven angles and
 * draws the Function. Every surface change rebuilds a 45° perspective, computes the visible area
 * at the function's depth, hands it to the Function and reloads both textures from whatever
 * resource ID or path was set. SetFunction must run before any surface callback, since
 * onSurfaceChanged and onDrawFrame use mFunc without a null check.
 */
package com.ixnora.ttsnote.function;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import com.ixnora.ttsnote.common.CommonTools;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLRender implements GLSurfaceView.Renderer, GLWallpaperService.Renderer {

	private final Context mContext;
	private Function mFunc;
	
	private int mScreenHeight = 1;
	private int mScreenWidth = 1;
	/**
	 * Extra distance added to mFuncDepth; pinching changes it in steps of 0.1, clamped to the
	 * range -5 to 5.
	 */
	private float mEyeZDis = 0.0f;
	
	public float xRotate = 0.0f;
	public float yRotate = 0.0f;
	public float zRotate = 0.0f;
	
	/**
	 * Last touch position in pixels, used as the reference point for drag deltas and by
	 * ActionDown.
	 */
	public float PointX = 0.0f;
	public float PointY = 0.0f;
	/**
	 * Rotation in degrees about the x and y axes, applied in onDrawFrame and changed by drags and
	 * SetXOffset.
	 */
	public float xAngle = 0.0f;
	public float yAngle = 0.0f;
	
	/**
	 * False until the first two-finger event records a baseline distance; ACTION_UP clears it so
	 * the next pinch starts fresh.
	 */
	private boolean mMultiInit = false;
	private float mMultiDisX = 0.0f;
	private float mMultiDisY = 0.0f;
	private float mMultiTouchPosX = 0.0f;
	private float mMultiTouchPosY = 0.0f;
	
	private final Background mBG = new Background();
	
	/**
	 * A resource ID of 0 means no raw resource is opened, and only the path is passed on to
	 * SetTexture.
	 */
	private int mBGResID = 0;
	private String mBGTexPath = null;
	
	private int mFGResID = 0;
	private String mFGTexPath = null;
	
	private class Range {
		public float mWidth = 0.0f;
		public float mHeight = 0.0f;
	}
	
	private float mAspect = 1.0f;
	/**
	 * Distance the function is pushed from the eye; CalculatorRange uses the same value, so both
	 * stay in step.
	 */
	private final float mFuncDepth = 15.5f;
	
	/**
	 * Ambient, diffuse and position values for GL_LIGHT1, set up in onSurfaceCreated.
	 */
	float[] LightAmbient = { 0.9f, 0.0f, 0.0f, 1.0f };
	float[] LightDiffuse = { 1.0f, 0.0f, 0.0f, 1.0f };
	float[] LightPosition = { 0.0f, 0.0f, 2.0f, 1.0f };
	
	public GLRender(Context context) {
		mContext = context;
		Init();
	}

	/**
	 * Clears rotation, touch point and texture selections, but leaves mEyeZDis as it is.
	 */
	private void Init() {
		xRotate = 0.0f;
		yRotate = 0.0f;
		zRotate = 0.0f;
		PointX = 0.0f;
		PointY = 0.0f;
		xAngle = 0.0f;
		yAngle = 0.0f;
		
		mBGTexPath = null;
		mBGResID = 0;
		
		mFGTexPath = null;
		mFGResID = 0;
	}
	
	private String mFuncStr = null;
	
	/**
	 * Reads the viewport and current matrices and maps window coordinates into object space; gl is
	 * cast to GL11, so the context must support GL11 queries.
	 */
	public void UnProject(GL10 gl, float x, float y, float z) {
		float model[] = new float[16];
		float proj[] = new float[16];
		int viewport[] = new int[4];
		float pos[] = new float[4];

		gl.glGetIntegerv(GL11.GL_VIEWPORT, viewport, 0);
		GL11 gl11 = (GL11) gl;
		gl11.glGetFloatv(GL11.GL_MODELVIEW_MATRIX, model, 0);
		gl11.glGetFloatv(GL11.GL_PROJECTION_MATRIX, proj, 0);

		GLU.gluUnProject(x, y, z, model, 0, proj, 0, viewport, 0, pos, 0);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		
		// Drawn before the translate and rotate, so the background stays fixed relative to the
		// camera.
		mBG.Draw(gl);
		
		// With mEyeZDis at 2, the function sits at z = -17.5.
		gl.glTranslatef(0, 0, -mFuncDepth - mEyeZDis);
		gl.glRotatef(xAngle, 1.0f, 0.0f, 0.0f);
		gl.glRotatef(yAngle, 0.0f, 1.0f, 0.0f);
		
		mFunc.Draw(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		mScreenWidth = width;
		mScreenHeight = height;
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		
		mFunc.SetWindow(width, height);
		
		// The aspect is stored before CalculatorRange runs, because the range width depends on it.
		mAspect = (float)width / (float)height;
		GLU.gluPerspective(gl, 45.0f, mAspect, 0.1f, 100.0f);
        
		Range range = new Range();
		// Visible height is 2·|z|·tan(22.5°), matching the 45° field of view: for z = 15.5 that is
		// about 12.84, and with an aspect of 0.5 the width is about 6.42.
		CalculatorRange(this.mFuncDepth, range);
		
		mFunc.OnInit(gl, range.mWidth, range.mHeight);
		
        // Textures are reloaded on every surface change, using the resource ID or path set most
        // recently.
        SetBackground(gl);
        SetFrontground(gl);
	}
	
	public void CalculatorRange(float z, Range range) {
		if(range != null) {
			float finalZ = Math.abs(z);
			double angular = 45.0 * Math.PI / 180.0;
			float u = (float)Math.tan(angular / 2.0) * 2.0f;
        
			range.mHeight = finalZ * u;
			range.mWidth = range.mHeight * this.mAspect;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
		gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST);
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT, LightAmbient, 0);
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE, LightDiffuse, 0);
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, LightPosition, 0);
        gl.glEnable(GL10.GL_LIGHT1);
        gl.glEnable(GL10.GL_LIGHTING);

        // With depth testing off and additive blending, draw order decides overlap, and
        // overlapping parts brighten.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        gl.glEnable(GL10.GL_BLEND);
	}
	
	public void onTouchEvent(MotionEvent e) {
		CommonTools.Log("");
		
		int pointerCounts = e.getPointerCount();
		// Pinch zoom compares the horizontal distance between the first two pointers with the
		// previous event: a shrinking gap, for example from 200 to 180 pixels, adds 0.1 to
		// mEyeZDis and moves the scene further away.
		if(pointerCounts > 1) {
			final int index0 = 0;
			final int index1 = 1;
			
			PointX = e.getX(index0);
			PointY = e.getY(index0);
			
			this.mMultiTouchPosX = e.getX(index1);
			this.mMultiTouchPosY = e.getY(index1);
			
			float disX = Math.abs(PointX - this.mMultiTouchPosX);
			float disY = Math.abs(PointY - this.mMultiTouchPosY);
			
			// The first two-finger event only records the baseline distance.
			if(mMultiInit == true) {
				if(disX < this.mMultiDisX) {
					mEyeZDis += 0.1f;
					if(mEyeZDis > 5.0f) {
						mEyeZDis = 5.0f;
					}
				}
				else if(disX > this.mMultiDisX) {
					mEyeZDis -= 0.1f;
					if(mEyeZDis < -5.0f) {
						mEyeZDis = -5.0f;
					}
				}
			}
			else {
				mMultiInit = true;
			}
			
			this.mMultiDisX = disX;
			this.mMultiDisY = disY;
			
			// When the first pointer lifts, the second pointer becomes the reference point, so a
			// following single-finger drag does not jump.
			if(e.getActionMasked() == MotionEvent.ACTION_POINTER_UP && e.getActionIndex() == index0) {
				PointX = this.mMultiTouchPosX;
				PointY = this.mMultiTouchPosY;
			}
		}
		else {
			// A horizontal drag adds a third of its pixels to yAngle, and a vertical drag adds a
			// fifth to xAngle; moving 30 pixels right turns the scene 10°.
			switch (e.getAction()) {
			// 点下
			case MotionEvent.ACTION_DOWN:
				PointX = e.getX();
				PointY = e.getY();
				
				ActionDown();
				break;

			// 移動
			case MotionEvent.ACTION_MOVE:
				float xpos = e.getX();
				float ypos = e.getY();

				yAngle += (xpos - PointX) / 3.0f;
				xAngle += (ypos - PointY) / 5.0f;

				CommonTools.Log("xAngle = " + xAngle + ",yAngle = " + yAngle);
				PointX = xpos;
				PointY = ypos;
				break;
			}
		}
		// A final finger lift ends the gesture.
		if(e.getAction() == MotionEvent.ACTION_UP) {
			// 2点目離された
			mMultiInit = false;
		}
	}
	
	/**
	 * Normalizes the touch point to 0..1 by screen size, mixes in the current rotation and passes
	 * x and z to the Function. With both angles 0, a touch at (540, 960) on a 1080x1920 screen
	 * gives x = 0.5 and z = 0.5.
	 */
	private void ActionDown() {
		float x, y, z;
		float oxpos = PointX / mScreenWidth;
		float oypos = PointY / mScreenHeight;

		// collect the rotate based on x-y axes
		double ax = (float) (xAngle * Math.PI / 180.0);

		z = (float) (oypos * Math.cos(ax));
		y = (float) (z * Math.sin(ax));

		double ay = (float) (yAngle * Math.PI / 180.0);
		x = (float) (oxpos * Math.cos(ay) + y * Math.sin(ay));

		this.mFunc.onTouchEvent(x, z);
	}
	
	/**
	 * Each input is divided by 4 and clamped to -5..5; for example, 30 becomes 7.5 and is then
	 * clamped to 5.
	 */
	public void rotate(float ax, float ay, float az) {
		float xs = ax / 4.0f;
		float ys = ay / 4.0f;
		float zs = az / 4.0f;

		xRotate = xs;
		yRotate = ys;
		zRotate = zs;
		if (xRotate > 5) {
			xRotate = 5;
		}
		if (xRotate < -5) {
			xRotate = -5;
		}

		if (yRotate > 5) {
			yRotate = 5;
		}
		if (yRotate < -5) {
			yRotate = -5;
		}

		if (zRotate > 5) {
			zRotate = 5;
		}
		if (zRotate < -5) {
			zRotate = -5;
		}

	}
	
	/**
	 * Init also clears the texture selections, so the texture setters must be called after
	 * SetFunction.
	 */
	public void SetFunction(String function) {
		this.mFuncStr = function;
		mFunc = new Function(mFuncStr);
		Init();
	}
	
	/**
	 * Clears angles, zoom and touch point, but keeps the Function and the texture selections.
	 */
	public void Reset() {
		xRotate = 0.0f;
		yRotate = 0.0f;
		zRotate = 0.0f;
		mEyeZDis = 0.0f;
		PointX = 0.0f;
		PointY = 0.0f;
		xAngle = 0.0f;
		yAngle = 0.0f;
	}
	
	public void GetPicture(String filePath) {
		if(mFunc != null) {
			mFunc.GetPicture(filePath);
		}
	}
	
	/**
	 * Requires SetFunction to have run first.
	 */
	public void SnapShoot(String path) {
		mFunc.SnapShoot(path);
	}

	/**
	 * Maps an offset of 0..1 onto yAngle from 45° down to -45°; 0.5 faces forward.
	 */
	public void SetXOffset(float xOffset) {
		float disAngle = 90.0f;
		yAngle = (0.5f - xOffset) * disAngle;
	}
	
	public float Slower() {
		return mFunc.Slower();
	}
	
	public float Faster() {
		return mFunc.Faster();
	}
	
	public float getInterval() {
		return mFunc.getInterval();
	}
	
	public float GetSpeed() {
		return mFunc.GetSpeed();
	}
	
	public void SetSpeed(float speed) {
		mFunc.SetSpeed(speed);
	}
	
	public void SetWindow(int width, int height) {
		mFunc.SetWindow(width, height);
	}
	
	/**
	 * Setters only store the value; it takes effect at the next onSurfaceChanged.
	 */
	public void SetBGTexture(int texResID) {
		mBGResID = texResID;
	}
	
	public void SetBGTexture(String texPath) {
		mBGTexPath = texPath;
	}
	
	public void SetFGTexture(int texResID) {
		mFGResID = texResID;
	}
	
	public void SetFGTexture(String texPath) {
		mFGTexPath = texPath;
	}

	/**
	 * Opens the raw resource if one is set, passes the stream and path to the Function, then
	 * closes the stream; a failure to close is only printed.
	 */
	public void SetFrontground(GL10 gl) {
		InputStream is = null;
		
		if(mFGResID != 0) {
			is = mContext.getResources().openRawResource(mFGResID);
		}
		
		this.mFunc.SetTexture(gl, is, mFGTexPath);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void SetBackground(GL10 gl) {
		InputStream is = null;
		
		if(mBGResID != 0) {
			is = mContext.getResources().openRawResource(mBGResID);
		}
		
		this.mBG.SetTexture(gl, is, mBGTexPath);
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Currently does nothing.
	 */
	public void release() {
		
	}
}
