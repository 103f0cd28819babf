/*
 * Stores the app's settings as strings in one private preferences file and turns them into typed
 * values. Each getter reads the full map and parses one key, falling back to a coded default where
 * there is one, and each setter changes one key and commits through save. One shared instance,
 * built from the first context given to getInstance, serves both instance and static callers, so
 * static helpers and synchronized instance methods contend on the same monitor. A balance is kept
 * as two counters, a total and a used amount, which CheckUsage, Consume, IncreaseTotal and
 * RewardTotal read and adjust; a separate running counter sits beside them. Some keys pack several
 * flags into one value, as characters of a string or bits of an integer, while a static payment
 * table and two static flags live only in memory.
 */
package com.ixnora.ttsnote.engine;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.tts.VoiceType;
import com.sp.ispeecher.Tools.FileBrowse;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Keeps every setting as a string in one private SharedPreferences file. Each setter re-reads the
 * whole map, changes one key and commits the whole map back, so keys it doesn't touch are
 * rewritten with the values just read. Setters hold this instance's lock while they do, so a
 * setter on another thread (the scan, the reward timer) cannot write back a key that another
 * setter changed in between.
 */
public class PrefsHelper {
    private final String preferencefile = "sharedpreferences";
    private static PrefsHelper instance;
    private final Context context;

    /**
     * Keys under which values are stored in the preference file. The string, not the constant
     * name, is what is on disk, so changing a string leaves values saved under the old one
     * unreachable through the constant. These fields are public and non-final, so any code can
     * reassign them.
     */
    public static String PREF_PLAYSORT = "pref_playsort";
    public static String PREF_DEFAULTANCHOR = "pref_defaultanchor";
    public static String PREF_VERSIONCODE = "pref_versioncode";
    public static String PREF_LOGIN_TIMES = "pref_login_times";
    public static String PREF_INTERVAL = "pref_interval";
    public static String PREF_NOTE_LISTPOSITION = "pref_note_listposition";
    public static String PREF_NOTE_FIRSTPOSITION = "pref_note_firstposition";
    public static String PREF_AUDIO_SPEED = "pref_audio_speed";
    public static String PREF_AUDIO_VOLUME = "pref_audio_volume";
    public static String PREF_AUDIO_PITCH = "pref_audio_pitch";
    public static String PREF_STOCK_LISTPOSITION = "pref_stock_listposition";
    public static String PREF_RECOGNIZE_POSITION = "pref_recognize_position";
    public static String PREF_RECOGNIZE_SETTINGS = "pref_recognize_settings";
    public static String PREF_RECOGNIZE_FOLDERS = "pref_recognize_FOLDERS";
    public static String PREF_RECOGNIZE_FIRSTPOSITION = "pref_reconize_firstposition";
    public static String PREF_LASTUSER = "pref_lastuser";
    public static String PREF_LASTEMAIL = "pref_lastemail";
    public static String PREF_REGCOGNIZE_LISTPOSITION = "pref_regconize_listposition";
    public static String PREF_WORD_LISTPOSITION = "pref_word_listposition";
    public static String PREF_WORD_FIRSTPOSITION = "pref_word_firstposition";
    public static String PREF_SUDOKU_ERROR = "pref_sudoku_error";
    public static String PREF_RUNNING_REWARD = "pref_running_reward";
    public static String PREF_REWARD = "pref_reward";
    public static String PREF_TOTALSTRING = "pref_totalstring";
    public static String PREF_USEDSTRING = "pref_usedstring";
    public static String PREF_WORKDAY = "pref_workday";
    public static String PREF_FUNC_LISTPOSITION = "pref_func_listposition";
    public static String PREF_FUNC_FIRSTPOSITION = "pref_func_firstposition";
    public static String PREF_RECORD_LISTPOSITION = "pref_record_listposition";
    public static String PREF_RECORD_FIRSTPOSITION = "pref_record_firstposition";
    public static String PREF_DARK_MODE = "pref_dark_mode";
    public static String PREF_AD_TIMES = "pref_ad_times";

    public static String PREF_EXPIRE = "pref_expire";
    public static String PREF_CREATION = "pref_creation";
    public static String PREF_PAYMENT = "pref_payment";
    public static String PREF_VIP = "pref_vip";
    public static String PREF_MINIVERSIONCODE = "pref_miniversioncode";
    public static String PREF_STATUS = "pref_status";
    /**
     * Values stored under PREF_STATUS; SetStatus and GetStatus pass them through unchanged.
     */
    public static String PREF_STATUS_NORMAL = "0";
    public static String PREF_STATUS_DISABLE_TRADE = "1";
    public static String PREF_STATUS_DEBUG_MODE = "2";
    public static String PREF_SHOW_STOCK = "pref_show_stock";
    public static String PREF_VIEWPAGEPOSITION = "pref_viewpageposition";
    public static String PREF_HEADPHONEMODE = "pref_headphonemode";

