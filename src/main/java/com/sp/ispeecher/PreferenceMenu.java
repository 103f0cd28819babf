/*
 * Settings screen that inflates the preference XML, binds each preference to a listener, and keeps
 * DataStore as the source of the values shown. A change goes through onPreferenceChange, which
 * writes the new value into DataStore, refreshes every preference via UpdateUI, and for speech or
 * recall settings broadcasts an update action. Changing the storage card offers to relaunch the
 * app, and the volume keys drive the music stream while the screen is open.
 */
package com.sp.ispeecher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.widget.ListView;

import com.sp.ispeecher.Tools.FileBrowse;
import com.sp.ispeecher.UI.DialogManager;

public class PreferenceMenu extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {

	private static final String TAG = "PreferenceMenu";

	// 声音设置 ：
	private ListPreference mSpeed;
	private ListPreference mRecallCount;
	private CheckBoxPreference mRandom;

	private CheckBoxPreference mGraphics;
	private CheckBoxPreference mDownloadAudio;

	private ListPreference mStorage;

	private ListPreference mPitch;
	private Context mContext;

	/**
	 * Action strings broadcast after a pitch or speed change and after a recall type change.
	 */
	public static final String SPEECH_UPDATE = "speech_update";
	public static final String RECALL_UPDATE = "recall_update";

	private DataStore mDS;
	private DialogManager mDiagManger;
	private CheckBoxPreference mEpilog;
	private CheckBoxPreference mNotify;
	private CheckBoxPreference mAutoplay;
	private CheckBoxPreference mRecallType;

	private Preference mSort;

