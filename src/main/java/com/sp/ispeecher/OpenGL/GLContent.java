/*
 * Renders a scrollable line chart of up to 29 recall records over a 30-day grid, with correct
 * counts in green and wrong counts in red. The constructor reads the records from the database and
 * sizes the vertex, index and color buffers. SetWindow must come before OnInit, which derives the
 * axis extents, unit sizes and scissor box from the view size. Each Draw call advances the grow-in
 * animation through UpdateVertex until mStep reaches mFrames. It then draws both series shifted by
 * the pan offset that onTouchEvent keeps, and finally draws the legend and the grid.
 */
package com.sp.ispeecher.OpenGL;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.ixnora.ttsnote.function.GLAwl;
import com.ixnora.ttsnote.function.PointTD;

import com.sp.ispeecher.DBHelper;
import com.sp.ispeecher.R;
import com.sp.ispeecher.Static.RecallLog;
import com.sp.ispeecher.Tools.JTools;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.Calendar;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GLContent {

	//view	
	float mxRange=0, myRange=0, mzRange=0;
	float mInterval = 0.1f;
	private int mWidth = 0;
	private int mHeight = 0;
	
	private int mDrawMode=2;
	private static final int	DRAWTRIANGLE=1;
	private static final int	DRAWLINE=2;
	
	private GLText mText = null;
	private float mRangeWidth = 0;
	private float mRangeHeight = 0;
	
	//touch event 	
	private float mTouchX = 0;
	private float mTouchY = 0;
	
	//update data
	private int mCount = 2;
	private long mSysTime = System.currentTimeMillis();
	private float mTime = 0;	
	private int mSnapCount = 0;
	private final static int mSmooth = 45; 
	
	int mIndexCnt=0;
		
	private final static int TOTALDAY=30;
	
	//line
	private GLLine mLine = new GLLine();
	
	//Awl
	private GLAwl mAwl = null;
	
	//texture
	private Texture mTexture = new Texture();
	private int mTextureFG=0;	
	private FloatBuffer mTexCoordBuffer;
	float[] texcood;
	
	//Recall count database related
	private DBHelper mDBHelper = null;
	private static List<RecallLog> mRecallList;
	private int mMax = 0;
	private int mDataRange = 0;
	private float mOrignX = 0;
	private float mOrignY = 0;
	private float mAsixX = 0;
	private float mAsixY = 0;
	private float mStartX = 0;
	private float mEndX = 0;
	private float mXoffset = 0;
	private float mUnitX = 0;
	private float mUnitY = 0;
	private int[] mDays;
	private boolean mTouchDown = false;
	private float mTouchOffsetX = 0;
	private float mOldTouchOffsetX = 0;
	private int mDensity = 10;
	private int mDataNum =  0;
	private int mDataIndex = 0;
	private int mFrames = 20;
	private int mStep = 0;
	private float mCorrectR = 0, mCorrectG=1.0f, mCorrectB=0, mCorrectA=0;
	private float mWrongR=1.0f, mWrongG=0, mWrongB=0, mWrongA=0;
	
	
	float[][] vertex;
	short[][] indices;
	
	private FloatBuffer mVertexBuffer;
	private ShortBuffer mIndexBuffer;
	private FloatBuffer mColorBuffer;
	private float[] mCorrectColor;
	private float[] mWrongColor;
	
	private Context mContext = null;
	
	private int mFavorCount = 0;
	
	public GLContent(Context context){
		mContext = context;
		mDBHelper = new DBHelper(mContext,"RecallLog");
		mRecallList = mDBHelper.getNoteList();
		int iSize = mRecallList.size();
		// Caps the series at 29 records (TOTALDAY-1) and keeps the newest: with 40 records,
		// mDataNum is 29 and mDataIndex is 11, so records 11..39 are plotted.
		mDataNum = iSize>=TOTALDAY?TOTALDAY-1:iSize;
		if(mDataNum!=iSize)
			mDataIndex = mRecallList.size()-(TOTALDAY-1);
		else
			mDataIndex = 0;
		for(int i=mDataIndex;i<iSize;i++){
			RecallLog item = mRecallList.get(i);			
			mMax = mMax>item.nWrong?mMax:item.nWrong;
			mMax = mMax>item.nCorrect?mMax:item.nCorrect;						
		}		
		// Rounds up to the next multiple of mDensity strictly above mMax, so the range is never
		// zero: mMax 23 gives 30, mMax 30 gives 40, and an empty list gives 10.
		mDataRange = (mMax+(mDensity+0))/mDensity*mDensity;//Keep number range be increase discretely
		
		mDays = GetDaysInMonth();
		mStep = 0;	
		
		
		// Row 0 holds the correct series and row 1 the wrong series, with three floats per point.
		vertex = new float[2][3*mDataNum];
		indices = new short[2][mDataNum];
		
		mCorrectColor = new float[4*mDataNum];
		mWrongColor = new float[4*mDataNum];
		
		// Both series share these direct native-order buffers; each buffer is sized for exactly
		// one row so that Draw can refill it from position 0.
		ByteBuffer vbb = ByteBuffer.allocateDirect(vertex[0].length * 4);
		vbb.order(ByteOrder.nativeOrder());
		mVertexBuffer = vbb.asFloatBuffer();
		
		ByteBuffer ibb = ByteBuffer.allocateDirect(indices[0].length * 2);
		ibb.order(ByteOrder.nativeOrder());
		mIndexBuffer = ibb.asShortBuffer();

		ByteBuffer cbb = ByteBuffer.allocateDirect(mCorrectColor.length * 4);
		cbb.order(ByteOrder.nativeOrder());
		mColorBuffer = cbb.asFloatBuffer();
	}
	
	public void SetFavorCount(int nFavorCount){
		mFavorCount = nFavorCount;
	}
	
	public void OnInit(GL10 gl,float width,float height){	
		mRangeWidth = width;
		mRangeHeight = height;
		mAwl = new GLAwl(width/150);
		
		// mWidth comes from SetWindow, so that call must precede this one; the ratio converts
		// pixels to world units.
		mText = new GLText(gl,width/mWidth);
		Typeface tf = Typeface.createFromAsset(mContext.getAssets(), "font/MONACO.ttf");
		mText.SetTypeface(tf);
		mAsixX = mRangeWidth*0.85f/2.0f;
		mAsixY = mRangeHeight*0.85f/2.0f;
		mXoffset = mAsixX*0.1f;
		mOrignX = -mAsixX+mXoffset;
		mOrignY = -mAsixY;
		// Five units per half axis means the visible width holds mDensity (10) day columns.
		mUnitX = mAsixX/(mDensity/2);		
		mUnitY = mAsixY/(mDensity/2);
		// Slot i sits at mStartX+i*mUnitX, so slot 20 lands on the origin and slots 20..29 fill
		// the unpanned view; slots before 20 are reached only by panning.
		mStartX = mOrignX-mUnitX*(TOTALDAY-mDensity);
		mEndX = mStartX+mUnitX*TOTALDAY;
		// Clips the following drawing to the chart area in window pixels, so anything panned past
		// the axes is hidden.
		if(mRangeWidth!=0 && mRangeHeight!=0)
			gl.glScissor((int)((mRangeWidth/2.0f+mOrignX)*0.9*mWidth/mRangeWidth),(int)(mOrignY*1.2f*mHeight/mRangeHeight),(int)((mAsixX+mXoffset-mOrignX)*mWidth/mRangeWidth),(int)(mAsixY*4*mHeight/mRangeHeight));
	}
	
	public void onTouchEvent(MotionEvent event) {
		float x = event.getX();
		event.getY();
	
		switch (event.getAction()) 
		{
			case MotionEvent.ACTION_DOWN:
				mTouchDown = true;
				mTouchX = x;
				mOldTouchOffsetX = mTouchOffsetX;
				break;
			 
		    case MotionEvent.ACTION_UP:
		    	mTouchDown = false;	    	 
		    	break;
  
			case MotionEvent.ACTION_MOVE:			
				// Converts the drag from pixels to world units and clamps it between 0 and 20
				// columns, which is the shift that brings slot 0 onto the origin.
				float moveRange = (TOTALDAY-mDensity)*mUnitX;
				mTouchOffsetX = mOldTouchOffsetX + (x-mTouchX)*mRangeWidth/mWidth;				
				if(mTouchOffsetX>moveRange)
					mTouchOffsetX = moveRange;
				else if(mTouchOffsetX<0)
					mTouchOffsetX = 0;
				break;	
		} // end switch
	}
	
	public void DrawPointWithLine(GL10 gl){		
		
	}

	
	public void UpdateIndex()
	{
		
	}
	
	public void UpdateVertex()
	{	
		int index = mDataIndex;
		// Right-aligns the data so the newest record lands in slot 28, which is today's label;
		// with 5 records, startIndex is 24 and slots 24..28 are used.
		int startIndex = TOTALDAY-1-mDataNum<0?0:TOTALDAY-1-mDataNum;
		float ratio = 1.0f;
		float baseLine = -mAsixY;
		int vIndex = 0;
		int iIndex = 0;
		int cIndex = 0;
		// Heights grow over mFrames calls. Draw stops calling at mStep==mFrames, so the
		// last ratio used is 20/20.
		if(mStep<mFrames){
			// Example: the first call draws each height at 1/20, and the tenth call at 10/20.
			ratio = (float)(mStep+1)/mFrames;		
			mStep++;
		}

		for(int i=startIndex;i<TOTALDAY-1;i++){
			// The first pass writes every point and the indices, and the last pass writes every
			// point. Other passes skip slots up to 19 and keep vIndex and index aligned.
			if(mStep!=1 && mStep!=mFrames && i<=TOTALDAY-mDensity-1){
				vIndex+=3;
				index++;
				iIndex++;
				continue;
			}			
			RecallLog item = mRecallList.get(index++);
			vertex[0][vIndex] = mStartX+(float)i*mUnitX;
			vertex[1][vIndex++] = mStartX+(float)i*mUnitX;
			// Height is scaled from the baseline -mAsixY over the full axis 2*mAsixY: nCorrect 15
			// with mDataRange 30 at ratio 1 reaches y 0, the middle of the chart.
			vertex[0][vIndex] = baseLine+mAsixY*2*((float)item.nCorrect/mDataRange)*ratio;
			vertex[1][vIndex++] = baseLine+mAsixY*2*((float)item.nWrong/mDataRange)*ratio;
			// z stays 0 for every point.
			vertex[0][vIndex] = 0.0f;
			vertex[1][vIndex++] = 0.0f;					
			
			// Writes per-vertex RGBA for each series from the color fields, whose alpha is 0 for
			// both series.
			mCorrectColor[cIndex] = mCorrectR;
			mWrongColor[cIndex++] = mWrongR;			
			mCorrectColor[cIndex] = mCorrectG;
			mWrongColor[cIndex++] = mWrongG;
			mCorrectColor[cIndex] = mCorrectB;
			mWrongColor[cIndex++] = mWrongB;
			mCorrectColor[cIndex] = mCorrectA;
			mWrongColor[cIndex++] = mWrongA;
			
			// Indices run sequentially from 0 to mDataNum-1 and are written only on the first
			// pass, since they never change.
			if(mStep==1){
				indices[0][iIndex] = (short)iIndex;
				indices[1][iIndex] = (short)iIndex;
				iIndex++;
			}
		}
	}
	
	/**
	 * A texture name is reserved and bound before loading, and the stream, when given, takes
	 * precedence over the path. On failure, mTextureFG is reset to 0 so that Draw skips its
	 * texture branch.
	 */
	void SetTexture(GL10 gl,InputStream stream,String strPath){
		int[] texture=new int[1];
		
    	gl.glGenTextures(1, texture, 0);
    	mTextureFG = texture[0];
    	gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureFG);
    
    	boolean bRet = false;
    	if(stream!=null){
    		bRet = mTexture.SetTexture(gl,stream);
    	}else if(strPath!=null)
    		bRet = mTexture.SetTexture(gl,strPath);
    	
    	if(bRet){	    	
    		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);	    	
	    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);	
	    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);	
	    	gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	    	mDrawMode = DRAWTRIANGLE;
		}else
		mTextureFG = 0;
	}

	public void Draw(GL10 gl){	
		// Once mStep reaches mFrames, the vertex arrays stay as the final pass left them.
		if (mStep!=mFrames) {
			UpdateVertex();
		}

		int indicesLength = indices[0].length;	
		
		gl.glPushMatrix();
		// The pan offset shifts both series horizontally, and the scissor box keeps them inside
		// the chart.
		gl.glTranslatef(mTouchOffsetX, 0, 0);
		
		gl.glEnable(gl.GL_DEPTH_TEST);
		gl.glLineWidth(5);
		
		gl.glEnable(gl.GL_SCISSOR_TEST); 
		
		// put writes at the buffer's current position, so the position is reset to 0 after each
		// fill; this lets the next series overwrite the same storage and lets GL read from the
		// start.
		mVertexBuffer.put(vertex[0]);
	    mVertexBuffer.position(0);
	    mIndexBuffer.put(indices[0]);
	    mIndexBuffer.position(0);
	    
	    mColorBuffer.put(mCorrectColor);
	    mColorBuffer.position(0);		
	    
	    gl.glColorPointer(4, gl.GL_FLOAT, 0, mColorBuffer);						
		gl.glVertexPointer(3, gl.GL_FLOAT, 0, mVertexBuffer);
	    
	    // Each series is drawn as a connected strip and then again as points, marking each day.
	    gl.glDrawElements(gl.GL_LINE_STRIP, indicesLength,gl.GL_UNSIGNED_SHORT, mIndexBuffer);
	    gl.glDrawElements(gl.GL_POINTS, indicesLength,gl.GL_UNSIGNED_SHORT, mIndexBuffer);
	    
	    mVertexBuffer.put(vertex[1]);
	    mVertexBuffer.position(0);
	    mIndexBuffer.put(indices[1]);
	    mIndexBuffer.position(0);

	    mColorBuffer.put(mWrongColor);
	    mColorBuffer.position(0);
	    
	    gl.glColorPointer(4, gl.GL_FLOAT, 0, mColorBuffer);		
		gl.glVertexPointer(3, gl.GL_FLOAT, 0, mVertexBuffer);
	    
	    gl.glDrawElements(gl.GL_LINE_STRIP, indicesLength,gl.GL_UNSIGNED_SHORT, mIndexBuffer);
	    gl.glDrawElements(gl.GL_POINTS, indicesLength,gl.GL_UNSIGNED_SHORT, mIndexBuffer);	    
	    
		if(mTextureFG!=0){
			gl.glDisable(GL10.GL_TEXTURE_2D);	    
		    gl.glEnable(gl.GL_BLEND);
		}
		
		gl.glPopMatrix();
		gl.glDisable(gl.GL_DEPTH_TEST);
		gl.glLineWidth(1);
		
		gl.glDisable(gl.GL_SCISSOR_TEST);
		
		// The legend and grid are drawn after the matrix is popped; the grid applies its own pan
		// translation.
		DrawIntroduce(gl);
		DrawLine(gl);		
	}
	
	public void DrawLine(GL10 gl){		
		mAwl.GetLength();
		// Draws mDensity+1 horizontal rules from y -mAsixY up to +mAsixY; i 0 is the baseline,
		// drawn without a label.
		for(int i=0;i<=mDensity;i++){
			float y = mUnitY*(mDensity/2-i);
			y = -y;
			if(i==0)
				mLine.SetColor(0, 0, 0, 0);
			else{
				// Label values step by a tenth of mDataRange: with a range of 30, i 4 shows "12".
				mText.SetString(gl, GetNumString(mDataRange*i/mDensity),Color.BLACK);
				gl.glPushMatrix();		    	
		    	gl.glTranslatef(mOrignX-mText.GetWidth()*1.1f, y-mText.GetHight()/2, 0);
		    	mText.Draw(gl);
		    	gl.glPopMatrix();
		    	
				mLine.SetColor(0.5f, 0.5f, 0.5f, 0.5f);	
			}				
	    	mLine.draw(gl, new PointTD(mOrignX, y, 0),	new PointTD(mAsixX+mXoffset, y, 0));
		}
		
		gl.glEnable(gl.GL_SCISSOR_TEST); 
		
		gl.glPushMatrix();
		gl.glTranslatef(mTouchOffsetX, 0, 0);
		// The vertical grid lines and day-of-month labels for all 30 slots move with the pan
		// offset, so they stay lined up with the data slots.
		for(int i=0;i<TOTALDAY;i++){
			float x = mStartX+i*mUnitX;
			mLine.SetColor(0.5f, 0.5f, 0.5f, 0.5f);		
			mText.SetString(gl, GetNumString(mDays[i]),Color.BLACK);
	    	gl.glPushMatrix();
	    	gl.glTranslatef(x-mText.GetWidth()/2, -mAsixY-mText.GetHight(), 0);
	    	mText.Draw(gl);
	    	gl.glPopMatrix();
			mLine.draw(gl, new PointTD(x, -mAsixY, 0), new PointTD(x, mAsixY, 0));
		}	
		mLine.SetColor(0, 0, 0, 0);
		// The vertical axis is drawn inside the panned matrix, so it also shifts with the offset.
		mLine.draw(gl, new PointTD(mOrignX, -mAsixY, 0), new PointTD(mOrignX, mAsixY, 0));	
		gl.glPopMatrix();
		gl.glDisable(gl.GL_SCISSOR_TEST);
	}	
	
	public void DrawIntroduce(GL10 gl){
		
		// The legend starts near the top-left, and each text advances openW by its own width; the
		// colored words add 20% extra spacing.
		float openW = -mRangeWidth/2*0.82f;
		float openH = mRangeHeight/2-mText.GetHight();
		
		mText.SetTextSize(12);
		mText.SetString(gl, mContext.getString(R.string.chartintro), Color.BLACK);
		float rightOpen = mText.GetWidth();
    	gl.glPushMatrix();		    	
    	gl.glTranslatef(openW, openH, 0);
    	mText.Draw(gl);
    	gl.glPopMatrix();
    	openW+=rightOpen;
    	
    	mText.SetString(gl, mContext.getString(R.string.right), Color.GREEN);    	
    	rightOpen = mText.GetWidth();
    	gl.glPushMatrix();		    	
    	gl.glTranslatef(openW, openH, 0);
    	mText.Draw(gl);
    	gl.glPopMatrix();
    	openW+=rightOpen*1.2f;
    	
    	mText.SetString(gl, mContext.getString(R.string.wrong), Color.RED);
    	rightOpen = mText.GetWidth();
    	gl.glPushMatrix();		    	
    	gl.glTranslatef(openW, openH, 0);
    	mText.Draw(gl);
    	gl.glPopMatrix();
    	openW+=rightOpen*1.2f;
    	
    	mText.SetTextSize(22);
    	mText.SetString(gl, mContext.getString(R.string.favorcount,mFavorCount), Color.RED);
    	gl.glPushMatrix();		    	
    	gl.glTranslatef(openW, openH, 0);
    	mText.Draw(gl);
    	gl.glPopMatrix();
    	mText.SetTextSize(22);
		
	}
	
	public int[] GetDaysInMonth(){
		int[] days = new int[TOTALDAY];
		
		// Labels start 28 days ago and cover TOTALDAY consecutive days
		long totalTime = 24*60*60*1000L*28;
		Calendar cal = Calendar.getInstance();
		// Index 28 is the current day and index 29 the following day; each step adds a fixed 24
		// hours.
		long time = cal.getTimeInMillis()-totalTime;
		cal.setTimeInMillis(time);
		for(int i=0;i<TOTALDAY;i++){
			cal.setTimeInMillis(time+24*60*60*1000L*i);
			days[i] = cal.get(Calendar.DAY_OF_MONTH);
		}
		
		return days;
	}
	
	public void SavePNG(int x, int y, int w, int h, String name, GL10 gl){
		
	}
	
	public Bitmap SavePixels(int x, int y, int w, int h, GL10 gl) {
		 int b[]=new int[w*h];
		 int bt[]=new int[w*h];
		 IntBuffer ib=IntBuffer.wrap(b);
		 ib.position(0);
		 // Reads w*h RGBA pixels; JTools.ColorFormat fills bt from b, and bt becomes the ARGB_8888
		 // bitmap.
		 gl.glReadPixels(x, y, w, h, gl.GL_RGBA, gl.GL_UNSIGNED_BYTE, ib);
		 JTools.ColorFormat(b, bt, w, h);
		 
		 Bitmap iBitmap = Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
		 return iBitmap;
	}
	
	public void SetWindow(int width,int height){
		mWidth = width;
		mHeight = height;
	}
	
	public void Release(){
	}	
	
	public String GetNumString(int num){
		// Pads single digits to two characters, so 7 gives "07".
		if(num<10)
			return "0"+num;
		return ""+num;		
	}
	
}
