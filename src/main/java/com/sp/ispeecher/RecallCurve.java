/*
 * Schedules word review over a list held by a WordsReader opened on a recall file. The tail of the
 * list is the review window, whose size, the vernier, is persisted through DataStore. GetWord
 * picks a random entry from that window and remembers its index. UpdateWord then moves that entry
 * by the answer: a correct answer lowers its difficulty and moves it in front of the window or to
 * the head, and a wrong one resets it and moves it to the tail. The readers, vernier and selected
 * index are static, so every instance shares them, and GetWord must run before UpdateWord or
 * GetCurrentWord.
 */
package com.sp.ispeecher;

import android.content.Context;

import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.Tools.JTools;

public class RecallCurve {
	private Context mContext = null;
	private DataStore mDS = null;
	private static WordsReader mReader = null;
	private static WordsReader mRecallReader = null;
	private static WordsReader mFavorReader = null;
	private static DBHelper mDBHelper = null;
	private static int mVernier = 0;
	private static int mSelected = 0;

	/**
	 * InsertWord starts a word at RIGHTCOUNT when dangerous is true and at WRONGCOUNT otherwise; a
	 * wrong answer resets it to WRONGCOUNT.
	 */
	private static final int RIGHTCOUNT = 2;
	private static final int WRONGCOUNT = 4;

	public static final int CHOICE_WORD = 0;
	public static final int CHOICE_TRANS = 1;

	private int mChoiced = 0;

	public RecallCurve(Context context,DataStore ds, DBHelper helper) {
		mContext = context;
		mDS = ds;
		mVernier = mDS.GetVernier();//计算vernier
		mDBHelper = helper;
		mRecallReader = new WordsReader(mContext);
		mRecallReader.OpenFile(1, FileBrowse.RECALL_PATH);
	}

	public void SetReader(WordsReader reader ,WordsReader favorReader)
	{
		mReader = reader;
		mFavorReader = favorReader;
	}

	public void DeleteWord(String word)
	{
		if(mRecallReader != null)
		{
			int index = mRecallReader.CheckExist(word);
			if(index >= 0)
			{
				mRecallReader.DeleteItem(index);
			}
		}
	}

	// 插入复习单词，dangerous决定初始难度
	public boolean InsertWord(Word newWord,boolean dangerous)
	{
		if(newWord == null){
			return false;
		}
		if(mRecallReader.CheckExist(newWord.mWord) != -1) {
			return false;
		}

		if(dangerous) {
			newWord.SetDifficulty(RIGHTCOUNT);//设置难度
		} else {
			newWord.SetDifficulty(WRONGCOUNT);
		}
		newWord.mDate = 0;//设置需要复习

		int count = mRecallReader.GetCount();
		if(count > 10)
		{
			// Example: with 25 entries the index falls in 16..25, and 25 appends, so the new word
			// lands among the last ten positions.
			int index = count - (int) (Math.random()* 10);
			mRecallReader.InsertItem(newWord,index);//插入到最后10个单词之间
		}else {
			mRecallReader.AddItem(newWord);
		}

		return true;
	}

	public void IncreaseVernier(int range)
	{
		int size = mRecallReader.GetCount();
		//不超过复习单词总数
		mVernier = mDS.GetVernier() + range;

		if(mVernier > size)
		{
			mVernier = size;
		}

		//可复习量上限为240的整数倍，随每日复习量增加
		int count = (mDS.GetDayRecallCount()/50)+1;
		int maxVernier = 240*count;
		if(mVernier >= maxVernier)
			mVernier = maxVernier;

		mDS.SetVernier(mVernier);
	}

	//把单词移到可复习范围之前
	private void MoveOut(int index)
	{
		int size = mRecallReader.GetCount();
		if(size > 1){
			Word word1 = mRecallReader.GetWord(index);
			// range is the number of entries before the window. Example: 10 entries and vernier 3
			// give 7, so the word is reinserted at index 7, just before the last two entries,
			// which form the window once UpdateWord lowers the vernier to 2.
			int range = size - mVernier;
			mRecallReader.DeleteItem(index);


			size -= 2;
			if(range > size)
			{
				range = size;
			}

			if(range < 0)
				range = 0;

			mRecallReader.InsertItem(word1, range);
		}
	}

