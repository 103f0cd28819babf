/*
 * Coordinates word playback and an export queue that a background SpeechThread works through. The
 * constructor registers a broadcast receiver that calls Stop when audio becomes noisy, and Release
 * unregisters it and interrupts the thread. While mPlayState is false the thread idles. Once it is
 * true, the thread runs an export requested by StartExportTTS, or handles the word left by
 * SetSpeakWord, and reports to the view Handler with the message codes 266, 268, 272 and 273. In
 * export mode, text collects in mExportStr as segments ended by sSeparate, and ExportTTS counts
 * them to name the numbered .pcm part files it merges and encodes.
 */
package com.sp.ispeecher.Audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;

import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.Dictionary.WordIndex;
import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.R;
import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.JTools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TTSControler{
	private DataStore mData;
	private Context mContext;	
	private int mPercentForBuffering = 0;
	private int mPercentForPlaying = 0;
	private int mInterval=1000;
	private Handler mViewHandler;
	private Runnable mRunnable;
	private WordsReader mReader;	
	private CharacterPlayer mCharPlayer=null;
	private WordPlayer mPlayer=null;
	/**
	 * Volatile because callers write it and SpeechThread reads it; Stop clears it, which sends the
	 * thread back to its 100 ms idle wait.
	 */
	private volatile boolean mPlayState; 	
	private volatile boolean mNeedPlay = false;
    /**
     * Ends one export segment in mExportStr; ExportTTS counts only text that is followed by this
     * marker.
     */
    private String sSeparate="@@##";	
    private String voicer = "xiaoyan";
    private String mEngineType="TYPE_LOCAL";    
    
	/**
	 * Set by SetSpeakWord and cleared by the thread before it handles the word, so each call is
	 * acted on at most once.
	 */
	private volatile boolean mNewWord = false;
	private volatile Word mSpeakWord;
	private volatile boolean mExportMode=false;
	/**
	 * Appended to under the TTSControler monitor by Speak and SpeechThread; ExportTTS empties it
	 * when an export ends.
	 */
	private volatile String mExportStr="";
	private String mProcessText;
	private int mExportCount=0;	
	public SpeechThread mTtsThread=null;  
	/**
	 *音频
	 */
	private AudioUtil mAudioUtil=null;
	/**
	 * Set by StartExportTTS and checked only after mPlayState turns true; ExportTTS clears it as
	 * its last step.
	 */
	private volatile boolean mStartExport=false;
	
	/**
	 * The receiver is registered at once, so Release must be called to unregister it; the players,
	 * reader and data stay null until Init.
	 */
	public TTSControler (Context context){
		mContext=context;
		registerHeadsetPlugReceiver();	
		mAudioUtil=AudioUtil.getInstance();
	}
	
	public void NeedPlay(boolean play){
		mNeedPlay =play;
	}
	
	public void SetPlayState(boolean state){
		mPlayState=state;
	}
	
	public boolean GetPlayState(){
		return mPlayState;
	}
		
	/**
	 * 注销耳机插拔广播接收器
	*/
	public void Release(){    
    	JTools.FullLog("headsetPlugReceiver = "+headsetPlugReceiver);
	   	// A second Release would make unregisterReceiver throw, because the receiver is no longer
	   	// registered.
	   	mContext.unregisterReceiver(headsetPlugReceiver);      	
	   	if (mTtsThread != null) mTtsThread.interrupt();
	}
	
	/**
	* 注册监听耳机插拔广播接收器
	*/
	private void registerHeadsetPlugReceiver() {
	    // The system sends ACTION_AUDIO_BECOMING_NOISY when output is about to move back to the
	    // speaker, for example after headphones are unplugged.
	    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
	    mContext.registerReceiver(headsetPlugReceiver, filter);
	    JTools.FullLog("headsetPlugReceiver = "+headsetPlugReceiver);
	}
	
	/**
	 * 监听耳机插拔广播类
	*/
	private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                Stop();
            }else if(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)){
                // Stops only once the headset profile is fully disconnected, so intermediate
                // connection states do not stop playback.
                if(BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
                    Stop();
                }
            }else if (Intent.ACTION_HEADSET_PLUG.equals(action) && intent.hasExtra("state")) {
                // A state value of 0 means the headset was unplugged; hasExtra above keeps the
                // default 0 from standing in for a missing value.
                int state = intent.getIntExtra("state", 0);
                if (state == 0) {
                    Stop();
                }
            }
        }
    };
	
	private void SpeechUpdate(){
		mData.getSpeed();	
		String tone=mData.getPitch();
		
		if (tone.equals(mContext.getString(R.string.mary))){
		}else if (tone.equals(mContext.getString(R.string.lynn))){
		}else if (tone.equals(mContext.getString(R.string.dom))){
		}
		
	}
	
    /**
     * Must run before Stop or the thread loop, which use mCharPlayer and mData; a SpeechThread is
     * started only when none is running.
     */
    public void Init(WordsReader reader,DataStore data) {
    	mCharPlayer = new CharacterPlayer(mContext);
    	mPlayer=new WordPlayer(mContext,reader);
    	mReader=reader;
    	mData=data;
    	// A Java thread that has finished cannot be restarted, so a new instance is built. A live
    	// thread is kept and picks up the new players and data through the fields.
    	if (mTtsThread == null || !mTtsThread.isAlive()) mTtsThread= new SpeechThread();
    	if (!mTtsThread.isAlive()){
    		mTtsThread.setName("mTtsThread");
    		mTtsThread.start();
    	}
    }
    
    /**
     * Must be set before the thread reports anything, because the loop, ExportTTS and
     * SendProgressMessage all send through it.
     */
    public void SetHandler(Handler handler){
    	mViewHandler=handler;
    }
    
    public void Speaker(String str) throws InterruptedException{}

    /**
     * Non-Chinese text is uppercased, and each letter is kept with "[p500]" after it; for example
     * "ab1" becomes "A[p500]B[p500]". Text that starts with a Chinese character produces nothing.
     * An empty string makes charAt(0) throw.
     */
    public void Speller(String str) throws InterruptedException{
    	if(str==null) return;
    	
    	if (! JTools.isChinese(str.charAt(0))){
	    	String tmp=str.toUpperCase();
			String newstr="";
			for(int j=0;j<tmp.length();j++){
				char c = tmp.charAt(j);	
				if (JTools.IsLetter(c)){
					newstr+=c+"[p500]";
				}
			}
	   	    Speaker(newstr);
    	}
    }
    
    /**
     * Blocks the caller, polling every 100 ms until WordPlayer reports that it has stopped. It
     * falls back to Speaker when no audio file is found or when StartPlay set the error flag.
     */
    public void PlayWord(String str) throws InterruptedException{
    	if (mPlayer.SetContent(str)){
    		Thread.sleep(100);
    		while(mPlayer.isPlaying()){
    			Thread.sleep(100);
    		}
    		if(mPlayer.isError()){
    			Speaker(str);
    		}
    	}else{
    		Speaker(str);
    	}
    }

    /**
     * A second call before the thread's next pass replaces the word, so only the latest word is
     * handled.
     */
    public void SetSpeakWord(Word word){
    	mSpeakWord=word;
		mNewWord=true;    	
    }
    /**
     * Only the CharacterPlayer is stopped here; clearing mPlayState returns SpeechThread to its
     * idle wait.
     */
    public void Stop(){
    	if(mCharPlayer.isPlaying())  mCharPlayer.StopPlay();
    	mPlayState=false;
    }
    
    /**
     * Runs until interrupted: it idles in 100 ms steps while mPlayState is false, and an interrupt
     * is logged and ends it.
     */
    private class SpeechThread extends Thread{
    	@Override
    	public void run() {
    		// Audio priority makes the scheduler favour this thread over ordinary background work.
    		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);	
			new WordIndex();
	    	while(true){
	    		try {
	    			
		    		while (! mPlayState) {
		    			Thread.sleep(100);	
					}

		    		// The export is checked before the word. Afterwards mPlayState is cleared, so
		    		// nothing more is handled until a caller sets it again.
		    		if (mStartExport){
		    			ExportTTS();
		    			mExportMode=false;
		    			mPlayState=false;	    			
		    		}
		    		if (mNewWord) {
		    			mNewWord = false;
		    			if(mSpeakWord!=null){//查单词
		    				mData.getSortList().length();
		    				if (mExportMode){
		    					// Each exported word adds a pause tag and then sSeparate, so
		    					// ExportTTS counts one segment per word.
		    					synchronized (TTSControler.this) { mExportStr +="[p500]"; }
		    					SendProgressMessage(mSpeakWord.mWord);
		    				}
		    				if (mExportMode) synchronized (TTSControler.this) { mExportStr +=sSeparate; }
		    			}

		    			// Skipped if Stop ran while the word was handled; otherwise the view gets
		    			// 266 and then 268, in that order.
		    			if (mPlayState) {//Speak finished
	        				Message msg = new Message();
	                        msg.what = 266;
	                        mViewHandler.sendMessage(msg);
    						
	        				Message msg1 = new Message();
	                        msg1.what = 268;
	                        mViewHandler.sendMessage(msg1);	        				
		    			}
		    		}
		    		else{
						// A short sleep keeps the loop from spinning at full CPU while playing
						// with no new word.
						Thread.sleep(10);
		    		}

		        }catch (InterruptedException e) {
		        	e.printStackTrace();
		        	return;
		        }
	    	}
		}
    }

    
	/**
	 * Concatenates newFile.0 through newFile.(count-1), in order, into newFile, copying through a
	 * 4 KB buffer. A count of 0 leaves an empty file. It returns true on every path, so failures
	 * show only in the printed messages.
	 */
	public static boolean mergePCMFiles(String newFile, int count) {
		File[] files=new File[count];
		for (int i=0;i<count;i++){
			files[i]=new File(newFile+"."+i);
			files[i].length();
		}	
		File to_file = new File(newFile);
		if (to_file.exists()) to_file.delete();	
        InputStream fis1 = null;
        OutputStream os1 = null;
        int size1 = 4096;
        byte[] bytes =null;
        try
        {
        	bytes =new byte[size1];
            int c;

            os1 = new BufferedOutputStream(
                                      new FileOutputStream(newFile));            
            for (int i=0;i<count;i++){
                fis1 = new BufferedInputStream(
                        new FileInputStream(files[i]));
		        c = fis1.read(bytes);
                while (c != -1)
                {
                	os1.write(bytes, 0, c);
                	c = fis1.read(bytes);
                }
                fis1.close(); //流被关闭
            }
            os1.close();
        }
        catch (FileNotFoundException fnfe1) // FileOutputStream构造函数抛出的
        {
            System.out.println("File not found " + fnfe1);
        }
        catch (IOException ioe)   // fis1.read 和 os1.write()抛出的
        {
           System.out.println("Exception while reading the file " + ioe);
        }
        finally
        {
            try { if (fis1 != null) fis1.close(); } catch (IOException e) {}
            try { if (os1 != null) os1.close(); } catch (IOException e) {}
        }
		System.out.println("Merge was executed successfully.!");	
		return true;
	}

	/**
	 * Forwards MP3Recorder's progress text to the view as message 273, through mProcessText.
	 */
	MessageInterface msgInterface = new MessageInterface() {

		@Override
		public void UpdateMessage(String message) {
			SendProgressMessage(message);
		}
		
	};	
    /**
     * Runs on SpeechThread. For example, "hi [p100][p500]@@##yo [p100][p500]@@##" holds two
     * segments, so count is 2 and the parts are tts.pcm.0 and tts.pcm.1. Text after the last
     * separator is ignored.
     */
    public void ExportTTS() {
       String path=FileBrowse.AUDIO_PATH_EXPORT+"/tts.pcm";
       String str="";
       String sLine="";
       boolean ret=true;
       int count=0,nextpos=0,pos=0;
       
       while(true){
    	   // nextpos moves past the 4-character separator, so each search starts just after the
    	   // previous segment.
    	   pos=mExportStr.indexOf(sSeparate, nextpos);
    	   if (pos==-1) break;
    	   sLine=mExportStr.substring(nextpos, pos);
       	   nextpos = pos + sSeparate.length();
       	   str=path+"."+count;
	       JTools.FullLog("synthesizeToUri sLine = " + sLine);
           ret=WaitResult(0);
           // Leaving the loop with ret false skips the merge and the encoding below, but the queue
           // is still cleared.
           if (!ret){
        	  break;
           }
	       count++;
		   SendProgressMessage("Synthesizing speech "+ count);
       }
       if (ret){	   
		   mergePCMFiles(path, count);
   	       MP3Recorder recoder = new MP3Recorder(path,16000,msgInterface);
   	       recoder.EncodeMP3(path,count);
   	       recoder.EncodeMP3(path);
       } 
       
       // The lock matches the one used when appending, so a concurrent append is not lost halfway
       // through being cleared.
       synchronized (this) { mExportStr = ""; }
   	   JTools.FullLog("Export finish");
	   Message msg = new Message();
	   msg.what = 272;
	   mViewHandler.sendMessage(msg);
	   // Cleared after the 272 message, so a new export request during the export itself is
	   // dropped.
	   mStartExport=false;
    }
	
    /**
     * In export mode the text is queued with " [p100]" after it. It only becomes a segment once
     * the thread appends sSeparate for a word.
     */
    public void Speak(String str,boolean save) {
        if (mExportMode) {
           	synchronized (this) { mExportStr += str + " [p100]"; }
        }else{	   
           	    if (!WaitResult(0)){
           	    	mExportStr="";
           	    }
        }        
    }
    
	private void setParam() {
    	
	}
	
	
	/**
	 * Replaces the first occurrence of each abbreviation with its Chinese label between dots; for
	 * example "adj. big" becomes ".形容词. big". The order matters: "adv." is replaced before "v.",
	 * so "v." no longer matches inside it.
	 */
	public String ConvertTrans(String str){
		if(str==null) return null;
		String[][]WordProperty={
			{"interj.",".感叹词."},
			{"pron.",".代词."},
			{"abbr.",".缩略词."},
			{"prep.",".介词."},
			{"conj.",".连词."},
			{"adj.",".形容词."},
			{"adv.",".副词."},
			{"num.",".数词."},
			{"art.",".冠词."},
			{"vt.",".及物动词."},
			{"vi.",".不及物动词."},
			{"ad.",".副词."},
			{"pl.",".复数."},
			{"v.",".动词."},
			{"n.",".名词."},
			{"a.",".形容词."},
			{"u.",".不可数名词."},
			{"c.",".可数名词."},
		};
		
		int index;
		for (int i = 0;i<WordProperty.length;i++) {
			index = str.indexOf(WordProperty[i][0]);
			if(index != -1) {
				String newstr1 = str.substring(0,index);
				String newstr2 = str.substring(index+WordProperty[i][0].length(), str.length());
		    	str=newstr1+WordProperty[i][1]+newstr2;
			}
		}
		return str;	
	}
	
	public String GetProgressText(){
		return mProcessText;
	}
	
	/**
	 * The text is stored before the message is sent, so the handler can read it through
	 * GetProgressText when it handles message 273.
	 */
	private void SendProgressMessage(String text){
		mProcessText=text;
		Message msg = new Message();
		msg.what = 273;
		mViewHandler.sendMessage(msg);
	}
	
	private boolean WaitResult(int timeout){
		return true;
    }

	public void SetExportMode(boolean exportmode) {
		this.mExportMode = exportmode;
	}

	
	/**
	 * The export starts only once mPlayState is true, and SpeechThread runs it.
	 */
	public void StartExportTTS(){
		mStartExport=true;
	}
}