    public static String PREF_SHOWEDPERMISSION = "pref_showedpermission";
    public static String PREF_PERMISSIONS = "pref_permissions";
    public static String PREF_BOOL_SETTINGS = "pref_bool_settings";
    public static String PREF_LISTSETTINGS = "pref_listsettings";
    public static String PREF_AGREE_STATE = "pref_agree_state";
    public static String PREF_USERID = "pref_userid";
    public static String PREF_WORDS_CREATION = "pref_words_creation";
    public static String PREF_FUNCS_CREATION = "pref_funcs_creation";
    public static String PREF_RECORDS_CREATION = "pref_records_creation";
    public static String PREF_MONKEYMODE = "pref_monkeymode";
    public static String PREF_STOCK_ITEMS = "pref_stock_items";
    public static String PREF_FLOAT_RESIZE = "pref_float_resize";
    public static String PREF_FLOAT_PLAYAUDIO = "pref_float_playaudio";
    public static String PREF_FLOAT_TRANS = "pref_float_trans";

    /**
     * Price slots read by GetBuyNumber and overwritten in order by SetPayment. The table is
     * static, so a change applies process-wide and lasts until the process ends; it is never
     * saved.
     */
    private static final int[] mPayment = {10000, 21000, 53000, 107000, 216000, 545000, 1100000};

    /**
     * In-memory flags that reset to false whenever the process starts; neither is stored in the
     * preference file.
     */
    private static boolean mToastShowd = false;
    private static boolean TTADINIT = false;
    /**
     * Bit positions inside the integer stored under PREF_BOOL_SETTINGS, used with GetBoolSetting
     * and SetBoolSetting. Position 2 is the bit with value 4.
     */
    public static int BOOL_FLOAT_RESIZE = 0;
    public static int BOOL_FLOAT_PLAYAUDIO = 1;
    public static int BOOL_FLOAT_TRANS = 2;

    /**
     * Fixed answers not backed by any stored setting; the upload limits below are constants as
     * well.
     */
    public boolean GetLocalAudio() {
        return false;
    }

    public int GetWordsUploadLimit() {
        return 200;
    }

    public int GetFuncsUploadLimit() {
        return 200;
    }

    public int GetNotesUploadLimit() {
        return 50;
    }

    /**
     * A directly constructed instance has its own monitor, so its synchronized setters do not
     * serialize with the singleton's.
     */
    public PrefsHelper(Context context) {
        this.context = context;
    }

    /**
     * Uses the application context, so callers without a context still get the same instance as
     * those that pass one.
     */
    public synchronized static PrefsHelper getInstance() {
        return getInstance(TtsNoteApplication.APP_CONTEXT);
    }

