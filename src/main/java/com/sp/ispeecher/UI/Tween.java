package com.sp.ispeecher.UI;

public class Tween {
	// Update method used by the animation
	private int mTweenType = 0;
	// Current time step
	private int mCurTime = 0;
	// Animation distance
	private int mDistance = 0;
	// Animation duration
	private int mDuration = 0;
	
	// Animation complete flag
	private boolean mComplete = false;
	
	// Tween mode definitions
	public static final int TWEEN_CIRCULAR = 0;
	
	// Returns whether the animation is complete
	public boolean IsComplete()
	{
		return mComplete;
	}
	
	// Resets the animation parameters
	public void SetParams( int TweenType, int duration , int cur, int distance )
	{
		// Clears the completion flag so the object can be reused.
		mComplete = false;
		mTweenType = TweenType;
		mDuration = duration;
		mCurTime = cur;
		mDistance = distance;		
	}
	
	/**
	 * Quarter-circle ease-out: the result is 0 at cur = 0 and dis at cur = dur. For dur = 10, dis
	 * = 100, cur = 5 it gives 100·√0.75 ≈ 86.6. Past dur the root's argument turns negative and
	 * the result is NaN.
	 */
	public double Process()
	{
		float cur = mCurTime;
		float dur = mDuration;
		float dis = mDistance;
		// The flag is set before the increment, so the call that returns the full distance is also
		// the first to report complete.
		if( mCurTime >= mDuration ) mComplete = true;
		mCurTime ++;
		switch( mTweenType )
		{
			case TWEEN_CIRCULAR:
				//y = height * sqrt( 1 - ( x/width - 1 ) ( x/width - 1 ) )
				return dis * java.lang.Math.sqrt( 1 - (cur/dur-1) * (cur/dur-1) );
			default:
				return 0;				
		}
	}
	
	public Tween()
	{
		mComplete = false;
	}
}
