/*
 * Holds the app's storage paths as static strings and offers file helpers built on them. The
 * helpers locate and time word audio, install bundled dictionaries from assets, copy and save
 * files, and split paths. Most paths start empty and are filled in by RootPath, which also creates
 * their folders, so it has to run before the helpers that use them. An instance only lists the
 * entries of one root folder. Path helpers split on '/' only.
 */
package com.sp.ispeecher.Tools;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public class FileBrowse {

    /**
     * Fixed names; most of the path fields below start empty and are set by RootPath.
     */
    public static String RANDOM_PATH    = "random.list";
    public static String MPSUFFIX       = ".mpa";
	public static String MPSUFFIX_STORAGE = MPSUFFIX;
	public static String FAVOR_PATH     = "";
    public static String RECALL_PATH    = "";
    public static String DICT_PATH      = "dictionaries" + File.separator;
    public static String AUDIO_PATH_WORD= "";
    public static String SD_ROOT        = "";
    public static String SD_APP_ROOT    = "";
    public static String SD_PATH        = "";
    public static String STARDICT_PATH  = "";
    public static String RECORDER		= "";
	public static String RECORDER_CHINESE= "";
    public static String AUDIO_PATH_EXPORT = "";
    public static String TEMPFILE       = "";
	public static String tts6_path 		= "";
	public static String Music_path 	= "";
    public static String upload_path    = "";
    public static String download_path  = "";
    public static String QQ_USER_ICON     = "";

    /**
     * Names of the three bundled dictionaries; CopyStardict installs each into its own folder
     * under STARDICT_PATH.
     */
    private static String[] Dictionary = {
            "stardict",
            "cet6",
            "IELTS",
    };

    /**
     * Reused by Find, so a returned list is cleared and refilled on the next call.
     */
    private List<String> mFiles = new ArrayList<String>();
    private String mRoot;
    private String TAG = "iSpirit";

    public FileBrowse(Context iContext, String iRoot) {
        mRoot  = iRoot;
    }

    public static void MakeDirs(String iPath) {
        File Dir = new File(iPath);
        if(!Dir.exists()) Dir.mkdirs();
    }

    public static void RootPath(Context iContext, String iRoot) {
        // A null root leaves every path unchanged.
        if(iRoot == null) return;

        SD_ROOT = iRoot;
        // SD_APP_ROOT ends with a separator, and the other paths are built by appending to it or
        // to SD_PATH.
        SD_APP_ROOT = iContext.getExternalFilesDir(null).getAbsolutePath() + File.separator;
        SD_PATH = SD_APP_ROOT + File.separator + "iSpirit" + File.separator;
        AUDIO_PATH_WORD = SD_PATH + "audio/.English/";
        TEMPFILE = SD_PATH + "temp" + MPSUFFIX;
        RECORDER = SD_PATH + "audiorecord/";
	    RECORDER_CHINESE = RECORDER + "Chinese/";
	    MakeDirs(RECORDER);
	    MakeDirs(RECORDER_CHINESE);

		// When external storage is not mounted, the favourites and recall files fall back to bare
		// relative names.
		FAVOR_PATH = SDcardValid(null) ? SD_PATH + "favor.xml" : "favor.xml";
		MakeDirs(getDirName(FAVOR_PATH));
		RECALL_PATH = SDcardValid(null) ? SD_PATH + "recall.xml" : "recall.xml";
		MakeDirs(getDirName(RECALL_PATH));

        STARDICT_PATH = SD_PATH + "stardict" + File.separator;
        MakeDirs(STARDICT_PATH);

	    tts6_path = SD_APP_ROOT + "tts6" + File.separator;
	    MakeDirs(tts6_path);

		Music_path = SD_ROOT + "Music" + File.separator;
		MakeDirs(Music_path);

        upload_path = SD_APP_ROOT + "Upload" + File.separator;
        MakeDirs(upload_path);

        // Not created here; the byte-array SaveFile creates it when it writes.
        download_path = SD_APP_ROOT + "Download" + File.separator;

        QQ_USER_ICON   = SD_APP_ROOT + "qq_user_icon.jpg";
    }

	public static String[] GetStorageArray(Context iContext) {
		if(iContext != null) {
			StorageManager storageManager = (StorageManager) iContext.getSystemService(Context.STORAGE_SERVICE); //获得StorageManager
			try {
				// getVolumePaths is a hidden StorageManager method, so it is looked up by
				// reflection. Any reflection failure, or a null context, returns null.
				Method getVolumePathsMethod = storageManager.getClass().getMethod("getVolumePaths");
				String paths[] = (String[]) getVolumePathsMethod.invoke(storageManager);
				return paths;
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

    private static boolean CopyAssetFile(Context iContext, String Resource, String Destination) {
        AssetManager Mgr = iContext.getAssets();
        boolean SuccessFul = false;

        try {
        	// Both a failed open and a failed copy give false.
        	FileInputStream Ins = Mgr.openFd(Resource).createInputStream();
            SuccessFul = CopyStream(Ins, Destination);
            if(!SuccessFul) return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 安装字典资源
     * @param iContext Context 环境
     * @return 返回是否已安装
     */
    public static boolean CopyStardict(Context iContext) {
        boolean SuccessFul = true;

        // A dictionary is skipped once its .dict file exists, so a repeat call copies nothing and
        // returns true.
        for(int i = 0; i < Dictionary.length; i++) {
            String Resource = DICT_PATH + Dictionary[i] + "/" + Dictionary[i] + ".dict" + ".mp3";
            String Destination = STARDICT_PATH + Dictionary[i] + "/" + Dictionary[i] + ".dict";

            File DicName = new File(Destination);

            if(!DicName.exists()){
                // The non-short-circuit & runs all three copies even after one fails, while still
                // reporting the failure. Asset names carry an extra .mp3 suffix that is dropped
                // from the destination name.
                SuccessFul = SuccessFul & CopyAssetFile(iContext, Resource,            Destination);
                SuccessFul = SuccessFul & CopyAssetFile(iContext, DICT_PATH + Dictionary[i] + "/" + Dictionary[i] + ".idx" + ".mp3", STARDICT_PATH + Dictionary[i] + "/" + Dictionary[i] + ".idx");
                SuccessFul = SuccessFul & CopyAssetFile(iContext, DICT_PATH + Dictionary[i] + "/" + Dictionary[i] + ".ifo" + ".mp3", STARDICT_PATH + Dictionary[i] + "/" + Dictionary[i] + ".ifo");
            }
        }
        return SuccessFul;
    }

    public static boolean CheckDirs(String Dir) {
        File Path = new File(Dir);
        if(!Path.exists()) return false;
        return true;
    }

    public static boolean CheckFile(String path) {
        if(path == null || path.length() == 0) return false;
        File file = new File(path);
        if(!file.exists()) return false;
        return true;
    }

    /**
     * 检测一个单词的语音文件
     * @param keyword 单词
     * @return 返回存在的发音路径
     */
    public static String CheckAudioPath(String keyword) {
        // The en voice is preferred over am, and null means neither file exists. GetAudioPath
        // creates the folders as a side effect.
        String path = GetAudioPath(keyword, "en");
        if(CheckFile(path)) return path;

        path = GetAudioPath(keyword, "am");
        if(CheckFile(path)) return path;

        return null;
    }

    /**
     * 获取一个单词语音文件的路径
     * @param Keyword   单词
     * @param Type      语音类型
     * @return          返回路径
     */
    public static String GetAudioPath(String Keyword, String Type) {
        // An empty keyword throws here. E.g. "apple" with "en" gives AUDIO_PATH_WORD +
        // "en/A/apple.mp3".
        String HeaderChar = Keyword.toUpperCase().charAt(0) + "";
        String Folder = AUDIO_PATH_WORD + Type + "/" + HeaderChar + "/";
        if(!CheckDirs(Folder)) MakeDirs(Folder);
        String AudioPath = Folder + Keyword + ".mp3";
        return AudioPath;
    }

    public static String GetAudioTime(String Keyword, String Type){
        String Result = "";
        String AudioPath = GetAudioPath(Keyword, Type);
        MediaPlayer Player = new MediaPlayer();

        try {
            // Returning here still runs the finally block, so the player is released.
            if(!CheckFile(AudioPath)) return Result;
            Player.setDataSource(AudioPath);
            Player.prepare();
            int Duration = Player.getDuration();
            Player.release();

            if(Duration == -1) return Result;
            // E.g. 125000 ms: 125 s gives seconds "05" and minutes 2, so "2:05", padded to
            // "02:05"; minutes are capped at 59.
            if(Duration > 60 * 1000) {
                Duration /= 1000;
                Result = Duration % 60 + "";
                if(Result.length() == 1) Result = "0" + Result;

                Duration /= 60;
                if(Duration >= 60) Duration = 59;

                Result = Duration + ":" + Result;
                if(Result.length() < 5) Result = "0" + Result;
            }
            else if(Duration > 1000){
                // E.g. 2500 ms gives "2秒".
                Result = (int)(Duration / 1000) + "秒";
            } else {
                // At or under 1000 ms, 500 ms gives "0.50秒" and 50 ms gives "0.5秒".
                Result = "0." + (int)(Duration / 10) + "秒";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Player.release();
        }

        return Result;
    }

	public static boolean CheckAudioFile(String keyword) {
		if(keyword == null || keyword.length() == 0) return false;
		// Here the folder is the keyword's first character as given, with no voice type, and the
		// MPSUFFIX file is tried before .mp3.
		if(!CheckFile(FileBrowse.AUDIO_PATH_WORD + keyword.charAt(0) + "/" + keyword + FileBrowse.MPSUFFIX)) {
			if (!CheckFile(FileBrowse.AUDIO_PATH_WORD + keyword.charAt(0) + "/" + keyword + ".mp3")) return false;
		}
		return true;
	}

    public List<String> Find(boolean sort) {
        mFiles.clear();

        // Creates the root first, so an absent folder yields an empty list rather than a null
        // listing.
        MakeDirs(mRoot);

        File[] fileId = new File(mRoot).listFiles();
        if(fileId != null) {
            for(File file: fileId) {
                boolean Choose = file.isDirectory();

                // sort false keeps directories; sort true flips the test and keeps everything
                // else.
                if(sort) Choose = !Choose;
                if(Choose){
                    String name=file.getName();
                    mFiles.add(name);
                }
            }
        }

        return mFiles;
    }

    /**
     * 检查SDcard是否挂载
     * @return true-正常挂载SDcard；false-SDcard不可用
     */
    public static boolean SDcardValid(Context iContext) {
        // Only the primary external storage state is checked, so the context may be null, as
        // RootPath passes it.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 获取应用文件目录下文件的绝对地址
     */
    public static String GetAbsolutePath(Context iContext, String iFile) {
        if(iContext == null || iFile == null) return null;
        // Resolves against the app's internal files directory, e.g. "favor.xml" becomes
        // <filesDir>/favor.xml.
        String Path = iContext.getFilesDir().getAbsolutePath() + File.separator + iFile;
        return Path;
    }

    /**
     * 删除一个文件
     */
    public static boolean DeleteFile(String iFile) {
        File theFile = new File(iFile);
        // True means the file existed, not that delete() succeeded.
        if(theFile.exists()) {
            theFile.delete();
            return true;
        }
        return false;
    }

    /**
     * 拷贝输入流到指定文件
     * @param iIns 输入流
     * @param iFileName 生成文件名
     */
    public static boolean CopyStream(FileInputStream iIns, String iFileName) {
        File Name;
        try {
            // A null name makes the File constructor throw, which returns false.
            Name = new File(iFileName);
        } catch (Exception e) {
            return false;
        }
        // Any existing destination is removed first. The input stream is closed when the copy ends.
        // Copies in 1 KB chunks, and any exception returns false.
        if(!Name.getParentFile().exists()) Name.getParentFile().mkdirs();
        if(Name.exists()) Name.delete();

        FileOutputStream fos = null;
        try {
	        fos = new FileOutputStream(Name);
            byte[] buffers = new byte[1024];
            int s = 0;

	        while ((s = iIns.read(buffers)) > 0) {
		        fos.write(buffers, 0, s);
            }

            iIns.close();
            fos.close();
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            try { if(fos != null) fos.close(); } catch (IOException e) { }
            try { iIns.close(); } catch (IOException e) { }
        }
    }

    public static void Rename(String thePath, String newName) {
        File theFile = new File(thePath);
        File newFile = new File(newName);
        theFile.renameTo(newFile);
    }

    /**
     * 获取PCM脚本的路径
     * @param seq 序列号
     * @return 路径结果
     */
    public static String GetOnePCMPath(int seq) {
        // E.g. seq 3 gives AUDIO_PATH_EXPORT + "tts3.pcm"; GetFullPCMPath uses "tts.pcm" in the
        // same folder.
        return AUDIO_PATH_EXPORT + "tts" + seq + ".pcm";
    }

    /**
     * 获取PCM全局文件的路径
     * @return 路径结果
     */
    public static String GetFullPCMPath() {
        return AUDIO_PATH_EXPORT + "tts" + ".pcm";
    }

    /**
     * 获取MP3文件的路径
     * @return 路径结果
     */
    public static String GetMP3Path() {
        // 获取现在时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
        // Names come from the current time to the second, so two calls within the same second
        // return the same path.
        Date dt = new Date();
        String sString = sdf.format(dt);
        return SD_ROOT + "/Download/" + sString + ".mp3";
    }

    public static String SaveFile(Context iContext, String iFileName, byte [] iData, long  iSize) {
        // The name is appended to download_path and any missing folders are made. Returns the full
        // path, or null if writing fails.
        String NewFile = download_path + iFileName;
        File Name = new File(getDirName(NewFile));
        if(!Name.exists()) Name.mkdirs();

        FileOutputStream FOS = null;
        try {
            FOS = new FileOutputStream(NewFile);
            BufferedOutputStream BOS = new BufferedOutputStream(FOS);
            BOS.write(iData);
            BOS.flush();
            FOS.close();
            BOS.close();
            return NewFile;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try { if(FOS != null) FOS.close(); } catch (IOException e) { }
        }
        return null;
    }

    public static String SaveFile(Context iContext, String iName, String iData) {
        FileOutputStream Out;

        // 0.建立Upload目录
        File Name = new File(upload_path);
        if(!Name.exists()) Name.mkdirs();

        // 1.建立要生成的文件
        String NewFilePath = upload_path + iName + ".txt";
        String ZipFilePath = upload_path + iName + ".zip";
        // 2.删除已有的文件（若有）
        File NewFile = new File(NewFilePath);
        if(NewFile.exists()) NewFile.delete();

        // 3.写入数据
        try {
            Out = new FileOutputStream(NewFile);
            Out.write(iData.getBytes());
            Out.close();
        } catch (IOException e) {
            Log.d("Dom", "outputStream err:"+e.getMessage());
        }

        // 4.压缩文件
        ZipManager.zipOneFile(NewFilePath, ZipFilePath);

        // 5.删除txt文件
        File OldFile = new File(NewFilePath);
        if(OldFile.exists()) OldFile.delete();

        // The zip path is returned whatever happened, as a write error is only logged.
        return ZipFilePath;
    }

    /**
     * 获取文件全名
     * @param iFilePath  文件路径
     * @return           返回文件全名
     */
    public static String getFileName(String iFilePath) {
        // E.g. "/a/b/c.txt" gives "c.txt"; a path without '/' comes back unchanged.
        int iIndex = iFilePath.lastIndexOf("/");
        if (iIndex != -1) {
            iFilePath = iFilePath.substring(iIndex + 1);
        }
        return iFilePath;
    }

    /**
     * 获取文件名
     */
    public static String getFileBaseName(String iFilePath) {
        int lastSplash = iFilePath.lastIndexOf("/");
        int lastDot = iFilePath.lastIndexOf(".");

        // E.g. "/a/b/c.txt" gives "c"; a name with no '/' comes back whole, extension included.
        if (lastSplash != -1 && lastDot != -1) {
            return iFilePath.substring(lastSplash + 1, lastDot);
        }
        if (lastSplash != -1) {
            return iFilePath.substring(lastSplash + 1);
        }
        return iFilePath;
    }

    /**
     * 获取文件夹
     * @param iFilePath 文件路径
     * @return  返回文件所在文件夹
     */
    public static String getDirName(String iFilePath) {
        // Keeps the trailing slash: "/a/b/c.txt" gives "/a/b/"; with no '/' the result is empty.
        int iIndex = iFilePath.lastIndexOf("/");
        if (iIndex != -1) {
            return iFilePath.substring(0, iIndex + 1);
        }
        return "";
    }

    /**
     * 最后一个文件夹
     */
    public static String getLastDirName(String iFilePath) {
        int iSlashIndex = iFilePath.lastIndexOf("/");
        int iDotIndex = iFilePath.lastIndexOf(".");

        // Only paths whose last dot comes before the last slash count as folders. "/a/b" and
        // "/a/b/" both give "b", while "/a/b/c.txt" gives "".
        if (iSlashIndex != -1 && iDotIndex < iSlashIndex) {
            if (iSlashIndex != iFilePath.length() - 1) {
                return iFilePath.substring(iSlashIndex + 1);
            }
            String iTempDir = iFilePath.substring(0, iSlashIndex);
            iSlashIndex = iTempDir.lastIndexOf("/");
            if (iSlashIndex != -1) {
                return iTempDir.substring(iSlashIndex + 1);
            }
        }
        return "";
    }
}
