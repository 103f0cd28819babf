/*
 * Holds one vocabulary entry as public mutable fields, plus content-provider constants: column key
 * strings and, in Data, provider URIs and column names. The setters only assign values. The
 * checked state lives in bit 0x0002 of mMark, and GetCheck and SetCheck never read or write
 * mChecked.
 */
package com.sp.ispeecher.Static;

import android.net.Uri;
import android.provider.BaseColumns;
import android.view.View;

public class Word {

	public static final String AUTHORITY = "com.sp.ispeecher.provider";
	public static final String WORD = "word";
	public static final String PHONETIC = "phonetic";
	public static final String TRANS = "trans";
	public static final String DIFFICULTY = "difficulty";
	public static final String SENTENCE = "sentence";

	public String 	mWord 				= "";
	public String 	mPhonetic 			= "";
	public String 	mTrans 				= "";
	public String 	mSentence 			= "";
	public int		mDifficulty;
	public View		mView;
	public int		mOffset;
	public int		mFileLength;
	public boolean	mChecked 			= false;
	public String 	mOthers 			= "";
	public int		mID;
	public int		mDate;
	public int		mSortID;
	public Long		mLongID;
	public int		mMark				= 0x0000;    //bit 0x0002 marks the word as checked

	public static final class Data implements BaseColumns {

		/**
		 * Both URIs start with the AUTHORITY string, and CONDITION_URI_CHANGE adds the word_change
		 * path.
		 */
		public static final Uri CONTENT_URI = Uri
				.parse("content://com.sp.ispeecher.provider");
		public static final Uri CONDITION_URI_CHANGE = Uri
				.parse("content://com.sp.ispeecher.provider/word_change");

		public static final String COLUMN_NAME_WORD = "COLUMN_NAME_WORD";
		public static final String COLUMN_NAME_TRANS = "COLUMN_NAME_TRANS";
		public static final String COLUMN_NAME_PHONETIC = "COLUMN_NAME_PHONETIC";
	}

	public void SetWord(String word) {
		mWord = word;
	}

	public void SetPhonetic(String phonetic) {
		mPhonetic = phonetic;
	}

	public void SetTrans(String trans) {
		mTrans = trans;
	}

	public void SetDifficulty(int difficulty) {
		mDifficulty = difficulty;
	}

	public void SetView(View view) {
		mView = view;
	}

	public void SetOffset(int offset) {
		mOffset = offset;
	}

	public void SetFileLength(int fileLength) {
		mFileLength = fileLength;
	}

	public void SetDate(int nDate) {
		mDate = nDate;
	}

	public void SetSentence(String sentence) {
		mSentence = sentence;
	}

	public boolean GetCheck() {
		// Only bit 0x0002 matters, so for example mMark 0x0003 reads as checked and 0x0001 does
		// not.
		return (mMark & 0x0002) != 0;
	}

	public void SetCheck(boolean bChecked) {
		// Setting ORs in the bit. Clearing ANDs with 0xfffd, which drops 0x0002 and also zeroes
		// every bit above the low 16; for example, 0x10003 becomes 0x0001.
		if (bChecked)
			mMark |= 0x0002;
		else
			mMark &= 0xfffd;
	}

}
