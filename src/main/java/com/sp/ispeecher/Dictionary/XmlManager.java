/*
 * Forwards word-list operations to the JTools XML_ calls, tagging each with mID so that JTools can
 * keep several lists apart. Read sets mID and opens a list from a path or a buffer. Every later
 * call uses the most recent mID, which is 0 until Read runs. GetWord and SetDifficulty first set a
 * position and then read or write at it.
 */
package com.sp.ispeecher.Dictionary;

import android.content.Context;

import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.JTools;

public class XmlManager {

	private static final String TAG = "iSpirit";
	public Context mContext;
	/**
	 * Selects the list used by every call; only Read changes it.
	 */
	public int mID = 0;
	public static final int XML_FAVOR = 0;
	public static final int XML_RECALL = 1;
	public static final int XML_SENTENCE = 2;
	public static final int XML_RANDOM = 3;
	public static final int XML_WORDLIST = 4;
	public static final int XML_YOUDAO = 5;

	public XmlManager(Context context) {
		mContext = context;
	}

	public void Save() {
		JTools.XML_Save(mID);
	}

	public int GetCount() {
		return JTools.XML_GetCount(mID);
	}

	/**
	 * Returns null when JTools gives no word at nID, without reading the other fields.
	 */
	public Word GetWord(int nID) {
		Word w = new Word();
		JTools.XML_SetPosition(mID, nID);
		w.mWord = JTools.XML_GetWord(mID);
		if (w.mWord == null)
			return null;
		w.mTrans = JTools.XML_GetTrans(mID);
		w.mPhonetic = JTools.XML_GetPhonetic(mID);
		w.mDifficulty = JTools.XML_GetDifficulty(mID);
		w.mDate = JTools.XML_GetDate(mID);
		w.mSentence = JTools.XML_GetSentence(mID);
		w.mID = nID;
		w.mMark = JTools.XML_GetMark(mID);
		return w;
	}

	public void RandomList(String sWhat) {
		JTools.XML_RandomList(mID, sWhat);
	}

	public void Read(int id, byte[] buffer) {
		mID = id;
		JTools.XML_OpenBuffer(id, buffer);
	}

	public void SetSelectedOnlyMode(boolean bReview) {
		JTools.XML_SetSelectedOnlyMode(mID, bReview);
	}

	public int GetNextSelected(int nID, boolean bNext) {
		return JTools.XML_GetNextSelected(mID, nID, bNext);
	}

	public int GetSelectedItemPos(int nID) {
		return JTools.XML_GetSelectedItemPos(mID, nID);
	}

	public void Read(int id, String sXML) {
		mID = id;
		JTools.XML_Open(id, sXML);
	}

	public int AddItem(Word w) {
		return JTools.XML_AddItem(mID, w.mWord, w.mTrans, w.mPhonetic,
				w.mDifficulty, w.mDate);
	}

	public void InsertItem(Word w, int nPosition) {
		JTools.XML_InsertItem(mID, w.mWord, w.mTrans, w.mPhonetic,
				w.mDifficulty, w.mDate, nPosition);
	}

	public int CheckExist(String sWord) {
		return JTools.XML_CheckExist(mID, sWord);
	}

	public void SetDifficulty(int nID, int nDifficulty) {
		JTools.XML_SetPosition(mID, nID);
		JTools.XML_SetDifficulty(mID, nDifficulty);
	}

	public void DeleteItem(int nID) {
		JTools.XML_DeleteItem(mID, nID);
	}

	public int[] GetGroups() {
		return JTools.XML_GetGroups(mID);
	}

	/**
	 * Makes one string per character, so "AB" gives {"A","B"}.
	 */
	public String[] GetLetters() {
		String sL = JTools.XML_GetLetters(mID);
		int nLen = sL.length();
		String[] sLetters = new String[nLen];
		for (int i = 0; i < nLen; i++) {
			sLetters[i] = new String();
			sLetters[i] = "" + sL.charAt(i);
		}
		return sLetters;
	}

	public void SetMark(int mark) {
		JTools.XML_SetMark(mID, mark);
	}

	/**
	 * Always returns null; the sort type is only passed on to JTools.
	 */
	public Object SetSortType(int nType) {
		JTools.XML_SetSortType(mID, nType);
		return null;
	}
}
