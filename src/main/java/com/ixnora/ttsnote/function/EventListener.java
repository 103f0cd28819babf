/*
 * Handles key, click and long-click events for the function-entry keypad. Edits go to a Logic
 * handler and panel moves go to a PanelSwitcher. setHandler must be called before any event, and
 * setContext before a refused key is tapped. When Logic refuses a key's text, an unlock dialog
 * opens; it spends points through PrefsHelper and marks that function allowed in a sixteen-digit
 * permission string.
 */
package com.ixnora.ttsnote.function;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonAlert;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.PrefsHelper;

public class EventListener implements View.OnKeyListener, View.OnClickListener,
		View.OnLongClickListener {
	Logic mHandler;
	PanelSwitcher mPanelSwitcher;
	Context mContext = null;
	private ColorButton	mColorButton = null;

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean handled = false;
		int action = event.getAction();
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			handled = true;
		// LEFT falls through to this case, so both arrows return whatever eatHorizontalMove
		// reports.
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			handled = mHandler.eatHorizontalMove(keyCode == KeyEvent.KEYCODE_DPAD_LEFT);
			break;
		case KeyEvent.KEYCODE_UNKNOWN:
			if (action == KeyEvent.ACTION_MULTIPLE) {
			    handled = true;
			}
			break;
		// These keys are always consumed; keys not listed return false.
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			handled = true;
			break;
		}
		return handled;
	}

	public void onClick(View button) {
		String appendStr = null;
		switch (button.getId()) {
		case R.id.del:
			mHandler.onDelete();
			break;
		
		case R.id.save_func:
			CommonTools.Log("");
			break;
		case R.id.preview_func:
			CommonTools.Log("");
			break;
		case R.id.basic:
			mHandler.MoveToBasic(mPanelSwitcher);
			break;
		case R.id.advance:
			mHandler.MoveToAdvance(mPanelSwitcher);
			break;
		default:
			if (button instanceof Button) {
				appendStr = ((Button) button).getText().toString();
				// Names of two or more characters get an opening bracket, so "sin" is inserted as
				// "sin(" while "7" or "(" stay as typed.
				if (appendStr.length() >= 2 && !appendStr.equals("(")) {
					appendStr += "(";
				}
				if (mHandler.insert(appendStr)){
					// After a successful insert while the panel at index 1 is showing, the
					// switcher slides right.
					if (mPanelSwitcher != null && mPanelSwitcher.getCurrentIndex() == 1)
						mPanelSwitcher.moveRight();
				} else {
					ShowDialog(button, appendStr);
				}
			}
			break;
		}
		
	}
	
	// Offers to unlock a locked function in exchange for 500 drops
	void ShowDialog(View button, final String appendStr) {
		// The clicked view must be a ColorButton or this cast throws. It is kept so the confirm
		// callback can unlock it.
		mColorButton = (ColorButton)button;
		
		CommonAlert exitAlert = new CommonAlert(mContext, "解锁函数", "需要500水滴解锁\n确定吗？", "确定", false);
		exitAlert.SetConfirmListener(new CommonAlert.IConfirm() {
			public void OnConfirm(String[] elements, String position, boolean isChecked, boolean isTextInputed) {
				// When Consume returns false, the dialog ends and nothing else changes.
				if (!PrefsHelper.getInstance().Consume(500, true))
					return;
				String temp = PrefsHelper.getInstance().GetPermissions();
				if (temp == null)
					temp = "0000000000000000";
				int index = Logic.GetPermissionIndex( appendStr );
				if (index != -1)
				{
					// Sets the digit at the function's index to 1; for example, index 2 turns
					// "0000000000000000" into "0010000000000000".
					temp = temp.substring(0, index) + "1" + temp.substring(index + 1);
					PrefsHelper.getInstance().SetPermissions(temp);
					if (mColorButton != null)
					{
						mColorButton.OnLock(null);
						mColorButton.invalidate();
					}
				}
			}
		});
		exitAlert.SetCheckedItem("0");
		CommonTools.Log("show alert");
		exitAlert.Show();
	}

	public boolean onLongClick(View button) {
		switch (button.getId()) {
		case R.id.del:
			// A long press on delete clears the whole input; long presses on other views are left
			// unhandled.
			mHandler.onClear();
            break;
		default:
			return false;
		}
		return true;
	}

	private static final char[] EQUAL = { '=' };

	public void setHandler(Logic handler, PanelSwitcher panelSwitch) {
		mHandler = handler;
		mPanelSwitcher = panelSwitch;
	}
	
	public void setContext( Context cx )
	{
		mContext = cx;
	}


}
