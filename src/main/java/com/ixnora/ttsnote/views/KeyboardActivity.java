/*
 * Lets the user type one or more formulas, separated by newlines or semicolons, and checks them on
 * every edit. It then either opens a graph of them or saves them as a note. Every change runs
 * validateInput, which calls validateText: parseSegments cuts the text into trimmed pieces with
 * offsets and line/column, and each piece is checked for balanced parentheses, then parsed,
 * counted and trial-evaluated through JTools. validateResult holds the last outcome; openGraph and
 * saveFunction re-run the check and stop while it is invalid. normalizeFunctions produces the
 * lowercased, newline-joined text that leaves the screen.
 */
package com.ixnora.ttsnote.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ui.FormDialog;
import common.ToastUtil;
import data.NoteRepository;
import prefs.PreferenceStore;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.models.Note;
import com.sp.ispeecher.Tools.JTools;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeyboardActivity extends BaseActivity {
	public static final int ADVANCED_PANEL = 1;

	private Context context;
	private EditText inputField;
	private TextView messageView;
	public listeners.InputListener mListener = new listeners.InputListener();
	private String currentDir = "";
	private long creationTime = 0;
	/**
	 * Starts invalid with no range, so nothing counts as valid before the first check in onCreate.
	 */
	private ValidateResult validateResult = new ValidateResult(false, "", -1,
			-1);


	/**
	 * Outcome of a check: the flag, the message shown under the field, and the failing piece's
	 * range [startOffset, endOffset), or -1/-1 when no single piece is at fault.
	 */
	private static class ValidateResult {
		final boolean valid;
		final String message;
		final int startOffset;
		final int endOffset;

		ValidateResult(boolean valid, String message, int startOffset,
				int endOffset) {
			this.valid = valid;
			this.message = message;
			this.startOffset = startOffset;
			this.endOffset = endOffset;
		}
	}

	/**
	 * Adds a break only to non-empty text that does not already end in a separator, so repeated
	 * taps never create empty pieces; "sin(x)" becomes "sin(x)\n", "sin(x);" stays. Setting the
	 * text fires the watcher, which revalidates.
	 */
	private void appendNewline() {
		String text = inputField.getText().toString();
		if (!text.isEmpty() && !text.endsWith("\n")
				&& !text.endsWith(";")) {
			text += "\n";
		}
		inputField.setText(text);
		inputField.setSelection(inputField.getText().length());
		showKeyboard();
	}

	/**
	 * One formula piece: its trimmed text, its offsets into the input (end exclusive) and the
	 * 1-based line and column of its first character.
	 */
	private static class FunctionSegment {
		final String text;
		final int start;
		final int end;
		final int line;
		final int column;

		FunctionSegment(String text, int start, int end, int line, int column) {
			this.text = text;
			this.start = start;
			this.end = end;
			this.line = line;
			this.column = column;
		}
	}


	/**
	 * Tests the formula most recently given to JTools.SetFunction for a finite result at some
	 * sample point. With at most one parameter only x is varied over nine values; otherwise each
	 * x/y pair from a 5×5 grid is tried. The first finite value returns true, so 1/x fails at 0
	 * but passes at 1. Any Throwable from the evaluator counts as not evaluable.
	 */
	private boolean isEvaluable() {
		try {
			if (JTools.GetParams() <= 1) {
				float[] samples = { 0f, 1f, -1f, 0.5f, -0.5f, 2f, -2f,
						(float) Math.PI, (float) -Math.PI };
				for (float sample : samples) {
					double value = JTools.GetValue(sample, 0f, 0f);
					if (isFiniteValue(value)) {
						return true;
					}
				}
				return false;
			}

			float[] samples = { 0f, 1f, -1f, 0.5f, -0.5f };
			for (float x : samples) {
				for (float y : samples) {
					double value = JTools.GetValue(x, y, 0f);
					if (isFiniteValue(value)) {
						return true;
					}
				}
			}
		} catch (Throwable ignored) {
		}
		return false;
	}

	/**
	 * Ignores negative or empty ranges and an empty field, and clamps both ends to the text
	 * length, so a range from older, longer text cannot throw.
	 */
	private void selectRange(int start, int end) {
		if (start < 0 || end < 0 || start >= end || inputField == null) {
			return;
		}
		int textLength = inputField.getText() == null ? 0 : inputField.getText().length();
		if (textLength <= 0) {
			return;
		}
		int safeStart = Math.max(0, Math.min(start, textLength));
		int safeEnd = Math.max(safeStart, Math.min(end, textLength));
		inputField.requestFocus();
		inputField.setSelection(safeStart, safeEnd);
	}

	private int[] lineColumnAt(String text, int offset) {
		int line = 1;
		int column = 1;
		int safeOffset = Math.max(0, Math.min(offset, text.length()));
		for (int i = 0; i < safeOffset; i++) {
			if (text.charAt(i) == '\n') {
				line++;
				column = 1;
			} else {
				column++;
			}
		}
		return new int[] { line, column };
	}

	/**
	 * The back button finishes the screen; other buttons are routed by the function id the title
	 * bar reports, matching the ids registered through setButtonsID below.
	 */
	private void initTitleBar() {
		mCommonTitle = new CommonTitle(this);
		mCommonTitle.SetOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.common_back) {
					KeyboardActivity.this.finish();
				} else {
					switch (mCommonTitle.getFunction(v)) {
					case 0:// 正在做图
						openGraph();
						break;
					case 211:// 帮助提示
						showHelpDialog();
						break;
					case 104://光标换行
						appendNewline();
						break;
					case 53:// 保存函数
						saveFunction();
						break;
					}
				}
			}
		});
		View va = findViewById(R.id.used_common_title);
		mCommonTitle.InitViews(va);
		mCommonTitle.SetTitle("新建函数");
		mCommonTitle.SetBackVisible(true);
		mCommonTitle.setButtonsID(211,104,0,53);
		mCommonTitle.SetButtonMenu(false);
	}


	private boolean isFiniteValue(double value) {
		return !Double.isNaN(value) && !Double.isInfinite(value);
	}

	/**
	 * Keeps an open-minus-close count and fails at once when a ')' has no earlier '(', so ")x("
	 * fails although the counts match; otherwise the final count must be zero.
	 */
	private boolean hasBalancedParens(String text) {
		int balance = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(') {
				balance++;
			} else if (c == ')') {
				balance--;
				if (balance < 0) {
					return false;
				}
			}
		}
		return balance == 0;
	}

	/**
	 * Drops carriage returns, splits on runs of newlines or semicolons, trims and lowercases each
	 * piece, skips blanks and joins with single newlines; " Sin(x);;\ny " becomes "sin(x)\ny".
	 * Null gives an empty string.
	 */
	private String normalizeFunctions(String input) {
		if (input == null) {
			return "";
		}
		String[] lines = input.replace("\r", "").split("[\\n;]+");
		StringBuilder result = new StringBuilder();
		for (String line : lines) {
			String func = line.trim();
			if (func.isEmpty()) {
				continue;
			}
			func = func.toLowerCase(Locale.ROOT);
			if (result.length() > 0) {
				result.append('\n');
			}
			result.append(func);
		}
		return result.toString();
	}

	/**
	 * Uses the same separators as normalizeFunctions but keeps positions: each run's bounds move
	 * inward past whitespace, whitespace-only runs are dropped, and survivors keep offsets and
	 * line/column for highlighting.
	 */
	private ArrayList parseSegments(String input) {
		ArrayList segments = new ArrayList();
		if (input == null || input.isEmpty()) {
			return segments;
		}
		Matcher matcher = Pattern.compile("[^\\n;]+").matcher(input);
		while (matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			while (start < end && Character.isWhitespace(input.charAt(start))) {
				start++;
			}
			while (end > start && Character.isWhitespace(input.charAt(end - 1))) {
				end--;
			}
			if (end <= start) {
				continue;
			}
			int[] lineColumn = lineColumnAt(input, start);
			segments.add(new FunctionSegment(input.substring(start, end),
					start, end, lineColumn[0], lineColumn[1]));
		}
		return segments;
	}

	/**
	 * Needs a fresh valid check, which on failure also highlights the bad piece and toasts, and
	 * the preference gate; the normalized formulas go out in the "func" extra.
	 */
	private void openGraph() {
		validateInput(true);
		if (!validateResult.valid) {
			return;
		}
		if (!PreferenceStore.getInstance().isEnabled(0, true)) {
			return;
		}
		Intent intent = new Intent(this, LorleRixActivity.class);
		intent.putExtra("func", normalizeFunctions(inputField.getText()
				.toString()));
		intent.putExtra("picture", "");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	/**
	 * Posting delays the keyboard request until work already queued on the field has run.
	 */
	private void showKeyboard() {
		inputField.requestFocus();
		inputField.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
	}

	/**
	 * After revalidating, the normalized text is checked again by CheckFunction; only then is a
	 * note stored, titled with the directory prefix plus the text shown with '÷', the text
	 * returned in "intent_function", and the screen closed.
	 */
	private void saveFunction() {
		validateInput(true);
		if (!validateResult.valid) {
			return;
		}
		String function = normalizeFunctions(inputField.getText().toString());
		Intent data = ToastUtil.createIntent(context);
		data.putExtra("intent_function", function);
		if (CheckFunction(function)) {
			Note note = new Note();
			note.setCreation(creationTime);
			note.setTitle(currentDir + toDisplayText(function));
			NoteRepository.saveNote(note);
			setResult(8, data);
			this.finish();
		}
	}

	private void showHelpDialog() {
		new FormDialog(this).showDialog(getString(R.string.key_descri),
				getString(R.string.used), getString(R.string.btn_true), null);
	}

	/**
	 * Turns the displayed division sign back into '/' for the parser; toDisplayText is its
	 * inverse, used for the note title.
	 */
	private String fromDisplayText(String text) {
		if (text == null) {
			return "";
		}
		return text.replace('\u00f7', '/');
	}

	private String toDisplayText(String text) {
		if (text == null) {
			return "";
		}
		return text.replace('/', '\u00f7');
	}

	/**
	 * Colours the text and message from the result. Only when refreshKeyboard is true and the
	 * check fails does it also select the bad piece and toast; the watcher passes false so typing
	 * is not interrupted.
	 */
	private void validateInput(boolean refreshKeyboard) {
		String input = inputField.getText().toString();
		validateResult = validateText(input);
		inputField.setTextColor(
				validateResult.valid ? Color.BLACK : Color.RED);
		messageView.setText(validateResult.message);
		messageView.setTextColor(validateResult.valid
				? Color.parseColor("#1b5e20")
				: Color.parseColor("#b00020"));
		if (refreshKeyboard && !validateResult.valid) {
			selectRange(validateResult.startOffset, validateResult.endOffset);
			ToastUtil.showToast(validateResult.message);
		}
	}

	/**
	 * Returns at the first failing piece, with its line, column and offsets. Per piece: balanced
	 * parentheses, JTools.SetFunction returning 0, GetParams not 0, then isEvaluable, which reads
	 * the function just set, so this order must stay. When all pass, the message reports how many
	 * were recognised.
	 */
	private ValidateResult validateText(String input) {
		input = input == null ? "" : input.replace("\r", "");
		ArrayList segments = parseSegments(input);
		if (segments.isEmpty()) {
			return new ValidateResult(false,
					"请输入函数。可用回车或分号输入多个函数。", -1, -1);
		}
		int count = 0;
		for (Object segmentObj : segments) {
			FunctionSegment segment = (FunctionSegment) segmentObj;
			String func = segment.text;
			String lower = func.toLowerCase(Locale.ROOT);
			count++;
			if (!hasBalancedParens(lower)) {
				return new ValidateResult(false, String.format(Locale.getDefault(),
						"第%d行第%d列：括号不完整 -> %s", segment.line,
						segment.column, lower), segment.start, segment.end);
			}
			int error = JTools.SetFunction(lower);
			if (error != 0) {
				return new ValidateResult(false, String.format(Locale.getDefault(),
						"第%d行第%d列：语法错误 -> %s", segment.line,
						segment.column, lower), segment.start, segment.end);
			}
			if (JTools.GetParams() == 0) {
				return new ValidateResult(false, String.format(Locale.getDefault(),
						"第%d行第%d列：参数无效，请使用x或y -> %s",
						segment.line, segment.column, lower), segment.start,
						segment.end);
			}
			if (!isEvaluable()) {
				return new ValidateResult(false, String.format(Locale.getDefault(),
						"第%d行第%d列：函数不可运行 -> %s", segment.line,
						segment.column, lower), segment.start, segment.end);
			}
		}
		if (count == 0) {
			return new ValidateResult(false,
					"请输入函数。可用回车或分号输入多个函数。", -1, -1);
		}
		return new ValidateResult(true,
				"函数完整，可保存。已识别 " + count + " 个函数。", -1, -1);
	}

	public boolean CheckRepeat(String str) {
		return false;
	}

	/**
	 * Revalidates the already-normalized string and toasts the message on failure; a true
	 * CheckRepeat rejects it first with its own message.
	 */
	public boolean CheckFunction(String str) {
		if (CheckRepeat(str)) {
			ToastUtil.showToast(getString(R.string.repeat_function));
			return false;
		}
		ValidateResult result = validateText(str);
		if (!result.valid) {
			ToastUtil.showToast(result.message);
		}
		return result.valid;
	}

	/**
	 * Multiplies the pixel text size by the shorter screen side over 320; a 720-pixel side gives
	 * 2.25. A non-positive factor leaves the size unchanged.
	 */
	public void adjustFontSize(TextView tv) {
		float textSize = tv.getTextSize();
		Display display = this.getWindowManager().getDefaultDisplay();
		float scale = Math.min(display.getWidth(), display.getHeight()) / 320f;
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize
				* (scale > 0 ? scale : 1));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}


	/**
	 * Views are found before the extras fill the field, and the watcher is added after that
	 * setText so the fill does not fire it; validateInput is then called once directly. Incoming
	 * '÷' becomes '/', a missing directory keeps the empty prefix, and a missing creation time
	 * gives 0.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stops the keyboard opening by itself and resizes the layout when it shows; showKeyboard
		// opens it explicitly at the end.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
						| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.funcinfo);
		initTitleBar();
		context = this;
		inputField = (EditText) findViewById(R.id.input);
		messageView = (TextView) findViewById(R.id.message);
		Intent args = getIntent();
		String function = args.getStringExtra("func");
		String dir = args.getStringExtra("intent_currentdir");
		if (dir != null) {
			currentDir = dir;
		}
		creationTime = args.getLongExtra("func_creation", 0);
		if (function != null) {
			inputField.setText(fromDisplayText(function));
			inputField.setSelection(inputField.getText().length());
		}
		inputField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				validateInput(false);
			}
		});
		validateInput(false);
		showKeyboard();
	}
}
