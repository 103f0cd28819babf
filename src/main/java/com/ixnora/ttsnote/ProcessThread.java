/*
 * Runs the app's startup work on a background thread and then announces whether the notes were
 * loaded. run sets the file root path, opens the database helper, writes default preferences when
 * the stored set is incomplete, starts the web request queue and remote settings, starts reward
 * tracking and, if list setting 6 is on, the stock thread. It finally loads all data through
 * RecallService and sends an "action_load_data" broadcast whose "status" extra mirrors the static
 * APP_DATA_LOADED flag.
 */
package com.ixnora.ttsnote;

import android.content.Intent;
import android.os.Environment;

import com.ixnora.ttsnote.Service.RecallService;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.engine.TimeReward;
import com.ixnora.ttsnote.engine.tts.VoiceType;
import com.ixnora.ttsnote.engine.web.HttpTools;
import com.ixnora.ttsnote.engine.web.StockManager;
import com.ixnora.ttsnote.engine.web.WebSettings;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.File;
import java.util.Date;
import java.util.Map;

public class ProcessThread extends Thread {
    /**
     * Shared across threads without synchronization; it is true only after GetAllData has returned
     * without throwing.
     */
    public static boolean APP_DATA_LOADED = false;
    public ProcessThread(){
        super();
    }


    public RecallService mRecallService = null;

    public void run(){

        mRecallService = new RecallService();

        //Rootpath
        FileBrowse.RootPath( TtsNoteApplication.APP_CONTEXT,
                Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator);

        DbHelper.getInstance();
        CommonTools.Log("LongTextTts.getInstance");

        //read stored preferences, filling in defaults when incomplete
        Map<String,String> prefs = PrefsHelper.getInstance().read();
        // When fewer than 9 entries are stored, every default below is put, overwriting any values
        // already present, and the whole map is saved.
        if( prefs.size() < 9 ){
            prefs.put( PrefsHelper.PREF_TOTALSTRING, "2000" );//2K story words
            prefs.put( PrefsHelper.PREF_USEDSTRING, "0" );
            prefs.put( PrefsHelper.PREF_VIP, "0" );
            prefs.put( PrefsHelper.PREF_REWARD, String.valueOf(2000) );
            prefs.put( PrefsHelper.PREF_MONKEYMODE, "0" );
            prefs.put( PrefsHelper.PREF_VERSIONCODE, "0" );
            prefs.put( PrefsHelper.PREF_PLAYSORT, "1" );
            prefs.put( PrefsHelper.PREF_STATUS, PrefsHelper.PREF_STATUS_NORMAL );

            prefs.put( PrefsHelper.PREF_DEFAULTANCHOR, VoiceType.VOICE_TYPE_NORMAL_FEMALE.getDesc() );

            prefs.put( PrefsHelper.PREF_NOTE_LISTPOSITION, String.valueOf(0) );
            prefs.put( PrefsHelper.PREF_STOCK_LISTPOSITION, String.valueOf(0) );
            prefs.put( PrefsHelper.PREF_WORD_LISTPOSITION, String.valueOf(0) );

            Date dt = new Date();
            // The expiry is stored as the current time in milliseconds plus this fixed offset,
            // written as a decimal string.
            long nextday = dt.getTime() + -1702967296L;
            prefs.put( PrefsHelper.PREF_EXPIRE, Long.toString(nextday) );
            PrefsHelper.getInstance().save( prefs );
        }
        // The request queue that the remote settings and the stock quotes go through.
        HttpTools.Init();
        WebSettings webSetting = new WebSettings();
        webSetting.getSettings( TtsNoteApplication.APP_CONTEXT );
        //Reward check
        TimeReward.init();

        //Start stock thread
        if( PrefsHelper.getInstance().GetListSetting(6) ){
            StockManager.StartThread();
        }

        // Reset before loading so that a failed load reports false.
        APP_DATA_LOADED = false;
        try {
            CommonTools.PerfLog("APP_DATA_LOADED,start");
            // The service was created at the start of run, so this check passes on this path.
            if (mRecallService != null) {
                CommonTools.PerfLog("GetAllData");
                mRecallService.GetAllData();
                APP_DATA_LOADED = true;
                CommonTools.PerfLog("APP_DATA_LOADED true");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // The broadcast is sent whether loading succeeded or threw; receivers must read the
        // "status" extra to tell the two apart.
        final Intent intent = new Intent();
        intent.setAction("action_load_data");
        intent.putExtra("status",APP_DATA_LOADED);
        TtsNoteApplication.APP_CONTEXT.sendBroadcast(intent);
    }
}
