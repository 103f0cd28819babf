/*
 * Keeps function expressions and their picture paths in one SQLite table. When the table is first
 * created, it is filled with default expressions that JTools.SetFunction accepts. After that,
 * getNoteList returns all rows in insertion order. The public methods add, edit or delete single
 * rows, and each one opens and closes its own database handle.
 */
package com.ixnora.ttsnote.function;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixnora.ttsnote.R;
import com.sp.ispeecher.Tools.JTools;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
	private Context mContext = null;
	private static final String tableName = "func_table";

    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {      
            super(context, name, factory, version);
            mContext = context;
        }
    /**
     * Fixes the schema version at 1. onUpgrade is empty, so an existing table is kept as it is.
     */
    public DBHelper(Context context, String name){
    	this(context, name, null, 1);
    	mContext = context;
    }
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try
        {
                db.execSQL("DROP TABLE IF EXISTS diary");
                // A failure here is only logged, and the seeding below still runs.
                db.execSQL("CREATE TABLE [func_table] ([_id] INTEGER PRIMARY KEY AUTOINCREMENT, [func] TEXT, [picture] TEXT);");
        }
        catch(SQLException e)
        {
                Log.e("tag", "exception" + e);      
        }
        OnAddFunctions(db);
	}
	
	// Seeds the table with the default functions the engine accepts
	private void OnAddFunctions(SQLiteDatabase db)
	{
		// Two symbols are taken from string resources and spliced into the expressions, so the
		// stored text uses the same operator characters as those resources.
		String funcStart1 	= mContext.getResources().getString(R.string.mul);
        String funcEnd1		= mContext.getResources().getString(R.string.div);
        String functions[]	= new String[7];
        
        functions[0] = "sin(x" + funcStart1 + "x+r)";
        functions[1] = "sin(x+r)" + funcStart1 + "y";
        functions[2] = "tan(x+r)+y";
        functions[3] = "sin(x" + funcStart1 + "x+r)" + funcEnd1 + "x+y";
        functions[4] = "sqrt(9-x" + funcStart1 + "x-y" + funcStart1 + "y)";
        functions[5] = "cos(sqrt(x" + funcStart1 + "x+y" + funcStart1 + "y))";
        functions[6] = "log(x" + funcStart1 + "y)";
        
        int ret = 0;
        // An expression is stored only when SetFunction returns 0; any other result skips it, so
        // fewer than seven rows may be seeded.
        for (int i = 0; i < 7; ++ i)
        {
        	ret = JTools.SetFunction(functions[i]);
        	if (ret == 0)
       			AddRecord(db, functions[i]);
        }
	}
	
	public ArrayList<Record> getNoteList() {
        SQLiteDatabase database = this.getReadableDatabase();
        ArrayList<Record> noteList = new ArrayList<Record>();  
        // Columns are read by position, so this select list must stay in the order _id, func,
        // picture.
        Cursor cursor = database.rawQuery("SELECT [_id],[func],[picture] FROM [func_table] ORDER BY [_id] ASC", null);
        while(cursor.moveToNext())
        {
                Record note = new Record();
                note.mID = cursor.getInt(0);
                note.mFunc = cursor.getString(1);
                note.mPicture = cursor.getString(2);
                noteList.add(note);
        }
        database.close();
        cursor.close();
        return noteList;
	}
	/**
	 * Inserts the row with an empty picture, which CommonAdapter shows as the placeholder.
	 */
	public void AddRecord( String func )
	{
		SQLiteDatabase database = this.getWritableDatabase();
		database.execSQL( "INSERT INTO [func_table]([func],[picture]) values (?,'');", new Object[] { func } );
		database.close();
	}
	/**
	 * Used from onCreate, which must write through the database it is handed; SQLiteOpenHelper
	 * does not allow opening the database again from inside onCreate.
	 */
	private void AddRecord( SQLiteDatabase database, String func )
	{
		database.execSQL( "INSERT INTO [func_table]([func],[picture]) values (?,'');", new Object[] { func } );
	}
	public void UpdateFuncByID( int id, String func )
	{
		SQLiteDatabase database = this.getWritableDatabase();
		// Changing the expression also clears its picture, so an image of the old function is no
		// longer linked to the row.
		database.execSQL("UPDATE [func_table] SET [func]=?,[picture]='' where [_id] = "+id +";", new Object[] { func });
		database.close();
	}
	public void UpdatePictureByID( int id, String picture )
	{
		SQLiteDatabase database = this.getWritableDatabase();
		database.execSQL("UPDATE [func_table] SET [picture]=? where [_id] = "+id +";", new Object[] { picture });
		database.close();
	}
	/**
	 * Keeps the row and only sets its picture back to the empty string.
	 */
	public void DeletePictureByID( int id )
	{
		SQLiteDatabase database = this.getWritableDatabase();
		database.execSQL("UPDATE [func_table] SET [picture]='' where [_id] = "+id +";");
		database.close();
	}
	public void DeleteByID( int id )
	{
		SQLiteDatabase database = this.getWritableDatabase();
		database.execSQL("DELETE FROM func_table WHERE _id = " +id+";");
		database.close();
	}
}
