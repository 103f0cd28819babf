/*
 * Stores the app's settings and progress counters in a private SharedPreferences file named
 * "SettingXML". Each setter puts one value through a single shared editor and commits at once.
 * Each getter reads with a hard-coded default, so a key that was never written returns that
 * default. The constructor opens the file, creates the editor once and builds a BroadcastManager,
 * which only SetRecallType uses. The class also offers GetPermission/SetPermission for
 * caller-supplied keys, and ConvertSpeed, which turns a speed index into a label.
 */
package com.sp.ispeecher;

import android.content.Context;
import android.content.SharedPreferences;

import com.sp.ispeecher.Tools.BroadcastManager;
import com.sp.ispeecher.Tools.FileBrowse;

public class DataStore {
	public static final int DATAMODE_FAVOR = 1;
	public static final int DATAMODE_DICT = 2;

	/**
	 * The string constants here are preference key names. Changing a string's value leaves any
	 * stored value under the old name, so the matching getter falls back to its default.
	 */
	public static final String SELECTED_PLAY = "selected_play";
	
	public static final String FAVORSELECTED = "favorselected";
	public static final String FAVORMODE = "favormode";
	public static final String WORDSELECTED = "wordselected";

	public static final String FAVORSORTTYPE = "favorsorttype";

	public static final String SHOWTRANS = "showtrans";

	public static final String SORTLIST = "sortlist";

	public static final String SCORE = "score";
	public static final String LASTDATE = "lastdate";

	public static final String LASTSPENDDATE = "lastspenddate";

	public static final String CHECKDATE = "checkdate";

	public static final String CURRENTVERSION = "currentversion";

	/**
	 * The stored key string is "firstrecallday", not "firstday". The setter that writes it is
	 * SetFirstRecallDay, while the getter is GetFirstDay.
	 */
	public static final String FIRSTDAY = "firstrecallday";

	public static final String DAYRECALLCOUNT = "dayrecallcount";
	
	public static final String INITED = "inited";
	
	public static final String ENABLENOTIFY = "enablenotify";

	public static final String ENABLEEPILOG = "enableepilog";

	public static final String TOTALADDED = "totaladded";
	
	public static final String AUTOPLAY = "autoplay";

	/**
	 * Keys are case-sensitive, so the mixed-case constant name does not matter, but the lowercase
	 * string "newrecalldate" must stay unchanged for existing values to be found.
	 */
	public static final String NEWRECALLDate = "newrecalldate";

	public static final String VERNIER = "vernier";

	public static final String RECALLTYPE = "recalltype";
	
	public static final String RECALLCORRECT = "recallcorrect";
	
	public static final String RECALLWRONG = "recallwrong";
	
	public static final String REMAINDAY = "remainday";

	public static final String LASTRECALLOVER = "lastrecallover";

	public static final String CALL_INTERUPT = "call_interupt";
	
	public static final String SELECTITEM = "selectitem";

	public static final String MINIADVERTENABLE = "miniadvertenable";
	public static final String MINIADVERTUNLOCK = "miniadvertunlock";
	
	public static final String RECALLCOUNT = "recallcount";

	public static final String ADVERTENABLE = "advertenable";

	public static final String STORAGE = "storage";
	
	public static final String SHOWGRAPHICS = "showgraphics";

	/**
	 * This is not a key but the value GetDictionary returns when nothing has been stored under
	 * DICTIONARY.
	 */
	public static final String DEFAULTDICT = "stardict";

	public static final String DICTIONARY = "dictionary";
	
	public static final String TICKTIME = "ticktime";

	public static final String GETAUDIOFILE = "getaudiofile";

	public static final String PLAYINTERVAL = "playinterval";

	public static final String PLAY_REPEAT = "play_repeat";
	
	public static final String LIST_MODE = "listmode";

	public static final String AUTO_DOWNLOAD = "auto_download";

