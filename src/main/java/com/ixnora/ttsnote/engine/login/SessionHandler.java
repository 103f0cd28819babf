package com.ixnora.ttsnote.engine.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Handles the user session
 * 
 */
public class SessionHandler {

	private static final String KEY_USERNAME = "username";
	private static final String KEY_FULL_NAME = "full_name";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_LOGIN_TYPE = "login_type";
	private static final String KEY_EXPIRES = "expires";
	private static final String KEY_EMPTY = "";

	private static final String PREF_NAME = "UserSession";

	/**
	 * One editor is created per instance and reused by every write. Each write is committed
	 * synchronously.
	 */
	private final SharedPreferences mPreferences;

	private final SharedPreferences.Editor mEditor;

	private final Context mContext;

	/**
	 * Constructor to the class
	 * 
	 * @param context
	 *            The context from which the class is called
	 */
	public SessionHandler(Context context) {
		mContext = context;
		mPreferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		mEditor = mPreferences.edit();
	}

	/**
	 * Stores the user details in the session.
	 * 
	 * @param email
	 *            User's email address
	 * @param fullName
	 *            User's full name
	 * @param login_type
	 *            User's login_type
	 */
	public void loginUser(String email, String fullName, int login_type) {
		mEditor.putString(KEY_EMAIL, email);
		mEditor.putString(KEY_FULL_NAME, fullName);
		mEditor.putInt(KEY_LOGIN_TYPE, login_type);

		// 604800 seconds is 7 days. 604800 * 1000 = 604,800,000 fits in an int, so the session
		// expires 7 days after this call.
		long expiresInMilliSeconds = System.currentTimeMillis() + (604800 * 1000);
		Date expires = new Date(expiresInMilliSeconds);
		mEditor.putLong(KEY_EXPIRES, expires.getTime());

		// commit is synchronous, so an isLoggedIn call right afterwards already sees the new
		// expiry.
		mEditor.commit();
	}

	/**
	 * Checks whether the user is logged in or not
	 * 
	 * @return true if the user is logged in. false if false
	 */
	public boolean isLoggedIn() {
		Date currentDate = new Date();
		long millis = mPreferences.getLong(KEY_EXPIRES, 0);

		// 0 means no session was ever stored, or logoutUser has cleared it.
		if (millis == 0) {
			return false;
		}

		Date expiryDate = new Date(millis);

		// The user counts as logged out from the expiry instant onward.
		return currentDate.before(expiryDate);
	}

	/**
	 * Returns the details of the user
	 * 
	 * @return the User containing the details of the user, or null if not logged in
	 */
	public User getUserDetails() {
		if (!isLoggedIn()) {
			return null;
		}

		User user = new User();
		user.setUsername(mPreferences.getString(KEY_EMAIL, KEY_EMPTY));
		user.setFullName(mPreferences.getString(KEY_FULL_NAME, KEY_EMPTY));
		user.setSessionExpiryDate(new Date(mPreferences.getLong(KEY_EXPIRES, 0)));
		user.setLoginType(mPreferences.getInt(KEY_LOGIN_TYPE, 0));

		return user;
	}

	public int getLoginType() {
		return mPreferences.getInt(KEY_LOGIN_TYPE, 0);
	}

	/**
	 * Clears the user session
	 */
	public void logoutUser(Activity a) {
		// The login type must be read before clear() removes it. QQ logout goes through
		// LoginManager, which needs Init to have run.
		int loginType = getLoginType();
		mEditor.clear();
		mEditor.commit();

		if (loginType == 1) {
			LoginManager.LogoutQQ(a);
		}
	}
}