    /**
     * Only the first call's context is kept; later calls return the existing instance and ignore
     * their argument. The method is static and synchronized, so two threads racing here cannot
     * create two instances.
     */
    public synchronized static PrefsHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PrefsHelper(context);
        }
        return instance;
    }

    /**
     * Writes every entry as a string and commits synchronously, returning whether the write
     * reached storage. It only puts keys and never removes them, so a key absent from the map
     * keeps its stored value.
     */
    public boolean save(Map<String, String> entries) {
        SharedPreferences shared_preferences = context.getSharedPreferences(preferencefile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = shared_preferences.edit();
        for (String key : entries.keySet()) {
            editor.putString(key, entries.get(key));
        }
        return editor.commit();
    }

    /**
     * 读取SharedPreferences
     */
    public Map<String, String> read() {
        Map<String, String> map = new HashMap<String, String>();
        SharedPreferences shared_preferences = context.getSharedPreferences(preferencefile, Context.MODE_PRIVATE);
        // The cast holds because every writer here stores strings through putString. A non-string
        // value under some key would surface as a ClassCastException where it is read as a String.
        Map<String, String> mm = (Map<String, String>) shared_preferences.getAll();//强制转化
        // Fills in monkey mode "0" in the returned map when it is absent. Because setters save the
        // whole map they read, the next setter call persists this default.
        if (mm.get(PREF_MONKEYMODE) == null) {
            mm.put(PREF_MONKEYMODE, "0");
        }
        return mm;
    }

    /**
     * Passes when used plus nAmount stays within total: with total 1000 and used 900, nAmount 100
     * passes and 101 fails. Both counters must already be stored, since Integer.valueOf(null)
     * throws NumberFormatException.
     */
    public boolean CheckUsage(int nAmount, boolean bTip) {

        Map<String, String> mSettings = read();
        int total_len = Integer.valueOf(mSettings.get(PREF_TOTALSTRING));
        int used_len = Integer.valueOf(mSettings.get(PREF_USEDSTRING));
        if (used_len + nAmount > total_len) {
            if(bTip) {
                CommonTools.showToast("剩余水滴不足,请点击广告获取水滴");
            }
            return false;
        } else
            return true;
    }

    /**
     * A missing or empty value counts as zero.
     */
    public int GetRunningReward() {

        Map<String, String> mSettings = read();
        String str_rr = mSettings.get(PREF_RUNNING_REWARD);
        if (str_rr == null || str_rr.length() == 0) {
            str_rr = "0";
        }

        return Integer.valueOf(str_rr);
    }

    public int GetActualRunningReward() {
        // Scales the counter by a random factor from 1.0 to 1.4. Counter 50 gives 50 * 0.2 = 10,
        // times 10..14 is 100..140, and dividing by 10 gives 10..14. The int cast happens before
        // the division, so counter 7 with factor 12 gives 16.8, which truncates to 16 and then
        // becomes 1.
        return (int) ((float)getInstance().GetRunningReward() * 0.2f * (10 + new Random().nextInt(5))) / 10;
    }

    /**
     * The read, parse and save happen under the instance lock, so two increments from different
     * threads each add one.
     */
    public synchronized void IncreaseRunningReward() {

        Map<String, String> mSettings = read();
        String str_rr = mSettings.get(PREF_RUNNING_REWARD);
        if (str_rr == null || str_rr.length() == 0) {
            str_rr = "0";
        }

        int runningReward = Integer.valueOf(str_rr);
        mSettings.put(PREF_RUNNING_REWARD, Integer.toString(runningReward + 1));
        save(mSettings);
    }

    public synchronized void ClearRunningReward() {

        Map<String, String> mSettings = read();
        mSettings.put(PREF_RUNNING_REWARD, Integer.toString(0));
        save(mSettings);
    }

    /**
     * Returns the remaining balance, total minus used, not the total itself: total 5000 and used
     * 1200 give 3800. The result can be negative after the unchecked Consume.
     */
    public int GetTotalString() {
        Map<String, String> mSettings = read();
        int total_len = Integer.valueOf(mSettings.get(PREF_TOTALSTRING));
        int used_len = Integer.valueOf(mSettings.get(PREF_USEDSTRING));

        CommonTools.Log("reward total = " + total_len);
        return total_len - used_len;
    }

    /**
     * Adds to the used counter without checking the balance, so used may exceed total afterwards.
     */
    public synchronized void Consume(int nAmount) {

        Map<String, String> mSettings = read();
        int used_len = Integer.valueOf(mSettings.get(PREF_USEDSTRING));
        mSettings.put(PREF_USEDSTRING, Integer.toString(used_len + nAmount));
        save(mSettings);

    }

    /**
     * In monkey mode it returns true without checking or charging anything. Otherwise the check
     * and the charge both happen inside this lock, so another synchronized caller cannot spend the
     * same balance between them; on failure nothing is written.
     */
    public synchronized boolean Consume(int nAmount, boolean bTip) {

        if (CommonTools.GetMonkeyMode()) {
            return true;
        }
        if (!CheckUsage(nAmount, bTip)) {
            return false;
        }
        Map<String, String> mSettings = read();
        int used_len = Integer.valueOf(mSettings.get(PREF_USEDSTRING));
        mSettings.put(PREF_USEDSTRING, Integer.toString(used_len + nAmount));
        save(mSettings);

        if (bTip) {
            com.ixnora.ttsnote.common.CommonTools.showToast("消耗" + nAmount + "水滴");
        }
        return true;
    }

    /**
     * There is no bound check, so a negative nAmount lowers the total.
     */
    public synchronized void IncreaseTotal(int nAmount) {
        Map<String, String> mSettings = read();
        int pre_total_len = Integer.valueOf(mSettings.get(PREF_TOTALSTRING));
        mSettings.put(PREF_TOTALSTRING, Integer.toString(pre_total_len + nAmount));
        CommonTools.Log("reward pre_total_len = " + pre_total_len + ",nAmount = " + nAmount);
        save(mSettings);
    }

    /**
     * Grants PREF_REWARD plus a random 0 to 9 percent, after halving it while isSettingsSplashAD
     * is true. A reward of 2000 halves to 1000, then times 100..109 over 100 gives 1000..1090. It
     * reads the raw stored reward, not GetReward's 2000 default, so PREF_REWARD and
     * PREF_TOTALSTRING must already be set or Integer.valueOf throws.
     */
    public synchronized void RewardTotal() {
        Map<String, String> mSettings = read();
        int pre_total_len = Integer.valueOf(mSettings.get(PREF_TOTALSTRING));
        int reward = Integer.valueOf(mSettings.get(PREF_REWARD));

        if( isSettingsSplashAD() ) {
            reward /= 2;
        }

        final Random r = new Random();
        int actual_reward = reward * (100 + r.nextInt(10)) / 100;
        mSettings.put(PREF_TOTALSTRING, Integer.toString(pre_total_len + actual_reward));
        CommonTools.Log("reward pre_total_len = " + pre_total_len + ",reward = " + actual_reward);

        // The toast is shown before the commit.
        CommonTools.showToast("成功获取" + actual_reward + "水滴");
        save(mSettings);
    }

    public synchronized void SetReward(String Reward) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_REWARD, Reward);
        save(mSettings);
    }

    /**
     * Defaults to 2000 when unset; an empty stored string would throw NumberFormatException.
     */
    public int GetReward() {
        Map<String, String> mSettings = read();
        String reward = mSettings.get(PREF_REWARD);
        if (reward == null) {
            reward = "2000";
        }
        return Integer.valueOf(reward);
    }

    public synchronized void SetStatus(String status) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_STATUS, status);
        save(mSettings);
    }

    public String GetStatus() {
        Map<String, String> mSettings = read();
        String status = mSettings.get(PREF_STATUS);
        return status;
    }

    /**
     * Ads are suppressed in monkey mode and in debug builds; no stored setting is read.
     */
    public boolean ShowAD() {
        if (CommonTools.GetMonkeyMode() || CommonTools.isApkInDebug(TtsNoteApplication.APP_CONTEXT)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Reports the in-memory flag set by InitAD, which starts false in each new process.
     */
    public boolean ADInited() {
        return TTADINIT;
    }

    public void InitAD(boolean bInit) {
        TTADINIT = bInit;
    }

    /**
     * Only the exact value "1" counts as enabled, which is what EnableStock writes.
     */
    public boolean ShowStock() {
        Map<String, String> mSettings = read();
        String Show = mSettings.get(PREF_SHOW_STOCK);
        if (Show == null) {
            return false;
        }
        if (Show.equals("1")) {
            return true;
        }
        return false;
    }

    public synchronized void EnableStock() {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_SHOW_STOCK, "1");
        save(mSettings);
    }

    public synchronized void SetMonkeyMode(String monkeymode) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_MONKEYMODE, monkeymode);
        save(mSettings);
    }

    public String GetPlaysort() {
        Map<String, String> mSettings = read();
        String Playsort = mSettings.get(PREF_PLAYSORT);
        return Playsort;
    }

    public synchronized void SetPlaysort(String Playsort) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_PLAYSORT, Playsort);
        save(mSettings);
    }

    /**
     * A missing or empty value gives 0. Longer values keep only their first two characters, so
     * "120" reads as 12 and no value above 99 can be returned.
     */
    public int GetInterval() {
        Map<String, String> mSettings = read();
        String Interval = mSettings.get(PREF_INTERVAL);
        if (Interval == null || Interval.length() == 0) {
            return 0;
        }
        if (Interval.length() > 2) {
            Interval = Interval.substring(0, 2);
        }
        return Integer.valueOf(Interval);
    }

    public synchronized void SetInterval(String Interval) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_INTERVAL, Interval);
        save(mSettings);
    }

    /**
     * A missing or empty value counts as 0.
     */
    public int GetAgreeState() {
        Map<String, String> mSettings = read();
        String AgreeState = mSettings.get(PREF_AGREE_STATE);
        if (AgreeState == null || AgreeState.length() == 0) {
            return 0;
        } else {
            return Integer.valueOf(AgreeState);
        }
    }

    public synchronized void SetAgreeState(int AgreeState) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_AGREE_STATE, "" + AgreeState);
        save(mSettings);
    }

    /**
     * The default is three comma-separated "true" entries; it is returned but not saved.
     */
    public String GetStockItems() {
        Map<String, String> mSettings = read();
        String Items = mSettings.get(PREF_STOCK_ITEMS);
        if (Items == null) {
            Items = "true,true,true";
        }
        return Items;
    }

    public synchronized void SetStockItems(String items) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_STOCK_ITEMS, items);
        save(mSettings);
    }


    /**
     * Static read taken without the lock. An unset key returns the default, while a stored
     * non-number throws NumberFormatException.
     */
    public static int GetInteger(String Key, int defualtInt) {
        Map<String, String> mSettings = getInstance().read();
        String strValue = mSettings.get(Key);
        if (strValue == null) {
            return defualtInt;
        }

        return Integer.valueOf(strValue);
    }

    public static void SetInteger(String key, int Value) {
        // Locks the singleton, the same monitor that synchronized instance methods use, so this
        // write cannot interleave with theirs.
        synchronized (getInstance()) {
            Map<String, String> mSettings = getInstance().read();

            mSettings.put(key, String.valueOf(Value));
            getInstance().save(mSettings);
        }
    }

    /**
     * -1 means no saved position for notes, stocks and words, whereas functions, records and
     * GetListPosition use 0.
     */
    public int GetNoteListPosition() {
        Map<String, String> mSettings = read();
        String position = mSettings.get(PREF_NOTE_LISTPOSITION);
        if (position == null) {
            return -1;
        } else {
            return Integer.valueOf(position);
        }
    }

    public synchronized void SetNoteListPosition(int position) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_NOTE_LISTPOSITION, String.valueOf(position));
        save(mSettings);
    }

    public int GetStockListPosition() {
        Map<String, String> mSettings = read();
        String position = mSettings.get(PREF_STOCK_LISTPOSITION);
        if (position == null) {
            return -1;
        } else {
            return Integer.valueOf(position);
        }
    }

    public synchronized void SetStockListPosition(int position) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_STOCK_LISTPOSITION, String.valueOf(position));
        save(mSettings);
    }

    public int GetWordListPosition() {
        Map<String, String> mSettings = read();
        String position = mSettings.get(PREF_WORD_LISTPOSITION);
        if (position == null) {
            return -1;
        } else {
            return Integer.valueOf(position);
        }
    }

    public synchronized void SetWordListPosition(int position) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_WORD_LISTPOSITION, String.valueOf(position));
        save(mSettings);
    }

    public int GetFunctionsPosition() {
        Map<String, String> mSettings = read();
        String position = mSettings.get(PREF_FUNC_LISTPOSITION);
        if (position == null) {
            return 0;
        } else {
            return Integer.valueOf(position);
        }
    }

    public synchronized void SetFunctionsPosition(int position) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_FUNC_LISTPOSITION, String.valueOf(position));
        save(mSettings);
    }


    public int GetRecordsPosition() {
        Map<String, String> mSettings = read();
        String position = mSettings.get(PREF_RECORD_LISTPOSITION);
        if (position == null) {
            return 0;
        } else {
            return Integer.valueOf(position);
        }
    }

    public synchronized void SetRecordsPosition(int position) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_RECORD_LISTPOSITION, String.valueOf(position));
        save(mSettings);
    }

    /**
     * Generic form keyed by the caller; pair it with GetListPosition, which defaults to 0 when
     * unset.
     */
    public synchronized void SetListPosition(String strKey, int position) {
        Map<String, String> mSettings = read();
        mSettings.put(strKey, String.valueOf(position));
        save(mSettings);
    }

    public int GetListPosition(String strKey) {
        Map<String, String> mSettings = read();
        String position = mSettings.get(strKey);
        if (position == null) {
            return 0;
        } else {
            return Integer.valueOf(position);
        }
    }



    public String GetDefaultAnchor() {
        Map<String, String> mSettings = read();
        return mSettings.get(PREF_DEFAULTANCHOR);
    }

    /**
     * Compares the stored description against each VoiceType in declaration order and returns the
     * first match's number, or the normal female voice when nothing matches. The anchor must be
     * set, since compareTo with a null argument throws NullPointerException.
     */
    public int GetDefaultAnchorID() {
        Map<String, String> mSettings = read();
        String strAnchor = mSettings.get(PREF_DEFAULTANCHOR);
        for (VoiceType vtype : VoiceType.values()) {
            if (vtype.getDesc().compareTo(strAnchor) == 0) {

                return vtype.getNum();
            }
        }
        return VoiceType.VOICE_TYPE_NORMAL_FEMALE.getNum();
    }

    /**
     * Uses the same lookup and fallback as GetDefaultAnchorID.
     */
    public int GetDefaultAnchorNo() {
        Map<String, String> mSettings = read();
        String strAnchor = mSettings.get(PREF_DEFAULTANCHOR);
        for (VoiceType vtype : VoiceType.values()) {
            if (vtype.getDesc().compareTo(strAnchor) == 0) {

                return vtype.getNum();
            }
        }
        return VoiceType.VOICE_TYPE_NORMAL_FEMALE.getNum();
    }

    /**
     * Returns the matching constant's position in VoiceType.values(), counted from 0. With no
     * match it returns the normal female voice's number rather than a position. The same null
     * precondition applies as above.
     */
    public int GetDefaultAnchorIdx() {
        Map<String, String> mSettings = read();
        String strAnchor = mSettings.get(PREF_DEFAULTANCHOR);
        int idx = 0;
        for (VoiceType vtype : VoiceType.values()) {
            if (vtype.getDesc().compareTo(strAnchor) == 0) {

                return idx;
            }
            idx++;
        }

        return VoiceType.VOICE_TYPE_NORMAL_FEMALE.getNum();
    }

    public synchronized void SetDefaultAnchor(String strAnchor) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_DEFAULTANCHOR, strAnchor);
        save(mSettings);
    }

    public int GetVersionCode() {
        Map<String, String> mSettings = read();
        String versioncode = mSettings.get(PREF_VERSIONCODE);
        if (versioncode == null) {
            versioncode = "0";
        }
        return Integer.valueOf(versioncode);
    }

    /**
     * Returns true once per change of the stored version. The first call that finds a stored code
     * other than 35 rewrites it to 35 through UpdateVersionCode and reports true; later calls
     * report false. The key must already hold a number, unlike GetVersionCode, which treats unset
     * as 0.
     */
    public boolean CheckVersionCode() {
        Map<String, String> mSettings = read();
        int versioncode = Integer.valueOf(mSettings.get(PREF_VERSIONCODE));
        int currentversion = 35;
        if (versioncode != currentversion) {
            UpdateVersionCode();
            return true;
        } else {
            return false;
        }
    }

    public synchronized void UpdateVersionCode() {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_VERSIONCODE, String.valueOf(35));
        save(mSettings);
    }

    /**
     * Expects comma-separated entries that each contain a colon, and takes the number after the
     * colon. For example, "a:10000,b:21000" fills slots 0 and 1 and leaves the rest. More than
     * seven entries overflow the table with ArrayIndexOutOfBoundsException, and an entry without a
     * colon fails at ves[1]. Nothing is persisted.
     */
    public void SetPayment(String str) {
        String s[] = str.split(",");
        int i = 0;
        for (String v : s) {
            String ves[] = v.split(":");
            mPayment[i++] = Integer.valueOf(ves[1]);
        }
    }

    public int GetminiversionCode() {
        Map<String, String> mSettings = read();
        String miniversioncode = mSettings.get(PREF_MINIVERSIONCODE);
        if (miniversioncode == null) {
            return 0;
        }
        return Integer.valueOf(miniversioncode);
    }


    public synchronized void SetminiversionCode(String minicode) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_MINIVERSIONCODE, minicode);
        save(mSettings);
    }

    /**
     * Maps the counts 1, 2, 5, 10, 20, 50 and 100 onto slots 0 to 6 in order; any other count
     * gives 0.
     */
    public int GetBuyNumber(int buynumbers) {
        switch (buynumbers) {
            case 1:
                return mPayment[0];
            case 2:
                return mPayment[1];
            case 5:
                return mPayment[2];
            case 10:
                return mPayment[3];
            case 20:
                return mPayment[4];
            case 50:
                return mPayment[5];
            case 100:
                return mPayment[6];
        }
        return 0;
    }

    public String GetHeadphoneMode() {
        Map<String, String> mSettings = read();
        String headphonemode = mSettings.get(PREF_HEADPHONEMODE);
        if (headphonemode == null) {
            headphonemode = "0";
        }
        return headphonemode;
    }

    public synchronized void SetHeadphoneMode(String headphonemode) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_HEADPHONEMODE, headphonemode);
        save(mSettings);
    }

    public int GetViewpagePosition() {
        Map<String, String> mSettings = read();
        String position = mSettings.get(PREF_VIEWPAGEPOSITION);
        if (position == null) {
            return 0;
        } else {
            return Integer.valueOf(position);
        }
    }

    public synchronized void SetViewpagePosition(int position) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_VIEWPAGEPOSITION, "" + position);
        save(mSettings);
    }

    public boolean GetToastShowed() {
        return mToastShowd;
    }

    public void SetToastShowed(boolean toastshowed) {
        mToastShowd = toastshowed;
    }

    /**
     * Keeps one two-character string: index 0 holds the storage permission flag and index 1 the
     * audio recording flag. Marking one type sets its character to 1 and copies the other from its
     * current value, so marking storage first writes "10". A type matching neither writes an empty
     * string.
     */
    public synchronized void SetShowedPermission(String type) {
        if (type == null) {
            return;
        }
        Map<String, String> mSettings = read();
        String showed = "";
        // The nested GetShowedPermission calls read on their own but do not save, so the map read
        // above still holds every other key unchanged.
        if (type.compareTo(CommonTools.getStoragePermissionString()) == 0) {
            showed += "1";
            showed += GetShowedPermission(Manifest.permission.RECORD_AUDIO);
        }
        if (type.compareTo(Manifest.permission.RECORD_AUDIO) == 0) {
            showed = GetShowedPermission(CommonTools.getStoragePermissionString());
            showed += "1";
        }
        mSettings.put(PREF_SHOWEDPERMISSION, showed);
        save(mSettings);
    }

    /**
     * An unset value returns "0" for either type, and any other type also returns "0". It expects
     * the stored string to be long enough for the index it reads.
     */
    public String GetShowedPermission(String type) {
        Map<String, String> mSettings = read();
        String showed = mSettings.get(PREF_SHOWEDPERMISSION);
        if (showed == null) {
            return "0";
        }
        if (type.compareTo(CommonTools.getStoragePermissionString()) == 0) {
            if (showed.charAt(0) == '1') {
                return "1";
            } else {
                return "0";
            }
        } else if (type.compareTo(Manifest.permission.RECORD_AUDIO) == 0) {
            if (showed.charAt(1) == '1') {
                return "1";
            } else {
                return "0";
            }
        }
        return "0";
    }

    public String GetLastUser() {
        Map<String, String> mSettings = read();
        String mLastuser = mSettings.get(PREF_LASTUSER);
        return mLastuser;
    }

    public synchronized void SetLastUser(String lastuser) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_LASTUSER, lastuser);
        save(mSettings);
    }

    public String GetLastEmail() {
        Map<String, String> mSettings = read();
        String mLastemail = mSettings.get(PREF_LASTEMAIL);
        return mLastemail;
    }

    public synchronized void SetLastEmail(String lastemail) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_LASTEMAIL, lastemail);
        save(mSettings);
    }

    public String GetUserID() {
        Map<String, String> mSettings = read();
        String mUserid = mSettings.get(PREF_USERID);
        return mUserid;
    }

    /**
     * Saves the new id first. When it replaces a different, non-null id, the three creation stamps
     * for words, functions and records are reset to 0; a first-time id or the same id leaves them
     * alone.
     */
    public synchronized void SetUserID(String mUserid) {
        Map<String, String> mSettings = read();
        String pre_mUserid = mSettings.get(PREF_USERID);
        mSettings.put(PREF_USERID, mUserid);
        save(mSettings);

        if (pre_mUserid == null || pre_mUserid.equals(mUserid)) {
            return;
        }
        // These nested calls re-enter this instance's lock, which Java allows, and each commits
        // separately after the id is already saved.
        UpdateCreation(PREF_WORDS_CREATION, 0L);
        UpdateCreation(PREF_FUNCS_CREATION, 0L);
        UpdateCreation(PREF_RECORDS_CREATION, 0L);
    }

    /**
     * Synchronized because on first read it writes a default of sixteen zeros and saves it, so
     * later reads see the same value. UpdateCreation stores plain digits instead, so 0L becomes
     * "0" with no padding.
     */
    public synchronized String GetCreation(String strPrefsName) {
        Map<String, String> mSettings = read();
        String mContent = mSettings.get(strPrefsName);
        if (mContent == null || mContent.length() == 0) {
            mContent = String.format("%016d", 0);
            mSettings.put(strPrefsName, mContent);
            save(mSettings);
        }
        return mContent;
    }

    public synchronized void UpdateCreation(String strPrefsName, Long mContent) {
        Map<String, String> mSettings = read();
        mSettings.put(strPrefsName, "" + mContent);
        save(mSettings);
    }

    public String GetLogintime() {
        Map<String, String> mSettings = read();
        String mLogintime = mSettings.get(PREF_LOGIN_TIMES);
        if (mLogintime == null || mLogintime.length() == 0) {
            mLogintime = "0";
        }
        return mLogintime;
    }

    /**
     * The count comes from a second read through GetLogintime, which treats missing or empty as 0.
     * The result is then put into the map read first.
     */
    public synchronized void UpdateLogintime() {
        Map<String, String> mSettings = read();
        int times = Integer.valueOf(GetLogintime());
        mSettings.put(PREF_LOGIN_TIMES, "" + (times + 1));
        save(mSettings);
    }

    public synchronized void ClearLogintime() {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_LOGIN_TIMES, "0");
        save(mSettings);
    }

    public synchronized void SetPermissions(String mPermissions) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_PERMISSIONS, mPermissions);
        save(mSettings);
    }

    /**
     * An unset value returns sixteen zeros without saving them.
     */
    public String GetPermissions() {
        Map<String, String> mSettings = read();
        String mPermissions = mSettings.get(PREF_PERMISSIONS);
        if (mPermissions == null) {
            mPermissions = String.format("%016d", 0);
        }
        return mPermissions;
    }

    /**
     * An unset value gives "11000". Any stored value shorter than seven characters is padded with
     * trailing zeros, so "11000" reads as "1100000"; longer values are returned as stored.
     */
    public String GetListSettings() {
        Map<String, String> mSettings = read();
        String setting = mSettings.get(PREF_LISTSETTINGS);
        if (setting == null) {
            setting = "11000";
        }
        while (setting.length() < 7) {
            setting = setting + "0";
        }
        return setting;
    }

    /**
     * True when the character at position is '1'. The position must lie within the padded string,
     * which is at least 0 to 6.
     */
    public boolean GetListSetting(int position) {
        String str = getInstance().GetListSettings();
        return str.charAt(position) == '1';
    }

    public synchronized void SetListSettings(String setting) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_LISTSETTINGS, setting);
        save(mSettings);
    }

    /**
     * Uses the same default as the list settings but without padding.
     */
    public String GetRecognizeSettings() {
        Map<String, String> mSettings = read();
        String setting = mSettings.get(PREF_RECOGNIZE_SETTINGS);
        if (setting == null) {
            setting = "11000";
        }
        return setting;
    }

    public synchronized void SetRecognizeSettings(String setting) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_RECOGNIZE_SETTINGS, setting);
        save(mSettings);
    }

    public String GetRecognizeFolders() {
        Map<String, String> mSettings = read();
        String mLastFolder = mSettings.get(PREF_RECOGNIZE_FOLDERS);
        if (mLastFolder == null) {
            mLastFolder = FileBrowse.SD_ROOT;
        }
        return mLastFolder;
    }

    /**
     * Changing the folder resets the saved recognize position to 0 in the same commit.
     */
    public synchronized void SetRecognizeFolders(String InFolder) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_RECOGNIZE_FOLDERS, InFolder);
        mSettings.put(PREF_RECOGNIZE_POSITION, "0");
        save(mSettings);
    }

    public int GetRecognizePos() {
        Map<String, String> mSettings = read();
        String mPos = mSettings.get(PREF_RECOGNIZE_POSITION);
        if (mPos == null) {
            mPos = "0";
        }
        return Integer.valueOf(mPos);
    }

    public synchronized void SetRecognizePos(int pos) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_RECOGNIZE_POSITION, "" + pos);
        save(mSettings);
    }

    public int GetWorkDay() {
        Map<String, String> mSettings = read();
        String str_rr = mSettings.get(PREF_WORKDAY);
        if (str_rr == null) {
            str_rr = "0";
        }
        return Integer.valueOf(str_rr);
    }

    public synchronized void SetWorkDay(int IntData) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_WORKDAY, "" + IntData);
        save(mSettings);
    }

    /**
     * Tests one bit: with 5 stored (binary 101), positions 0 and 2 are on and position 1 is off.
     */
    public static boolean GetBoolSetting(int position) {
        int settings = getInstance().GetBoolSettings();
        return (0 != (settings & (1 << position)));
    }

    /**
     * Reads the mask, sets or clears one bit and writes the whole mask back. Stored 5 with
     * position 1 enabled gives 7, and disabling position 0 then gives 6. The read and the write
     * are separate calls.
     */
    public static void SetBoolSetting(int position, boolean enable) {
        int pre_settings = getInstance().GetBoolSettings();
        int settings;
        if (enable) {
            settings = pre_settings | (1 << position);
        } else {
            settings = pre_settings & (~(1 << position));
        }
        getInstance().SetBoolSettings(settings);
    }

    public int GetBoolSettings() {
        Map<String, String> mSettings = read();
        String mBoolSetting = mSettings.get(PREF_BOOL_SETTINGS);
        if (mBoolSetting == null) {
            mBoolSetting = "0";
        }
        return Integer.valueOf(mBoolSetting);
    }

    public synchronized void SetBoolSettings(int IntData) {
        Map<String, String> mSettings = read();
        mSettings.put(PREF_BOOL_SETTINGS, "" + IntData);
        save(mSettings);
    }

    /**
     * Returns the same map that read() builds, including the monkey-mode default.
     */
    public Map<String, String> getSettings() {
        Map<String, String> mSettings = read();
        return mSettings;
    }

    /**
     * Merges the given entries into the file; keys not in the map keep their stored values.
     */
    public void setSettings(Map<String, String> prefs) {
        save(prefs);
    }

    /**
     * Static read taken without the lock. Returns the stored string, or defaultValue when the key
     * is unset.
     */
    public static String getStringSettings(String strKey, String defaultValue) {
        Map<String, String> mSettings = getInstance().read();
        String mResult = mSettings.get(strKey);
        if (mResult != null) {
            return mResult;
        } else {
            return defaultValue;
        }
    }

    /**
     * Maps a stored level to a rate in steps of 0.25 from 0.5: level 0 is 0.5, the default 2 is
     * 1.0 and level 4 is 1.5.
     */
    public static float getSpeed() {
        String strSpeed = getStringSettings(PrefsHelper.PREF_AUDIO_SPEED, "2");
        return 0.5f + 0.25f * Integer.valueOf(strSpeed);
    }

    /**
     * Uses the same scale as getSpeed, read from the pitch key.
     */
    public static float getPitch() {
        String strPitch = getStringSettings(PrefsHelper.PREF_AUDIO_PITCH, "2");
        return 0.5f + 0.25f * Integer.valueOf(strPitch);
    }

    /**
     * Holds the singleton's monitor across the read and the save, as SetInteger does.
     */
    public static void setStringSettings(String strKey, String strValue) {
        synchronized (getInstance()) {
            Map<String, String> mSettings = getInstance().read();
            mSettings.put(strKey, strValue);
            getInstance().save(mSettings);
        }
    }

    /**
     * True while the stored ad count is below 1, including when it was never stored; RewardTotal
     * halves the reward in that case.
     */
    public static boolean isSettingsSplashAD() {
        int nTimes = GetInteger(PrefsHelper.PREF_AD_TIMES, 0);
        if( nTimes < 1 ) {
            return true;
        } else {
            return false;
        }
    }
}
