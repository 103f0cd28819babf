/*
 * Holds an ID, a function string, a picture ID and a picture string as public fields.
 */
package com.ixnora.ttsnote.function;

public class Record {
	public int mID;
	public String mFunc;
	public int mPicID;
	public String mPicture;
}
