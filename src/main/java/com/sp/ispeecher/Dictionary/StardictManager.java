/*
 * Builds the list of downloadable dictionary tasks from a space-separated index text and marks
 * each task as present, permitted or loaded. The index is read from the local idx file if it
 * exists, otherwise from the bundled raw resource. GetStardicts refreshes mFiles from the local
 * dictionary folder, reads the index, and passes it through ParseBuffer, ParseLine and CheckFile.
 * CheckFile reads mFiles, so GetStardicts or UpdateStardicts must run before it. UpdateStardicts
 * re-checks tasks that were already built, against a fresh file listing.
 */
package com.sp.ispeecher.Dictionary;

import android.content.Context;

import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.Network.NetManager;
import com.sp.ispeecher.Network.WebTask;
import com.sp.ispeecher.R;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

//以下是关于iSpeecher的.idx的解析
public class StardictManager {

	/**
	 * Local dictionary names from the last Find call; CheckFile compares task names against this
	 * list.
	 */
	List<String> mFiles;
	private FileBrowse mFileBrowse;
    DataStore		mDS;
    
	private Context mContext;

	public StardictManager(Context asContext, DataStore aDs) {
		mContext = asContext;
		mDS = aDs;
		mFileBrowse = new FileBrowse(mContext, NetManager.LOCALSTARDICT);
	}

	private String GetFileBuffer() {
		String sResponse = null;
		byte buf[] = null;
		try {
			File f = new File(NetManager.LOCALSTARDICTIDX);
			if (f.exists()) {
				// One byte more than the file length, so the last byte stays zero and acts as the
				// end marker found below.
				buf = new byte[(int) f.length() + 1];
				FileInputStream stream = new FileInputStream(f);
				try {
					stream.read(buf);
				} finally {
					stream.close();
				}
			} else {
				// 从raw资源中读取默认列表
				buf = new byte[1024];
				InputStream rawStream = mContext.getResources().openRawResource(R.raw.stardict);
				try {
					rawStream.read(buf);
				} finally {
					rawStream.close();
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		sResponse = new String(buf);
		//将/0相关的字符串去掉
		int i = sResponse.indexOf('\0');
		if (i > 1)
			sResponse = sResponse.substring(1, i);
		return sResponse;
	}

	/**
	 * 按行（\r\n）解析缓冲区，每行生成一个WebTask
	 * @param sList
	 * @param sBuffer
	 */
	void ParseBuffer(List<WebTask> sList, String sBuffer) {
		int n = 0;
		for (;;) {
			// Each CRLF-terminated line becomes one task, even if ParseLine leaves it half filled;
			// the buffer is then cut past the two separator characters.
			n = sBuffer.indexOf("\r\n");	
			if (n == -1)
				break;
			String s = sBuffer.substring(0, n);
			WebTask sWebTask = new WebTask();
			ParseLine(s, sWebTask);
			sList.add(sWebTask);		
			sBuffer = sBuffer.substring(n + 2);			
		}
		// A last line without CRLF still becomes a task; an empty remainder does not.
		if (sBuffer.length() > 0) {
			WebTask sWebTask = new WebTask();
			ParseLine(sBuffer, sWebTask);
			sList.add(sWebTask);			
		}
	}
	
    /**
     * Returns true at the first name match in mFiles; bPermission is only ever set to true here,
     * never cleared.
     */
    public boolean CheckFile(String aDictFile, WebTask wTask)
    {
        wTask.bLoaded = false;
        wTask.bExist = false;
        for (int i = 0; i < mFiles.size(); i++) {
        	if (aDictFile.equals(mFiles.get(i))) {
        		wTask.bExist = true;
                if (mDS.GetPermission(wTask.sFile))
                	wTask.bPermission = true;   
        		if (aDictFile.equals(mDS.GetDictionary()))
        			wTask.bLoaded = true;
        		return true;
        	}
        }
        return false;
    }
	
	/**
	 * 行格式：文件名 简介 文件大小（文件名去掉尾缀）
	 * @param s
	 * @param wTask
	 */
	public void ParseLine(String s, WebTask wTask) {
		// Example: "oxford.zip EnglishDict 2048" gives sFile "oxford", sDetails "EnglishDict" and
		// nFilesize 2048; a line with fewer than two spaces stops early and leaves bEnable
		// untouched.
		int a = 0;
		
        a = s.indexOf(" ");
        if (a == -1)
            return;
        wTask.sFile = s.substring(0, a);
        s = s.substring(a + 1);
        int b = wTask.sFile.lastIndexOf(".");
        if (b != -1)
        	wTask.sFile = wTask.sFile.substring(0, b);

        CheckFile(wTask.sFile, wTask);
        
        a = s.indexOf(" ");
        if (a == -1)
            return;
        wTask.sDetails = s.substring(0, a);
        // Everything after the second space must be an integer, or Integer.valueOf throws
        // NumberFormatException.
        wTask.nFilesize = Integer.valueOf((s.substring(a + 1)));

        wTask.bRunning = false;
        wTask.bEnable = true;
    }

	 public void GetStardicts(List<WebTask> sList) {
        mFiles = mFileBrowse.Find(false);
		String sBuffer = GetFileBuffer();
	    ParseBuffer(sList, sBuffer);
	}
	
    public void UpdateStardicts(List<WebTask> sList) {
        if(sList==null)
          return;
        
        mFiles = mFileBrowse.Find(false);
           
        // Expects at least one entry; the first task counts as loaded only when the current
        // dictionary is "stardict", and it is not passed through CheckFile.
        WebTask wTask = sList.get(0);
        if("stardict".equals(mDS.GetDictionary()))
         {
        	wTask.bLoaded = true;
         }
        for (int i = 1; i < sList.size(); i++) {
        	wTask = sList.get(i);
        	CheckFile(wTask.sFile, wTask);
        }
    }
}
