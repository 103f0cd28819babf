/*
 * Holds a callback target with its mode, position and data, plus two callback interfaces for plain
 * and recognition results.
 */
package com.ixnora.ttsnote.common;

public class CommonCallback {
	public int mMode = 0;
	public int nPosition;
	public String mData;
	public ICallback mCallback = null;
	public int nStockPosition;

	public interface ICallback {
		public void OnCallback(String data, int nPosition);
	}
	public interface RecognizeCallback {

		public void OnError(int error);
		public void OnCallback(String data, String str, int nPosition, int count);
	}

}
