/*
 * Stores recall results (a date plus correct and wrong counts) in a SQLite table and keeps the
 * stored count near a cap. getNoteList reads every row in id order, caches them in mLogList, sets
 * mLength to the row count and sets mCurrentID to the largest id read. AddRecord inserts a row
 * and, once the count passes MAX, deletes the first cached row. UpdateLatest rewrites the counts
 * of the mCurrentID row.
 */
package com.sp.ispeecher;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sp.ispeecher.Static.RecallLog;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {

	private static String tableName = "log_table";

	private Context mContext;
	private int mLength = 0;
	private static final int MAX = 60;

	ArrayList<RecallLog> mLogList;
	/**
	 * Stays -1 until getNoteList reads a row.
	 */
	private int mCurrentID = -1; // current insert ID

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

		mContext = context;
	}

	public DBHelper(Context context, String name) {
		this(context, name, null, 1);
		mContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		try {

			db.execSQL("DROP TABLE IF EXISTS diary");

			db.execSQL("CREATE TABLE [log_table] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [date] TEXT, [correct] INTEGER, [wrong] INTEGER);");

		} catch (SQLException e) {

			Log.e("tag", "exception" + e);

		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public ArrayList<RecallLog> getNoteList() {

		SQLiteDatabase db = getReadableDatabase();

		mLogList = new ArrayList<RecallLog>();
		mLength = 0;

		String query = "SELECT [_id],[date],[correct],[wrong] FROM [" + tableName
				+ "] ORDER BY [_id] ASC";
		Cursor cursor = db.rawQuery(query, null);


		// Rows arrive in ascending id order, so after the loop index 0 holds the oldest row and
		// mCurrentID holds the largest id.
		while (cursor.moveToNext()) {
			RecallLog noteItem = new RecallLog();

			noteItem.nID = cursor.getInt(0);
			mCurrentID = noteItem.nID;

			noteItem.sDate = cursor.getString(1);

			noteItem.nCorrect = cursor.getInt(2);
			noteItem.nWrong = cursor.getInt(3);

			mLogList.add(noteItem);

			mLength++;

		}

		db.close();
		cursor.close();

		return mLogList;

	}

	public void AddRecord(SQLiteDatabase db, String date,
			int correct,int wrong) {

		ContentValues contentValues = new ContentValues();

		contentValues.put("date", date);

		contentValues.put("correct", correct);
		contentValues.put("wrong", wrong);

		db.insert(tableName, null, contentValues);

		// Example: after getNoteList returns 60 rows, this insert makes mLength 61, which exceeds
		// MAX, so the first cached row is deleted from the table and the list.
		mLength++;
		//limit the max length
		if (mLength > MAX) {
			
			if(mLogList != null && !mLogList.isEmpty())
			{
				RecallLog log = mLogList.get(0);//get the first one
				
				if(log != null)
				{

					db.delete(tableName, "_id=?",
						new String[] { "" + log.nID });
					
					//delete one first
					mLogList.remove(0);

				}
			}

		}

	}

	/**
	 * Opens its own writable database and closes it after the insert.
	 */
	public void AddRecord(String date, int correct,int wrong) {
		SQLiteDatabase db = getWritableDatabase();

		AddRecord(db, date, correct,wrong);

		db.close();

	}

	// Delete one item by its id
	public void DeleteByID(int id) {
		SQLiteDatabase db = getWritableDatabase();


		db.execSQL("DELETE FROM " + tableName + " WHERE _id = " + id + ";");

		db.close();

	}
	
	public void UpdateLatest(int correct,int wrong)
	{
		// Does nothing until getNoteList has read at least one row.
		if(mCurrentID != -1)
		{

			
			SQLiteDatabase db = getWritableDatabase();
			
			db.execSQL("UPDATE [" + tableName + "] SET [correct]='" + correct
					+ "',[wrong]='" + wrong + "' where [_id] = " + mCurrentID +";");

			db.close();
			
		}
	}


}
