/*
 * Stores an adapter and an empty string-to-string map; the constructor ignores the context it is
 * given.
 */
package com.ixnora.ttsnote.function;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.HashMap;

public class ImageLoadTask {

	private final int mCurIndex = 0;
	private final HashMap<String, String> imageCache = new HashMap<String, String>();
	private final BaseAdapter adapter;

	public ImageLoadTask(Context context, BaseAdapter adapter) {
		this.adapter = adapter;
	}

}
