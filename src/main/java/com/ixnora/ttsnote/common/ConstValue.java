/*
 * Shared constants for the app: intent action and extra keys, activity request and result codes,
 * list modes, menu action ids, TTS playback states and results, balance costs, audio recording
 * defaults, and file-name and date formats. Several groups reuse the same small integers or
 * strings, so a value only has meaning inside its own group.
 */
package com.ixnora.ttsnote.common;

import android.media.AudioFormat;

import com.sp.ispeecher.Audio.PCMFormat;

/**
 * Interface fields are implicitly public static final, and int or String fields with constant
 * initializers are inlined into the classes that use them at compile time, so changing a value
 * means recompiling every user.
 */
public interface ConstValue {

    String ACTION_LOAD_DATA = "action_load_data";

    String ACTION_START_APP = "action_start_app";

    String ACTION_FAB_TAKE_PHOTO = "action_fab_take_photo";
    String ACTION_MERGE = "action_merge";
    String ACTION_TOASTMESSAGE = "action_toastmessage";
    String ACTION_SHORTCUT = "action_shortcut";
    String ACTION_WIDGET = "action_widget";
    String ACTION_WIDGET_SHOW_LIST = "action_widget_show_list";
    String ACTION_WIDGET_TAKE_PHOTO = "action_widget_take_photo";
    String ACTION_SEND_AND_EXIT = "action_send_and_exit";
    String ACTION_SEARCH_UNCOMPLETE_CHECKLISTS = "action_search_uncomplete_checklists";
    String ACTION_NOTIFICATION_CLICK = "action_notification_click";
    String ACTION_SHORTCUT_WIDGET = "action_shortcut_widget";
    String ACTION_QQ_LOGIN_INFO = "action_qq_login_success";
    String ACTION_QQ_LOGIN_SUCCESS = "action_qq_login_success";
    String ACTION_QQ_REGISTER_SUCCESS = "action_qq_register_success";

    String CURRENT_FRAGMENT = "current_fragment";

    /** Key for saving the new note/checklist. */
    String INTENT_NOTE_UPDATE = "note_update";

    // Intent request values
    int REQUEST_CODE_CATEGORY = 1;
    /**
     * REQUEST_* values are all distinct, covering 1–7 and 10–14.
     */
    int REQUEST_CODE_CATEGORY_NOTES = 2;
    int REQUEST_CODE_SEARCH = 3;
    int REQUEST_CODE_FAVOR = 4;
    int REQUEST_CODE_FUNCTION = 10;
    int REQUEST_ADD_NOTE = 5;
    int REQUEST_UPDATE_NOTE = 6;
    int REQUEST_VIDEO_REWARD = 7;
    int REQUEST_LOGIN = 11;
    int REQUEST_EXPLORE = 13;
    int REQUESR_TAKE_PHOTO = 12;
    int REQUESR_AUDIOCONFIG = 14;
    /**
     * RESULT_* values are distinct among themselves (1 and 4–12) but overlap the request codes,
     * e.g. RESULT_STOCK_UPDATE and REQUEST_CODE_FAVOR are both 4, so a code must only be compared
     * against its own group.
     */
    int RESULT_STOCK_UPDATE = 4;
    int RESULT_FAVOR_UPDATE = 1;
    int RESULT_UPDATE_NOTE = 5;
    int RESULT_ADD_NOTE = 6;
    int RESULT_ADD_WORD = 7;
    int RESULT_ADD_FUNCTION = 8;
    int RESULT_LOGIN_SUCCESS = 9;
    int RESULT_ADD_RECORD = 10;
    int RESULT_GET_FILE = 11;
    int RESULT_SET_HIGHLIGHT = 12;

    // List & RecyclerView values
    String ITEM_TITLE = "item_title";
    String ITEM_SUBSTRING = "item_substring";
    String ITEM_POSITION = "item_position";
    int MENU_SORT_GROUP_ID = 11998811;
    /**
     * This is in density-independent pixels, so it is multiplied by the display density to get
     * pixels, e.g. 40 dp is 80 px at density 2.0.
     */
    int LISTITEM_HEIGHT_DP = 40;

    // Gallery strings for permanently saving the data on saved instance
    String GALLERY_TITLE = "gallery_title";
    String GALLERY_IMAGES = "gallery_images";
    String GALLERY_CLICKED_IMAGE = "gallery_clicked_image";

    /**
     * PACKAGE followed by "_preferences" is the PREFS_NAME value below, which is the file name
     * Android uses for a package's default shared preferences.
     */
    String PACKAGE = "com.ixnora.ttsnote";

