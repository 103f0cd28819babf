/*
 * Drives an OpenGL ES 1.x scene for both a GLSurfaceView and a wallpaper service. Surface creation
 * sets fixed render state. A size change sets the viewport and a 45-degree perspective, works out
 * how much of the world is visible at mDepth and hands that to GLContent, then loads the textures.
 * Each frame clears to white, moves the eye back, advances the tween and lets GLContent draw. Only
 * single-pointer touch events reach GLContent, and rotate, SetXOffset and Reset write the public
 * rotation and angle fields.
 */
package com.sp.ispeecher.OpenGL;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import com.ixnora.ttsnote.function.GLWallpaperService;

import com.sp.ispeecher.UI.Tween;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRender implements GLSurfaceView.Renderer, GLWallpaperService.Renderer {

	private Context mContext;

	private GLContent mContent;
	
	private int mScreenHeight = 1, mScreenWidth = 1;
	
	private Tween mTween;

	private float mEyeZDis = 0f;
	
	public float xRotate=0;  
	public float yRotate=0;
	public float zRotate=0;
	
	public float PointX = 0;
	public float PointY = 0;

	public float xAngle = 0.0f;
	public float yAngle = 0.0f;

	private boolean		mMultiInit = false;
	private float		mMultiDisX = 0.0f;
	private float		mMultiDisY = 0.0f;
	private float		mMultiTouchPosX = 0.0f;
	private float		mMultiTouchPosY = 0.0f;

	private Background	mBG = new Background();
	
	private int			mBGResID = 0;
	private String		mBGTexPath = null;
	private int			mFGResID = 0;
	private String		mFGTexPath = null;

	private float mAspect = 1.0f;
	private float mDepth = 1.0f;
	
	private int mRotateStart = 180;
	private int mRotateEnd   = 0;

	float[] LightAmbient = {0.9f, 0.0f, 0.0f, 1.0f};
	float[] LightDiffuse = {1.0f, 0.0f, 0.0f, 1.0f};
	float[] LightPosition = {0.0f, 0.0f, 2.0f, 1.0f};
	
	public GLRender(Context context) {
		mContext = context;
		mContent = new GLContent(context);
		mTween = new Tween();

		Init();
	}
	
	public void SetFavorCount(int count) {
	
		mContent.SetFavorCount(count);
	}

	/**
	 * Runs only from the constructor; unlike Reset it forgets any texture source and leaves
	 * mEyeZDis alone.
	 */
	private void Init() {

		xRotate=0;
		yRotate=0;
		zRotate=0;

		PointX = 0;
		PointY = 0;

		xAngle = 0.0f;
		yAngle = 0.0f;
		
		mBGResID = 0;
		mBGTexPath = null;
		mFGResID = 0;
		mFGTexPath = null;
	}

	// Draw the scene.
	public void onDrawFrame(GL10 glUnused) {
		
		GL10 gl = glUnused;
		    gl.glClearColor(1.0f,1.0f,1.0f,1.0f);
		    gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);  

		    gl.glMatrixMode(GL10.GL_MODELVIEW);
	        gl.glLoadIdentity();
	        // With mDepth 1 and mEyeZDis 0 the content sits one unit in front of the eye, the same
	        // distance CalculatorRange uses, so the range given to GLContent matches what is on
	        // screen.
	        gl.glTranslatef(0.0f, 0.0f, -mDepth - mEyeZDis);
	        
	        // Advance the tween
	        if(!mTween.IsComplete()) {
	        	mTween.Process();
	        }
				
			mContent.Draw(gl);
	}

	public void onSurfaceChanged(GL10 glUnused, int width, int height) {
		
		GL10 gl = glUnused;
		gl.glViewport(0, 0, width, height);
		mScreenWidth = width;
		mScreenHeight = height;	
		
		gl.glMatrixMode(GL10.GL_PROJECTION);
		// gluPerspective multiplies into the current matrix, so the projection is reset first or
		// each resize would stack another perspective.
		gl.glLoadIdentity();
		
		mContent.SetWindow(width, height);
		
		// Choose Projection
		mAspect = (float)width/height;
		GLU.gluPerspective(gl, 45.0f, mAspect, 0.01f, 100.0f);
		
		Range range = new Range();
		CalculatorRange(mDepth, range);
		
	  	if (width != 0) {
			mContent.OnInit(gl, range.mWidth, range.mHeight);
		}		 

		// SetBGTexture and SetFGTexture only store a source, so a new choice is uploaded here,
		// after OnInit, on the next surface size change.
		SetBackground(gl);
		SetFrontground(gl);		
	}    

	// Called when the surface is created or recreated.
	public void onSurfaceCreated(GL10 glUnused, EGLConfig config) {
		
		GL10 gl = glUnused;
		
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glDisable(GL10.GL_TEXTURE_2D);        
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);		
		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

		// With depth testing off, overlap is decided by draw order alone.
		gl.glDisable(GL10.GL_DEPTH_TEST);        
		gl.glDisable(GL10.GL_SCISSOR_TEST);
		
		gl.glPointSize(12.0f);  
		gl.glEnable(GL10.GL_POINT_SMOOTH);  
		gl.glHint(GL10.GL_POINT_SMOOTH_HINT, GL10.GL_NICEST); 	
		
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		
		// Init Tween
        mTween.SetParams(0, 25, 0, mRotateStart - mRotateEnd);
	}
	
	public void onTouchEvent(MotionEvent event) {
		// Multi-touch events are not forwarded; ACTION_UP, sent when the last pointer lifts,
		// clears mMultiInit.
		if (event.getPointerCount() <= 1)
			mContent.onTouchEvent(event);
		
		if (event.getAction() == MotionEvent.ACTION_UP)
			mMultiInit = false;
	}

	public void rotate(float dx, float dy, float dz) {
		
		// Input is scaled by a quarter and each axis clamped to [-5, 5]: dx 30 gives 7.5, clamped
		// to 5, and dx -8 gives -2.
		xRotate = dx/4.0f;
		yRotate = dy/4.0f;
		zRotate = dz/4.0f;
			
		if(xRotate>5) xRotate=5;
		if(xRotate<-5)xRotate=-5;
			
		if(yRotate>5)yRotate=5;
		if(yRotate<-5)yRotate=-5;
	
		if(zRotate>5)zRotate=5;
		if(zRotate<-5)zRotate=-5;
	}
	

	public void Reset() {
		
		xRotate=0;
		yRotate=0;
		zRotate=0;
	
		mEyeZDis = 0;
		
		PointX = 0;
		PointY = 0;

		xAngle = 0.0f;
		yAngle = 0.0f;
	}

	public void SetXOffset(float xOffset) {

		// Linear map from offset to angle: 0 gives 45, 0.5 gives 0 and 1 gives -45 degrees.
		yAngle = 90f * (0.5f - xOffset);
	}
	
	public void SetWindow(int width, int height) {
		
		// pass to content view.
		mContent.SetWindow(width, height);	
	}
	
	//BGテクスチャをリソースから設定
	public void SetBGTexture(int resID) {
		mBGResID = resID;
	}
	
	//BGテクスチャをファイルから設定
	public void SetBGTexture(String texturePath) {
		mBGTexPath = texturePath;
	}

	public void SetFGTexture(int resID) {
		mFGResID = resID;
	}

	public void SetFGTexture(String texturePath) {
		mFGTexPath = texturePath;
	}

	public void SetFrontground(GL10 gl) {
		// A stream is opened only for a non-zero resource id; GLContent gets that stream or null
		// together with the stored path and decides which to use. The stream is closed here once
		// SetTexture returns, and a failed close is only printed.
		InputStream is = null;
		if (mFGResID != 0) {
			is = mContext.getResources().openRawResource(mFGResID);
		}
		mContent.SetTexture(gl, is, mFGTexPath);
		if (is != null) {
			try {
				is.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void SetBackground(GL10 gl) {
		InputStream is = null;
		if (mBGResID != 0) {
			is = mContext.getResources().openRawResource(mBGResID);
		}

		// BGテクスチャ画像を指定
		mBG.SetTexture(gl, is, mBGTexPath);
		if (is != null) {
			try {
				is.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	private class Range {
		public float mWidth = 0.0f;
		public float mHeight = 0.0f;
	};
	
	/**
	 * Height seen at distance z is |z| * 2 * tan(22.5°), about |z| * 0.828, and width is that
	 * times mAspect; at z 1 on a 1080x1920 surface (aspect 0.5625) that is 0.828 by about 0.466.
	 * It reads mAspect, so it must follow the aspect update in onSurfaceChanged; a null range is
	 * ignored.
	 */
	public void CalculatorRange(float z, Range range) {
		if (range != null) {
			// half of the 45 degree field of view
			double rad = Math.PI / 8;
			float field = 2 * (float)Math.tan(rad);

			float a = Math.abs(z); 
			range.mHeight = a * field;
			range.mWidth = range.mHeight * mAspect;
		}
	}
	
	public void release() {
		
	}
}
