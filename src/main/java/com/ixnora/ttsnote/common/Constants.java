/*
 * Holds the app's shared constants as interface fields, which the language makes implicitly
 * public, static and final: intent extra keys and actions, request and result codes, playback and
 * sync states, list modes, preference and file names, MIME types and date patterns. The one nested
 * class, FilePath, is implicitly public and static and groups relative storage paths. Related
 * values are grouped by comment headings, and several groups are numbered from zero or from a
 * fixed base so they can be compared with plain integer equality.
 */
package com.ixnora.ttsnote.common;

public interface Constants {
    int CONSUME_FUNC_UNLOCK = 500;
    int CONSUME_FUNC_PREVIEW = 20;
    int CONSUME_FUNC_CLICK = 50;
    int CONSUME_IMAGE_RECOGNIZE = 50;
    int BALANCE_NOT_ENOUGH = 2;

    String KEY_EMPTY = "";

    String KEY_PASSWORD = "password";

    String KEY_STATUS = "status";


    int LOGIN_TYPE_EMAIL = 0;

    /**
     * The function ids run consecutively from 0 to 9, one per function.
     */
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

    //OCR使用的模式
    int OCR_PADDLE_MODE = 0;
    int OCR_TESS_MODE = 1;

    String ITEM_SUBSTRING = "item_substring";
    String KEY_EMAIL = "email";
    String KEY_MESSAGE = "message";
    String KEY_USERID = "user_id";
    String KEY_USERNAME = "username";
    String KEY_FULL_NAME = "full_name";
    String KEY_LOGIN_COUNT = "login_count";
    String WEB_OWNER = "example#owner";
    String WEB_PASSWORD = "YOUR_WEB_PASSWORD";
    String INTENT_LOGIN_EMAIL = "intent_login_email";
    String INTENT_LOGIN_COUNT = "intent_login_count";

    // 网络同步参数
    int HTTP_MODE_NORMAL = 0;
    int HTTP_MODE_STOCK = 1;

    int VALUE_NOTE_LIMIT = 100000;

    //朗读排序
    String TTS_PLAY_SORT_NO_CICLE = "0"; //无需循环
    String TTS_PLAY_SORT_SINGLE_CICLE = "1"; //单曲循环
    String TTS_PLAY_SORT_ALL_CICLE = "2"; //全部循环
    String TTS_PLAY_SORT_CONTINUE = "3"; //顺序播放
    String TTS_PLAY_SORT_SHUFFLE = "4"; //随机播放
    /**
     * Index n of this label array matches the sort constant whose value is the digit n, for
     * example TTS_PLAY_SORT_CONTINUE "3" and Playsortitems[3] "顺序播放".
     */
    static String[] Playsortitems = {"无需循环", "单曲循环", "全部循环", "顺序播放", "随机播放"};

    int PLAY_NEXT = 3; //播放完毕，下一个

    int REQUESR_TAKE_PHOTO = 12;

    String ACTION_NOTIFICATION_CLICK = "action_notification_click";

    String ACTION_SEND_AND_EXIT = "action_send_and_exit";

    String ACTION_QQ_REGISTER_SUCCESS = "action_qq_register_success";

    String ACTION_QQ_LOGIN_INFO = "action_qq_login_success";

    String ACTION_QQ_LOGIN_SUCCESS = "action_qq_login_success";


    int ATTACHMENT_COLUMN_NUMBER = 2;

    String INTENT_QQ_LOGIN_BITMAP = "action_qq_login_bitmap";

    String INTENT_QQ_LOGIN_NICKNAME = "action_qq_login_nickname";

    String FUNCS_TYPE = "2000000000000001";
    String NOTES_TYPE = "3000000000000001";
    int RESULT_ADD_RECORD = 10;
    String WORDS_TYPE = "1000000000000001";
    /**
     * Has no milliseconds, so two stamps taken within the same second format identically, unlike
     * DATE_FORMAT_SORTABLE.
     */
    String DATE_FORMAT_SORTABLE_OLD = "yyyyMMddHHmmss";
    String PERMS_TYPE = "4000000000000001";
    String PERMS_SETTING = "0000000000000000";
    String INTENT_REGISTED = "intent_registed";

    String GALLERY_IMAGES = "gallery_images";
    int SELF_RECORD_AUDIO = 1000;

    String SELF_RECORD_AUDIO_STRING = "我的录音";

    String MIME_TYPE_CONTACT_EXT = ".vcf";

    String INTENT_PHONETIC = "phonetic";

