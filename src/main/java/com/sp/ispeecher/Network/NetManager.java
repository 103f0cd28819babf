/*
 * Downloads dictionary, language-pack and word-audio files over HTTP and reports progress to the
 * UI thread. The Download methods add a WebTask to mAudioTask and start a downloadTask if none is
 * running. That task splits the file into byte ranges fetched by FileDownloadThread workers, polls
 * them, and posts status messages to a main-looper Handler. The handler turns the static
 * downloadedSize/fileSize pair into a percent, updates the vDTask entry at mID, notifies the
 * DownloadCB and broadcasts PROGRESS_UPDATE. On a terminal status it starts the next queued
 * download. Server URLs derive from an address kept in DataStore, which the constructor applies
 * through UpdateURL.
 */
package com.sp.ispeecher.Network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.JTools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetManager 
{
/**
 * Status codes sent to the handler in Message.arg1; COMPLETE, ERROR and EXCEPTION are terminal and
 * free the download slot.
 */
public final static int CONNECT = 0;
public final static int DOWNLOAD = 1;
public final static int COMPLETE = 2;
public final static int ERROR = 3;
public final static int EXCEPTION = 4;
public final static String PROGRESS_UPDATE = "progress_update";

private final static String TAG = "NetManager";
private static String NETADDR = "downloads.example";
private static String NETROOT = "http://downloads.example:88/wwwroot/";
private static String NETAUDIO = NETROOT+"audio_16k/";
private final static String NETSYNC = "https://www.evernote.com/shard/s00/sh/NOTE_ID/NOTE_KEY";
public static String TTS_DOWNLOAD_XUNFEI = "http://pan.baidu.com/share/link?shareid=SHARE_ID&uk=USER_ID";
private static String NETDATAROOT = NETROOT+"iSpirit/data/";
private static String NETSTARDICT = NETROOT+"iSpirit/data/stardict/";
public static String LOCALSTARDICT = FileBrowse.SD_PATH+"stardict/";
public static String LOCALSTARDICTIDX = LOCALSTARDICT+"stardict.idx";

private static String LANGDATA = NETDATAROOT+"com.svox.langpack.zip";
public static String CHINESEAUDIO = NETDATAROOT+"Chinese/";
public static String NETAUDIODIR = "iSpirit/data/audio/English/";
public static String NETSTARDICTIDX = NETSTARDICT+"stardict.idx";
public String mLocalFile;
private static boolean mRunning = false; //if one thread is running, cant downlad other thread
/**
 * Task list shown to the user: index 0 is the default dictionary added by InitArray, and index
 * TASK_VOICEENGINE holds the language pack while SetEngineLink has it enabled.
 */
public static List<WebTask> vDTask = new ArrayList<WebTask>();
/**
 * Queue of pending downloads; each downloadTask removes the head when it starts, and the handler
 * starts the next head after a terminal status, so both threads touch it.
 */
public static List<WebTask> mAudioTask = Collections.synchronizedList(new ArrayList<WebTask>());

/**
 * Index in vDTask whose progress the handler updates and that DownloadComplete marks.
 */
private int mID = 0;
public boolean mLanguage = false;
public boolean mGetChinese = false;
private Handler mHandler = null;
private downloadTask mThread = null;
private Context mContext = null;
private DownloadCB mDownload;
private DataStore mDataStore;
/**
 * Static so the handler on the main thread can read what the running downloadTask writes.
 */
private static int fileSize;// 文件总大小
private static int downloadedSize = 0;// 已下载部分大小

private static int TASK_DEFAULT = 0;
public static int TASK_VOICEENGINE = 1;

private static String mSyncIP = null;
int InitArray[]= {TASK_DEFAULT,TASK_VOICEENGINE};

/**
 * The sync address is set before UpdateURL so every derived URL uses GetNetRoot's result; the
 * handler uses the main looper, so callbacks and broadcasts run on the UI thread.
 */
public NetManager(Context context,DownloadCB apdater,DataStore DB )
{
	mContext = context;
	mDownload = apdater;
	mDataStore = DB;
	// The server address is a setting; the download addresses follow it.
	mSyncIP = DB.GetNetAddr();
	UpdateURL();
	
   mHandler = new Handler(context.getMainLooper()) 
   {
	@Override
	public void handleMessage(Message msg) 
	{
		JTools.FullLog("start handleMessage");
   		// Example: 51200 of 204800 bytes gives 25.0, so progress 25.
   		double percent = (double)downloadedSize*1.0/fileSize*100;
		int progress = Double.valueOf(percent).intValue();
		// what is CONNECT only for downloads not started as audio type, so only those move a
		// vDTask progress value; an mID past the list end is skipped.
		if (msg!=null && msg.what == 0)
		{
			if (mID<vDTask.size())
				vDTask.get(mID).nProgress = progress;
		}
		
		if (msg.arg1 == COMPLETE || msg.arg1 == ERROR || msg.arg1 == EXCEPTION)
		{
			// A queued download started here is always of audio type and reuses the current mID.
			mRunning = false;
			if (mAudioTask.size()>0)
			{
				WebTask task = mAudioTask.get(0);
				mThread = new downloadTask(task.sWebAddress,1,task.sFile, mHandler,mID);		
				mThread.SetGetFileType();
				mThread.setName("NetManager:DownloadThread");
				mRunning = true;
				mThread.start();				
			}
		}
		
		if (mDownload!= null)
		{
			mDownload.Update(progress, msg.arg1);			
		}
		Intent intent = new Intent(PROGRESS_UPDATE);
		intent.putExtra(PROGRESS_UPDATE, progress);
		if (mContext != null)
			mContext.sendBroadcast(intent);
		JTools.FullLog("Finish handleMessage");
	}
   };
	
}

public interface DownloadCB
{
	public void Update(int progress,int nStatus);	
}
   
/**
 * True only when an active network is available and, with the Wi-Fi-only setting on, only if that
 * network is Wi-Fi.
 */
public boolean CheckInternet(Context context)
{
	ConnectivityManager cm = ( ConnectivityManager )context.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo ni = cm.getActiveNetworkInfo();
	if(ni != null && ni.isAvailable())
	{
		if (mDataStore.GetWifiOnly())
		{
			if (ni.getType() == ConnectivityManager.TYPE_WIFI)
				return true;
			else
				return false;
		}
		else
			return true;
	}
	else
	{
		return false;
	}
}
	
/**
 * SetEngineLink inserts at index TASK_VOICEENGINE, so it needs this entry already at index 0.
 */
public void InitArray(Context mContext,DataStore DataBase)
{
	WebTask wtask = new WebTask();
	wtask.sDetails = "Default Dictionary";
	wtask.nProgress = 0;
	wtask.sFile = "stardict";
	wtask.nID = TASK_DEFAULT;
	wtask.bEnable = true;
	wtask.bRunning = false;
	wtask.bExist = true;
	wtask.bPermission = true;
	if (DataBase.GetDictionary().equals("stardict"))
		wtask.bLoaded = true;
	else
		wtask.bLoaded = false;	
	vDTask.add(wtask);	
}

/**
 * Returns true only when a thread was started here; a request made while another runs stays queued
 * and the handler starts it later.
 */
public boolean Download(String url,String localfile,boolean bGetFileType)
{
	boolean bDownload = false;
   	File dir = new File(FileBrowse.SD_PATH);
   	mLocalFile = localfile;
	if (!dir.exists()) //说明不存在，创建文件夹；
		dir.mkdirs();
	WebTask wtask = new WebTask();
	wtask.sFile = localfile;
	wtask.sWebAddress = url;
	mAudioTask.add(wtask);
	if(!mRunning)
	{
		mRunning = true;
		mThread = new downloadTask(url,1,localfile, mHandler,mID);		
		if (bGetFileType)
			mThread.SetGetFileType(); 
		mThread.setName("NetManager:DownloadThread");
		if (!mThread.isAlive())
		{
			mThread.start();
			bDownload = true;
		}
		else
			JTools.FullLog("Thread is still runing");	
	}
	return bDownload;
}

public static  String GetName(String url)
{
	String sName = "";
	String sNetroot = GetNetRoot();
		
	int index = url.lastIndexOf("/");
	if (index>=sNetroot.length())
	{
		sName = url.substring(index+1);

		index = sName.lastIndexOf(".");
		if (index !=0)
		{			
			sName =  sName.substring(0,index);					
		}	
	}
	return sName;
}

/**
 * Audio files go in a subfolder named by the lowercase first letter, so "Apple" goes to
 * AUDIO_PATH_WORD + "a/Apple" + MPSUFFIX; other files go straight under SD_PATH. Nothing starts
 * when GetName returns empty.
 */
public void Download(String url, boolean bGetFileType) 
{
	String sName = GetName(url);	
	if (sName.length()>0)
	{
		String localfile;
		if (bGetFileType)
		{
			localfile = FileBrowse.AUDIO_PATH_WORD+""+sName.toLowerCase().charAt(0)+"/";	
			File dir = new File(localfile);
			if (!dir.exists()) //说明不存在，创建文件夹；
				dir.mkdirs();
			localfile = localfile+sName+FileBrowse.MPSUFFIX;	
		}
		else
		{
			localfile = FileBrowse.SD_PATH+sName;
		}
		Download(url, localfile,bGetFileType);		
	}	
}

public static List<WebTask> GetList()
{
	return vDTask;
}

/**
 * mLanguage guards the insert and remove, so repeated calls with the same flag neither add a
 * second entry nor remove twice.
 */
public void SetEngineLink(Context maincontext, boolean bLanguage)
{
	if (bLanguage)
	{
		if (!mLanguage)
		{
			WebTask wTask = new WebTask();
			wTask = new WebTask();
			wTask.nID = 1;
			wTask.sDetails = "langtitle";
			wTask.sFile = "com.svox.langpack";
			wTask.bLoaded = false;
			wTask.bEnable = false;
			wTask.bRunning = false;
			wTask.bExist = false;
			wTask.bPermission = true;
			vDTask.add(TASK_VOICEENGINE, wTask);
			mLanguage = true;
		}
	}
	else
	{
		if (mLanguage)
		{
			vDTask.remove(TASK_VOICEENGINE);
			mLanguage = false;
		}	
	}
	mLanguage = bLanguage;
}

/**
 * mID is set to the entry's nID so handler progress lands on this entry; the pack is downloaded as
 * a non-audio file.
 */
public void GetLangdata()
{
	WebTask wtask = vDTask.get(TASK_VOICEENGINE);
	wtask.bExist = false;
	wtask.bRunning = true;
	wtask.bPermission = true;
	mID = wtask.nID;
	Download(LANGDATA,false);
}

public void RemoveLangTask()
{
	vDTask.remove(TASK_VOICEENGINE);
}

public void ForceStop()
{
	mRunning = false;
	mThread.ForceStop();
}

public void GetStardictIndex()
{
	Download(NETSTARDICTIDX,false);
}

/**
 * mID is set before Download so the new downloadTask and the handler use this entry.
 */
public void GetStardict(int id)
{
	WebTask wtask = vDTask.get(id);
	mID = id;
	Download(NETSTARDICT+wtask.sFile+".zip",false);
	wtask.bRunning = true;
}

public void DownloadComplete()
{
	WebTask wtask;
	wtask = vDTask.get(mID);
	wtask.bExist = true;		
	wtask.bRunning = false;
	mRunning = false;
}

public boolean IsRunning()
{
	return mRunning;
}
/**
 * Lines are joined without separators before GetIP searches them; the stream is closed even if
 * reading fails, and an IOException reaches the caller.
 */
public static String getSyncIP() throws IOException {
        URL url = new URL(NETSYNC);
        InputStream is = null;

        try {
            is = url.openConnection().getInputStream();
        	 BufferedReader reader = new BufferedReader(new InputStreamReader(is)); 
             StringBuffer sb = new StringBuffer(); 
             String line = null;  
	            while((line = reader.readLine()) != null)   
	            sb.append(line);
         
            return GetIP(sb.toString());
        } finally {
            if (is != null) is.close();
        }
}

/**
 * Example: "x iSpirit IP:abc;y" gives "abc"; a missing token or semicolon gives null.
 */
private static String GetIP(String html)
{
	String strIPToken = "iSpirit IP:";
	int i = html.indexOf(strIPToken);
	if (i!=-1)
	{
		html = html.substring(i+strIPToken.length());
		int j = html.indexOf(";");
		if (j!=-1)
		{
			html = html.substring(0, j);
			return html;
		}
	}
	return null;
}
/**
 * The static initializers used the built-in NETROOT, so each derived URL is rebuilt here in order:
 * LANGDATA and CHINESEAUDIO need the new NETDATAROOT, NETSTARDICTIDX the new NETSTARDICT.
 */
private void UpdateURL()
{
	String sNetroot = GetNetRoot();
	NETAUDIO = sNetroot+"audio_16k/";
	NETDATAROOT = sNetroot+"iSpirit/data/";
	NETSTARDICT = sNetroot+"iSpirit/data/stardict/";
	LANGDATA = NETDATAROOT+"com.svox.langpack.zip";
	CHINESEAUDIO = NETDATAROOT+"Chinese/";
	NETSTARDICTIDX = NETSTARDICT+"stardict.idx";
}

/**
 * Only tests that NETADDR resolves, not that the server answers; a lookup failure reports false.
 */
public boolean CheckServer()
{
	InetAddress Net = null;  
	boolean bAvailable = true;
	try {  
 
		Net = InetAddress.getByName(NETADDR);	
	    if(Net == null)  
	    { 
	    	bAvailable = false;
	    }  
	} catch (IOException e) 
	{
		e.printStackTrace();
		bAvailable = false;
	}	
	return bAvailable;
}
public static String GetNetRoot()
{ 
	if (mSyncIP!=null)
		return "http://"+mSyncIP+"/";
	else
		return NETROOT;
}

/**
 * Example: word "apple" and voice "v" give NETAUDIO + "v/A/apple.mp3"; the folder letter is
 * uppercased while the file keeps the word's case.
 */
public static String GetAudioUrl(String word, String voicename)
{
	return NETAUDIO+voicename+"/"+word.toUpperCase().charAt(0)+"/"+word+".mp3";
}
/**
 * Fetches one inclusive byte range into sFile + ".tmp" at the same offset, so several workers can
 * fill one temp file.
 */
public static class FileDownloadThread extends Thread {
	private static final int BUFFER_SIZE = 1024 * 100;
	private URL url;
	private File oldFile;// 文件信息
	private File newFile;// 文件信息
	private int startPosition;// 开始位置
	private int curPosition;// 当前完成位置
	private int endPosition;// 结束位置
	private volatile boolean finished = false;// 是否结束
	private int downloadSize = 0;// 当前长度
	private String sFile;
	private boolean bForceStop = false;
	private boolean bException = false;

	public FileDownloadThread(URL url, String sFile, int startPosition,
			int endPosition) {
		super();
		this.url = url;
		this.sFile = sFile;
		this.oldFile = new File(sFile+".tmp");
		this.newFile = new File(sFile);

		this.startPosition = startPosition;
		this.curPosition = startPosition;
		this.endPosition = endPosition;
	}

	public void ForceStop()
	{
		bForceStop = true;
		
	}
	@Override
	public void run() {
		BufferedInputStream bis = null;
		RandomAccessFile fos = null;
		byte[] buf = new byte[BUFFER_SIZE];
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) url.openConnection();
			con.setConnectTimeout(3 * 1000);
			con.setAllowUserInteraction(true);

			// HTTP ranges are inclusive, so endPosition is the last byte wanted.
			con.setRequestProperty("Range", "bytes=" + startPosition + "-" + endPosition);

			bis = new BufferedInputStream(con.getInputStream());
			fos = new RandomAccessFile(oldFile, "rw");
			fos.seek(startPosition);

			while (curPosition < endPosition&&!bForceStop) {
				int len = bis.read(buf, 0, BUFFER_SIZE);
				if (len == -1) 
					break;
				
				fos.write(buf, 0, len);
				curPosition +=len;
				// Bytes past endPosition are not counted. Example: range 0..99 with one 100-byte
				// read leaves curPosition 100, counted as 100 - 1 + 1 = 100.
				if (curPosition > endPosition) 
					downloadSize += len - (curPosition - endPosition) + 1;
				else 
					downloadSize += len;

				if (bForceStop && oldFile.exists())
				{
					oldFile.delete();
					break;
				}
			}
			bis.close();
			fos.close();
			con.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
			bException = true;
		} finally {
			try {
				if (bis != null)
					bis.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (con != null)
				con.disconnect();
		}
		// curPosition passes endPosition only once the range's last byte is written, so a short
		// stream, stop or exception leaves the temp file unrenamed.
		if (!bException && !bForceStop && curPosition > endPosition)
			oldFile.renameTo(newFile);
		// Volatile and set last, so the polling downloadTask sees the worker's end only after the
		// rename.
		finished = true;
	}

	public boolean isFinished() {
		return finished;
	}
	public boolean isException() {
		return bException;
	}

	public int getDownloadSize() {
		return downloadSize;
	}
}


