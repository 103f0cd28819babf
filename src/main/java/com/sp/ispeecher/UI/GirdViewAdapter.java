/*
 * Supplies the eight icon-and-label cells of one of two grid menus, chosen by type: 0 builds the
 * search, list-mode, statistics, import, sort and display menu, and 1 builds the speech, playback,
 * dictionary, feedback and settings menu. A few entries are chosen from DataStore flags when the
 * adapter is built, so each label names the mode the user can switch to. Icons and titles pair up
 * by index, and getView draws the cell at that index from a fresh imagebutton layout. Any type
 * other than 0 or 1 leaves both arrays unset.
 */
package com.sp.ispeecher.UI;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.R;

/**
 * 
 * 继承BaseAdapter
 */
public class GirdViewAdapter extends BaseAdapter {

	// 上下文对象
	Context context;
	private String title[];
	private int imgRecouse[];
	LayoutInflater inflater;

	/**
	 * 构造
	 * 
	 * @param context
	 */
	public GirdViewAdapter(Context context, int type) {
		// 初始化
		this.context = context;
		inflater = LayoutInflater.from(context);

		DataStore data = new DataStore(context);

		if (type == 0) {
			// The returned value is not used.
			data.getShowTrans();
			// In list mode the third cell offers edit mode, otherwise it offers select mode.
			boolean listMode = data.GetListMode();

			// 资源
			imgRecouse = new int[] { 
					R.drawable.locate, R.drawable.introduce,
					R.drawable.listmode, R.drawable.statics,
					R.drawable.youdao, R.drawable.date, R.drawable.trans,
					R.drawable.showselected };
			// 文本
			title = new String[] {
					context.getString(R.string.search),
					context.getString(R.string.introduce),
					context.getString(listMode ? R.string.edit_mode : R.string.select_mode),
					context.getString(R.string.statistics),
					context.getString(R.string.importyoudao),
					context.getString(R.string.sort),
					context.getString(R.string.showtrans),
					context.getString(R.string.showselected) };
		} else if (type == 1) {
			// When selected-only playback is on, the fourth cell offers playing all, and otherwise
			// it offers playing only the selected items.
			boolean selected_play = data.GetSelectedPlay();

			imgRecouse = new int[] {
					R.drawable.get_tts,
					R.drawable.set_tts,
					R.drawable.play_repeat,
					(selected_play ? R.drawable.play_all : R.drawable.play_selected),
					R.drawable.play_sort, 
					R.drawable.network, 
					R.drawable.feedback,
					R.drawable.settings 
			};
	
			// Must list titles in the same order as imgRecouse, since getView reads both with the
			// same position.
			title = new String[] { 
					context.getString(R.string.get_tts),
					context.getString(R.string.set_tts),
					context.getString(R.string.play_repeat),
					(selected_play ? context.getString(R.string.play_all) : context
									.getString(R.string.play_selected)),
					context.getString(R.string.speaksort),
					context.getString(R.string.dictionary),
					context.getString(R.string.mailtome),
					context.getString(R.string.settings)
			};
		}
	}

	/*
	 * 重写BaseAdapter中的四个方法
	 */
	public int getCount() {
		// The count comes from the icon array, so the two arrays must stay the same length.
		return imgRecouse.length;
	}

	public Object getItem(int position) {
		return imgRecouse[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// 关联gridview布局文件
		convertView = inflater.inflate(R.layout.imagebutton, null);
		// 获取控件对象
		ImageView imgView = (ImageView) convertView
				.findViewById(R.id.imgbtn_img);
		TextView textView = (TextView) convertView
				.findViewById(R.id.imgbtn_text);
		// 设置资源
		imgView.setBackgroundResource(imgRecouse[position]); // 背景资源图片
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// 文本显示
		textView.setText(title[position]);
		textView.setTextColor(Color.BLACK);

		return convertView;
	}
}