	public void UpdateWord(boolean Right)
	{
		Word word = mRecallReader.GetWord(mSelected);

		if(word == null) {
			return;
		}
		if(Right)
		{
			// With an empty window, a correct answer changes nothing, not even the counters or the
			// database.
			if(mVernier == 0) {
				return;
			}
			if(word.mDifficulty > 1)
			{
				word.mDifficulty = word.mDifficulty-1;
			}

			// The difficulty is written to the reader before any move, while mSelected still
			// points at this word.
			mRecallReader.SetDifficulty(mSelected,word.mDifficulty);

			if(word.mDifficulty >= 2)
			{
				//移出当前复习范围
				MoveOut(mSelected);
			}
			else if(word.mDifficulty >= 0){//移到最前
				// Reached with difficulty 0 or 1; a word at 1 stays at 1 on later correct answers,
				// since the decrement stops there.
				MoveToHead(mSelected);
			}

			// The window shrinks by one to match the word just taken out of the tail.
			mVernier = mVernier - 1;
			mDS.SetRecallCorrect(mDS.GetRecallCorrect() + 1);
			mDS.SetVernier(mVernier);
		}else{
			// A wrong answer leaves the vernier unchanged, and the word goes to the last position,
			// which is inside the window whenever the vernier is positive.
			word.mDifficulty = WRONGCOUNT;
			word.mDate = JTools.GetCurrentDay();

			mDS.SetRecallWrong(mDS.GetRecallWrong() + 1);
			MoveToTail(mSelected);
		}

		// Stores the running correct and wrong totals after either outcome.
		mDBHelper.UpdateLatest(mDS.GetRecallCorrect(),mDS.GetRecallWrong());
	}

	private void MoveToTail(int index)
	{
		if(index == mRecallReader.GetCount() - 1)
			return;

		Word word = mRecallReader.GetWord(index);

		if(word != null)
		{
			mRecallReader.DeleteItem(index);
			mRecallReader.AddItem(word);
		}
	}

	private void MoveToHead(int index)
	{
		if(index == 0)
			return;

		Word word = mRecallReader.GetWord(index);

		if(word != null)
		{
			mRecallReader.DeleteItem(index);
			mRecallReader.InsertItem(word, 0);
		}
	}

	public int GetVernier()
	{
		return mDS.GetVernier();
	}

	public Word GetCurrentWord()
	{
		return mRecallReader.GetWord(mSelected);
	}

	public Word GetWord()
	{
		Word word = null;

		if (mDS == null) {
			return null;
		}
		mVernier = mDS.GetVernier();
		if(mVernier > 0 && mRecallReader != null) {
			int size = mRecallReader.GetCount();

			// Example: 100 entries and a vernier of 5 give an index in 95..99. If the vernier
			// exceeds the count, the index can go negative, and the check below then leaves the
			// result null.
			int now = (size - 1) - (int) (Math.random()*mVernier);//从最后mVernier个单词中随机选取
			mSelected = now;

			if(mSelected >= 0) {
				word = mRecallReader.GetWord(mSelected);
			}
		}

		return word;
	}

	public String[] GetChoices(Word selword) {
		String[] words = new String[4];
		int choiced_type = mDS.GetRecallType();
		// Position 0..3 of the correct answer among the options, kept for GetChoiced.
		mChoiced = (int)(Math.random()*4);

		for (int i = 0;i < 4; i++ ) {
			Word word = null;

			if (i == mChoiced) {
				word = selword;
			} else {
				// Distractors come from mReader, so SetReader must be called first. Each draw is
				// repeated while it matches an earlier option or the selected word, ignoring case.
				int count = mReader.GetCount();
				boolean dup;
				do {
					dup = false;
					int selected = (int) (Math.random() * count);
					word = mReader.GetWord(selected);
					for (int k = 0; k < i; k++) {
						if (words[k] != null && words[k].equalsIgnoreCase(
								choiced_type == CHOICE_TRANS ? word.mWord : word.mTrans)) {
							dup = true;
						}
					}
				}while(dup || word.mWord.equalsIgnoreCase(selword.mWord));
			}
			// CHOICE_TRANS fills the options with words, and CHOICE_WORD fills them with
			// translations.
			if (choiced_type == CHOICE_TRANS) {
				words[i] = word.mWord;
			} else if(choiced_type == CHOICE_WORD){
				words[i] = word.mTrans;
			}
		}
		return words;
	}

	public int GetChoiced() {
		return mChoiced;
	}

	public void Save()
	{
		mRecallReader.Save();
	}
}
