/*
 * Runs in the background, loading word and dictionary data on a worker thread, sharing it with
 * bound clients through an IRecallService binder, and answering word lookup broadcasts. onCreate
 * opens the favourites reader, registers the receiver and starts the loading thread. When that
 * thread reports back, the recall curve is built and the shared ServiceData is stored in static
 * fields. Binder calls such as GetAllData, InsertFavor and DeleteFavor then work on that shared
 * state, so until the first load completes GetAllData returns whatever mSD holds, possibly null.
 */
package com.ixnora.ttsnote.Service;

import android.app.NotificationManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.Audio.TTSControler;
import com.sp.ispeecher.DBHelper;
import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.Dictionary.Stardict;
import com.sp.ispeecher.Dictionary.WordIndex;
import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.Dictionary.XmlManager;
import com.sp.ispeecher.IRecallService;
import com.sp.ispeecher.RecallCurve;
import com.sp.ispeecher.Service.WordThread;
import com.sp.ispeecher.ServiceData;
import com.sp.ispeecher.Static.RecallLog;
import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.JTools;

import java.util.ArrayList;
import java.util.List;

/**
 * Main service works at background.
 */
public class RecallService extends Service {
    public final static String TELEPHONY_STATE = "Telephony_state";
    // loads the word data in the background
    public static WordThread mLoading;
    public final static int NEW_WORD = 0;
    public final static int SHOW_TRANS = 1;
    private static final String TAG = "iSpirit";
    /**
     * Created in onCreate for the "RecallLog" store, then passed to each new RecallCurve and
     * exposed to clients through mSD.mDB.
     */
    private static DBHelper mDBHelper = null;
    /**
     * Filled from the database each time LoadDataThread runs, independently of the worker thread's
     * progress.
     */
    private static List<RecallLog> mRecallList = null;
    private static DataStore mDS = null;
    private static ServiceData mSD = null; // for transfer data
    private final int mCurrentDay = 0;
    private final boolean mPlaying = false;
    private final int mPlayingInterval = 3000;
    private final int mWordState = 0;
    private final boolean mCreated = false;
    /**
     * Opened in onCreate from the favourites path and handed to both the loading thread and the
     * recall curve, so favourite edits made through the binder reach both.
     */
    private WordsReader mFavorReader = null;
    private final int mFavorIndex = 0;
    private final WordIndex mWordIndexer = new WordIndex();
    private final NotificationManager mNotify = null;
    private final ContentResolver mContentResolver = null;
    private final Word mPrevWord = null;
    private boolean mBinded = false;
    private TTSControler mTTS;
    private int mFirstDay = 0;
    private Context mContext = null;
    private ComponentName mWidgetComponent = null;
    private AppWidgetManager mWidgetManager = null;
    private RemoteViews mRemoteViews = null;
    /**
     * Rebuilt on every Refresh callback; it stays null until the first load finishes, which is why
     * the binder methods test it before use.
     */
    private RecallCurve mRecall = null;
    /**
     * Replaced by each GetAllData or LoadStarDict call; the lookup receiver ignores requests while
     * it is null.
     */
    private Stardict mStarReader = null;
    /**
     * interface to provide global data
     */
    private final IRecallService.Stub serviceBinder = new IRecallService.Stub() {

        /*
         * Get all data as a package
         * @see com.sp.ispeecher.IRecallService#GetAllData()
         */
        @Override
        public ServiceData GetAllData() throws RemoteException {
            // Each call copies the dictionary files, builds a new Stardict, parses sentences and
            // the dictionary named by the DataStore setting, then parses the raw sentence
            // resource.
            FileBrowse.CopyStardict(getApplicationContext());
            String strDict = mDS.GetDictionary();
            strDict.equals("stardict");
            mStarReader = new Stardict(mContext);
            // stardict global mode
            mStarReader.ParseSentence(strDict);
            mStarReader.ParseDict(strDict);
            JTools.ParseTXT(JTools
                    .GetRawBuffer(mContext, R.raw.sentence_for_word));
            // If loading has not finished, the new reader is kept only in mStarReader and null is
            // returned to the client.
            if (mSD != null)
                mSD.mStardict = mStarReader;
            return mSD;
        }

        @Override
        public void ClearNotify() throws RemoteException {
            if (mNotify != null) {
                mNotify.cancelAll(); // disappear
            }
        }

        @Override
        public void ReloadData() throws RemoteException {
            // mSD may not be set yet; it is replaced when the new loading thread calls
            // Refresh.
            if (mSD != null)
                mSD.mStardict = null;
            // Starts a fresh WordThread; mSD is swapped for the new data only when that thread's
            // Refresh callback runs.
            LoadDataThread(mContext);
        }

        @Override
        public void LoadStarDict(String dbpath) throws RemoteException {
            mStarReader = new Stardict(mContext);
            mStarReader.ParseDict(dbpath);
        }

        @Override
        public void UnLoadStarDict() throws RemoteException {
            // Releases the dictionary first, then saves recall progress and the favourites file.
            if (mStarReader != null)
                mStarReader.Release();
            if (mRecall != null)
                mRecall.Save();
            mFavorReader.Save();
        }

        @Override
        public void DeleteFavor(String favor) throws RemoteException {
            if (mFavorReader != null) {
                // The favourites entry is removed only when CheckExist returns an index of 0 or
                // more, but the recall curve is asked to drop the word either way.
                int index = mFavorReader.CheckExist(favor);
                if (index >= 0) {
                    mFavorReader.DeleteItem(index);
                }
            }
            if (mRecall != null)
                mRecall.DeleteWord(favor);
        }

        @Override
        public void InsertFavor(String word, String phonetic, String trans)
                throws RemoteException {
            if (mFavorReader != null) {
                Word w = new Word();
                w.mWord = word;
                w.mPhonetic = phonetic;
                w.mTrans = trans;
                // New favourites start at difficulty 1 and join the recall curve only when one has
                // already been built.
                w.mDifficulty = 1;
                mFavorReader.AddItem(w);
                if (mRecall != null)
                    mRecall.InsertWord(w, false);
            }
        }

        @Override
        public boolean CheckFavor(String word) throws RemoteException {
            int index = mFavorReader.CheckExist(word);
            // A negative index from CheckExist means the word is not a favourite, so the result is
            // false.
            return index >= 0;
        }

        @Override
        public int GetWordIndex(String word) {
            return mWordIndexer.GetWordID(mContext, word);
        }

        @Override
        public void GetWord(String word) throws RemoteException {
        }

        @Override
        public void WaitDownloadFinish() {
        }

        @Override
        public void UpdateTTS() throws RemoteException {
        }

        @Override
        public void DownloadWordVoice(String engine, String word, String source) {
        }
    };
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action is registered in onCreate; any other action falls through without a
            // reply.
            if (action.equals("action_get_word")) {
                if (mStarReader == null) {
                    return;
                }
                // ui send fetch command
                String word = intent
                        .getStringExtra("word_string");
                Word temp;
                // Looks up by text when "word_string" is present, otherwise by the "word_index"
                // extra through the static lookup, with -1 as the default.
                if (word != null)
                    temp = mStarReader.GetWord(word);
                else {
                    int index = intent.getIntExtra("word_index",
                            -1);
                    temp = Stardict.GetWord(index);
                }
                // A failed lookup sends no "action_set_word" reply, so the requester gets nothing
                // back.
                if (temp != null) {
                    // broadcast new word
                    Intent set = new Intent("action_set_word");
                    set.putExtra("word", temp.mWord);
                    set.putExtra("trans", temp.mTrans);
                    set.putExtra("phonetic", temp.mPhonetic);
                    set.putExtra("difficulty",
                            temp.mDifficulty);
                    sendBroadcast(set);
                }
            }
        }

    };

    /**
     * Same parsing steps as the binder's GetAllData, but it first replaces mContext and the static
     * mDS with ones built from the application context.
     */
    public ServiceData GetAllData() throws RemoteException {
        mContext = TtsNoteApplication.APP_CONTEXT;

        mDS = new DataStore(TtsNoteApplication.APP_CONTEXT);
        // copy the stardict files
        FileBrowse.CopyStardict(TtsNoteApplication.APP_CONTEXT);
        String strDict = mDS.GetDictionary();
        strDict.equals("stardict");
        mStarReader = new Stardict(mContext);
        // stardict global mode
        mStarReader.ParseSentence(strDict);
        mStarReader.ParseDict(strDict);
        JTools.ParseTXT(JTools.GetRawBuffer(mContext,
                R.raw.sentence_for_word));
        if (mSD != null)
            mSD.mStardict = mStarReader;
        return mSD;
    }

    public static ArrayList<Note> GetNotes() {
        // Returns every note from the DbHelper singleton, passing false to getAllNotes.
        return DbHelper.getInstance().getAllNotes(false);
    }

    static boolean IsMuteMode(Context context) {
        AudioManager am = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        int audiomode = am.getRingerMode();
        // Both silent and vibrate ringer modes count as mute; only normal mode gives false.
        boolean isMute = (audiomode == AudioManager.RINGER_MODE_SILENT)
                || (audiomode == AudioManager.RINGER_MODE_VIBRATE);
        return isMute;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Set on bind and cleared in onUnbind, so it reflects whether a client is currently bound.
        mBinded = true;
        CommonTools.Log("Service");
        return serviceBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mBinded = false;
        CommonTools.Log("Service");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        CommonTools.Log("Service");
        mContext = this;
        mDS = new DataStore(mContext);
        mDBHelper = new DBHelper(mContext, "RecallLog");
        mFavorReader = new WordsReader(mContext);
        // The favourites file must be open before LoadDataThread, because the worker thread and
        // the recall curve receive this reader.
        mFavorReader.OpenFile(XmlManager.XML_FAVOR, FileBrowse.FAVOR_PATH);
        // Registered before loading starts, so early lookup requests arrive but return silently
        // until a dictionary is set.
        registerReceiver(mBroadcastReceiver, new IntentFilter("action_get_word"));
        LoadDataThread(mContext);
    }

    @Override
    public void onDestroy() {
        CommonTools.Log("Service");
        // Pairs with the registration in onCreate.
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it, because the work starts from
        // onCreate and binding, not from start intents.
        return START_NOT_STICKY;
    }

    public void LoadDataThread(Context context) {
        // The callback runs when the worker thread finishes and builds the recall curve before
        // publishing the loaded data.
        mLoading = new WordThread(context, mFavorReader, new WordThread.RefreshCB() {

            @Override
            public void Refresh(ServiceData sd) {
                // A null result leaves the previous mSD and mRecall in place.
                if (sd == null)
                    return;
                mRecall = new RecallCurve(mContext, mDS, mDBHelper);
                mRecall.SetReader(sd.mFullWordsReader, mFavorReader);
                // Each new day makes the day's count of recall words due.
                int today = JTools.GetCurrentDay();
                if (mDS.GetNewRecallDate() != today) {
                    // For example, with a daily count of 20 and a stored date from an earlier day,
                    // the vernier advances by 20 and today is saved, so a second load the same day
                    // advances nothing.
                    mRecall.IncreaseVernier(mDS.GetDayRecallCount());
                    mDS.SetNewRecallDate(today);
                }
                // The curve and database are attached to sd before it is stored in mSD, so clients
                // reading mSD find both set.
                sd.mRecallCurve = mRecall;
                mSD = sd; // link data for later use
                mSD.mDB = mDBHelper;
            }
        });
        // The SD directory is created before the thread starts, since the loading work uses that
        // location.
        FileBrowse.MakeDirs(FileBrowse.SD_PATH);
        mLoading.Start(); // start thread
        if (mDBHelper != null) {
            mRecallList = mDBHelper.getNoteList();
        }
    }

    public interface SpeakListener {
        public void SpeakOver();
    }

}
