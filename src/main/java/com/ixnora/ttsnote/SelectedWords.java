/*
 * Shows a list screen whose rows come from a CommonAdapter over the static favourites reader. The
 * reader is not created here; onCreate uses whatever value mFavorReader holds when the activity
 * starts.
 */
package com.ixnora.ttsnote;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;

import com.ixnora.ttsnote.common.CommonAdapter;
import com.sp.ispeecher.Dictionary.WordsReader;

public class SelectedWords extends ListActivity {

	public static final String SELECTEDWORD = "SELECTEDWORD";
	public static final String SEVICEDATA = "SEVICEDATA";
	/**
	 * Static, so a single reader is shared by every instance and must be assigned before the
	 * activity is launched.
	 */
	public static WordsReader mFavorReader;
	private CommonAdapter mFavorAdapter = null;
	private CommonAdapter mWordAdapter = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.listactivity);

		Intent intent = this.getIntent();
		// Falls back to 'a' when the intent carries no SELECTEDWORD extra.
		char ch = intent.getCharExtra(SELECTEDWORD, 'a');

		mFavorAdapter = new CommonAdapter(this, mFavorReader);
		this.setListAdapter(mFavorAdapter);

	}

}