	public static final String WIFI_ONLY = "wifi_only";
	/**
	 * Unlike the other keys, this one is stored in uppercase. Since keys are case-sensitive,
	 * "voice_count" would be a different entry.
	 */
	public static final String VOICE_COUNT = "VOICE_COUNT";
	/**
	 * The dictionary server as host or host:port (NetManager); unset means the built-in address.
	 */
	public static final String NETADDR = "netaddr";
	/**
	 * These keys are private, so their values can only be read or written through this class's
	 * accessors, or by a caller passing the same literal string to GetPermission/SetPermission.
	 */
	private final String RANDOM = "random";
	private final String SPEED = "speed";
	private final String PITCH = "pitch";
	private final String SPELL = "spell";
	private final String SELITEM = "selitem";
	private final String PLAYSTATE = "playstate";
	private final String TRANSLATE = "translate";
	
	private SharedPreferences mSettings = null;
	/**
	 * A single editor is created in the constructor and reused by every setter. Each put is
	 * followed by commit, so no setter relies on another to flush its change.
	 */
	private SharedPreferences.Editor mEditor = null;
	/**
	 * This field is public and set once by the constructor; both the preferences and the
	 * BroadcastManager are built from it.
	 */
	public Context mContext = null;

	private BroadcastManager mBroadcast;

	/**
	 * The preferences, the editor and the broadcaster are all created here, so every accessor
	 * depends on this constructor having run with a usable Context.
	 */
	public DataStore(Context c) {
		mContext = c;
		mSettings = mContext.getSharedPreferences("SettingXML",
				Context.MODE_PRIVATE);
		mEditor = mSettings.edit();

		mBroadcast = new BroadcastManager(mContext);
	}

	public boolean getFavorMode() {
		return mSettings.getBoolean(FAVORMODE, false);
	}

	public void setFavorMode(boolean favorMode) {
		mEditor.putBoolean(FAVORMODE, favorMode);
		// commit writes to disk synchronously on the calling thread and returns a success flag.
		// That flag is discarded here and in every other setter, so a failed write goes
		// unreported.
		mEditor.commit();
	}

	public int getFavorSelected() {
		return mSettings.getInt(FAVORSELECTED, 0);
	}

	public void setFavorSelected(int selected) {
		mEditor.putInt(FAVORSELECTED, selected);
		mEditor.commit();
	}

	public int getWordSelected() {
		return mSettings.getInt(WORDSELECTED, 0);
	}

	public void setWordSelected(int selected) {
		mEditor.putInt(WORDSELECTED, selected);
		mEditor.commit();
	}

	public int getFavorSortType() {
		return mSettings.getInt(FAVORSORTTYPE, 0);
	}

	public void setFavorSortType(int sortType) {
		mEditor.putInt(FAVORSORTTYPE, sortType);
		mEditor.commit();
	}

	public boolean getShowTrans() {
		// Translations are shown by default: this returns true until setShowTrans(false) is
		// stored.
		return mSettings.getBoolean(SHOWTRANS, true);
	}

	public void setShowTrans(boolean showTrans) {
		mEditor.putBoolean(SHOWTRANS, showTrans);
		mEditor.commit();
	}

	public int getSpeed() {
		// The default of 1 corresponds to "normal" when passed through ConvertSpeed.
		return mSettings.getInt(SPEED, 1);
	}

	public void setSpeed(int speed) {
		mEditor.putInt(SPEED, speed);
		mEditor.commit();
	}

	public void setSelItem(int selItem) {
		mEditor.putInt(SELITEM, selItem);
		mEditor.commit();
	}

	public int getSelItem() {
		return mSettings.getInt(SELITEM, 0);
	}

	/**
	 * Play state defaults to false, so a fresh install reads as not playing until this is called
	 * with true.
	 */
	public void SetPlayState(boolean playstate) {
		mEditor.putBoolean(PLAYSTATE, playstate);
		mEditor.commit();
	}

	public boolean GetPlayState() {
		return mSettings.getBoolean(PLAYSTATE, false);
	}

	public void SetCallInterupt(boolean enable) {
		mEditor.putBoolean(CALL_INTERUPT, enable);
		mEditor.commit();
	}

