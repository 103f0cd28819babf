/*
 * Plays one word's audio through a single static MediaPlayer. The audio comes from a cached file
 * in a folder named by the word's first character, from a temporary file, or from a slice of the
 * bundled asset Chinese/data.mp3 located by an offset and length from WordsReader. All state is
 * static, so every instance shares one player and the last SetContent wins. Each SetContent sets
 * the source fields and posts mSoundTask, which calls StartPlay and then attaches listeners that
 * call StopPlay on completion or error. TTSControler.PlayWord polls isPlaying and isError, and
 * SaveFile copies an asset slice into the cache.
 */
package com.sp.ispeecher.Audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.JTools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class WordPlayer{
    /**
     * Created when the class loads, so it is bound to that thread's Looper, and mSoundTask and
     * playback run there.
     */
    private static Handler mHandler=new Handler();
    private static MediaPlayer mMediaPlayer;
    private static Context mContext;
    private static WordsReader mReader;
    private static boolean mPlaying=false;
    /**
     * mFileExist and mAssetMode together pick the source StartPlay opens; asset mode is checked
     * first.
     */
    private static boolean mFileExist=false;
    private static boolean mAssetMode=false;
    private static String mAudioPath=null;
    /**
     * The byte offset and length of a word's slice inside data.mp3, used only in asset mode.
     */
    private static int mOffset=0;
    private static int mLength=0;
    private static int mPreVolume=0;
    private static AudioManager mAum=null;
    /**
     * Set by any exception in StartPlay; only SetContent(String) clears it.
     */
    private static boolean mError = false;
	private final static String PATH="Chinese/";
	
	public WordPlayer(Context context,WordsReader reader) {
		mContext=context;
		mReader=reader;
		FileBrowse.MakeDirs(FileBrowse.AUDIO_PATH_WORD);
    }
 
	/**
	 * Null data returns before anything is written, so an existing file is left as it is.
	 */
	public static void SaveFile(String name,byte[] data){
		String path=FileBrowse.AUDIO_PATH_WORD+name+FileBrowse.MPSUFFIX;
		File destFile =new File(path);
		if ( data == null){ 
			return;
		}
		  try {
			FileOutputStream outputStream = new FileOutputStream(destFile);
			outputStream.write(data);
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A cached file whose size differs from the slice length is deleted first. A length of 0 means
	 * the word has no audio, and nothing is written.
	 */
	public static void SaveFile(Word word,WordsReader reader,AssetManager am){
		try {
			int offset = reader.GetAdxOffset(word.mID);
			int length = reader.GetAdxLength(word.mID);
		 	if (length == 0) return;
			String path=FileBrowse.AUDIO_PATH_WORD+word.mWord+FileBrowse.MPSUFFIX;
		 	File file = new File(path);
			if (file.exists()){
				if (file.length() != length) file.delete();
			}
			
			byte[] buf = new byte[length];
				
			InputStream is = am.open(PATH +"data.mp3", AssetManager.ACCESS_STREAMING);
			long skipped = 0;
			// skip may move fewer bytes or none; on 0, one byte is read instead, so progress
			// continues until the offset or end of stream.
			while (skipped < offset){
				long n = is.skip(offset - skipped);
				if (n <= 0){
					if (is.read() < 0) break;
					n = 1;
				}
				skipped += n;
			}
			int total = 0;
			// Runs only if the offset was fully reached; read may return partial chunks, so total
			// gathers them up to length.
			while (skipped == offset && total < length){
				int n = is.read(buf, total, length - total);
				if (n < 0) break;
				total += n;
			}
			// Only a complete slice is saved; a short read leaves no file.
			if (total == length) SaveFile(word.mWord,buf);
			is.close();
		   } catch (IOException e) {
			e.printStackTrace();
		   }
	 
	}
	
   /**
    * Looks in AUDIO_PATH_WORD/<first char>/ for str with MPSUFFIX_STORAGE, then with MPSUFFIX. It
    * returns false without posting when neither exists or FindFirstChar gives 0. mPlaying is set
    * before posting, so pollers see the player as busy at once.
    */
   public boolean SetContent(String str){
       mError=false;
       String path = null;
       char ch=JTools.FindFirstChar(str);
       if (ch==0) return false;
       path=FileBrowse.AUDIO_PATH_WORD+ch+File.separator;
       FileBrowse.CheckDirs(path);
       path+=str+FileBrowse.MPSUFFIX_STORAGE;
	   File file = new File(path);

	   if (!file.exists()){
	       path=FileBrowse.AUDIO_PATH_WORD+ch+File.separator+str+FileBrowse.MPSUFFIX;
		   file = new File(path);
		   if (!file.exists()) return false;
	   }
	   
       mPlaying=true;
       mAssetMode=false;
       mFileExist=true;    
       mAudioPath=path;
       mHandler.post(mSoundTask);
       return true;
   }
	   
   /**
    * Even with no slice (mLength at or below 0) the task is posted, and StartPlay then releases
    * any sound already playing.
    */
   public void SetContent(Word word){
       mAssetMode=true;
       mFileExist=false;
       mOffset = mReader.GetAdxOffset(word.mID);
       mLength = mReader.GetAdxLength(word.mID);
   	   if (mLength <= 0){
           mPlaying=false;
   	   }else{
           mPlaying=true;
   	   }
       mHandler.post(mSoundTask);
   }
	 
   /**
    * A null buffer returns without posting. The task is only queued, so on the handler's own
    * thread it runs after the flags below are set.
    */
   public void SetContent(byte[] buf){
      mFileExist=false;
      if ( buf == null){ 
   	  return;
      }
      try {
		File file =new File(FileBrowse.TEMPFILE);
		if (file.exists()) file.delete();
		FileOutputStream outputStream = new FileOutputStream(file);
		outputStream.write(buf);
		outputStream.close();
		mHandler.post(mSoundTask);
		mPlaying=true;
		mAssetMode=false;
		mFileExist=true;
		mAudioPath=FileBrowse.TEMPFILE;
	} catch (FileNotFoundException e) {
		e.printStackTrace();
	} catch (IOException e) {
		e.printStackTrace();
	}
   }
   
	/**
	 * Both bounds are exclusive, so 0x4E00 and 0x9FA5 themselves return false.
	 */
	public static boolean CheckChinese(int i) {
		return i>0x4e00 && i<0x9fa5;   // 汉字区间
	}
	
   /**
    * Any previous player is released first, so each call plays only the newest content. openFd
    * works only for assets stored uncompressed. Closing afd right after setDataSource is allowed,
    * because MediaPlayer keeps its own duplicate.
    */
   private static void StartPlay() {
        mPlaying=false;
        try {

            if (mMediaPlayer!=null){
                mMediaPlayer.release();
                mMediaPlayer=null;
            }
            mMediaPlayer= new MediaPlayer();
            mMediaPlayer.setLooping(false);
            Thread.sleep(10);

            if (mAssetMode){
                if (mLength>0){
                    AssetFileDescriptor afd = mContext.getAssets().openFd(PATH+"data.mp3");
                    try {
                        mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset()+mOffset, mLength);
                    } finally {
                        afd.close();
                    }
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    mPlaying=true;
                    return;
                }
            }else if (mFileExist && mAudioPath!=null){
    			if(new File(mAudioPath).exists()){
		            mMediaPlayer.setDataSource(mAudioPath);
		            mMediaPlayer.prepare();
		            mMediaPlayer.start();
	                mPlaying=true;           				
	                return;
				}
            }
            
        } catch (IllegalArgumentException e) {
        	mError=true;
            e.printStackTrace();
        } catch (SecurityException e) {
        	mError=true;
            e.printStackTrace();
        } catch (IllegalStateException e) {
        	mError=true;
            e.printStackTrace();
        } catch (IOException e) {
        	mError=true;
            e.printStackTrace();
        }catch (InterruptedException e) {
        	mError=true;
			e.printStackTrace();
		}
        // Reached after any exception, or when there was no usable source; only exceptions set
        // mError.
        mPlaying=false;
        if (mMediaPlayer!=null){
            mMediaPlayer.release();
            mMediaPlayer=null;
        }
    }
   
    /**
     * mPlaying is cleared only when a player exists; that is the state PlayWord waits for.
     */
    private static void StopPlay(){
        if (mMediaPlayer!=null){
            mMediaPlayer.stop();
            mPlaying=false;
            mMediaPlayer.release();
            mMediaPlayer=null;
        }
    }
    
    public boolean isPlaying(){
    	return mPlaying;
    }
    
    public boolean isError(){
    	return mError;
    }
    
   /**
    * MediaPlayer delivers callbacks on the Looper of the thread that created it, which is this
    * task's thread. So no completion or error can arrive before these listeners are attached.
    */
   private static Runnable mSoundTask= new Runnable(){
       @Override
   	   public void run() {
       
           StartPlay();
           
           if (mMediaPlayer!=null){
                //设置音频流播放出错监听器
               mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                   //音频流播放出错时调用
                   @Override
                   public boolean onError(MediaPlayer player,int what, int extra ) {
                       // Returning true marks the error as handled, so no completion callback
                       // follows.
                       StopPlay();
                       return true;
                   }
               });
               
               mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
               	//播放完成时调用.
                   @Override
                   public void onCompletion(MediaPlayer player) {
                       // Releasing the player and clearing mPlaying ends PlayWord's polling loop.
                       StopPlay();
                   }
               });
   		   } 
       }  
    };

 }
