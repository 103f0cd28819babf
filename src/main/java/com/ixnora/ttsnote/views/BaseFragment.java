/*
 * Gives fragments a common lifecycle skeleton and a single waiting dialog. onCreateView builds the
 * view through the subclass's initView, and onActivityCreated calls initListener, each between
 * performance log lines. mDialogWaiting holds the only waiting dialog this fragment tracks.
 */
package com.ixnora.ttsnote.views;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonTools;

/**
 *     Fragment基类
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * Null whenever no waiting dialog is showing; set by showWaitingDialog and cleared by
	 * hideWaitingDialog.
	 */
	private CustomDialog mDialogWaiting;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The inflater and container are ignored; the subclass's initView alone supplies the view.
	 */
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
		CommonTools.PerfLog("create fragment view,start");
		View view = initView();
		CommonTools.PerfLog("create fragment view,end");
		return view;
	};
	
	public void onActivityCreated(Bundle savedInstanceState) {
		CommonTools.PerfLog("conActivityCreated,start");
		// Listeners are attached before the superclass call, once the view from initView exists.
		initListener();
		CommonTools.PerfLog("onActivityCreated,end");
		super.onActivityCreated(savedInstanceState);
	}

	public abstract View initView();

	public void init(){
		
	}
	
	public void initListener(){
		
	}
	public void initData(boolean isFirst , boolean isRefresh){
		
	}

	
	/**
	 *         弹出等待对话框
	 */
	public Dialog showWaitingDialog(String message) {
		// Closes any earlier dialog first, so only one waiting dialog is shown and referenced at a
		// time.
		hideWaitingDialog();
		View view = View.inflate(getActivity(), R.layout.dialog_waiting, null);
		// A null or empty message leaves the layout's own tip text unchanged.
		if (!TextUtils.isEmpty(message)) {
			TextView tvTip = (TextView) view.findViewById(R.id.tvTip);
			tvTip.setText(message);
		}
		mDialogWaiting  = new CustomDialog(getActivity(), view , R.style.dialog);
		CommonTools.Log("show alert");
		mDialogWaiting.show();
		return mDialogWaiting;
	}

	/**
	 *         隐藏等待对话框
	 */
	public void hideWaitingDialog() {
		if (mDialogWaiting != null) {
			mDialogWaiting.dismiss();
			// Clearing the reference makes repeated hide calls do nothing.
			mDialogWaiting = null;
		}
	}
}