	public boolean GetCallInterupt() {
		return mSettings.getBoolean(CALL_INTERUPT, false);
	}

	public void setSortList(String sortList) {
		mEditor.putString(SORTLIST, sortList);
		mEditor.commit();
	}

	public String getSortList() {
		// An unset sort list returns the literal "0101AC", and callers receive that string
		// unchanged.
		return mSettings.getString(SORTLIST, "0101AC");
	}

	public String getPitch() {
		// The pitch is stored and returned as a string, with "Mary" as the default.
		return mSettings.getString(PITCH, "Mary");
	}

	public void setPitch(String pitch) {
		mEditor.putString(PITCH, pitch);
		mEditor.commit();
	}

	public boolean getRandom() {
		return mSettings.getBoolean(RANDOM, false);
	}

	public void setRandom(boolean random) {
		mEditor.putBoolean(RANDOM, random);
		mEditor.commit();
	}

	public int GetScore() {
		// An unset score reads as 30, not 0.
		return mSettings.getInt(SCORE, 30);
	}

	public void SetScore(int score) {
		mEditor.putInt(SCORE, score);
		mEditor.commit();
	}

	/**
	 * All the date values in this class are stored as ints with a default of 0, so 0 means "never
	 * set" for a caller checking freshness.
	 */
	public int GetLastDate() {
		return mSettings.getInt(LASTDATE, 0);
	}

	public void SetLastDate(int date) {
		mEditor.putInt(LASTDATE, date);
		mEditor.commit();
	}

	public int GetLastSpendDate() {
		return mSettings.getInt(LASTSPENDDATE, 0);
	}

	public void SetLastSpendDate(int lastSpendDate) {
		mEditor.putInt(LASTSPENDDATE, lastSpendDate);
		mEditor.commit();
	}

	public int GetCheckDate() {
		return mSettings.getInt(CHECKDATE, 0);
	}

	public void SetCheckDate(int checkDate) {
		mEditor.putInt(CHECKDATE, checkDate);
		mEditor.commit();
	}

	public int GetCurrentVersion() {
		return mSettings.getInt(CURRENTVERSION, 0);
	}

	public void SetCurrentVersion(int version) {
		mEditor.putInt(CURRENTVERSION, version);
		mEditor.commit();
	}

	public int GetFirstDay() {
		return mSettings.getInt(FIRSTDAY, 0);
	}

	public void SetFirstRecallDay(int firstDay) {
		mEditor.putInt(FIRSTDAY, firstDay);
		mEditor.commit();
	}

	public int GetDayRecallCount() {
		// The daily recall count defaults to 30 when unset.
		return mSettings.getInt(DAYRECALLCOUNT, 30);
	}

	public void SetDayRecallCount(int dayCount) {
		mEditor.putInt(DAYRECALLCOUNT, dayCount);
		mEditor.commit();
	}

	public int GetNewRecallDate() {
		return mSettings.getInt(NEWRECALLDate, 0);
	}

	public void SetNewRecallDate(int newRecallDate) {
		mEditor.putInt(NEWRECALLDate, newRecallDate);
		mEditor.commit();
	}

	public int GetVernier() {
		return mSettings.getInt(VERNIER, 0);
	}

	public void SetVernier(int vernier) {
		mEditor.putInt(VERNIER, vernier);
		mEditor.commit();
	}

	/**
	 * Stored as an int, not a boolean. The default of 0 is what callers see before SetInited is
	 * ever called.
	 */
	public int GetInited() {
		return mSettings.getInt(INITED, 0);
	}

	public void SetInited(int inited) {
		mEditor.putInt(INITED, inited);
		mEditor.commit();
	}

	public boolean GetNotifyEnabled() {
		return mSettings.getBoolean(ENABLENOTIFY, true);
	}

	public void SetNotifyEnable(boolean enable) {
		mEditor.putBoolean(ENABLENOTIFY, enable);
		mEditor.commit();
	}

	public boolean GetEpilogEnabled() {
		return mSettings.getBoolean(ENABLEEPILOG, true);
	}

