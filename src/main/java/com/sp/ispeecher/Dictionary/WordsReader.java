/*
 * Wraps an XmlManager, passing most word-list calls straight to it, and adds three local pieces.
 * These are per-letter counts of first letters, a run-length list of favourite dates kept by
 * UpdateDates and RemoveDates, and entry offsets and lengths read through an AdxManager.
 * DateStatistics copies the date list into the arrays returned by GetFavorDate and GetDateGroups.
 * Those return null until it runs and then stay fixed until it runs again.
 */
package com.sp.ispeecher.Dictionary;

import android.content.Context;

import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.JTools;

import java.util.ArrayList;
import java.util.List;

public class WordsReader {

    public static final int NONE = 0;
    public static final int WORD = 1;
    public static final int DATE = 2;
    private static final int MAX = 26;
    /**
     * Set when a file is opened; GetCount asks XmlManager each time and does not read this field.
     */
    private int mCount = 0;
    /**
     * One counter for each letter A to Z, indexed by the first letter minus 'A'.
     */
    private int[] mGroups = new int[MAX];
    private List<DataCount> mFavorDates = null;
    private String[] mFavorStr;
    private int[] mDateGroups;
    private String[] mHeaderStr;
    private Context mContext = null;
    private AdxManager mAdxManager = null;
    private XmlManager mXML;

    public WordsReader(Context context) {
        mFavorDates = new ArrayList<DataCount>();
        mXML = new XmlManager(context);
        mContext = context;
        mAdxManager = new AdxManager(context);
    }

    public void OpenFile(int id, String path) {
        mXML.Read(id, path);
        mCount = mXML.GetCount();
    }

    public void OpenFile(int id, byte[] buffer) {
        mXML.Read(id, buffer);
        mCount = mXML.GetCount();
    }

    public Word GetWord(int nID) {
        return mXML.GetWord(nID);
    }

    public void SetSelectedOnlyMode(boolean bReview) {
        mXML.SetSelectedOnlyMode(bReview);
    }

    public int GetNextSelected(int nID, boolean bNext) {
        return mXML.GetNextSelected(nID, bNext);
    }

    public int GetSelectedItemPos(int nID) {
        return mXML.GetSelectedItemPos(nID);
    }

    public void SetMark(int mark) {
        mXML.SetMark(mark);
    }

    public void RandomList(String mode) {
        mXML.RandomList(mode);
    }

    public int GetCount() {
        return mXML.GetCount();
    }

    public void Save() {
        mXML.Save();
    }

    public void DeleteItem(int nID) {
        mXML.DeleteItem(nID);
    }

    public int AddItem(Word w) {
        return mXML.AddItem(w);
    }

    public void InsertItem(Word w, int nID) {
        mXML.InsertItem(w, nID);
    }

    public int CheckExist(String sWord) {
        return mXML.CheckExist(sWord);
    }

    public int CheckSentenceExist(String sWord) {
        // Returns the position of the first word containing sWord as a substring, so 'cat' matches
        // 'concatenate'. A null word ends the scan with -1.
        for (int i = 0; i < GetCount(); i++) {
            Word w = GetWord(i);
            if (w == null)
                return -1;
            if (w.mWord.contains(sWord))
                return i;
        }
        return -1;
    }

    public void SetDifficulty(int nID, int nDifficulty) {
        mXML.SetDifficulty(nID, nDifficulty);
    }

    public int[] GetGroups() {
        return mXML.GetGroups();
    }

    public String[] GetLetters() {
        return mXML.GetLetters();
    }

    public void SetSortType(int nType) {
        mXML.SetSortType(nType);
    }

    public int[] GetDateGroups() {
        return mDateGroups;
    }

    public String[] GetFavorDate() {
        return mFavorStr;
    }

    void UpdateLetters(String sWord) {
        String sUpper = sWord.toUpperCase();
        // 'cat' gives 'C' and index 2. A word whose first character is not A–Z falls outside the
        // 26 slots and throws, and an empty word throws at charAt.
        char ch = sUpper.charAt(0);
        mGroups[ch - 'A']++;
    }

    public void UpdateDates(int nDate) {
        // Only the last entry is merged, so dates are counted in runs: adding 5, 5, 6, 5 gives
        // (5,2), (6,1), (5,1).
        if (mFavorDates.size() > 0) {
            DataCount dc = mFavorDates.get(mFavorDates.size() - 1);
            if (dc.nDate == nDate)
                dc.nCount++;
            else {
                dc = new DataCount();
                dc.nDate = nDate;
                dc.sDate = JTools.GetStringDate(nDate);
                dc.nCount = 1;
                mFavorDates.add(dc);
            }
            return;
        }
        DataCount dc = new DataCount();
        dc.nDate = nDate;
        dc.sDate = JTools.GetStringDate(nDate);
        dc.nCount = 1;
        mFavorDates.add(dc);
    }

    /**
     * Decrements the first entry with this date, and removes it when it reaches zero. The scan
     * stops there, so only one favourite is taken off.
     */
    public void RemoveDates(int nDate) {
        int nCount = mFavorDates.size();
        for (int i = 0; i < nCount; i++) {
            DataCount dc = mFavorDates.get(i);
            if (dc.nDate == nDate) {
                dc.nCount--;
                if (dc.nCount == 0) {
                    mFavorDates.remove(dc);
                }
                break;
            }
        }
    }

    public void DateStatistics() {

        int nCount = mFavorDates.size();
        mFavorStr = new String[nCount];
        mDateGroups = new int[nCount];
        for (int i = 0; i < nCount; i++) {
            DataCount dc = mFavorDates.get(i);
            // The label is rebuilt from nDate here instead of being taken from sDate.
            mFavorStr[i] = JTools.GetStringDate(dc.nDate);
            mDateGroups[i] = dc.nCount;
        }
    }

    /**
     * Needs the AdxManager buffer loaded by its OpenAdx; nID is the entry number.
     */
    public int GetAdxOffset(int nID) {
        return mAdxManager.GetOffset(nID);
    }

    public int GetAdxLength(int nID) {
        return mAdxManager.GetLength(nID);
    }

    /**
     * One run of equal dates: the raw date, its text from JTools.GetStringDate and how many
     * favourites it holds.
     */
    public class DataCount {
        int nDate;
        String sDate;
        int nCount;
    }
}