    // Constants for TTS operations
    String TTS_PLAY_CURWORD = "tts_play_curword";
    String TTS_PALY_POSITION = "tts_play_position";
    String TTS_PALY_NEWPOSITION = "tts_play_newposition";
    String TTS_PLAY_NOTE = "tts_play_note";
    String TTS_PLAY_STATE = "tts_play_state";
    String TTS_PLAY_STOP = "tts_play_stop";
    String TTS_PLAY_CURSENTENCE = "tts_play_cursentence";
    String TTS_PLAY_CURINDEX = "tts_play_curindex";

    // Intent key

    String INTENT_FILEPATH = "intent_file_path";

    String INTENT_CATEGORY = "category";

    String INTENT_NOTE = "note";
    String INTENT_KEY = "note_id";
    String INTENT_WORD = "word";
    String INTENT_CREATION = "creation";
    String INTENT_FIRSTVERSION = "first_version";
    String INTENT_TRANS = "trans";
    String INTENT_PHONETIC = "phonetic";
    String INTENT_EDITMODE = "intent_editmode";
    String INTENT_LISTMODE = "listmode";
    String INTENT_IMPORT_MODE = "intent_import_mode";
    String INTENT_PATH_MODE = "intent_path_mode";
    String INTENT_POSITION = "position";
    String INTENT_PLAYPOSITION = "intent_playposition";
    String INTENT_TOAST_MESSAGE = "intent_toast_message";
    String INTENT_TOAST_LONG_TIME = "intent_toast_long_time";
    String INTENT_SETTINGS_SPLASH = "intent_settings_splash";
    String INTENT_GOOGLE_NOW = "com.google.android.gm.action.AUTO_SEND";
    String INTENT_ADAPTER = "adapter";
    String INTENT_WIDGET = "widget_id";
    String INTENT_REGISTED = "intent_registed";
    String INTENT_WEBPATH = "intent_webpath";
    String INTENT_LOGIN_COUNT = "intent_login_count";
    String INTENT_HIGHLIGHT = "intent_highlight";
    String INTENT_LOGIN_EMAIL = "intent_login_email";
    String INTENT_FROMEDITOR = "intent_fromeditor";
    String INTENT_QQ_LOGIN_NICKNAME = "action_qq_login_nickname";
    String INTENT_QQ_LOGIN_BITMAP = "action_qq_login_bitmap";
    String INTENT_CURRENT_PATH = "intent_current_path";
    String INTENT_PARENT_ACTIVITY = "parent_activity";
    String INTENT_FOLDERMODE = "intent_foldermode";
    String INTENT_FILE_FILTER = "intent_file_filter";
    String INTENT_FRAG_PLAYED_POSITION = "intent_frag_played_position";
    String INTENT_UPDATE_DASHCLOCK = "update_dashclock";
    String INTENT_OCR_MODE = "intent_ocr_mode";
    String INTENT_FUNCTION = "intent_function";

    // Preferences file name
    String PREFS_NAME = "com.ixnora.ttsnote_preferences";

    // Action strings
    String TTS_ACTION_PLAY = "tts_play";
    String TTS_ACTION_EXPORT = "tts_export";
    String TTS_ACTION_WORDS_SYNC = "tts_action_words_sync";
    String TTS_ACTION_RECORDS_SYNC = "tts_action_records_sync";
    String TTS_ACTION_NOTES_SYNC = "tts_action_notes_sync";
    String TTS_ACTION_FUNCS_SYNC = "tts_action_funcs_sync";
    String TTS_ACTION_PLAYPOSITION = "tts_play_position";
    String PREF_COLORS_APP_DEFAULT = "strip";


    /**
     * These are five play-order labels: no loop, repeat one, repeat all, in order and shuffle.
     * Position i matches the TTS_PLAY_SORT_* string "i" at the end of this interface, e.g.
     * TTS_PLAY_SORT_SHUFFLE "4" and the fifth label.
     */
    String[] Playsortitems = new String[] {"无需循环","单曲循环","全部循环","顺序播放","随机播放"};
    /**
     * FragmentsItems_short holds the short label at the same index, and FRAGMENT_SUDOKU (5) is the
     * index of the last pair.
     */
    String[] FragmentsItems = new String[] {"笔记模式","单词模式","函数模式","速记模式","识别模式","数独模式"};
    String[] FragmentsItems_short = new String[] {"笔记","单词","函数","速记","识别","数独"};
    /**
     * STOCK_ITEMS_SHORT matches STOCK_ITEMS index for index: name, current price, change.
     */
    String[] STOCK_ITEMS = new String[] {"股票名称","股票当前价","股票涨幅"};
    String[] STOCK_ITEMS_SHORT = new String[] {"名称","当前价","涨幅"};

    // Widget preferences
    String PREF_FILTER_ARCHIVED_IN_CATEGORIES = "settings_filter_archived_in_categories";

    // Preferences keys
    String PREF_NAVIGATION = "navigation";
    String PREF_SORTING_COLUMN = "sorting_column";

