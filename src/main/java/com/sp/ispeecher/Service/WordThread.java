/*
 * Loads the level-4 word list on a background thread, marks the favourite words in it, and then
 * posts to the main looper. There the handler copies the readers into a shared ServiceData and
 * passes it to the refresh callback. The full reader and the ServiceData are static, so they are
 * shared by every WordThread instance. The callers must create the object and then call Start.
 */
package com.sp.ispeecher.Service;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.Dictionary.Stardict;
import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.R;
import com.sp.ispeecher.ServiceData;
import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.JTools;

public class WordThread
{
	private static final String TAG					= "iSpirit";
	private static WordsReader mWordReader;
	private static WordsReader mFavorReader;
	private Stardict mStardict;
	private DataStore mDS;
	private Thread mThread = null;
	
	Handler mHandler = null;
	private static ServiceData mSD;
	
	public interface RefreshCB
	{
		void Refresh(ServiceData serviceData);
	}
	
	private RefreshCB mRefreshCB;

	private Context mContext;
	
	/**
     * Loads the word list in the background and hands the result
     * to the callback on the main thread.
     * @param context context used for resources and the main looper.
     * @param wordReader reader of the favorite words.
     * @param refreshCB the callback of the refresh.
     */
	public WordThread(Context context,WordsReader wordReader,RefreshCB refreshCB)
	{
		mContext = context;
		mRefreshCB = refreshCB;
		// Runs on the main thread, so Refresh can touch views; the message's what and obj values
		// are ignored.
		mHandler = new Handler(context.getMainLooper())
		{

			@Override
			public void handleMessage(Message msg)
			{
				if(mRefreshCB != null)
				{
					mSD.mFullWordsReader = mWordReader;
					mSD.mFavorWordsReader = mFavorReader;
					mSD.mStardict = mStardict;
					mRefreshCB.Refresh(mSD);
				}

				
			}
		};//.Handler
		// Nothing in this class assigns mStardict later, so UpdateWords called from run takes the
		// word-reader branch.
		mStardict = null;
		mDS = new DataStore(context);
		mFavorReader = wordReader;
		// Created once and reused by later instances, which overwrite its reader fields when they
		// refresh.
		if(null == mSD)
			mSD = new ServiceData();
		mThread = new Thread(){

			@Override
			public void run()
			{
				try
				{
					// Waits one second before loading; if interrupted it prints the trace and goes
					// on loading.
					sleep(1000);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				String type = mDS.GetDictionary();
				
				// The class lock makes concurrent WordThreads build the static level-4 reader only
				// once.
				synchronized(WordThread.class)
				{
					if(null == mWordReader)
					{
						WordsReader reader = new WordsReader(mContext);
						byte[] buffer = JTools.GetRawBuffer(mContext, R.raw.level4);
						reader.OpenFile(4, buffer);
						mWordReader = reader;
					}
				}
				
				if(type.equals("stardict"))
				{
					byte[] buffer = JTools.GetRawBuffer(mContext, R.raw.sentence_for_word);
					JTools.ParseTXT(buffer);
				}
				synchronized(WordThread.class)
				{
					UpdateWords(mWordReader, mFavorReader,mStardict);//Update
				}
				Message msg = mHandler.obtainMessage(0, Integer.valueOf(2));
				mHandler.sendMessage(msg);
			}
			
		};//mThread.
	}

	/**
	 * For each favourite found in the full list, sets that entry's difficulty to 1. For example,
	 * if favourite "apple" is at index 7, SetDifficulty(7, 1) is called. Favourites that are
	 * missing or null are skipped.
	 */
	public static	void UpdateWords(WordsReader mWordReader,WordsReader mFavorReader,Stardict mStardict)
	{
		if(mStardict != null)
		{
			// An empty dictionary returns early, before its difficulty marks are cleared.
			if(mStardict.GetCount()<=0)
				return;
			int nCount = mFavorReader.GetCount();
			mStardict.ClearDifficulty();
			for(int i=0;i<nCount;i++)
			{
				mStardict.CheckDifficulty(mFavorReader.GetWord(i).mWord);
			}
		}
		else
		if(mWordReader != null)
		{
			Word favorWord;
			int nCount = mFavorReader.GetCount();
			for(int i=0;i<nCount;i++)
			{
				favorWord = mFavorReader.GetWord(i);
				if(favorWord != null)
				{
					// CheckExist gives -1 for a word not in the list.
					int p = mWordReader.CheckExist(favorWord.mWord);
					if(p != -1)
						mWordReader.SetDifficulty(p, 1);
				}
			}
		}
	}
	
	/**
	 * Must be called only once, because a second Thread.start throws IllegalThreadStateException.
	 */
	public void Start()
	{
		mThread.setName("WordThread:WordThread");
		mThread.start();
	}
	
}
