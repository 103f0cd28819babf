/*
 * Lets the user walk the folders under the SD card root and pick one picture file, and returns its
 * path to the caller as the activity result. onCreate lists the root. Each click then moves up,
 * moves into a folder, or ends the activity when a picture is chosen. Every move rebuilds the
 * static mList through fill, and the adapter reads that list. mPath holds the folder being shown
 * and is joined with row names to build thumbnail and result paths. Thumbnails come from
 * AsyncImageLoader, which onDestroy releases.
 */
package com.ixnora.ttsnote.function;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * @ClassName: FileBroswer
 * @Description: 图片在存储设备里的浏览及选中
 * 
 */
public class FileBroswer extends Activity
{
	private FileAdapter			mAdapter;

	/**
	 * Folder being listed. It always ends in a slash, so a row name can be appended directly.
	 */
	private String				mPath				= "/mnt/sdcard/";

	private static final String	SDPATH				= "/mnt/sdcard/";

	private String				mPrePath			= SDPATH;

	private ListView			mListView			= null;

	/**
	 * Static, so every instance of the activity shares these rows. fill clears and refills the
	 * list on each move.
	 */
	static ArrayList<Record>	mList				= new ArrayList<Record>();

	Activity					mActivity;

	LayoutInflater				mInflater;

	private final ImageLoadTask	mLoadTask			= null;

	private final AsyncImageLoader mAsyncImageLoader = new AsyncImageLoader();

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.funclist);
		mActivity = this;
		mListView = (ListView) findViewById(R.id.FuncListView);
		mInflater = getLayoutInflater();
		mAdapter = new FileAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new FileListOnItemClickListener());
		// A null array means the root could not be listed, so the activity shows a message and
		// closes.
		final File[] files = new File(SDPATH).listFiles();
		if (files == null)
		{
			CommonTools.showToast(getString(R.string.sdnotfound));
			finish();
		}
		else
		{
			fill(files);
		}
	}

	@Override
	public void onDestroy()
	{
		mAsyncImageLoader.Release();
		super.onDestroy();
	}

	private void fillWithRoot()
	{
		fill(new File(SDPATH).listFiles());
	}

	private void fill(final File[] files)
	{
		// ".." goes in first because the click handler treats position 0 as the parent link. The
		// sort below covers only the entries after it, so it stays first.
		mList.clear();
		final Record record = new Record();
		record.mFunc = ".."; //$NON-NLS-1$
		record.mPicID = R.drawable.folder;
		mList.add(record);
		// A folder that cannot be listed yields null. That is treated as empty, so only the ".."
		// row remains.
		for (final File file : files == null ? new File[0] : files)
		{
			// isFile is true for folders. Folders always pass the filter below, while files need a
			// picture extension.
			final boolean isFile = file.isDirectory();
			// 文件夹与jpeg, jpg, gif, png, bmp文件
			if (isFile || CheckPicType(file.getPath()))
			{
				// 非隐藏的文件与文件夹——hide file or hide folder
				if (file.getName().charAt(0) != '.')
				{
					final Record tmp = new Record();
					if (isFile)
					{
						tmp.mPicID = R.drawable.folder;
					}
					else
					{
						tmp.mPicID = R.drawable.file_image;
					}
					tmp.mFunc = file.getName();
					mList.add(tmp);
				}
			}
		}
		// 排序
		Collections.sort(mList.subList(1, mList.size()), new Comparator<Record>()
		{
			@Override
			public int compare(final Record item1, final Record item2)
			{
				// compareTo is case-sensitive, so uppercase names sort before lowercase ones, for
				// example "Zoo" before "apple".
				return item1.mFunc.compareTo(item2.mFunc);
			}
		});
		// Makes the list view redraw from the rebuilt mList.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * @Title: CheckPicType
	 * @Description: 图片类型只能为jpeg, jpg, gif, png, bmp
	 * @param path
	 * @return boolean
	 */
	private boolean CheckPicType(final String path)
	{
		String file = path;
		file = file.toLowerCase();
		if (file.endsWith(".jpeg") || file.endsWith(".jpg") || file.endsWith(".gif") || file.endsWith(".png")
				|| file.endsWith(".bmp"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Maps mList onto list rows one to one. The click listener depends on a row position being the
	 * same as its mList index.
	 */
	class FileAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return mList.size();
		}

		@Override
		public Object getItem(final int position)
		{
			return mList.get(position);
		}

		@Override
		public long getItemId(final int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			class ViewHolder
			{
				TextView	FileView;
				ImageView	PictureView;
			}
			// Each call inflates a fresh row and holder. The loader callback captures the holder,
			// so a late bitmap lands in this row's image view.
			final ViewHolder holder = new ViewHolder();
			final View row = mInflater.inflate(R.layout.file_row, null);
			holder.FileView = (TextView) row.findViewById(R.id.FuncView);
			holder.PictureView = (ImageView) row.findViewById(R.id.Picture);
			row.setTag(holder);
			final Record record = mList.get(position);
			holder.FileView.setText(record.mFunc);
			// Folder rows show the folder icon. Every other row is a picture and gets a thumbnail.
			if (record.mPicID == R.drawable.folder)
			{
				holder.PictureView.setImageDrawable(getResources().getDrawable(record.mPicID));
			}
			else
			{
				final String path = mPath + record.mFunc;
				// A non-null return is shown at once. On null the generic image icon is shown, and
				// the callback may replace it later.
				final Bitmap bmp = mAsyncImageLoader.loadBitmap(path, new AsyncImageLoader.ImageCallback()
				{
					@Override
					public void imageLoaded(final Bitmap imageBitmap, final String imageUrl)
					{
						holder.PictureView.setImageBitmap(imageBitmap);
					}					
				}, position);
				if (bmp != null)
				{
					holder.PictureView.setImageBitmap(bmp);
				}
				else
				{
					holder.PictureView.setImageDrawable(getResources().getDrawable(record.mPicID));
				}
			}
			return row;
		}

	}

	/**
	 * Position 0 moves up a folder, a folder row moves into that folder, and a picture row ends
	 * the picker with its path.
	 */
	class FileListOnItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
		{
			// At the root there is no parent folder, so the click only shows a message.
			if (position == 0 && mPath.equals(SDPATH))
			{
				CommonTools.showToast(mActivity.getString(R.string.visitrootfail));
				return;
			}
			if (position == 0)
			{
				// The last folder is removed, e.g. "/mnt/sdcard/DCIM/" becomes "/mnt/sdcard/".
				mPath = new File(mPath).getParent() + "/"; //$NON-NLS-1$
				final File file = new File(mPath);
				final File[] files = file.listFiles();
				fill(files);
			}
			else if (position != 0)
			{
				final Record record = new Record();
				record.mFunc = mList.get(position).mFunc;
				// Built from mPath before mPath changes, so the name resolves inside the folder
				// that is listed now.
				final File file = new File(mPath + record.mFunc);
				if (file.isDirectory())
				{
					// The list is refilled before mPath advances. mPrePath keeps the folder being
					// left.
					final File[] files = file.listFiles();
					fill(files);
					mPrePath = mPath + "";
					mPath = mPath + record.mFunc + "/"; //$NON-NLS-1$
				}
				else
				{
					final String path = mPath + record.mFunc;
					// The extension is checked again before the path is returned. Other files show
					// an invalid-type message.
					if (CheckPicType(path))
					{
						// LorleRixMain reads the chosen picture under "file".
						setResult(RESULT_OK, new Intent().putExtra("file", path));
						finish();
					}
					else
					{
						CommonTools.showToast(mActivity.getString(R.string.invalidtype));
					}
				}
			}
		}

	}
}