	public void SetEpilogEnable(boolean enable) {
		mEditor.putBoolean(ENABLEEPILOG, enable);
		mEditor.commit();
	}

	public int GetTotalAdded() {
		return mSettings.getInt(TOTALADDED, 0);
	}

	public void SetTotalAdded(int totalAdded) {
		mEditor.putInt(TOTALADDED, totalAdded);
		mEditor.commit();
	}

	public boolean GetAutoPlayEnabled() {
		return mSettings.getBoolean(AUTOPLAY, true);
	}

	public void SetAutoPlayEnable(boolean enable) {
		mEditor.putBoolean(AUTOPLAY, enable);
		mEditor.commit();
	}
	
	public int GetRecallType() {
		return mSettings.getInt(RECALLTYPE, 0);
	}

	public void SetRecallType(int recalltype) {
		mEditor.putInt(RECALLTYPE, recalltype);
		mEditor.commit();
		// The broadcast is sent only after commit has returned, so a receiver that reads
		// GetRecallType sees the new value.
		mBroadcast.SetRecallType();
	}
	
	public int GetRecallCorrect() {
		return mSettings.getInt(RECALLCORRECT, 0);
	}
	
	public void SetRecallCorrect(int recallCorrect) {
		mEditor.putInt(RECALLCORRECT, recallCorrect);
		mEditor.commit();
	}
	
	public int GetRecallWrong() {
		return mSettings.getInt(RECALLWRONG, 0);
	}
	
	public void SetRecallWrong(int recallWrong) {
		mEditor.putInt(RECALLWRONG, recallWrong);
		mEditor.commit();
	}

	/**
	 * The getter is spelled GetReminDays, but it reads the same REMAINDAY key that SetRemainDays
	 * writes.
	 */
	public int GetReminDays() {
		return mSettings.getInt(REMAINDAY, 0);
	}
	
	public void SetRemainDays(int remainDays) {
		mEditor.putInt(REMAINDAY, remainDays);
		mEditor.commit();
	}

	public boolean GetMiniAdvertEnabled() {
		return mSettings.getBoolean(MINIADVERTENABLE, false);
	}
	
	public void SetMiniAdvertEnable(boolean miniadvertEnable) {
		mEditor.putBoolean(MINIADVERTENABLE, miniadvertEnable);
		mEditor.commit();
	}

	public boolean GetMiniAdvertUnlock() {
		// The mini-advert unlock flag defaults to false, while the main advert flag below defaults
		// to true.
		return mSettings.getBoolean(MINIADVERTUNLOCK, false);
	}
	
	public void SetMiniAdvertUnlock(boolean unlock) {
		mEditor.putBoolean(MINIADVERTUNLOCK, unlock);
		mEditor.commit();
	}

	public boolean GetAdvertEnabled() {
		return mSettings.getBoolean(ADVERTENABLE, true);
	}

	public void SetAdvertEnable(boolean advertEnable) {
		mEditor.putBoolean(ADVERTENABLE, advertEnable);
		mEditor.commit();
	}

	public boolean GetGraphicsEnabled() {
		return mSettings.getBoolean(SHOWGRAPHICS, true);
	}

	public void SetGraphicsEnable(boolean graphicsEnable) {
		mEditor.putBoolean(SHOWGRAPHICS, graphicsEnable);
		mEditor.commit();
	}

	public void SetStorage(String storage) {
		mEditor.putString(STORAGE, storage);
		mEditor.commit();
	}

	public String GetStorage() {
		// When no storage path has been saved, this returns FileBrowse.SD_ROOT.
		return mSettings.getString(STORAGE, FileBrowse.SD_ROOT);
	}

	/**
	 * The caller's string is used directly as the preference key, in the same namespace as every
	 * other key here. A name equal to a boolean key such as "autoplay" would therefore read or
	 * overwrite that setting. Unset names return false.
	 */
	public boolean GetPermission(String strings) {
		return mSettings.getBoolean(strings, false);
	}