/**
 * Runs one download: reads the size with a first request, splits it over threadNum workers, polls
 * them every 500 ms and posts status to h.
 */
public static class downloadTask extends Thread
{
	private String threadNo;
	private String urlStr;
	private int threadNum = 5;
	private String fileName ;
	private Handler h;
	private boolean mGetFile = false;
	private int nState = 0;
	private int nMsg = 0; // 0-connect,1-download
	private int nID = 0;
	private boolean bForceStop = false;
	private boolean bException = false;
	private FileDownloadThread[] fds;
	private int downloadSizeMore;
    private int blockSize;
    
	public downloadTask(String urlStr,int threadNum,String fileName, Handler h,int id)
	{
		this.urlStr = urlStr;
		this.threadNum = threadNum;
		this.fileName = fileName;
		this.h = h;
		nID = id;
	}
	
	public void SetGetFileType()
	{
		mGetFile = true;
	}

	public void ForceStop()
	{
		bForceStop= true;
		for(int i = 0; i < threadNum; i++)
		{
			if(fds[i] != null)
			{
				fds[i].ForceStop();
			}
		}	
	}

	@Override
	public void run() 
	{
		try 
		{	
			// 从队列中移除已开始的任务
			if (mAudioTask.size()>0)
				mAudioTask.remove(0);
			// Audio-type downloads report with what = DOWNLOAD, so the handler leaves vDTask
			// progress alone.
			if (mGetFile)
				nMsg = DOWNLOAD;
			fds = new FileDownloadThread[threadNum];
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3 * 1000);
			if (conn.getResponseCode() == 200)
			{
				fileSize = conn.getContentLength();// 根据响应获取文件大小
				conn.disconnect();
				if (fileSize == -1) {
					nState = ERROR;
					SendMessage();
					return;
				} else{
					File fileobj= new File(fileName);
					// A local file already of the response length counts as complete without
					// downloading.
					if (!fileobj.exists()||fileobj.length()!= fileSize)
					{		
						WebTask wtask = null;
						if (!mGetFile)
						{
							wtask = vDTask.get(nID);
							if (wtask!= null)
							{
								wtask.nFilesize = fileSize;
								wtask.nProgress = 0;
								wtask.sWebAddress = urlStr;
								wtask.sFile = GetName(urlStr);
								wtask.nID = nID;
							}
						}
						// 计算每条线程下载的数据长度
						blockSize = fileSize / threadNum;
						// downloadedSize starts from the remainder of the split so the sum can
						// reach fileSize; with threadNum 1, as Download passes, the remainder is 0
						// and the range is 0..fileSize-1.
						downloadSizeMore = fileSize % threadNum;
						for (int i = 0; i < threadNum; i++) 
						{
							FileDownloadThread fd = new FileDownloadThread(url, fileName,blockSize * i, blockSize * (i + 1) - 1);
							fd.setName("FileDownloadThread:Thread"+i);
							fd.start();
							fds[i] = fd;
						}
						nState = DOWNLOAD;
						boolean finished = false;
						// Each pass sums the workers' counts afresh; completion needs every worker
						// finished and the sum at least fileSize, checked at the last index.
						while (!finished) 
						{ 
							finished = true;
							downloadedSize = downloadSizeMore; 
							for (int i = 0; i < fds.length; i++) 
							{
								if (!fds[i].isFinished()) 
								{
									finished = false;
								}
								int size = fds[i].getDownloadSize();
								downloadedSize += size;// 累加已下载大小
								if (fds[i].isException())
									bException =  true;
								if (finished && i == fds.length - 1 && downloadedSize >= fileSize)
								{
									nState = COMPLETE;
									SendMessage();
									return;
								}
							}
							
							// A stop is reported as COMPLETE and resets the entry to neither
							// present nor running.
							if(bForceStop)
							{
								nState = COMPLETE;
								if (wtask!=null)
								{
									wtask.bExist = false;
									wtask.bRunning = false;	
									wtask.nProgress = 0;	
								}					
								SendMessage();
								Log.d(TAG, "Download pause");
								return;
							}
							else
							{
								SendMessage();
								sleep(500);
							}
						}
						// All workers ended short of fileSize: ERROR, unless a worker exception is
						// reported as EXCEPTION in finally.
						if (!bException)
						{
							nState = ERROR;
							SendMessage();
						}

					}			
					else
					{
						nState=COMPLETE;
						SendMessage();
						return;
					}
				}
			}
			else
			{
				nState = ERROR;
				SendMessage();
			}
		} 
		catch (Exception e) 
		{
			bException = true; 
			Log.d(TAG,String.valueOf(e.getMessage()));
		}
		finally
		{
			if (bException)
			{
				nState=EXCEPTION;
				SendMessage();
			}
			// The handler frees mRunning only on a terminal status, so a run ending without one
			// frees it here.
			if (nState != COMPLETE && nState != ERROR && nState != EXCEPTION)
				mRunning = false;	
		}
	}

	/**
	 * Progress comes from the shared static sizes, so the message carries only nMsg and nState.
	 */
	private void SendMessage()
	{
		// 发送消息
		Message msg = new Message();
		msg.what = nMsg;
		msg.arg1 = nState;
		h.sendMessage(msg);
	}
}


}
