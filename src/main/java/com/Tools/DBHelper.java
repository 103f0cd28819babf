/*
 * Keeps a list of formulas, each with an optional picture string, in one SQLite table, and seeds
 * it with sample formulas when the database is first created. Each public method opens the
 * database, runs one statement or query and closes it again. The private insert instead reuses the
 * handle that onCreate receives.
 */
package com.Tools;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.LorleRix.R;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	
	static private String tableName = "func_table";
	private Context mContext = null;
	
	public DBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
		
		mContext = context;
	}
	
	public DBHelper(Context context, String name) {
        // Version 1, so onUpgrade runs only once a higher version is passed in.
        this(context, name, null, 1);
        
        mContext = context;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {
		try{
			db.execSQL("DROP TABLE IF EXISTS diary");
			
			// _id autoincrements, so the ascending order in getNoteList is insertion order.
			db.execSQL("CREATE TABLE [" + tableName + "] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [func] TEXT, [picture] TEXT);");
		}
		catch(SQLException E) {
			Log.e("tag", "exception" + E);
		}
		
		OnAddFunctions(db);
	}

	private void OnAddFunctions(SQLiteDatabase db) {
		
		Resources res = mContext.getResources();
		// The multiply and divide signs come from string resources, so the seeded formulas use
		// whatever symbols those resources hold.
		String mulString = res.getString(R.string.mul);
		String divString = res.getString(R.string.div);
		
		String[] funcs = {
				"sin(x" + mulString + "x+r)",
				"sin(x+r)" + mulString + "y",
				"tan(x+r)+y",
				"sin(x" + mulString + "x+r)" + divString + "x+y",
				"sqrt(9-x" + mulString + "x-y" + mulString + "y)",
				"cos(sqrt(x" + mulString + "x+y" + mulString + "y))",
				"log(x" + mulString + "y)",
		};

		for (int i = 0; i < funcs.length; i++) {
			// Only formulas for which SetFunction returns 0 are stored; the others are skipped
			// without notice.
			if(new JTools().SetFunction(funcs[i]) == 0) {
				AddRecord(db, funcs[i]);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public ArrayList<Record> getNoteList() {
		
		SQLiteDatabase db = getReadableDatabase();
		ArrayList<Record> group = new ArrayList<Record>();
		
		// Columns are read back by index 0 to 2 in this select order; an empty table yields an
		// empty list.
		Cursor cursor = db.rawQuery("SELECT [_id],[func],[picture] FROM [" + tableName + "] ORDER BY [_id] ASC", null);
		
		//保存所有条目的详细信息到ArrayList
	    while(cursor.moveToNext())
	    { 
	    	Record record = new Record();
	    	
	    	record.mID = cursor.getInt(0);
	    	record.mFunc = cursor.getString(1);
	    	record.mPicture = cursor.getString(2);
	    	
	    	group.add(record);
	    }
		
		db.close();
		cursor.close();
		
		return group;
	}
	
	public void AddRecord(String func) {
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("INSERT INTO [" + tableName + "]([func],[picture]) values (?,'');", new Object[] { func });
		
		db.close();
	}
	
	/**
	 * Uses the handle passed in, because onCreate runs while the helper is still opening the
	 * database.
	 */
	private void AddRecord(SQLiteDatabase db, String func) {
		
		db.execSQL("INSERT INTO [" + tableName + "]([func],[picture]) values (?,'');", new Object[] { func });
	}
	
	public void UpdateFuncByID(int id, String func) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		// Changing the formula also clears its picture to an empty string; the formula is bound as
		// a parameter and the id is written into the text.
		db.execSQL("UPDATE [" + tableName + "] SET [func]=?,[picture]='' where [_id] = " + id + ";", new Object[] { func });
		
		db.close();
	}
	
	public void UpdatePictureByID(int id, String picture) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("UPDATE [" + tableName + "] SET [picture]=? where [_id] = " + id + ";", new Object[] { picture });
		
		db.close();
	}
	
	public void DeletePictureByID(int id) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		// Clears only the picture; the row and its formula stay.
		db.execSQL("UPDATE [" + tableName + "] SET [picture]='' where [_id] = " + id + ";");
		
		db.close();
	}
	
	public void DeleteByID(int id) {
		
		SQLiteDatabase db = getWritableDatabase();
		
		db.execSQL("DELETE FROM " + tableName + " WHERE _id = " + id + ";");
		
		db.close();
	}
}
