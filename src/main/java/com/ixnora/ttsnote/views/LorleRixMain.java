/*
 * Edits are sent to KeyboardActivity and picture files are picked in FileBroswer, both through
 * startActivityForResult, and onActivityResult tells them apart by request code. Before the
 * keyboard opens, mAddFunc and mSelected are set; they decide whether a returned function is
 * inserted as a new row or replaces the long-pressed one. Each Record's snapshot path is kept in
 * the database: a tap assigns one when it is missing and sets mRefresh so onResume redraws the
 * list. Foreground, background and advert choices are stored in the shared DataStore mDS.
 */
package com.ixnora.ttsnote.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.function.Browser;
import com.ixnora.ttsnote.function.CommonAdapter;
import com.ixnora.ttsnote.function.DBHelper;
import com.ixnora.ttsnote.function.DataStore;
import com.ixnora.ttsnote.function.FileBroswer;
import com.ixnora.ttsnote.function.FileUse;
import com.ixnora.ttsnote.function.Record;
import com.ixnora.ttsnote.function.SListView;

import java.io.File;

/**
 * Lists the functions stored in the "funcs" table. A tap opens LorleRixActivity, and a long press
 * offers modify or delete.
 */
public class LorleRixMain extends Activity
{
	/**
	 * Request codes let onActivityResult tell a keyboard result from a file-browser result.
	 */
	private static final int KEYBOARD_RESULT = 10;
	private static final int FILEBROSWER_RESULT = 11;
	/**
	 * Public and static, so other classes can reach these settings; each onCreate replaces it.
	 */
	public static DataStore mDS;
	Activity mActivity;
	/**
	 * Set by a tap that wrote a new picture path, so the list is reloaded in onResume on return.
	 */
	private boolean mRefresh = false;
	/**
	 * Row index of the last long press; the modify branch of onActivityResult reads it after the
	 * keyboard returns.
	 */
	private int mSelected = 0;
	private DBHelper mDBHelper;
	/**
	 * True when the keyboard was opened with an empty string, meaning a new function is being
	 * added.
	 */
	private boolean mAddFunc = false;
	public static CommonAdapter mAdapter;
	private SListView mListView = null;
	private Context mContext = null;
	/**
	 * Chooses where a file-browser path is saved: true for the background, false for the
	 * foreground.
	 */
	private boolean mBGSet = false;
	/**
	 * Built during construction on the main thread, so any message it receives refreshes the title
	 * there.
	 */
	final Handler handler = new Handler()
							{
		
								public void handleMessage(Message msg)
								{
									UpdateTitle();
								};
							};
	private LinearLayout mLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.funclist);

		mContext = this;
		mActivity = this;
		mListView = (SListView) findViewById(R.id.FuncListView);
		mDBHelper = new DBHelper(this, "funcs");
		mAdapter = new CommonAdapter(this, getLayoutInflater(), mDBHelper);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new FuncListOnItemClickListener());
		
		// mkdir creates only one level, so the parent folder is made before Snap and Temp; a
		// folder that already exists is left as is.
		File file = new File("/mnt/sdcard/Func3D/");
		file.mkdir();
		
		file = new File("/mnt/sdcard/Func3D/Snap/");
		file.mkdir();
		
		file = new File("/mnt/sdcard/Func3D/Temp/");
		file.mkdir();

		// Must be set before CheckADtime, which reads the stored value from it.
		mDS = new DataStore(this);

		mListView.setOnItemLongClickListener(new FuncListOnItemLongClickListener());
		
		UpdateTitle();
		
		CheckADtime();
	}

	private void CheckADtime()
	{		
		long ads = mDS.GetADtime();
		
		Time d = new Time("GMT+8");
		d.setToNow();
		// A rough day count that assumes 365 days a year: for example, yearDay 40 in year Y gives
		// 40 + 365·Y.
		long today = d.yearDay + d.year * 365;
		// The notice appears whenever the stored count is below today's count.
		if(today > ads)
		{
			CommonTools.Log("show alert");
			AlertDialog.Builder advertlog = new AlertDialog.Builder(this);
			advertlog.setTitle(R.string.adtime_title).setIcon(android.R.drawable.ic_dialog_info).setMessage(R.string.adtime_text);
			advertlog.setPositiveButton(R.string.confirm, null).show();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(mRefresh)
		{
			RefreshList();
			mRefresh = false;
		}
	}

	private void RefreshList()
	{		
		mAdapter.notifyDataSetChanged();
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int index = item.getItemId();

		switch (index)
		{
			case 1:
				ShowKeyboard("");
				return true;
			case 2:
				// The flag is set before the dialog opens because the file-browser result is only
				// handled later, in onActivityResult.
				mBGSet = false;
				ShowFrontGround(this);
				return true;
			case 3:
				mBGSet = true;
				ShowBGDialog(this);
				return true;
			case 4:
				// Opens a mail composer for a fixed recipient through ACTION_SENDTO.
				Uri uri = Uri.parse("mailto:author@mail.example");
				Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
				startActivity(intent);
				return true;
			case 5:
				ShowAbout();
				return true;
			case 6:
				ShowAdSetting();
				return true;
			case 7:
				return true;
			case 8:
				startActivity(new Intent(mContext , Browser.class));
				return true;
		}

		return false;
	}

	private void ShowAdSetting()
	{		
		boolean check = mDS.GetAdvert();
		
		// Item 0 is "open ad" and item 1 is "close ad", so the preselected item matches the stored
		// setting.
		int checked = 0;
		
		if(!check)
		{			
			checked = 1;
		}
		
		DialogInterface.OnClickListener clickOnCategory = new DialogInterface.OnClickListener()
		{
			// For a single-choice list, whichButton is the index of the tapped item.
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case 0:
						mDS.SetAdvert(true);
						OpenAdvert();
						CommonTools.showToast(mContext.getString(R.string.successs));
						break;
					case 1:
						mDS.SetAdvert(false);
						CloseAdvert();
						CommonTools.showToast(mContext.getString(R.string.successs));
						break;
				}
				dialog.dismiss();
			}

		};

		CommonTools.Log("show alert");
		AlertDialog alertDlg = new AlertDialog.Builder(this).setTitle(R.string.adsetting).setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[] { getResources().getString(R.string.openad), getResources().getString(R.string.closead) }, checked, clickOnCategory).setNegativeButton(R.string.cancel, null).show();
	}

	private void ShowMenu(final int nIndex)
	{		
		final Record record = (Record) mAdapter.getItem(nIndex);

		String modifyStr = getResources().getString(R.string.modify);
		String deleteStr = getResources().getString(R.string.del);

		DialogInterface.OnClickListener clickOnCategory = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case 0:
					{
						// Reopens the keyboard with the existing text, so mAddFunc becomes false;
						// mSelected was set by the long press.
						ShowKeyboard(record.mFunc);
						return;
					}
					case 1:
					{						
						// Removes the database row, then the snapshot file and its field, then
						// redraws the list.
						mDBHelper.DeleteByID(record.mID);
						DeletePicture(nIndex);
						RefreshList();
					}
				}
			}
		};

		CommonTools.Log("show alert");
		AlertDialog alertDlg = new AlertDialog.Builder(this).setItems(new String[] { modifyStr, deleteStr }, clickOnCategory).show();
	}

	public void ShowKeyboard(String str)
	{
		Intent intent = new Intent(mActivity, KeyboardActivity.class);
		intent.putExtra("func", str);
		startActivityForResult(intent, KEYBOARD_RESULT);

		// This is evaluated after the launch, which is harmless because the result arrives later.
		mAddFunc = str.equals("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		
		if(requestCode == KEYBOARD_RESULT)
		{
			// KeyboardActivity saves with result 8 and the function under "intent_function".
			if (resultCode == 8)
			{
				Bundle bundle = data.getExtras();
				String str = bundle.getString("intent_function");

				// A missing function extra is ignored, though the title is still updated below.
				if (str != null)
				{
					if(mAddFunc){
						// 添加到数据库中
						mDBHelper.AddRecord(str);
						RefreshList();
						// Scrolls to the last row, where the new function is expected to appear.
						mListView.setSelection(mAdapter.getCount() - 1);
					}
					else
					{
						Record record = (Record) mAdapter.getItem(mSelected);
						mDBHelper.UpdateFuncByID(record.mID, str);
						// The changed function no longer matches its snapshot, so the picture is
						// deleted; the next tap then assigns a fresh path.
						DeletePicture(mSelected);
						RefreshList();
						
					}
				}
			}
		}
		else if(requestCode == FILEBROSWER_RESULT)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				Bundle bundle = data.getExtras();
				String path = bundle.getString("file");

				if (path != null)
				{
					// mBGSet was set by the menu choice that opened the browser.
					if(mBGSet) mDS.SetBackground(path);
					else mDS.SetFrontground(path);
					CommonTools.showToast(mContext.getString(R.string.successs));
				}
			}
		}
		
		// Runs after every result, including canceled and unknown ones.
		UpdateTitle();
	}

	public void DeletePicture(int nIndex){
		Record record = (Record) mAdapter.getItem(nIndex);
		
		// File.delete only returns false if the file is absent, so the database field is cleared
		// either way.
		File file = new File(record.mPicture);
		file.delete();
		
		mDBHelper.DeletePictureByID(record.mID);
	}
	
	public String GetPicture(int nIndex){
		Record record = (Record) mAdapter.getItem(nIndex);
		// The path is built from the record ID; for example, ID 7 gives
		// "/mnt/sdcard/Func3D/Snap/7.png", which is also saved to the database.
		String picture_path = "/mnt/sdcard/Func3D/Snap/" + record.mID + ".png"; 
		mDBHelper.UpdatePictureByID(record.mID, picture_path);
		return picture_path;
	}

	public void ShowAbout()
	{
		AlertDialog.Builder aboutlog = new AlertDialog.Builder(this);
		aboutlog.setMessage(R.string.about_message_waps);
		aboutlog.create().show();
	}
	
	public void ShowFrontGround(Context context)
	{		
		String background = mDS.GetFrontground();

		int checked = 0;

		// "false" preselects "close", a value starting with '/' (a chosen file path) preselects
		// "user", and anything else preselects "default".
		if (background.equals("false")) checked = 2;
		else if (background.charAt(0) == '/') checked = 1;

		DialogInterface.OnClickListener clickOnCategory = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case 0:
						// Any stored value that is neither "false" nor a path reads back as the
						// default choice.
						mDS.SetFrontground("2131230909");
						CommonTools.showToast(mContext.getString(R.string.successs));
						break;
					case 1:
						Intent intent = new Intent(mActivity, FileBroswer.class);
						// The chosen path is saved as the foreground in onActivityResult, because
						// mBGSet is false here.
						startActivityForResult(intent, FILEBROSWER_RESULT);
						break;
					case 2:
						mDS.SetFrontground("false");
						CommonTools.showToast(mContext.getString(R.string.successs));
						break;
				}
				dialog.dismiss();
			}

		};

		AlertDialog alertDlg = new AlertDialog.Builder(this)
								.setTitle(R.string.frontground)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setSingleChoiceItems(new String[] { 	getResources().getString(R.string.defaultfg), 
						    									getResources().getString(R.string.userfg), 
						    									getResources().getString(R.string.closefg) }, 
																	checked, 
																	clickOnCategory)
				.setNegativeButton(R.string.cancel, null)
				.show();
	}
	
	public void ShowBGDialog(Context context)
	{		
		String background = mDS.GetBackground();

		int checked = 0;

		// Same preselection rule as ShowFrontGround, applied to the background setting.
		if (background.equals("false")) checked = 2;
		else if (background.charAt(0) == '/') checked = 1;

		DialogInterface.OnClickListener clickOnCategory = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				switch (whichButton)
				{
					case 0:
						mDS.SetBackground("2131230823");
						CommonTools.showToast(mContext.getString(R.string.successs));
						break;
					case 1:
						Intent intent = new Intent(mActivity, FileBroswer.class);
						// Saved as the background when it returns, because mBGSet is true.
						startActivityForResult(intent, FILEBROSWER_RESULT);
						break;
					case 2:
						mDS.SetBackground("false");
						CommonTools.showToast(mContext.getString(R.string.successs));
						break;
				}
				dialog.dismiss();
			}

		};

		AlertDialog alertDlg = new AlertDialog.Builder(this)
								.setTitle(R.string.background)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setSingleChoiceItems(new String[] { 	getResources().getString(R.string.defaultbg), 
						    									getResources().getString(R.string.userbg), 
						    									getResources().getString(R.string.closebg) }, 
																	checked, 
																	clickOnCategory)
				.setNegativeButton(R.string.cancel, null)
				.show();
	}	

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means no options menu is displayed.
		return false;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back clears the temporary pictures and releases the adapter before finishing; returning
		// true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			FileUse.ClearTempPicture();
			mAdapter.Release();
			finish();
			return true;
		}

		return false;
	}

	public void onDestroy()
	{
		super.onDestroy();
	}
	
	final class FuncListOnItemClickListener implements AdapterView.OnItemClickListener
	{
		public void onItemClick(AdapterView<?> parent, View view, int index, long id)
		{
			Record record = (Record) mAdapter.getItem(index);

			Intent intent = new Intent(mActivity, LorleRixActivity.class);
			
			intent.putExtra("func", record.mFunc);
						
			// A stored path whose file no longer exists is cleared in memory only, so the next
			// step treats the record as having no picture.
			if(!record.mPicture.equals("")){
				File picfile = new File(record.mPicture);
				if(!picfile.exists()) record.mPicture = "";
			}			
			if(record.mPicture.equals("")){
				// Sends a new snapshot path to be written and flags the list for a reload; an
				// existing picture is sent as an empty string instead.
				intent.putExtra("picture", GetPicture(index));
				mRefresh = true;
			}
			else intent.putExtra("picture", "");
			
			// FLAG_ACTIVITY_NEW_TASK starts LorleRixActivity as the root of a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}

	}

	final class FuncListOnItemLongClickListener implements AdapterView.OnItemLongClickListener
	{
		public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id)
		{
			mSelected = index;
			ShowMenu(index);
			// Returning true consumes the long press, so no tap fires for the same gesture.
			return true;
		}

	}

	private void UpdateTitle()
	{
		setTitle(getResources().getString(R.string.title));		
	}
	
	public void OpenAdvert(){
		// Only looks up the layout; CloseAdvert can clear it only after this has run in the same
		// instance.
		mLayout = (LinearLayout) findViewById(R.id.adLayout);	
	}

	public void CloseAdvert(){
		if(mLayout != null){
			mLayout.removeAllViews();
			mLayout.invalidate();
		}
	}
}
