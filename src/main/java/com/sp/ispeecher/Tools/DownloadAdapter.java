/*
 * Binds a list of WebTask download items to rows that show a status text and one action button,
 * with a single placeholder row when the list is empty. Each row's button carries its row position
 * as its view id, so a tap reports that position to the ButtonClick callback and then refreshes
 * the list. GetButtonStringID picks the button label from the task's running, exist, enable and
 * loaded flags. LockButtons and Update let the owner disable idle buttons while a download runs
 * and redraw the rows.
 */
package com.sp.ispeecher.Tools;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.sp.ispeecher.Network.WebTask;
import com.sp.ispeecher.R;

import java.util.List;

public class DownloadAdapter extends BaseAdapter {

	/**
	 * GetButtonState returns BTN_START, BTN_DOWNLOAD, BTN_LOAD or -1; BTN_PERMISSION is not among
	 * its results.
	 */
	public static final int BTN_START = 0;

	public static final int BTN_DOWNLOAD = 1;

	public static final int BTN_PERMISSION = 2;

	public static final int BTN_LOAD = 3;

	private Context mContext;

	private List<WebTask> mTasks;
	private ButtonClick mBtnClick;

	/**
	 * When true, buttons of tasks that are not running are disabled, while a running task keeps
	 * its stop button enabled.
	 */
	public boolean mButtonLock = false;

	public interface ButtonClick {
		/**
		 * 点击事件
		 *
		 * @param position
		 *            下载项的位置
		 */
		void OnClick(int position);
	}

	public DownloadAdapter(Context context, List<WebTask> items) {
		mContext = context;
		mTasks = items;
	}

	/**
	 * An empty list still reports one row, so getView can show the taskempty placeholder in it.
	 */
	public int getCount() {
		if (mTasks.size() == 0)
			return 1;
		return mTasks.size();
	}

	public Object getItem(int position) {
		return mTasks.get(position);
	}

	public long getItemId(int position) {
		// Guards the placeholder row, whose position 0 has no task behind it when the list is
		// empty.
		if (position >= mTasks.size())
			return 0;

		WebTask item = mTasks.get(position);
		return item != null ? item.nID : 0;
	}

	static class ViewHolder {

		TextView Info;

		Button btn;

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		LayoutInflater hai;
		if (convertView == null) {// 判断如果convertView为空，则将布局引入，否则不引入。
			hai = ((Activity) mContext).getLayoutInflater();
			convertView = hai.inflate(R.layout.download_item, null);
			viewHolder = new ViewHolder();
			viewHolder.Info = (TextView) convertView.findViewById(R.id.info);
			viewHolder.btn = (Button) convertView.findViewById(R.id.btn);
			viewHolder.btn.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The button id was set to the row position during binding, so v.getId() gives
					// the position of the tapped task; SetCallback must have been called before
					// any tap.
					mBtnClick.OnClick(v.getId());
					notifyDataSetChanged(); // 重新加载下listview
				}
			});
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Ids are reset on every bind because a recycled view can come back at a different
		// position.
		convertView.setId(position); // 重要！
		viewHolder.btn.setId(position);

		if (mTasks.size() == 0) {
			viewHolder.Info.setText(R.string.taskempty);
			viewHolder.btn.setVisibility(View.GONE);
			return convertView;
		}

		WebTask item = mTasks.get(position);

		// 如果返回值为-1，代表不显示按钮
		int nIDBtnNeedString = GetButtonStringID(item);
		if (nIDBtnNeedString == -1) {
			viewHolder.btn.setVisibility(View.GONE);
		} else {
			viewHolder.btn.setVisibility(View.VISIBLE);
			viewHolder.btn.setText(nIDBtnNeedString);
		}

		if (mButtonLock && !item.bRunning)
			viewHolder.btn.setEnabled(false);
		else
			viewHolder.btn.setEnabled(true);

		String sInfo;
		// Running tasks show name, size in whole KB and percent done, e.g. nFilesize 2500000 shows
		// as 2500 KB.
		if (item.bRunning) {
			sInfo = item.sFile + "(" + item.nFilesize / 1000 + " KB)\n    "
					+ item.nProgress + "%";
		} else {
			sInfo = item.sDetails;
			// The file line is appended only when both a nonzero size and a nonempty name are
			// known.
			if (item.nFilesize != 0 && item.sFile != null
					&& item.sFile.length() != 0)
				sInfo += "\n" + item.sFile + "    " + item.nFilesize / 1000
						+ "KB";
		}

		if (item != null) {
			viewHolder.Info.setText(sInfo);
		}

		return convertView;
	}

	/**
	 * 获得按钮显示资源
	 *
	 * @param item
	 *            WebTask 下载资源
	 * @return Integer 按钮文字的字符串资源ID，-1表示不显示按钮
	 */
	public int GetButtonStringID(WebTask item) {
		// The first flag that matches decides the label, and -1 hides the button, both for a
		// disabled item and for one already loaded.
		if (item.bRunning) {
			return R.string.download_stop;
		}

		if (!item.bExist) {
			return R.string.download;
		}

		if (!item.bEnable) {
			return -1;
		}

		if (!item.bLoaded) {
			return R.string.load;
		}

		// 按钮显示优先级为：下载状态>文件不存在>需要权限>可以导入>已导入
		return -1;
	}

	/**
	 * Unlike GetButtonStringID, bEnable is not checked, so an existing, disabled, unloaded item
	 * yields BTN_LOAD even though its button is hidden.
	 */
	public int GetButtonState(WebTask item) {
		if (item.bRunning) {
			return BTN_DOWNLOAD;
		}

		if (!item.bExist) {
			return BTN_START;
		}

		if (!item.bLoaded) {
			return BTN_LOAD;
		}

		return -1;
	}

	public void SetCallback(ButtonClick callback) {
		mBtnClick = callback;
	}

	public void Update() {
		notifyDataSetChanged();
	}

	/**
	 * Only stores the flag; rows pick it up on their next bind, for example after Update.
	 */
	public void LockButtons(boolean bLock) {
		mButtonLock = bLock;
	}

}