	public void SetPermission(String strings, boolean grant) {
		mEditor.putBoolean(strings, grant);
		mEditor.commit();
	}

	public void SetDictionary(String dictionary) {
		mEditor.putString(DICTIONARY, dictionary);
		mEditor.commit();
	}

	public String GetDictionary() {
		// Falls back to DEFAULTDICT, so an unset dictionary reads as "stardict".
		return mSettings.getString(DICTIONARY, DEFAULTDICT);
	}

	public void SetTickTime(int tickTime) {
		mEditor.putInt(TICKTIME, tickTime);
		mEditor.commit();
	}

	public int GetTickTime() {
		return mSettings.getInt(TICKTIME, 0);
	}

	/**
	 * The name is spelled SetDownalodAudio, but it writes the same GETAUDIOFILE key that
	 * GetDownloadAudio reads, and that key defaults to true.
	 */
	public void SetDownalodAudio(boolean auto) {
		mEditor.putBoolean(GETAUDIOFILE, auto);
		mEditor.commit();
	}

	public boolean GetDownloadAudio() {
		return mSettings.getBoolean(GETAUDIOFILE, true);
	}

	public void SetPlayInterval(int interval) {
		mEditor.putInt(PLAYINTERVAL, interval);
		mEditor.commit();
	}

	public int GetPlayInterval() {
		// An unset interval reads as 30. Its unit is not defined in this class.
		return mSettings.getInt(PLAYINTERVAL, 30);
	}

	public void SetPlayRepeat(boolean playRepeat) {
		mEditor.putBoolean(PLAY_REPEAT, playRepeat);
		mEditor.commit();
	}

	public boolean GetPlayRepeat() {
		return mSettings.getBoolean(PLAY_REPEAT, true);
	}

	public void SetListMode(boolean enable) {
		mEditor.putBoolean(LIST_MODE, enable);
		mEditor.commit();
	}

	public boolean GetListMode() {
		return mSettings.getBoolean(LIST_MODE, false);
	}

	public void SetSelectedPlay(boolean enable) {
		mEditor.putBoolean(SELECTED_PLAY, enable);
		mEditor.commit();
	}

	public boolean GetSelectedPlay() {
		// Selected play defaults to true, unlike list mode above, which defaults to false.
		return mSettings.getBoolean(SELECTED_PLAY, true);
	}

	public void SetAutoDownload(boolean enable) {
		mEditor.putBoolean(AUTO_DOWNLOAD, enable);
		mEditor.commit();
	}

	public boolean GetAutoDownload() {
		return mSettings.getBoolean(AUTO_DOWNLOAD, false);
	}

	public void SetWifiOnly(boolean enable) {
		mEditor.putBoolean(WIFI_ONLY, enable);
		mEditor.commit();
	}

	public boolean GetWifiOnly() {
		// Wi-Fi-only defaults to true, so a fresh install restricts network use until
		// SetWifiOnly(false) is stored.
		return mSettings.getBoolean(WIFI_ONLY, true);
	}

	public void SetVoiceCount(int count) {
		mEditor.putInt(VOICE_COUNT, count);
		mEditor.commit();
	}

	public int GetVoiceCount() {
		// The voice count defaults to 0 when nothing has been stored under "VOICE_COUNT".
		return mSettings.getInt(VOICE_COUNT, 0);
	}

	public void SetNetAddr(String address) {
		mEditor.putString(NETADDR, address);
		mEditor.commit();
	}

	public String GetNetAddr() {
		// Returns null when unset. Per the key's documentation, null means the built-in server
		// address should be used.
		return mSettings.getString(NETADDR, null);
	}
	
	/**
	 * Maps 0, 1 and 2 to "slow", "normal" and "fast". Any other value falls through the switch and
	 * returns null; for example, ConvertSpeed(3) gives null. The method does not read the stored
	 * speed, so callers pass getSpeed() themselves.
	 */
	public String ConvertSpeed(int v) {
		switch (v) {
		case 0:
			return "slow";
		case 1:
			return "normal";
		case 2:
			return "fast";
		}
		return null;

	}

}