    // fragment index
    int FRAGMENT_SETTINGS = 8;
    /**
     * FRAGMENT_MAX (7) and FRAGMENT_SETTINGS (8) lie past the six labelled modes at indices 0–5,
     * so they cannot index FragmentsItems.
     */
    int FRAGMENT_MAX = 7;
    int FRAGMENT_SUDOKU = 5;

    String TIMESTAMP_UNIX_EPOCH = "0";

    int REQUEST_MANAGER_PERM_CODE = 1001;
    int REQUEST_PERMISSION_CODE = 1000;
    int REQUEST_DETAIL_SETTING_CODE = 1002;

    String PERMS_TYPE = "4000000000000001";

    String PERMS_SETTING = "0000000000000000";

    // Integer values
    int UNKNOWN = -1;
    /**
     * LISTMODE_* values are distinct (0–4 and 6–12), and UNKNOWN is -1, so it never matches a real
     * mode.
     */
    int LISTMODE_NOTE = 0;
    int LISTMODE_FAVORWORD = 1;
    int LISTMODE_FUNCTION = 2;
    int LISTMODE_RECORD = 3;
    int LISTMODE_RECOGNIZE = 4;
    int LISTMODE_STOCK = 6;
    int LISTMODE_STOCK_SEARCH = 7;
    int LISTMODE_SEARCH = 8;
    int LISTMODE_SENTENCE = 9;
    int LISTMODE_CHECKBOX = 10;
    int LISTMODE_EMPTY = 11;
    int LISTMODE_FILES = 12;
    int ATTACHMENT_COLUMN_NUMBER = 2;
    int PLAY_NEXT = 3;

    // OCR 识别模式
    int OCR_PADDLE_MODE = 0;
    int OCR_TESS_MODE = 1;

    int HTTP_MODE_NORMAL = 0;
    int HTTP_MODE_STOCK = 1;

    // Actions
    int TITLE_PLAY = 0;
    /**
     * TITLE_* ids fall in separate bands: 0–10 for list actions, 51–54 for editing, 100–105 for
     * selection, and 210–216 for settings, search and sharing. No two ids share a value.
     */
    int TITLE_PLAYSOME = 100;
    int TITLE_SELECT_ALL = 101;
    int TITLE_SELECT_ANCHOR = 102;
    int TITLE_DELETE = 103;
    int TITLE_ADD = 104;
    int TITLE_CONFIRM = 105;
    int TITLE_CREATE = 1;
    int TITLE_IMPORT = 2;
    int TITLE_RECOGNIZE = 3;
    int TITLE_FOLDER = 4;
    int TITLE_EXPORT_AUDIO = 5;
    int TITLE_EXPORT_TXT = 6;
    int TITLE_STOP = 7;
    int TITLE_RECORD = 9;
    int TITLE_RECORD_DEL = 10;

    // Editing actions
    int TITLE_UNDO = 51;
    int TITLE_REDO = 52;
    int TITLE_SAVE = 53;
    int TITLE_RESET = 54;

    // Settings
    int TITLE_CLEAR_CACHE = 210;
    int TITLE_HELP = 211;

    // Search
    int TITLE_SEARCH = 212;
    int TITLE_SEARCH_UP = 213;
    int TITLE_SEARCH_DOWN = 214;
    int TITLE_SEARCH_LIST = 215;

    int TITLE_SHARE_QQ = 216;

    String GREEN = "green";
    String RED = "red";
    String BLUE = "blue";
    String YELLOW = "yellow";
    String ORANGE = "orange";
    String BLACK = "black";
    String WHITE = "white";
    String PINK = "pink";
    String DEFAULT = "";

    String MIME_TYPE_IMAGE = "image/jpeg";
    String MIME_TYPE_AUDIO = "audio/mp3";

    /**
     * Each MIME type above has its extension here: image/jpeg goes with .jpeg and audio/mp3 with
     * .mp3.
     */
    String MIME_TYPE_IMAGE_EXT = ".jpeg";
    String MIME_TYPE_AUDIO_EXT = ".mp3";
    String MIME_TYPE_CONTACT_EXT = ".vcf";
    String MIME_TYPE_FILES = "file/*";

    int THUMBNAIL_SIZE = 300;

    int SELF_RECORD_AUDIO = 1000;
    String SELF_RECORD_AUDIO_STRING = "我的录音";

    /**
     * 100 * 1000 is folded to 100000 at compile time.
     */
    int VALUE_NOTE_LIMIT = 100 * 1000;

    // Audio recording settings
    final int DEFAULT_SAMPLING_RATE = 16000;
    /**
     * With these defaults, 16000 samples per second of mono 16-bit PCM is 16000 × 1 channel × 2
     * bytes = 32000 bytes of raw audio per second, or 1,920,000 bytes per minute.
     */
    final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    final int DEFAULT_LAME_MP3_QUALITY = 7;
    final PCMFormat DEFAULT_AUDIO_FORMAT = PCMFormat.PCM_16BIT;

