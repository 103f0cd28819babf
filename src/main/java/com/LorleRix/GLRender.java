/*
 * Renders a Function object built from an expression string with OpenGL ES 1.x, for both a
 * GLSurfaceView and a GL wallpaper service, and turns touch input into view changes.
 * onSurfaceCreated sets fixed GL state. onSurfaceChanged builds the projection, works out the
 * world-space area visible at the function's depth, and hands it to the Function along with the
 * background and foreground textures. onDrawFrame draws the background and then the function under
 * the current translation and rotation. Touch handlers and setters only change fields that the
 * next frame reads. SetFunction must run before the surface callbacks, which use mFunc unchecked,
 * and texture setters must run after it, because it clears them.
 */
package com.LorleRix;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import com.Tools.GLWallpaperService;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class GLRender implements GLSurfaceView.Renderer, GLWallpaperService.Renderer
{
	private Context 			 	mContext;
	
	/**
	 * The screen size starts at 1 so that ActionDown's division by it stays finite if a touch
	 * arrives before onSurfaceChanged.
	 */
	private int 				 	mScreenHeight = 1;
	private int 				 	mScreenWidth  = 1;
	
	private Function    		 	mFunc;
	/**
	 * Pinch-controlled offset added to mFuncDepth when placing the function; onTouchEvent keeps it
	 * within -5..5, so the function sits between 7.5 and 17.5 units from the eye.
	 */
	private float				 	mEyeZDis  = 0.0f;
	public float 	    		 	xRotate   = 0.0f;
	public float 	    		 	yRotate   = 0.0f;
	public float 	    		 	zRotate   = 0.0f;
	public float 	    		 	PointX    = 0.0f;
	public float 	    		 	PointY    = 0.0f;
	public float 	    		 	xAngle    = 0.0f;
	public float 	    		 	yAngle    = 0.0f;
	/**
	 * Set by the first two-finger event so that later events have a previous finger gap in
	 * mMultiDisX to compare against; cleared on ACTION_UP.
	 */
	private boolean  		 	 	mMultiInit = false;
	private float    		 	 	mMultiDisX = 0.0f;
	private float    		 	 	mMultiDisY = 0.0f;
	private float    		 	 	mMultiTouchPosX = 0.0f;
	private float    		 	 	mMultiTouchPosY = 0.0f;
	private Background		 	 	mBG = new Background();
	private int				 	 	mBGResID = 0;
	private String			 	 	mBGTexPath = null;
	private int				 	 	mFGResID = 0;
	private String			 	 	mFGTexPath = null;
	/**
	 * Viewport width over height, set in onSurfaceChanged and read by CalculatorRange.
	 */
	private float			 	 	mAspect = 1.0f;
	
	/**
	 * Base distance from the eye to the function along -Z, and also the depth at which
	 * onSurfaceChanged measures the visible range.
	 */
	private float			 	 	mFuncDepth = 12.5f;
	private String			 	 	mFuncStr = null;
	
	/**
	 * Colour arrays for GL_LIGHT1; the position has w = 1, so the light is a point at z = 2 rather
	 * than a direction.
	 */
	float[]						LightAmbient  = {0.9f, 0.0f, 0.0f, 1.0f};
	float[] 					LightDiffuse  = {1.0f, 0.0f, 0.0f, 1.0f};
	float[] 					LightPosition = {0.0f, 0.0f, 2.0f, 1.0f};
	
	public GLRender(Context context )
	{
		mContext = context;
		Init();
	}

	/**
	 * Resets the view angles and the last touch point and forgets both texture choices; mEyeZDis
	 * is left as it is.
	 */
	private void Init()
	{
		xRotate   = 0.0f;
		yRotate   = 0.0f;
		zRotate   = 0.0f;
		PointX    = 0.0f;
		PointY    = 0.0f;
		xAngle    = 0.0f;
		yAngle    = 0.0f;
		
		mBGTexPath = null;
		mBGResID   = 0;
		
		mFGTexPath = null;
		mFGResID   = 0;
	}

    public void UnProject(GL10 gl, float winX,float winY,float winZ) 
    { 
        float[]  mMVMatrix = new float[16]; 
        float[]  mProjMatrix = new float[16]; 
        int[] mView = new int[4]; 
 
        float[] vec4 = new float[4]; 
         
 
        gl.glGetIntegerv(GL10.GL_VIEWPORT, mView, 0); 
        ((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mMVMatrix,		0); 
        ((GL11) gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, mProjMatrix, 0); 
 
        GLU.gluUnProject(winX, winY, winZ,  
                         mMVMatrix, 0,mProjMatrix, 0, 
                         mView, 0,vec4, 0);         
         
    } 
    
    @Override
    public void onDrawFrame(GL10 gl)
    { 
        gl.glDisable(GL10.GL_DITHER);
        
    	gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);          //设置模型视图矩阵
        gl.glLoadIdentity();                         //初始化模型视图矩阵
        
        // The background is drawn while the modelview is still identity, so the translation and
        // rotations below apply only to the function.
        mBG.Draw(gl);

        // Moves the function away from the eye; with the defaults 12.5 and 0 it sits at z = -12.5.
        gl.glTranslatef(0, 0, -mFuncDepth - mEyeZDis);              //位置
        
        // xAngle tilts about the X axis and yAngle spins about the Y axis; both are applied after
        // the translation, so the function turns about its own centre.
        gl.glRotatef(xAngle,1,0,0);
        gl.glRotatef(yAngle,0,1,0);
        
        mFunc.Draw(gl);
    }
    
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) 
	{
		gl.glViewport(0, 0, width, height);
		mScreenWidth  = width;
		mScreenHeight = height;
		
        gl.glMatrixMode(GL10.GL_PROJECTION);             //设置投影矩阵
        gl.glLoadIdentity();
        
        // Function gets the pixel size of the window before OnInit below.
        mFunc.SetWindow(mScreenWidth, mScreenHeight);
        mAspect = (float)mScreenWidth / (float)mScreenHeight;
        
        // 45-degree vertical field of view with near 0.1 and far 100, which covers the largest
        // depth of 17.5.
        GLU.gluPerspective(gl, 45.0f, mAspect, 0.1f, 100.0f);
        
		// Finds the world-space width and height visible at mFuncDepth and passes them to OnInit;
		// mEyeZDis is not included.
		Range range = new Range();
		CalculatorRange(mFuncDepth, range);
		
        mFunc.OnInit(gl, range.mWidth, range.mHeight);
        
        // Textures are uploaded here rather than in onSurfaceCreated, so they are loaded again on
        // each surface change.
        SetBackground(gl);
        SetFrontground(gl);
	}


	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) 
	{
        //禁止特性
        gl.glDisable(GL10.GL_DITHER);
        //其他属性
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glHint(GL10.GL_POINT_SMOOTH_HINT,           GL10.GL_NICEST);
        gl.glHint(GL10.GL_LINE_SMOOTH_HINT,            GL10.GL_NICEST);
        gl.glClearColor(0,0,0,0);
        gl.glShadeModel(GL10.GL_SMOOTH);                 //设置着色模型为平滑着色
        gl.glDisable(GL10.GL_TEXTURE_2D);                //禁止2D纹理
        // Vertex and texture-coordinate arrays are switched on once here; draw calls that only set
        // the pointers, such as GLText.Draw, rely on them staying on.
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);    //开启顶点数组
        //设置光源
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_AMBIENT,  LightAmbient,  0);
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_DIFFUSE,  LightDiffuse,  0);        
        gl.glLightfv(GL10.GL_LIGHT1, GL10.GL_POSITION, LightPosition, 0);
        gl.glEnable(GL10.GL_LIGHT1);
        gl.glEnable(GL10.GL_LIGHTING);                   //开启光照
        
        // With depth testing off, draw order alone decides what covers what; the blend below adds
        // source times alpha to the destination, brightening overlaps.
        gl.glDisable(GL10.GL_DEPTH_TEST);
        
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
        gl.glEnable(GL10.GL_BLEND);//启动混合
	}

	private void ActionDown()
	{
		// Converts the touch point to fractions of the screen, e.g. x 540 on a 1080-wide screen
		// gives 0.5, then bends them by the current view angles before handing them to Function.
		float xPos = PointX / (float)mScreenWidth;
		float yPos = PointY / (float)mScreenHeight;
	
		float xPosTemp = xPos;
		float yPosTemp = yPos;
		
		double yAngleRad = (float)(xAngle * Math.PI / 180.0);
		// yPos becomes cos(xAngle) times the y fraction, and xPos briefly holds sin(xAngle) times
		// that result for the next step; with both angles 0 the fractions pass through unchanged.
		yPos = (float)(Math.cos(yAngleRad)*yPosTemp);
		xPos = (float)(Math.sin(yAngleRad)*yPos);
		
		double xAngleRad = (float)(yAngle * Math.PI / 180.0);
		// Final x = cos(yAngle) * x fraction + sin(yAngle) * sin(xAngle) * yPos; e.g. yAngle 90
		// and xAngle 0 give 0 whatever the x fraction.
		xPos = (float)(Math.cos(xAngleRad)*xPosTemp + Math.sin(xAngleRad)*xPos);
		
		mFunc.onTouchEvent(xPos, yPos);
	}
	
	public void onTouchEvent(android.view.MotionEvent event) 
	{
		// Two or more pointers mean pinch to zoom; only the horizontal gap between the first two
		// pointers is compared with the previous event's gap.
		if(event.getPointerCount() > 1)
		{
			PointX = event.getX(0);
			PointY = event.getY(0);
			
			mMultiTouchPosX = event.getX(1);
			mMultiTouchPosY = event.getY(1);
			float disX = Math.abs(PointX - mMultiTouchPosX);
			float disY = Math.abs(PointY - mMultiTouchPosY);
			
			if(mMultiInit)
			{
				// Fingers closer than last time push the function 0.1 farther away, and fingers
				// farther apart pull it 0.1 closer, each clamped to -5..5; an equal gap changes
				// nothing.
				if(disX < mMultiDisX)
				{
					mEyeZDis += 0.1f;
					if(mEyeZDis > 5.0)
					{
						mEyeZDis = 5.0f;
					}
				}
				else if(disX > mMultiDisX)
				{
					mEyeZDis -= 0.1f;
					if(mEyeZDis < -5)
					{
						mEyeZDis = -5.0f;
					}
				}
			}
			else
			{
				// The first two-finger event only records the gap below as the baseline.
				mMultiInit = true;
			}
			
			mMultiDisX = disX;
			mMultiDisY = disY;
		}
		else
		{			
	        switch(event.getAction())
	        {
	        case MotionEvent.ACTION_DOWN:
	        	PointX = event.getX();                  			//记录触屏位置
	        	PointY = event.getY();
	        	
	        	ActionDown();
	            break;
	        case MotionEvent.ACTION_MOVE:
	            float tempx = event.getX();                     	//获取新位置
	            float tempy = event.getY();
	            // The angles only change when neither signed step reaches 10 pixels; the position
	            // is stored either way, so the next move measures from here.
	            if(tempx - PointX < 10 && tempy - PointY < 10)
	            {
		            // Horizontal drag spins about Y and vertical drag tilts about X; a move of 6
		            // px right and 5 px down adds 2 and 1 degrees.
		            yAngle += (tempx - PointX)/3.0f;            	//设置x轴旋转角度
		            xAngle += (tempy - PointY)/5.0f;            	//设置y轴旋转角度
	            }
	            
	            PointX = tempx;                                 	//记录新位置
	            PointY = tempy;
	            break;
	        }
		}
		
		// Checked for every pointer count, so lifting a finger ends the pinch and the next
		// two-finger event sets a fresh baseline.
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			mMultiInit = false;
		}
		
	}


	public void rotate(float x, float y, float z) 
	{
		// Each input is quartered and clamped to -5..5: x = 30 gives 7.5, stored as 5, and x = -8
		// gives -2.
		xRotate = x/4;
		yRotate = y/4;
		zRotate = z/4;
		
		xRotate = xRotate > 5 ? 5:xRotate;
		xRotate = xRotate < -5 ? -5:xRotate;
		
		yRotate = yRotate > 5 ? 5:yRotate;
		yRotate = yRotate < -5 ? -5:yRotate;
		
		zRotate = zRotate > 5 ? 5:zRotate;
		zRotate = zRotate < -5 ? -5:zRotate;
	}

	public void SetFunction(String strFunc)
	{
		mFuncStr = strFunc;
		// Replaces the Function with one built from the expression; Init then clears the angles
		// and both texture choices, so texture setters must be called after this.
		mFunc = new Function(mFuncStr);
		Init();
	}
	
	public void Reset()
	{
        xRotate  = 0.0f;
        yRotate  = 0.0f;
        zRotate  = 0.0f;
        // Unlike Init, this also puts the pinch zoom back to 0 and keeps the texture choices.
        mEyeZDis = 0.0f;
        PointX   = 0.0f;
        PointY   = 0.0f;
        xAngle   = 0.0f;
        yAngle   = 0.0f;
	}
	
	public void GetPicture(String lpPicPath)
	{
		// Returns quietly when SetFunction has not been called yet.
		if(mFunc != null)
		{
			mFunc.GetPicture(lpPicPath);
		}
	}
	
	public void SnapShoot(String lpPicPath)
	{
		mFunc.SnapShoot(lpPicPath);
	}

	public void SetXOffset(float f) 
	{
		// Maps f in 0..1 onto yAngle from 45 to -45 degrees: 0 gives 45, 0.5 faces front, and 1
		// gives -45.
		yAngle = (0.5f - f) * 90.0f;
	}

	public float Slower() 
	{
		return mFunc.Slower();
	}
	
	public float Faster() 
	{
		return mFunc.Faster();
	}

	public float GetSpeed() 
	{
		return mFunc.GetSpeed();
	}

	public void SetSpeed(float speed) 
	{
		mFunc.SetSpeed(speed);
	}

	public void SetWindow(int width, int height) 
	{
		mFunc.SetWindow(width, height);
	}

	public void SetBGTexture(int id)
	{
		// The id is only stored; the resource is opened in SetBackground during the next
		// onSurfaceChanged.
		mBGResID = id;
	}
	
	public void SetBGTexture(String path)
	{
		mBGTexPath = path;
	}
	
	public void SetFGTexture(int id)
	{
		mFGResID = id;
	}
	
	public void SetFGTexture(String path)
	{
		mFGTexPath = path;
	}
	
	public void SetFrontground(GL10 gl)
	{
		InputStream is = null;
		// A zero id means no resource, so SetTexture receives a null stream together with
		// mFGTexPath.
		if(mFGResID != 0)
		{
			is = mContext.getResources().openRawResource(mFGResID);
		}

		mFunc.SetTexture(gl, is, mFGTexPath);
		
		// The stream is opened and closed around this one SetTexture call, so SetTexture must read
		// what it needs before returning.
		if(is != null)
		{
			try
			{
				is.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public void SetBackground(GL10 gl)
	{
		InputStream is = null;
		if(mBGResID != 0)
		{
			is = mContext.getResources().openRawResource(mBGResID);
		}

		// Same pattern as SetFrontground, but the texture goes to the Background that onDrawFrame
		// draws first.
		mBG.SetTexture(gl, is, mBGTexPath);
		
		if(is != null)
		{
			try
			{
				is.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * World-space size of the view at a given depth, filled by CalculatorRange.
	 */
	private class Range	
	{
		public float mWidth = 0.0f;
		public float mHeight = 0.0f;
	}
	
	public void CalculatorRange(float depth, Range range) 
	{
		// A null range is ignored.
		if(range != null)
		{
			// Twice the tangent of half the 45-degree field of view, about 0.8284; at depth 12.5
			// the height is about 10.36, and on a 1080 x 1920 screen (aspect 0.5625) the width is
			// about 5.82.
			float tan2fov = (float) Math.tan(45.0f / 2.0f / 180.0f * Math.PI) * 2;
			range.mHeight = (float) (tan2fov * Math.abs(depth));
			range.mWidth  = range.mHeight * mAspect;
		}
	}

	public void release() 
	{
	}
}
