/*
 * Converts audio files to MP3 and joins them into one file, either by building ffmpeg command
 * lists for FFmpegHandler or by copying streams directly. concatAudio and pcmTomp3 give mHandler
 * to a new FFmpegHandler. The handler's MSG_FINISH branch deletes temporary files, checks that
 * targetPath exists and reports through mCallback on the main thread. targetPath, mPcmFile and
 * mCallback are shared between these calls and the handler, so one job should finish before the
 * next one starts. mergeAudio instead concatenates its inputs synchronously and returns the output
 * path.
 */
package com.ixnora.ttsnote.engine.mp3;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixnora.ttsnote.common.CommonTools;
import com.sp.ispeecher.Tools.FileBrowse;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/** 多媒体资源管理
 * 
 * @documented 音频文件转换与合并为MP3
 */
public class Mp3Manager {
	public interface Callback {
		public void OnResult(int errorCode, String filePath);
		public void OnProgress(int position, int duration);
	}
	
	/**
	 * Message codes; of these, mHandler acts only on MSG_PROGRESS and MSG_FINISH.
	 */
	public static final int MSG_PROGRESS=1002;
	public static final int MSG_BEGIN=9012; 
	public static final int MSG_FINISH=1112; 
	public static final int MSG_CONTINUE=2012; 
	public static final int MSG_TOAST=4562; 
	
	private final String PATH = "/storage/emulated/0";
	private final String outputPath1=PATH + File.separator + "Music/output1.mp3";
	private final String outputPath2=PATH + File.separator + "Music/output2.mp3";
	private final String outputPath3=PATH + File.separator + "Music/output3.mp3";
	/**
	 * Output of the latest concatAudio or mergeAudio call; MSG_FINISH resets it to empty when the
	 * file does not exist.
	 */
	String targetPath = "";
	private String mPcmFile = null;
	
	private Callback mCallback = null;
	private FFmpegHandler ffmpegHandler;
	/**
	 * Bound to the main looper, so mCallback methods run on the UI thread whichever thread sends
	 * the message.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
        	switch(msg.what) {
        	case MSG_PROGRESS:
        		// arg1 and arg2 are passed unchanged to OnProgress as position and duration.
        		int position = msg.arg1;
        		int duration = msg.arg2;
				if(mCallback!=null)
					mCallback.OnProgress(position, duration);
        		break;
        	case MSG_FINISH:
        		// arg1 is the error code that is later passed on to OnResult.
        		CommonTools.Log("Mp3Manager error number ="+msg.arg1);
        		// 删除临时文件
        		File playfile = new File(FileBrowse.tts6_path);
        		File[] listfile = playfile.listFiles(); //返回一个抽象路径名数组，这些路径名表示此抽象路径名所表示目录中的文件。
        		if (listfile != null) {
	        	    // Only plain files are deleted here; the directory delete that follows
	        	    // succeeds only once it is empty.
	        	    for (File mfile : listfile) {		
	        	    	mfile.delete();
	        	    }	    
	        	    playfile.delete();//全部文件删完
        		}
				if(mPcmFile!=null) {
	        		File pcmFile = new File(mPcmFile);
	        		if(pcmFile.exists()) {
	        			pcmFile.delete();
	        			mPcmFile = null;
	        		}
				}
        		// 判断是否合并ok
        		File musicFile = new File(targetPath);
        		// An empty path tells the callback that no output was produced, whatever the error
        		// code says.
        		if (musicFile.exists() == false)
        			targetPath = "";
				if(mCallback!=null)
					mCallback.OnResult(msg.arg1, targetPath);
        		break;
        	}
        }
	};
	
	/**
	 * @documented PCM文件转MP3文件
	 * @param pcmPath	pcm文件路径
	 * @param mp3Path	mp3文件路径
	 * @return	调用成功返回true，否则false
	 */
	public boolean pcmTomp3(String pcmPath, String mp3Path) {
		// A single-command list. The inner callback deletes the PCM source once a result arrives,
		// and MSG_FINISH also deletes it if it still exists. mCallback is not changed here, so
		// MSG_FINISH reports to the callback last set by concatAudio.
		ffmpegHandler = new FFmpegHandler(mHandler);
		List<String[]> list= new ArrayList<String[]>();
		list.add( FFmpegUtil.transformPCM(pcmPath, mp3Path) );
		mPcmFile = pcmPath;
		
		ffmpegHandler.executeFFmpegCmds(list,new Callback () {

			@Override
			public void OnResult(int errorCode, String filePath) {
				CommonTools.Log("");
				File mfile = new File(mPcmFile);
				mfile.delete();
			}

			@Override
			public void OnProgress(int position, int duration) {
				CommonTools.Log("");
			}
			
		});
		
		return true;
	}
	
