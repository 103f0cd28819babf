/*
 * Adapts the rows of the function table to a list view. The list is read from DBHelper when the
 * adapter is built and read again on every notifyDataSetChanged. Each row shows its function text
 * plus a thumbnail loaded through AsyncImageLoader, with a placeholder until the bitmap arrives.
 * Callers should call Release when finished so the loader can free what it holds.
 */
package com.ixnora.ttsnote.function;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixnora.ttsnote.R;

import java.util.ArrayList;

public class CommonAdapter extends BaseAdapter {
	private final Context		  mContext;
	/**
	 * Static, so every CommonAdapter instance shares and replaces this same list.
	 */
	static ArrayList<Record>	  mFuncList;
	private final LayoutInflater  mInflater;
	private final DBHelper 		  mDBHelper;
	private final AsyncImageLoader mAsyncImageLoader = new AsyncImageLoader();

	public CommonAdapter(Context context,
						  LayoutInflater inflater,
						  DBHelper DBHelper) {
		mContext 	= context;
		// The inflater argument is not used, and the context must be an Activity or this cast
		// throws.
		mInflater 	= ((Activity)mContext).getLayoutInflater();
		mDBHelper 	= DBHelper;
		mFuncList 	= mDBHelper.getNoteList();
	}
	@Override
	public int getCount() {
		return mFuncList.size();
	}
	@Override
	public Object getItem(int position) {
		return mFuncList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public void notifyDataSetChanged() {
		// Rereads the table before notifying, so rows changed through DBHelper appear in the list.
		mFuncList = mDBHelper.getNoteList();
		super.notifyDataSetChanged();
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder vh = new ViewHolder();
				
		View view = mInflater.inflate(R.layout.listitem, null);
		vh.FuncView = (TextView) view.findViewById(R.id.FuncView);
		vh.PictureView = (ImageView) view.findViewById(R.id.Picture);
		view.setTag(vh);
        Record item = mFuncList.get(position);
		
        vh.FuncView.setText(item.mFunc);
        // An empty picture path means the row has no thumbnail, so the placeholder is shown.
        if (!item.mPicture.equals(""))
        {
        	String imageUrl = item.mPicture;
        	mAsyncImageLoader.SetImageHeight(80);
        	// Returns a cached bitmap at once when there is one. Otherwise the callback later
        	// fills this same holder's ImageView, and the placeholder set below stays until then.
        	Bitmap cachedImage = mAsyncImageLoader.loadBitmap(imageUrl, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Bitmap imageBitmap, String imageUrl)
				{
					if (imageBitmap != null)
						vh.PictureView.setImageBitmap(imageBitmap);
				}
			}, position);
			if (cachedImage != null)
				vh.PictureView.setImageBitmap(cachedImage);
			else
				vh.PictureView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.unknown));
        }
        else
        	vh.PictureView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.unknown));
		return view;
	}
	static class ViewHolder
	{
		TextView	FuncView;
		ImageView	PictureView;
	}
	public void Release()
	{
		mAsyncImageLoader.Release();
	}
}