    /** Constant for note type. */
    String NOTES_TYPE = "3000000000000001";

    /** Constant for word type. */
    String WORDS_TYPE = "1000000000000001";

    /**
     * NOTES_TYPE, WORDS_TYPE, FUNCS_TYPE and PERMS_TYPE are distinct 16-character strings, so
     * comparing them with equals on the whole string tells them apart.
     */
    String FUNCS_TYPE = "2000000000000001";

    // 科学计算机

    int FUNC_ASIN = 0;
    int FUNC_ACOS = 1;
    int FUNC_ATAN = 2;
    int FUNC_sinh = 3;
    int FUNC_cosh = 4;
    int FUNC_tanh = 5;
    int FUNC_RADICAL = 6;
    int FUNC_LOG = 7;
    int FUNC_POWER = 8;
    int FUNC_SQURE = 9;

    String KEY_EMPTY = "";
    String KEY_EMAIL = "email";
    String KEY_PASSWORD = "password";
    String KEY_FULL_NAME = "full_name";
    String KEY_USERNAME = "username";


    String KEY_USERID = "user_id";
    String KEY_MESSAGE = "message";
    String KEY_STATUS = "status";

    String KEY_LOGIN_COUNT = "login_count";

    int LOGIN_TYPE_EMAIL = 0;
    int LOGIN_TYPE_QQ = 1;

    String SEARCH_TYPE = "search_type";

    String DATABASE_NAME = "notes.db";

    // json数据库名称
    String DATABASE_JSON_NAME = "notes.json";

    /**
     * Both patterns run from year down to smaller units in fixed-width fields, so formatted times
     * sort as strings in time order. The newer one adds underscores and milliseconds, giving 19
     * characters against 14.
     */
    String DATE_FORMAT_SORTABLE = "yyyyMMdd_HHmmss_SSS";
    String DATE_FORMAT_SORTABLE_OLD = "yyyyMMddHHmmss";

    int BALANCE_NOT_ENOUGH = 2;

    // 云同步
    String WEB_OWNER = "sample#owner#co";
    String WEB_PASSWORD = "YOUR_WEB_PASSWORD";
    int TYPE_SYNC_DOWNLOAD = 0;
    int TYPE_SYNC_UPLOAD = 1;
    int TYPE_SYNC_COMBO = 2;

    int WEB_FILE_EXIST = 0;
    int WEB_FILE_ONLY = 1;
    int WEB_FILE_NEWER = 2;
    int WEB_FILE_OLDER = 3;

    // Balance consumed by each feature
    int CONSUME_FUNC_CLICK = 50;
    /**
     * Costs are in balance units: CONSUME_FUNC_UNLOCK (500) equals ten CONSUME_FUNC_CLICK charges
     * of 50, and one CONSUME_SUDOKU_CELL (1000) equals 100 CONSUME_RECOGNIZE charges of 10.
     */
    int CONSUME_FUNC_PREVIEW = 20;

    int CONSUME_RECOGNIZE = 10;

    int CONSUME_IMAGE_RECOGNIZE = 50;

    int CONSUME_FUNC_UNLOCK = 500;

    int CONSUME_SUDOKU_CELL = 1000;

    int PARAMETER_ERR = 1;

    /**
     * TTS_STATE_* (10–15) and the TTS_PLAY_* results below (21–29) use ranges that do not overlap,
     * so a single int can carry either kind without ambiguity.
     */
    int TTS_STATE_PLAY_START = 10;
    int TTS_STATE_PLAYING = 11;
    int TTS_STATE_STOP = 12;
    int TTS_STATE_PLAY_STOP = 13;
    int TTS_STATE_SYNTH_STOP = 14;
    int TTS_STATE_SYNTH_START = 15;

    int TTS_PLAY_CONTINUE = 21;

    int TTS_PLAY_FORCESTOP = 22;
    int TTS_PLAY_ERROR = 23;
    int TTS_PLAY_FILE_ERROR= 24;
    int TTS_PLAY_FILE_OK = 25;
    int TTS_PLAY_FILE_CLOSE = 26;
    int TTS_PLAY_BALANCE_SHORTAGE = 27;
    int TTS_SYNTHESIZE_ERROR = 28;
    int TTS_PLAY_FILE_DATA = 29;

    /**
     * Play-order values are Strings "0" to "4", not ints, so they must be compared with equals
     * rather than ==.
     */
    String TTS_PLAY_SORT_NO_CICLE = "0";
    String TTS_PLAY_SORT_SINGLE_CICLE = "1";
    String TTS_PLAY_SORT_ALL_CICLE = "2";
    String TTS_PLAY_SORT_CONTINUE = "3";
    String TTS_PLAY_SORT_SHUFFLE = "4";

}
