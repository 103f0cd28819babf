/*
 * Parcelable holder for service state in which only count crosses a process boundary:
 * writeToParcel writes it alone, and CREATOR rebuilds an object with count set and the other
 * instance fields left null.
 */
package com.sp.ispeecher;

import android.os.Parcel;
import android.os.Parcelable;

import com.sp.ispeecher.Dictionary.Stardict;
import com.sp.ispeecher.Dictionary.WordsReader;

public class ServiceData implements Parcelable {
	public WordsReader mFullWordsReader = null;
	public static WordsReader mFavorWordsReader = null;//收藏单词
	public RecallCurve mRecallCurve = null;
	public Stardict mStardict = null;
	public DBHelper mDB = null;

	public int count;

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// Must stay symmetric with createFromParcel, which reads exactly one int.
		parcel.writeInt(count);
	}

	public static final Parcelable.Creator<ServiceData> CREATOR = new Parcelable.Creator<ServiceData>() {

		@Override
		public ServiceData createFromParcel(Parcel parcel) {
			ServiceData data = new ServiceData();
        	data.count = parcel.readInt();
			return data;
		}

		@Override
		public ServiceData[] newArray(int arg0) {
			return new ServiceData[arg0];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
