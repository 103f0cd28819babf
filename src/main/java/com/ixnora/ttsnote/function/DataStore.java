/*
 * Reads and writes app settings in one private SharedPreferences file: the function, speed,
 * rotation angles, background and foreground ids, advert flag, score, several stored day numbers
 * and per-item permissions. Each getter supplies a default when its key is absent. Each setter
 * commits at once through one Editor kept for the life of the object. The advert day is stored as
 * a rough day count, year times 365 plus day of year, and moves forward in seven-day steps.
 */
package com.ixnora.ttsnote.function;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

public class DataStore {
	
	public static final String SHARED_PREFERENCES = "com.LorleRix_preferences";
	
	public static final String PRE_FUNC 	   = "function";
	public static final String PRE_SPEED 	   = "speed";
	public static final String PRE_XROTATE     = "xrotate";
	public static final String PRE_YROTATE     = "yrotate";
	public static final String PRE_ZROTATE     = "zrotate";
	
	public static final String BACKGROUND 	   = "background";
	public static final String FRONTGROUND	   = "frontground";
	
	public static final String ADVERT		   = "advert";
	public static final String SCORE		   = "score";
	public static final String LASTDATE 	   = "lastdate";
	
	public static final String CURRENTVERSION  = "currentversion";
	
	public static final String AD_TIME		   = "adtime";
	public static final String CHECKDATE	   = "checkdate";
	
	private final SharedPreferences mPreferences;
	private final SharedPreferences.Editor mEditor;
	
	/**
	 * When false, GetPermission reports every item as granted, whatever is stored.
	 */
	private boolean	mEnableScore  = true;
	
	public DataStore(Context context) {
		mPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// One Editor is reused, and since every setter commits straight away, no edit is left
		// pending between calls.
		mEditor = mPreferences.edit();
	}
	public void EnableScore( boolean enable )
	{
		mEnableScore = enable;
	}
	public String GetFunction() {
		return mPreferences.getString(PRE_FUNC, "sin(x+r)");
	}
	public void SetFunction( String funcStr) {
		mEditor.putString(PRE_FUNC, funcStr);
		mEditor.commit();
	}
	public float GetSpeed() {
		return mPreferences.getFloat(PRE_SPEED, 0.1f);
	}
	public void SetSpeed( float speed ) {
		mEditor.putFloat(PRE_SPEED, speed);
		mEditor.commit();
	}
	public float GetXRotate() {
		return mPreferences.getFloat(PRE_XROTATE, 0.0f);
	}
	public void SetXRotate( float xrotate ) {
		mEditor.putFloat(PRE_XROTATE, xrotate);
		mEditor.commit();
	}
	public float GetYRotate() {
		return mPreferences.getFloat(PRE_YROTATE, 0.0f);
	}
	public void SetYRotate( float yrotate ) {
		mEditor.putFloat(PRE_YROTATE, yrotate);
		mEditor.commit();
	}
	public float GetZRotate() {
		return mPreferences.getFloat(PRE_ZROTATE, 0.0f);
	}
	public void SetZRotate( float zrotate ) {
		mEditor.putFloat(PRE_ZROTATE, zrotate);
		mEditor.commit();
	}
	public String GetBackground() {
		// Ids are kept as decimal strings, so callers must parse them.
		return mPreferences.getString(BACKGROUND, "2131230823");
	}
	public void SetBackground( String backid )
	{
		mEditor.putString(BACKGROUND, backid);
		mEditor.commit();
	}
	public String GetFrontground() {
		return mPreferences.getString(FRONTGROUND, "2131230909");
	}
	public void SetFrontground( String backid )
	{
		mEditor.putString(FRONTGROUND, backid);
		mEditor.commit();
	}
	public boolean GetAdvert() {
		return mPreferences.getBoolean(ADVERT, true);
	}
	public void SetAdvert( boolean id )
	{
		mEditor.putBoolean(ADVERT, id);
		mEditor.commit();
	}
	public int GetScore() {
		return mPreferences.getInt(SCORE, 60);
	}
	public void SetScore( int id )	{
		mEditor.putInt(SCORE, id);
		mEditor.commit();
	}
	public long GetADtime()
	{
		// Zero means no day has been stored yet, so one is computed and saved.
		long id = mPreferences.getLong(AD_TIME, 0);
		//if not inited
		if (id == 0)
		{
			Time time = new Time("GMT+8");
			time.setToNow(); // 取得系统时间。
			// With year Y and zero-based day of year D, the stored value is Y*365+D+7, seven days
			// past today's count.
			id = time.year * 365 + time.yearDay + 7;
			mEditor.putLong(AD_TIME, id);
			mEditor.commit();
		}
		return id;
	}
	public void SetADtime()
	{
		Time time = new Time("GMT+8");
		time.setToNow(); // 取得系统时间。
		int temp = time.year * 365 + time.yearDay + 7;
		// Moves the stored day seven days on, but restarts at today's value if the result is more
		// than 30 away. Let N be today's Y*365+D+7: a stored N gives N+7 (a gap of 7, so it is
		// kept), while a stored N+30 gives N+37 (a gap of 37, so it is reset to N).
		long id = GetADtime()+7;
		if(Math.abs(id-temp) > 30)
			id = temp;
		mEditor.putLong(AD_TIME, id);
		mEditor.commit();
	}
	public int GetLastDate()
	{
		return mPreferences.getInt(LASTDATE, 0);
	}
	public void SetLastDate( int date )
	{
		mEditor.putInt(LASTDATE, date);
		mEditor.commit();
	}
	public int GetCheckDate()
	{
		return mPreferences.getInt(CHECKDATE, 0);
	}
	public void SetCheckDate( int date )
	{
		mEditor.putInt(CHECKDATE, date);
		mEditor.commit();
	}
	public boolean GetPermission(String item, boolean defaultValue){
		if (!mEnableScore)
			return true;
		// Otherwise returns the stored flag, or defaultValue when the item has never been set.
		return mPreferences.getBoolean(item, defaultValue);
	}
	public void SetPermission(String item, boolean permission){
		mEditor.putBoolean(item, permission);
		mEditor.commit();
	}
	public int GetCurrentVersion()
	{
		return mPreferences.getInt(CURRENTVERSION, 0);
	}
	public void SetCurrentVersion( int number )
	{
		mEditor.putInt(CURRENTVERSION, number);
		mEditor.commit();
	}
}
