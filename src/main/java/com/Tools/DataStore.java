/*
 * Wraps one private SharedPreferences file with typed getters and setters for the app's settings:
 * formula, speed, rotation angles, images, advert flag, score, dates, version and per-action
 * permissions. Every setter writes through one shared editor and commits at once. Each getter
 * supplies its own default when the key is absent. The ad-time pair keeps a rough day number that
 * moves forward by seven days per SetADtime call.
 */
package com.Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.Time;

import com.LorleRix.R;

public class DataStore {
	
	private  SharedPreferences mPreferences;
	/**
	 * Created once and reused; commit writes synchronously after each put.
	 */
	private	 SharedPreferences.Editor mEditor;
	
	public static final String SHARED_PREFERENCES = "com.LorleRix_preferences";
	public static final String FRONTGROUND = "frontground";
	public static final String BACKGROUND = "background";
	public static final String CHECKDATE = "checkdate";
	public static final String CURRENTVERSION = "currentversion";
	public static final String PRE_FUNC = "function";
	public static final String PRE_SPEED = "speed";
	public static final String PRE_ZROTATE = "zrotate";
	public static final String PRE_YROTATE = "yrotate";
	public static final String PRE_XROTATE = "xrotate";
	public static final String ADVERT = "advert";
	public static final String SCORE = "score";
	public static final String LASTDATE = "lastdate";
	public static final String AD_TIME = "adtime";
	
	/**
	 * When false, GetPermission reports every action as allowed.
	 */
	private boolean mEnableScore = true;
	
	public DataStore(Context context) {
		mPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();	
	}
	
	public void EnableScore(boolean enable){
		mEnableScore = enable;
	}
	
	public String GetFunction() {
		return mPreferences.getString(PRE_FUNC, "sin(x+r)");
	}
	
	public void SetFunction(String func) {
		mEditor.putString(PRE_FUNC, func);
		mEditor.commit();
	}
	
	public float GetSpeed() {
		return mPreferences.getFloat(PRE_SPEED, 0.1f);
	}
	
	public void SetSpeed(float speed) {
		mEditor.putFloat(PRE_SPEED, speed);
		mEditor.commit();
	}
	
	public float GetXRotate() {
		return mPreferences.getFloat(PRE_XROTATE, 0);
	}
	
	public void SetXRotate(float x) {
		mEditor.putFloat(PRE_XROTATE, x);
		mEditor.commit();
	}

	public float GetYRotate() {
		return mPreferences.getFloat(PRE_YROTATE, 0);
	}
	
	public void SetYRotate(float y) {
		mEditor.putFloat(PRE_YROTATE, y);
		mEditor.commit();
	}
	
	public float GetZRotate() {
		return mPreferences.getFloat(PRE_ZROTATE, 0);
	}
	
	public void SetZRotate(float z) {
		mEditor.putFloat(PRE_ZROTATE, z);
		mEditor.commit();
	}
	
	public String GetBackground() {
		// The default is a drawable resource id kept as decimal text, the same form the setter
		// stores.
		return mPreferences.getString(BACKGROUND, R.drawable.bg4+"");
	}
	
	public void SetBackground(String index) {
		mEditor.putString(BACKGROUND, index);
		mEditor.commit();
	}
	
	public String GetFrontground() {
		return mPreferences.getString(FRONTGROUND, R.drawable.front+"");
	}
	
	public void SetFrontground(String index) {
		mEditor.putString(FRONTGROUND, index);
		mEditor.commit();
	}
	
	public boolean GetAdvert() {
		return mPreferences.getBoolean(ADVERT, true);
	}
	
	public void SetAdvert(boolean isAdvert) {
		mEditor.putBoolean(ADVERT, isAdvert);
		mEditor.commit();
	}
	
	public int GetScore() {
		// Starts at 60 until a score is first saved.
		return mPreferences.getInt(SCORE, 60);
	}
	
	public void SetScore(int score) {
		mEditor.putInt(SCORE, score);
		mEditor.commit();
	}
	
	public long GetADtime() {
		long adtime = mPreferences.getLong(AD_TIME, 0);
		// A stored 0 counts as unset and triggers the initialization below.
		if(adtime == 0) {
			Time time = new Time("GMT+8");
			time.setToNow();
			// Day number is year*365 plus day of year, ignoring leap days, plus 7; it is stored so
			// later calls reuse it.
			adtime = time.year*365 + time.yearDay + 7;
			mEditor.putLong(AD_TIME, adtime);
			mEditor.commit();
		}
		return adtime;
	}
	
	public void SetADtime() {
		Time time = new Time("GMT+8");
		time.setToNow();
		int datetime = time.year*365 + time.yearDay + 7;
		
		// Adds seven days to the stored value, but resets to today's number plus 7 when the result
		// lies more than 30 away: with datetime 1005, a stored 1000 gives 1007 and is kept, while
		// a stored 900 gives 907 and becomes 1005.
		long adtime = GetADtime()+7;
		adtime = Math.abs(adtime-datetime) > 30 ? datetime : adtime;
		mEditor.putLong(AD_TIME, adtime);
		mEditor.commit();
	}
	
	public int GetLastDate() {
		return mPreferences.getInt(LASTDATE, 0);
	}
	
	public void SetLastDate(int date) {
		mEditor.putInt(LASTDATE, date);
		mEditor.commit();
	}
	
	public int GetCheckDate() {
		return mPreferences.getInt(CHECKDATE, 0);
	}
	
	public void SetCheckDate(int date) {
		mEditor.putInt(CHECKDATE, date);
		mEditor.commit();
	}
	
	public boolean GetPermission(String action, boolean pre) {
		// Action names serve directly as keys; pre is the result for an action never set.
		return (!mEnableScore) ? true : mPreferences.getBoolean(action, pre);
	}
	
	public void SetPermission(String action, boolean isAllow) {
		mEditor.putBoolean(action, isAllow);
		mEditor.commit();
	}

	public int GetCurrentVersion() {
		return mPreferences.getInt(CURRENTVERSION, 0);
	}
	
	public void SetCurrentVersion(int version) {
		mEditor.putInt(CURRENTVERSION, version);
		mEditor.commit();
	}
}
