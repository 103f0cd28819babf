/*
 * Loads the .ifo, .idx, .dict, .au and .adx files of one dictionary folder into static byte
 * buffers and hands them to JTools. It then answers word, difficulty, letter-group and audio
 * lookups through JTools against that loaded data. ParseDict must run before GetWord, GetNearest,
 * GetBuffer and the other lookups give results. The buffers and mCount are static, so every
 * instance shares whichever dictionary was loaded last. GetWord and GetBuffer each move a JTools
 * position first and then read fields at it, so those calls must stay in that order.
 */
package com.sp.ispeecher.Dictionary;

import android.content.Context;
import android.media.AudioFormat;
import android.util.Log;

import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.JTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class Stardict {

    private static final String TAG = "iSpirit";
    private static final int DEFAULT_SAMPLING_RATE = 44100;
    private static final int DEFAULT_CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    private static final int DEFAULT_LAME_IN_CHANNEL = 1;
    private static final int DEFAULT_LAME_MP3_QUALITY = 7;
    private static final int DEFAULT_LAME_MP3_BIT_RATE = 32;
    private Context mContext;
    /**
     * Shared by all instances and set by ParseDict. bInfo, bIdx and bDict keep their earlier
     * contents when a later folder lacks those files, while bAdx and bAU are cleared on every
     * ParseDict call.
     */
    private static byte[] bInfo = null;
    private static byte[] bIdx = null;
    private static byte[] bDict = null;
    private static byte[] bAdx = null;
    private static byte[] bAU = null;

    /**
     * Entry count reported by JTools after the last complete load; GetWord(int) bounds its IDs
     * with it.
     */
    private static int mCount = 0;

    public Stardict(Context context) {
        mContext = context;
    }

    /**
     * Reads <sWord>/sentence.txt under the fixed sdcard folder and passes its bytes to
     * JTools.ParseTXT. It returns false in every case, so callers cannot tell whether a file was
     * found, and IO errors are printed, not thrown.
     */
    public boolean ParseSentence(String sWord) {
        String sFolder;
        sFolder = "/mnt/sdcard/iSpirit/stardict/" + sWord + "/";
        String sFilePath = sFolder + "sentence.txt";
        File file = new File(sFilePath);
        if (file.exists()) {
            byte[] bBuffer = new byte[(int) file.length()];
            try {
                FileInputStream in = new FileInputStream(file);
                in.read(bBuffer);
                JTools.ParseTXT(bBuffer);
                in.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public void ParseDict(String sWord) {
        String sFolder;
        sFolder = FileBrowse.STARDICT_PATH + sWord + "/";
        FileBrowse fb = new FileBrowse(mContext, sFolder);
        List<String> lString = fb.Find(true);
        // An empty folder is removed, since File.delete only removes an empty directory, and the
        // loop below then has nothing to read.
        if (lString.size() == 0) {
            File df = new File(sFolder);
            if (df.exists()) {
                df.delete();
            }
        }
        try {
            // Clearing these first means a dictionary without audio or adx data leaves them null,
            // which GetBuffer checks.
            bAdx = null;
            bAU = null;
            for (int i = 0; i < lString.size(); i++) {
                String sFileName = lString.get(i);
                FileInputStream in;
                // Files are matched by substring, not suffix, and the first matching branch wins:
                // a name containing both '.idx' and '.oft' is skipped, and a name such as
                // 'x.dict.dz' still counts as '.dict'.
                if (sFileName.contains(".ifo")) {
                    File f = new File(sFolder + sFileName);
                    bInfo = new byte[(int) f.length()];
                    in = new FileInputStream(f);
                    in.read(bInfo);
                    in.close();
                } else if (sFileName.contains(".idx")) {
                    if (sFileName.contains(".oft"))
                        continue;
                    File f = new File(sFolder + sFileName);
                    bIdx = new byte[(int) f.length()];
                    in = new FileInputStream(f);
                    in.read(bIdx);
                    in.close();
                } else if (sFileName.contains(".dict")) {
                    File f = new File(sFolder + sFileName);
                    bDict = new byte[(int) f.length()];
                    in = new FileInputStream(f);
                    in.read(bDict);
                    in.close();
                } else if (sFileName.contains(".au")) {
                    File f = new File(sFolder + sFileName);
                    if (f.exists()) {
                        bAU = new byte[(int) f.length()];
                        in = new FileInputStream(f);
                        in.read(bAU);
                        in.close();
                    }
                } else if (sFileName.contains(".adx")) {
                    File f = new File(sFolder + sFileName);
                    if (f.exists()) {
                        bAdx = new byte[(int) f.length()];
                        in = new FileInputStream(f);
                        in.read(bAdx);
                        in.close();
                    }
                }
            }
            // Only a load that has info, index and dictionary data updates JTools and mCount;
            // otherwise the earlier state stays in place.
            if (bInfo != null && bIdx != null && bDict != null) {
                JTools.SetBuffers(bInfo, bIdx, bDict, bAdx);
                mCount = JTools.GetCount();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Word GetWord(int nID) {
        // IDs outside 0..mCount-1 give null; with mCount 100, both -1 and 100 are rejected.
        if (nID >= mCount || nID < 0)
            return null;
        Word w = new Word();
        // The position must be set first, because the getters below read the entry at it.
        JTools.SetPosition(nID);
        w.mWord = JTools.GetWord();
        w.mTrans = JTools.GetTrans();
        w.mPhonetic = JTools.GetPhonetic();
        w.mDifficulty = JTools.GetDifficulty(nID);
        w.mSentence = JTools.GetSentenceNums();
        w.mID = nID;
        return w;
    }

    public Word GetWord(String sWord) {
        int nID = GetNearest(sWord);
        return GetWord(nID);
    }

    public int[] GetGroups() {
        return JTools.GetGroups();
    }

    /**
     * Returns whatever ID JTools.GetNearest picks. GetWord(String) passes it straight into the
     * range check, so a negative result yields null.
     */
    public static int GetNearest(String sWord) {
        Log.d(TAG, "GetNearest start");
        int nRet = JTools.GetNearest(sWord);
        Log.d(TAG, "GetNearest end,nRet = " + nRet);
        return nRet;
    }

    /**
     * Splits the JTools letter string into one-character strings, so "ABD" gives {"A","B","D"}.
     */
    public String[] GetLetters() {
        String sL = JTools.GetLetters();
        int nLen = sL.length();
        String[] sLetters = new String[nLen];
        for (int i = 0; i < nLen; i++) {
            sLetters[i] = new String();
            sLetters[i] = "" + sL.charAt(i);
        }
        return sLetters;
    }

    public int GetCount() {
        return mCount;
    }

    public int CheckDifficulty(String sWord) {
        return JTools.CheckDifficulty(sWord);
    }

    public void SetDifficulty(int nID, int nDifficulty) {
        JTools.SetDifficulty(nID, nDifficulty);
    }

    public int GetDifficulty(int nID) {
        return JTools.GetDifficulty(nID);
    }

    public void ClearDifficulty() {
        JTools.ClearDifficulty();
    }

    public byte[] GetBuffer(int nID) {
        // There is no audio unless the loaded folder had an .au file.
        if (bAU == null)
            return null;
        // SetAudioPos selects the entry whose offset and length are read next, and that slice is
        // copied out of bAU. An offset of 1000 with a length of 200 copies bytes 1000 to 1199, and
        // arraycopy throws if the range runs past bAU.
        JTools.SetAudioPos(nID);
        int nOffset = JTools.GetAudioOffset();
        int nLen = JTools.GetAudioLength();
        byte[] bRet = new byte[nLen];
        System.arraycopy(bAU, nOffset, bRet, 0, nLen);
        return bRet;
    }

    public void Release() {
        JTools.ReleaseDict(0);
    }
}