	private PreferenceGroup mSettings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);
		// DataStore is created before any listener is set or UpdateUI runs, since both read and
		// write through it.
		mDS = new DataStore(this);

		getIntent().getExtras();
		mContext = this;

		mDiagManger = new DialogManager(this);

		mSettings = (PreferenceGroup) findPreference("preference");

		// 音速设置
		mSpeed = (ListPreference) findPreference("speed");
		mSpeed.setOnPreferenceChangeListener(this);

		// 复习单词 设置
		mRecallCount = (ListPreference) findPreference("recallcount");
		mRecallCount.setOnPreferenceChangeListener(this);

		// 音调设置
		mPitch = (ListPreference) findPreference("pitch");
		mPitch.setOnPreferenceChangeListener(this);

		// 随机播放
		mRandom = (CheckBoxPreference) findPreference("random");
		mRandom.setOnPreferenceChangeListener(this);

		mDownloadAudio = (CheckBoxPreference) findPreference("downloadaudio");
		mDownloadAudio.setOnPreferenceChangeListener(this);

		mNotify = (CheckBoxPreference) findPreference("notify");
		mNotify.setOnPreferenceChangeListener(this);

		mEpilog = (CheckBoxPreference) findPreference("epilog");
		mEpilog.setOnPreferenceChangeListener(this);

		mAutoplay = (CheckBoxPreference) findPreference("autoplay");
		mAutoplay.setOnPreferenceChangeListener(this);

		// 中文复习设置
		mRecallType = (CheckBoxPreference) findPreference("chinesemode");
		mRecallType.setOnPreferenceChangeListener(this);

		// 存储卡选择
		mStorage = (ListPreference) findPreference("storage");

		// Entries and values come from the same array, so the value stored on change is the label
		// the user picked.
		mStorage.setEntries(FileBrowse.GetStorageArray(mContext));
		mStorage.setEntryValues(FileBrowse.GetStorageArray(mContext));

		mStorage.setOnPreferenceChangeListener(this);

		// 复习顺序
		mSort = (Preference) findPreference("sort");
		mSort.setOnPreferenceChangeListener(this);

		// Clicking sort opens the DialogManager sort dialog; when it reports an update, only the
		// sort summary is refreshed. Returning false leaves the click unconsumed.
		mSort.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				mDiagManger.PlaySort(new DialogManager.ClickUpdate() {
					@Override
					public void onUpdate(int position) {

						// 更新 界面
						mSort.setSummary(mDiagManger.PhaseFlowStr());
					}
				});

				return false;
			}
		});

		ListView lv = getListView();
		if (lv != null) {
			// A cache color hint of 0 keeps the list from filling with a solid color while
			// scrolling.
			lv.setCacheColorHint(0);
		}

		// 是否支持图形
		mGraphics = (CheckBoxPreference) findPreference("graphics");
		mGraphics.setOnPreferenceChangeListener(this);
		// Fills every preference from DataStore so the screen opens showing the values DataStore
		// holds.
		UpdateUI();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Stays null unless other components must be told; only pitch, speed and recall type set
		// it.
		Intent broadIntent = null;

		if (preference == mRandom) {
			mDS.setRandom((Boolean) newValue);

		} else if (preference == mDownloadAudio) {
			mDS.SetDownalodAudio((Boolean) newValue);
		} else if (preference == mPitch) {

			broadIntent = new Intent(SPEECH_UPDATE);
			mDS.setPitch((String) newValue);

		} else if (preference == mRecallCount) {
			mDS.SetDayRecallCount(Integer.valueOf((String) newValue));

		} else if (preference == mSpeed) {

			broadIntent = new Intent(SPEECH_UPDATE);

			// Integer.decode reads the list value as decimal unless it carries a hex or octal
			// prefix, e.g. "0x14" gives 20.
			mDS.setSpeed(Integer.decode((String) newValue));

		} else if (preference == mNotify) {
			mDS.SetNotifyEnable((Boolean) newValue);

		} else if (preference == mEpilog) {
			mDS.SetEpilogEnable((Boolean) newValue);

		} else if (preference == mAutoplay) {
			mDS.SetAutoPlayEnable((Boolean) newValue);
		} else if (preference == mRecallType) {

			broadIntent = new Intent(RECALL_UPDATE);
			// The checkbox becomes 1 or 0 in DataStore; UpdateUI maps any nonzero value back to
			// checked.
			int recalltype = ((Boolean) newValue) ? 1 : 0;
			mDS.SetRecallType(recalltype);
		} else if (preference == mGraphics) {
			mDS.SetGraphicsEnable((Boolean) newValue);
		} else if (preference == mStorage) {
			mDS.SetStorage((String) newValue);
			// The storage is saved before the dialog, so cancelling keeps the new value;
			// confirming starts the app's launch activity with CLEAR_TOP and then ends the process
			// with System.exit.
			AlertDialog.Builder bulid = new AlertDialog.Builder(PreferenceMenu.this);
			bulid.setTitle(R.string.storagechange);
			bulid.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface paramDialogInterface,
								int paramInt) {
							Intent i = getBaseContext().getPackageManager()
									.getLaunchIntentForPackage(
											getBaseContext().getPackageName());
							i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
			
							System.exit(0);
			
						}
			
					});
			bulid.setNegativeButton(R.string.cancel, null);
			bulid.create().show();
		}

		// UpdateUI runs for every change and rewrites all preferences from DataStore, so what is
		// displayed comes from what DataStore returns, not from newValue.
		UpdateUI();


		if (broadIntent !=null)
			sendBroadcast(broadIntent);

		// Returning true lets the framework accept and persist the new value as well.
		return true;
	}

	public void UpdateUI() {
		mSpeed.setValue(Integer.toString(mDS.getSpeed()));

		mSpeed.setSummary(
				getString(R.string.speed,
						mDS.ConvertSpeed(mDS.getSpeed())));

		mPitch.setValue(mDS.getPitch());

		mPitch.setSummary(getString(R.string.pitch, mDS.getPitch()));

		mRandom.setChecked(mDS.getRandom());
		String randomPref = getString(
				mDS.getRandom() ? R.string.enable : R.string.disable);

		String string = getString(R.string.random, randomPref);

		mRandom.setTitle(string);
		mRecallCount.setValue(Integer.toString(mDS.GetDayRecallCount()));
		mRecallCount.setSummary(mRecallCount.getValue());

		mNotify.setChecked(mDS.GetNotifyEnabled());
		mEpilog.setChecked(mDS.GetEpilogEnabled());

		mAutoplay.setChecked(mDS.GetAutoPlayEnabled());

		mRecallType.setChecked((mDS.GetRecallType() == 0) ? false : true);

		mGraphics.setChecked(mDS.GetGraphicsEnabled());

		mDownloadAudio.setChecked(mDS.GetDownloadAudio());

		// 获得 流程状况---
		mSort.setSummary(mDiagManger.PhaseFlowStr());

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Both volume keys change the music stream with the system volume panel shown and are
		// consumed; every other key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
			am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