    String TTS_PLAY_STOP = "tts_play_stop";

    String TTS_PALY_POSITION = "tts_play_position";

    String ACTION_LOAD_DATA = "action_load_data";

    String MIME_TYPE_AUDIO_EXT = ".mp3";

    String CURRENT_FRAGMENT = "current_fragment";

    int RESULT_ADD_FUNCTION = 8;

    String ITEM_TITLE = "item_title";

    String INTENT_UPDATE_DASHCLOCK = "update_dashclock";


    String INTENT_LISTMODE = "listmode";
    String INTENT_POSITION = "position";
    String INTENT_OCR_MODE = "intent_ocr_mode";


    // 其他类型的请求参数
    int REQUEST_CODE_CATEGORY = 1;
    int REQUEST_CODE_CATEGORY_NOTES = 2;
    int REQUEST_CODE_SEARCH = 3;
    int REQUEST_CODE_FAVOR = 4;


    int THUMBNAIL_SIZE = 300;
    String INTENT_NOTE_UPDATE = "note_update";




    String INTENT_NOTE = "note";

    int RESULT_ADD_NOTE = 6;

    String INTENT_TRANS = "trans";

    String INTENT_CATEGORY = "category";

    String INTENT_CREATION = "creation";

    String INTENT_FROMEDITOR = "intent_fromeditor";

    String INTENT_PARENT_ACTIVITY = "parent_activity";

    String INTENT_WIDGET = "widget_id";


    int REQUEST_ADD_NOTE = 5;

    int UNKNOWN = -1;

    String ACTION_SHORTCUT_WIDGET = "action_shortcut_widget";

    /**
     * Fields run from year down to milliseconds with fixed widths, so the formatted strings sort
     * lexically in the same order as the times they stand for.
     */
    String DATE_FORMAT_SORTABLE = "yyyyMMdd_HHmmss_SSS";

    String INTENT_KEY = "note_id";



    /**
     * The paths are relative and end in a slash, so a file name can be appended directly.
     */
    class FilePath {
        public static final String ROOT_PATH = "wxr/";
        public static final String RECORD_DIR = "record/";
        /**
         * Equals ROOT_PATH followed by RECORD_DIR, "wxr/" + "record/", and must be kept in step if
         * either of those changes.
         */
        public static final String RECORD_PATH = "wxr/record/";
    }

    String GALLERY_TITLE = "gallery_title";
    String GALLERY_CLICKED_IMAGE = "gallery_clicked_image";

    String INTENT_FIRSTVERSION = "first_version";

    int REQUEST_VIDEO_REWARD = 7;

    String ACTION_MERGE = "action_merge";
    String ACTION_START_APP = "action_start_app";
    String ACTION_WIDGET_SHOW_LIST = "action_widget_show_list";
    String ACTION_WIDGET_TAKE_PHOTO = "action_widget_take_photo";


    /**
     * Matches the prefix of PREFS_NAME, which is this package name followed by "_preferences".
     */
    String PACKAGE = "com.ixnora.ttsnote";


    String INTENT_ADAPTER = "adapter";


    // 后台朗读参数
    String TTS_PLAY_CURINDEX = "tts_play_curindex";

    String TTS_PLAY_CURWORD = "tts_play_curword";
    String TTS_PLAY_CURSENTENCE = "tts_play_cursentence";
    String TTS_PLAY_NOTE = "tts_play_note";
    String TTS_PLAY_STATE = "tts_play_state";
    String TTS_PALY_NEWPOSITION = "tts_play_newposition";

    /**
     * The epoch timestamp is kept as the string "0" rather than a number.
     */
    String TIMESTAMP_UNIX_EPOCH = "0";

    String SEARCH_TYPE = "search_type";

    String ACTION_WIDGET = "action_widget";

    String TTS_ACTION_PLAY = "tts_play";

    String TTS_ACTION_NOTES_SYNC = "tts_action_notes_sync";

    String TTS_ACTION_EXPORT = "tts_export";

    /**
     * Has the same form as Android's default shared-preferences file name, the package name plus
     * "_preferences", so reads by this name and reads through the default preferences reach the
     * same file.
     */
    String PREFS_NAME = "com.ixnora.ttsnote_preferences";
    String PREF_FILTER_ARCHIVED_IN_CATEGORIES = "settings_filter_archived_in_categories";
    String PREF_SORTING_COLUMN = "sorting_column";
    String PREF_NAVIGATION = "navigation";
    String PREF_COLORS_APP_DEFAULT = "strip";

