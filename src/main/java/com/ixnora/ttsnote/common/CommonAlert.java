/*
 * Builds and shows a SweetAlertDialog whose type depends on which options were set: an editor, a
 * checkbox list, a single-choice list, or a plain message of type 2 or 3. Callers set options
 * through the setters, then call Show, which creates the dialog and wires one confirm handler.
 * That handler either forwards the items, choice and prompt check state to IConfirm, or passes
 * edited text to ISaveNote and dismisses only when the save returns true. ShowConsumeDialog wraps
 * this to confirm a usage spend tracked by PrefsHelper.
 */
package com.ixnora.ttsnote.common;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.ixnora.ttsnote.engine.PrefsHelper;
import com.ixnora.ttsnote.views.SweetAlert.SweetAlertDialog;

public class CommonAlert {
	private Context mContext;
	private String mTitle;
	private String mMessage;
	private String mPositiveString;
	private String[] mItems = null;
	private String mCancleText = null;
	private String mEditString = null;
	private int mEditPos = -1;
	private IConfirm mConfirmListener;
	private ISaveNote mSaveNoteListener;
	private DialogInterface.OnCancelListener mCancelListener;
	private String mCheckedItem = null;
	private boolean mCheckBoxMode = false;
	private boolean mPromptBox = false;
	private String mPromptBoxStr = "";
	private boolean mShowSuccess;
	private SweetAlertDialog dlg = null;
	
	public interface ConsumeListener{
		public void onSuccess();
	}

	public interface ISaveNote {
		public boolean OnSaveNote(int nPos, String content);
	}

	public interface IConfirm {
		public void OnConfirm(String[] items, String which, boolean bUser, boolean mCheckBox);
	}

	public CommonAlert(Context cxt, String title, String message, String postiveString, boolean showSuccess) {
		mContext = cxt;
		mTitle = title;
		mMessage = message;
		mPositiveString = postiveString;
		mShowSuccess = showSuccess;
	}

	public void SetItems(String[] items) {
		mItems = items;
	}

	public void SetEditor(String content, int nPos, ISaveNote note) {
		mEditString = content;
		mEditPos = nPos;
		mSaveNoteListener = note;

	}

	public void SetCheckboxMode(boolean bCheck) {
		mCheckBoxMode = bCheck;
	}

	public void SetCancelText(String cancle) {
		mCancleText = cancle;
	}

	public void SetConfirmListener(IConfirm listener) {
		mConfirmListener = listener;
	}

	public void SetCancelListener(DialogInterface.OnCancelListener cancleListener) {
		mCancelListener = cancleListener;
	}

	public void SetCheckedItem(String item) {
		mCheckedItem = item;
	}

	public void checkBoxPrompt(String prompt) {
		mPromptBox = true;
		mPromptBoxStr = prompt;
	}
	
	/**
	 * Valid only after Show, because dlg is created there.
	 */
	public boolean isPromptChecked(){
		return dlg.isPromptChecked();
	}

	public void Show() {
		// Dialog types: 8 editor, 7 checkbox list, 6 single choice, 2 success, 3 otherwise
		if (mEditString != null) {
			dlg = new SweetAlertDialog(mContext, 8);
			dlg.setEditor(mEditString, mEditPos);
		}
		else if (mItems != null) {
			if (mCheckBoxMode) {
				dlg = new SweetAlertDialog(mContext, 7);
				dlg.setCheckboxItems(mItems, mCheckedItem);
			}
			else {
				dlg = new SweetAlertDialog(mContext, 6);
				// Here mCheckedItem has to hold a number, which is parsed as the preselected
				// index.
				dlg.setSingleChoiceItems(mItems, Integer.valueOf(mCheckedItem), null);
			}
		}
		else {
			if (mShowSuccess) {
				dlg = new SweetAlertDialog(mContext, 2);
			}
			else {
				dlg = new SweetAlertDialog(mContext, 3);
			}
		}
		dlg.setTitleText(mTitle)
				.setContentText(mMessage)
				.setConfirmText(mPositiveString)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog, String which, boolean confirm) {
						// A true confirm forwards the choice and dismisses first. A false one is
						// treated as an editor save with which as the text, and the dialog stays
						// open unless the save returns true.
						if (confirm == true) {
							Integer.valueOf(which);
							sDialog.dismiss();
							if (mConfirmListener != null)
								mConfirmListener.OnConfirm(mItems, which, true,dlg.isPromptChecked());
						}
						else {
							if (mSaveNoteListener.OnSaveNote(mEditPos, which)) {
								sDialog.dismiss();
							}
						}
					}
				});
		if (mCancleText != null) {
			dlg.setCancelText(mCancleText);
		}
		if (mPromptBoxStr != null) {
			dlg.setPrompt(mPromptBoxStr);
		}
		dlg.setOnCancelListener(mCancelListener);

		CommonTools.Log("show alert");
		dlg.show();

	}
	
	public static void ShowConsumeDialog(Activity act, int nConsume, String msg, ConsumeListener listener){
		// The dialog shows only when CheckUsage allows the amount, and the amount is consumed only
		// after the user confirms, just before onSuccess runs.
		if (PrefsHelper.getInstance().CheckUsage(nConsume, true)) {
			CommonAlert alert = new CommonAlert(act,"消耗水滴",msg, "确认", false);
			alert.SetCancelText("取消");
			alert.SetConfirmListener(new IConfirm(){

				@Override
				public void OnConfirm(String[] items, String which, boolean bUser, boolean mCheckBox) {
					PrefsHelper.getInstance().Consume(nConsume, true);
					if (listener != null){
						listener.onSuccess();
					}
				}
			
			});
			alert.Show();
		}
	}
}
