/*
 * Shows a document outline as a full-screen list and returns the chosen entry's page to the
 * caller. The outline items and the current page arrive in a Bundle fetched from PalletBundleStore
 * by the id in the launching intent's "PALLETBUNDLE" extra. The list starts scrolled to the first
 * entry at or after the current page, and a tap finishes the activity with that page as the result
 * code.
 */
package com.ixnora.ttsnote.mupdf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.Serializable;
import java.util.ArrayList;

public class OutlineActivity extends ListActivity
{
	/**
	 * One outline entry; it is Serializable so a list of them can be stored in a Bundle under
	 * "OUTLINE", and toString supplies the text the ArrayAdapter shows.
	 */
	public static class Item implements Serializable
	{
		public String title;
		public int page;
		public Item(String title_, int page_)
		{
			title = title_;
			page = page_;
		}
		public String toString()
		{
			return title;
		}
	}

	protected ArrayAdapter adapter;
	private final String tag = "MuPDF";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		adapter = new ArrayAdapter<Item>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);

		Intent intent = getIntent();
		// A missing extra yields the id -1, and a null bundle leaves the list empty.
		Bundle bundle = PalletBundleStore.get(intent.getIntExtra("PALLETBUNDLE", -1));
		int current = -1;

		if (bundle != null)
		{
			int currentPage = bundle.getInt("POSITION");
			@SuppressWarnings("unchecked")
			ArrayList<Item> items = (ArrayList<Item>)bundle.getSerializable("OUTLINE");
			for (int i=0; i < items.size();i++)
			{
				Item item = items.get(i);
				// Only the first item whose page is at or past the current page is kept, so with
				// current page 5 and items on pages 2, 5 and 9 the list opens at index 1.
				if (current < 0 && item.page >= currentPage)
					current = i;
				adapter.add(item);
			}
			if (current >= 0)
				setSelection(current);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Item item = (Item)adapter.getItem(position);
		// Adding one keeps page 0 from becoming result code 0, which is RESULT_CANCELED.
		setResult(item.page+1);
		finish();
	}
}
