/*
 * Edits and displays the playback order ("sort list") kept in DataStore. The list is a string
 * whose first two digits give the items per group, the next two the repeat count, and whose
 * characters from STARTPOS on are steps: word, spell or translation markers, or a digit that means
 * a pause in half-second units. PlaySort builds a sized dialog whose buttons append, lengthen or
 * remove steps and whose two text fields rewrite the header; every change is saved to DataStore at
 * once and PhaseFlowStr re-renders it as readable text. Closing the dialog reports back through
 * ClickUpdate.
 */
package com.sp.ispeecher.UI;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.R;
import com.sp.ispeecher.Tools.JTools;

public class DialogManager implements NumberPicker.Formatter,
		NumberPicker.OnScrollListener {

	private DataStore mDS;
	/**
	 * Changes here are mirrored to DataStore right away by every editing handler.
	 */
	private String mSortList = "0101";
	private Context mContext;

	int mItemsInGroup = 0;
	int mRepeat = 0;

	public DialogManager(Context context) {
		mContext = context;
		mDS = new DataStore(mContext);
		mSortList = mDS.getSortList();

		// The stored list must begin with four digits, or these parses fail.
		mItemsInGroup = Integer.valueOf(mSortList.substring(0, 2));
		mRepeat = Integer.valueOf(mSortList.substring(2, 4));
	}

	/**
	 * Index of the first step character, just after the two two-digit header fields.
	 */
	public static final int STARTPOS = 4;

	@Override
	public String format(int value) {
		String tmpStr = String.valueOf(value);
		// Pads to two digits, so 7 formats as "07" and 12 stays "12".
		if (value < 10) {
			tmpStr = "0" + tmpStr;
		}
		return tmpStr;
	}

	@Override
	public void onScrollStateChange(NumberPicker picker, int scrollState) {

	}

	public interface ClickUpdate {
		void onUpdate(int nItemsInGroup);
	}

	public void PlaySort(final ClickUpdate update) {

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View sortView = inflater.inflate(R.layout.speaksort, null);

		AlertDialog.Builder prompt = new AlertDialog.Builder(mContext);

		InitSortList(sortView);

		AlertDialog dialog = prompt.create();

		dialog.setView(sortView, 0, 0, 0, 0);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Always passes 0, whatever the current group size is.
				update.onUpdate(0);
			}

		});

		dialog.show();
		// Sizing is applied after show(), giving 90% of the screen width and 80% of its height.
		WindowManager.LayoutParams params = dialog.getWindow()
				.getAttributes();
		params.width = JTools.SCREEN_WIDTH * 9 / 10;
		params.height = JTools.SCREEN_HEIGHT * 8 / 10;
		dialog.getWindow().setAttributes(params);
	}

	public String PhaseFlowStr() {
		int len = mSortList.length();
		// Caps the list at 15 characters, so at most 11 steps stay after the header; the shortened
		// list is kept in mSortList.
		if (len > 15) {
			len = 15;
			mSortList = mSortList.substring(0, len);
		}

		String ss = "";
		for (int i = STARTPOS; i < len; i++) {
			char current = mSortList.charAt(i);
			if (i != STARTPOS)
				ss += "+";

			if (current == JTools.SWORD.charAt(0)) {
				ss += "Word";
			} else if (current == JTools.SSPELL.charAt(0)) {
				ss += "Spell";
			} else if (current == JTools.STRANS.charAt(0)) {
				ss += "Trans";
			} else if (JTools.IsNumber(current)) {
				ss += current + "x0.5s";
			}
		}

		// Re-read here so the summary follows header edits made in the text fields.
		mItemsInGroup = Integer.valueOf(mSortList.substring(0, 2));
		mRepeat = Integer.valueOf(mSortList.substring(2, 4));

		ss += "\n\n每" + mItemsInGroup + "个条目循环" + mRepeat + "次";
		return ss;
	}

	private void PhaseFlow(TextView flow) {
		flow.setText(PhaseFlowStr());
	}

	EditText mNumberEdit, mRepeatEdit;

	private void InitSortList(View sortView) {

		Button word = (Button) sortView.findViewById(R.id.word);
		final TextView Flow = (TextView) sortView.findViewById(R.id.flow);
		word.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The word, spell and trans buttons each append their marker, save, and refresh
				// the flow text.
				mSortList += JTools.SWORD;
				mDS.setSortList(mSortList);
				PhaseFlow(Flow);
			}
		});

		Button spell = (Button) sortView.findViewById(R.id.spell);
		spell.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				mSortList += JTools.SSPELL;
				mDS.setSortList(mSortList);
				PhaseFlow(Flow);
			}
		});

		Button trans = (Button) sortView.findViewById(R.id.trans);
		trans.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				mSortList += JTools.STRANS;
				mDS.setSortList(mSortList);
				PhaseFlow(Flow);
			}
		});

		Button interval = (Button) sortView.findViewById(R.id.interval);
		interval.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				int len = mSortList.length();
				if (len > 0) {
					int current = mSortList.charAt(len - 1);
					// A letter at the end, or no step yet, starts a new one-unit pause, and a
					// digit at the end is raised by one.
					if (len == STARTPOS || JTools.IsLetter((char) current)) {
						mSortList += "1";
					}

					if (len > STARTPOS && JTools.IsNumber((char) current)) {
						// Subtracting 48 turns the ASCII digit into its value, e.g. '3' becomes 3.
						current -= 48;
						// A pause stops growing at 9, so "01019" stays unchanged.
						if (current < 9) {
							current++;
							mSortList = (String) mSortList.subSequence(0,
									len - 1);
							mSortList += current;
						}
					}
				}
				mDS.setSortList(mSortList);
				PhaseFlow(Flow);
			}
		});

		Button delete = (Button) sortView.findViewById(R.id.delete);
		delete.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				int len = mSortList.length();
				// The header is never touched; a trailing digit above 1 drops by one ("01013"
				// becomes "01012"), while a 1 or a letter is removed ("01011" becomes "0101").
				if (len > STARTPOS) {
					int current = mSortList.charAt(len - 1);
					if (JTools.IsNumber((char) current)) {
						current -= 48;
						mSortList = (String) mSortList.subSequence(0, len - 1);
						if (current > 1) {
							current--;
							mSortList += current;
						}
					} else {
						mSortList = (String) mSortList.subSequence(0, len - 1);
					}
				}
				mDS.setSortList(mSortList);
				PhaseFlow(Flow);
			}
		});

		mNumberEdit = (EditText) sortView.findViewById(R.id.numberofgroup);
		mRepeatEdit = (EditText) sortView.findViewById(R.id.repeat);

		mNumberEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (s.length() == 0)
					return;

				String sContent = "" + s;
				int nValue = Integer.valueOf(sContent);
				// Values above 20 are clamped; setText here re-enters this listener with "20",
				// which then passes through unclamped.
				if (nValue > 20) {
					nValue = 20;
					mNumberEdit.setText("" + nValue);
				}

				// Zero-pads to two characters so the repeat field keeps starting at index 2, e.g.
				// 5 becomes "05".
				mSortList = (nValue < 10 ? "0" : "") + nValue
						+ mSortList.substring(2);
				mDS.setSortList(mSortList);
				PhaseFlow(Flow);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// The listener is already attached, so this initial setText runs it once, saving the same
		// header and drawing the flow text.
		mNumberEdit.setText("" + mItemsInGroup);
		mNumberEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

		mRepeatEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				if (s.length() == 0)
					return;

				String sContent = "" + s;
				int nValue = Integer.valueOf(sContent);
				if (nValue > 20) {
					nValue = 20;
					mRepeatEdit.setText("" + nValue);
				}

				// Replaces only characters 2 and 3, keeping the group size and every step.
				mSortList = mSortList.substring(0, 2)
						+ (nValue < 10 ? "0" : "") + nValue
						+ mSortList.substring(4);
				mDS.setSortList(mSortList);
				PhaseFlow(Flow);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		mRepeatEdit.setText("" + mRepeat);
		mRepeatEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

		PhaseFlow(Flow);
	}

}