	/** 合并多个mp3/aac文件为一个文件
	 * @param fileName	不带扩展名的名称
	 * @param files	文件列表
	 * @param callback 回调函数
	 * @return	成功返回true，否则false
	 */
	public boolean concatAudio(String fileName, List<String> files, Callback callback) {
		ffmpegHandler = new FFmpegHandler(mHandler);
		List<String> files1=new ArrayList<>();
		List<String[]> cmds= new ArrayList<>();
		List<String> files2 = new ArrayList<>();
		// Inputs are split into groups of at most PAGE_SIZE; each group is converted to MP3 under
		// ttsPath and then concatenated.
		final int PAGE_SIZE = 10;
		String ttsPath;
		
		if(ffmpegHandler == null) 
			return false;
		if(files.size()<=0)
			return false;
		mCallback = callback;
		
		// 创建目录
		ttsPath = FileBrowse.SD_APP_ROOT+"tts6"+File.separator;
		
		File file = new File(ttsPath);
		if (!file.exists()) {
			file.mkdirs();
		}
		
		file = new File(FileBrowse.Music_path);
		if (!file.exists()) {
			file.mkdirs();
		}
		// A file that already has this name is deleted, so the existence check in MSG_FINISH sees
		// only new output.
		targetPath = (FileBrowse.Music_path)+fileName+".mp3";
		file = new File(targetPath);
		if (file.exists())
			file.delete();	
		
		// 每组最多PAGE_SIZE个文件，先转为mp3再按组合并，最后合并各组
		for(int k=0;k<(files.size()+PAGE_SIZE-1)/PAGE_SIZE;k++) {
			files1.clear();
			// Size of this group: the remaining count when it is at most PAGE_SIZE, otherwise
			// PAGE_SIZE. For 21 inputs, k=2 gives 1.
			int max= files.size()-k*PAGE_SIZE<=PAGE_SIZE?files.size()-k*PAGE_SIZE:PAGE_SIZE;
			for(int m=0;m<max;m++) {
				// Converted files are named by their input index, so names stay unique across
				// groups.
				String newfile=ttsPath+(m+k*PAGE_SIZE)+".mp3";
				String[] cmd=FFmpegUtil.transformAudio(files.get(m+k*PAGE_SIZE), "libmp3lame", newfile);
				files1.add(newfile);
				cmds.add(cmd);
			}
			if(files.size()>PAGE_SIZE) {
				// A one-file group needs no concatenation, so its converted file goes straight
				// into the final list.
				if(max!=1) {
					String concatOutPutFile=ttsPath+"group_"+k+".mp3";
					cmds.add(FFmpegUtil.concatAudio(files1, concatOutPutFile));
					files2.add(concatOutPutFile);
				}
				else {
					files2.add(files1.get(0));
				}
			}
			else {
				// With PAGE_SIZE or fewer inputs there is one group, which is joined directly into
				// targetPath, and the cross-group step below is skipped.
				cmds.add(FFmpegUtil.concatAudio(files1, targetPath));
			}
		}
		if(files.size()>PAGE_SIZE) {
			cmds.add(FFmpegUtil.concatAudio(files2, targetPath));
		}
		// One ordered list: each group's conversions come before its concat, and the cross-group
		// concat comes last.
		ffmpegHandler.executeFFmpegCmds(cmds, callback);
		return true;
	}
	
	/** 合并多个aac/mp3文件为一个mp3文件
	 * @param context	上下文
	 * @param fileName	不带扩展名的名称
	 * @param files	mp3/aac文件列表
	 * @return	最终mp3文件地址
	 */
	@SuppressWarnings({ "unused", "unchecked", "resource" })
	public String mergeAudio(Context context, String fileName, List<String> files) {
    	//首先创建一个SequenceInputStream.注意参数Vector.class
    	//依次读取各文件的内容
    	File[] f = new File[files.size()];
    	FileInputStream[] fi = new FileInputStream[files.size()];
    	FilterHeaderTrailerInputStream[] in = new FilterHeaderTrailerInputStream[files.size()];
    	SequenceInputStream sis = null;
    	FileOutputStream fos = null;
    	Vector v = new Vector();
    	
    	try
    	{
	    	for (int i = 0; i < files.size(); i ++) {
	    		f[i] = new File(files.get(i));
				fi[i] = new FileInputStream(f[i]);
				in[i] = new FilterHeaderTrailerInputStream(fi[i]);	// 过滤AAC头文件和尾文件
				v.add(in[i]);
	    	}
	    	File musicFile = new File(FileBrowse.Music_path);
	    	if(!musicFile.exists()) {
				musicFile.mkdirs();
	    	}
	    	targetPath = (FileBrowse.Music_path)+fileName+".mp3";
	    	File file = new File(targetPath);
			if(file.exists()) 
				file.delete();
			file.createNewFile();
			Enumeration elements = v.elements();
	    	sis = new SequenceInputStream(elements);
	    	//建立一个输出流，把它的内容输出到文件
	        fos = new FileOutputStream(file);
	        int len = 0;
	        int i=0;
	        // totalLen is the stream's available byte count scaled by 111/100. A value of zero or
	        // less ends the call with null, and no data is copied.
	        int totalLen = sis.available() * 111 / 100;
	        if (totalLen > 0) {
		        // Bytes are copied one at a time. Every tenth byte the dialog shows
		        // (i+1)*100/4/totalLen percent, capped at 100, so context must be an Activity.
		        while((len = sis.read())!=-1) {
		            fos.write(len);
		            if(i%10==0) {
		            	int ii = (i+1)*100/4/totalLen;
		            	if (ii>100) ii = 100;
		            	CommonTools.SetDialogMessage((Activity) context, "语音合成中,"+ii+"%", 0);
		            }
		            i++;
		        }
		        fos.close();
		        sis.close();
		        for (i = 0; i < files.size(); i ++) {
		    		fi[i].close();
		    		in[i].close();
		    	}
	        } else return null;
    	}
    	catch(IOException e){
    		// Any open or read failure returns null; finally still closes the output, the sequence
    		// and each file stream.
    		e.printStackTrace();
    		return null;
    	}
    	finally {
    		closeQuietly(fos);
    		closeQuietly(sis);
    		for (int j = 0; j < fi.length; j ++) {
    			closeQuietly(fi[j]);
    		}
    	}
    	return targetPath;
	}
	
	/**
	 * Closes without throwing and logs any failure, so one failing close in finally does not skip
	 * the rest.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}