    // 菜单排序参数
    int MENU_SORT_GROUP_ID = 11998811;

    // 数据库参数
    String DATABASE_NAME = "notes.db";

    String DATABASE_JSON_NAME = "notes.json";

    /**
     * The sync direction codes cover download, upload and both at once, numbered 0 to 2.
     */
    int TYPE_SYNC_DOWNLOAD = 0;
    int TYPE_SYNC_UPLOAD = 1;

    int TYPE_SYNC_COMBO = 2;

    /**
     * The web-file states run from 0 to 3 and describe how a local file relates to its web copy.
     */
    int WEB_FILE_EXIST = 0;

    int WEB_FILE_ONLY = 1;

    int WEB_FILE_NEWER = 2;
    int WEB_FILE_OLDER = 3;


    int LOGIN_TYPE_QQ = 1;

    /**
     * List modes select what a list screen shows; most modes get their own integer.
     */
    int LISTMODE_NOTE = 0;
    int LISTMODE_FAVORWORD = 1;
    int LISTMODE_FUNCTION = 2;
    int LISTMODE_RECORD = 3;
    int LISTMODE_STOCK = 5;
    int LISTMODE_STOCK_SEARCH = 5;
    int LISTMODE_SEARCH = 6;
    int LISTMODE_SENTENCE = 7;
    // 结果回调参数

    int RESULT_UPDATE_NOTE = 5;

    int REQUEST_CODE_FUNCTION = 10;

    String TTS_ACTION_RECORDS_SYNC = "tts_action_records_sync";
    String TTS_ACTION_WORDS_SYNC = "tts_action_words_sync";
    String TTS_ACTION_FUNCS_SYNC = "tts_action_funcs_sync";


    String INTENT_WORD = "word";

    /**
     * MIME types carry no leading dot, while the *_EXT constants such as MIME_TYPE_IMAGE_EXT
     * include the dot so they can be appended straight to a base file name.
     */
    String MIME_TYPE_IMAGE = "image/jpeg";
    String MIME_TYPE_AUDIO = "audio/mp3";

    String MIME_TYPE_FILES = "file/*";

    String INTENT_FUNCTION = "intent_function";

    String MIME_TYPE_IMAGE_EXT = ".jpeg";

    int PARAMETER_ERR = 1;

    int RESULT_STOCK_UPDATE = 4;

    String ITEM_POSITION = "item_position";

    int RESULT_ADD_WORD = 7;


    /**
     * STOCK_ITEMS and STOCK_ITEMS_SHORT line up by position, name, current price and change, with
     * the short array holding the compact labels for the same three columns.
     */
    String[] STOCK_ITEMS = new String[]{"股票名称", "股票当前价", "股票涨幅"};

    String[] STOCK_ITEMS_SHORT = new String[]{"名称", "当前价", "涨幅"};

    int FRAGMENT_SETTINGS = 4;

    /**
     * The playback outcome codes take the 21 to 27 range, separate from the TTS_STATE_* values 10
     * to 15, so the two groups never share a value.
     */
    int TTS_PLAY_CONTINUE = 21;

    int TTS_PLAY_FORCESTOP = 22;

    int TTS_PLAY_ERROR = 23;

    int TTS_PLAY_FILE_ERROR = 24;

    int TTS_PLAY_FILE_OK = 25;

    int TTS_PLAY_FILE_CLOSE = 26;

    int TTS_PLAY_BALANCE_SHORTAGE = 27;


    // TTS处理参数
    int TTS_STATE_PLAY_START = 10; //开始播放

    int TTS_STATE_PLAYING = 11; //正在播放

    int TTS_STATE_STOP = 12; //播放结束


    int TTS_STATE_PLAY_STOP = 13;

    int TTS_STATE_SYNTH_STOP = 14; //转码结束

    int TTS_STATE_SYNTH_START = 15; //开始转码

    int REQUEST_PERMISSION_CODE = 1000;

    int REQUEST_LOGIN = 11;

    int REQUEST_UPDATE_NOTE = 6;

    int RESULT_FAVOR_UPDATE = 1;

    int RESULT_LOGIN_SUCCESS = 9;

    String ACTION_SEARCH_UNCOMPLETE_CHECKLISTS = "action_search_uncomplete_checklists";

    String INTENT_GOOGLE_NOW = "com.google.android.gm.action.AUTO_SEND";


    String ACTION_FAB_TAKE_PHOTO = "action_fab_take_photo";

    String ACTION_SHORTCUT = "action_shortcut";
}
