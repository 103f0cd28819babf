/*
 * Keeps the adapter given to its constructor; the context is not stored, and the index and cache
 * fields are never filled here.
 */
package com.Tools;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.HashMap;

public class ImageLoadTask
{
    private int mCurIndex = 0 ;
    private HashMap<String, String> imageCache = new HashMap<String, String>();  
    private BaseAdapter adapter ;
	
	public ImageLoadTask( Context context, BaseAdapter adapter)
	{
		this.adapter = adapter ;
	}
}
