/*
 * Holds one stock's identity and latest quote. It is filled either from a code string such as
 * "000002.SZ" or from a comma-separated quote line through UpdateDetail. UpdateDetail also stamps
 * the time that NeedUpdate checks against a 60-second window. writeToParcel and the Parcel
 * constructor must keep the same field order; mPosition and mPrePrice are not carried and come
 * back as -1 and 0.
 */
package com.ixnora.ttsnote.engine.web;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixnora.ttsnote.db.DbHelper;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;

public class Stock implements Parcelable, Serializable {
    public Object obj;
    /**
     * Serves as the ID returned by getId; it may be null until getCreation replaces null with 0.
     */
    private Long mCreation;
    private Long lastModification;
    private int mPosition;
    private int mMarket;

    private String mName;
    private String mCode;
    private String mStatus;
    private String mIndustry;
    private int mId;

    private float mOpen;
    private float mLatest;
    private float mHighest;
    private float mLowest;
    private float mPrePrice;
    private Long mCount;
    private float mMoneyCount;

    private float mRate; // 涨幅

    private long mUpdateTime;   // The last time of sina update

    protected Stock(Parcel in) {
        mLatest = 0;
        mPrePrice = 0;
        mPosition = -1;

        mId = in.readInt();
        mCode = in.readString();
        mName = in.readString();
        mIndustry = in.readString();
        mStatus = in.readString();
        mMarket = in.readInt();

        mOpen = in.readFloat();
        mLatest = in.readFloat();
        mHighest = in.readFloat();
        mLowest = in.readFloat();
        mRate = in.readFloat();

        mCount = in.readLong();
        mMoneyCount = in.readFloat();
        mUpdateTime = in.readLong();

        // A zero flag byte means writeToParcel saw null. mCreation comes back as 0 rather than
        // null, while lastModification comes back as null.
        if(in.readByte() == 0) {
            mCreation = 0L;
        } else {
            mCreation = in.readLong();
        }

        if(in.readByte() == 0) {
            lastModification = null;
        } else {
            lastModification = in.readLong();
        }
    }

    /**
     * The Long latest and rate values are unboxed into floats, so a null argument throws.
     */
    public Stock(Long id, String code, String name, Long latest, Long rate) {
        mLatest = 0;
        mPrePrice = 0;
        mPosition = -1;

        mCreation = id;
        mCode = code;
        mName = name;
        mLatest = latest;
        mRate = rate;
    }

    /**
     * "000002.SZ" gives mId 2, since Integer.valueOf drops the leading zeros, plus mCode
     * "sz000002" and mMarket 1. Only the suffix "SH" sets market 0; any other suffix sets 1.
     */
    public Stock(String strCode, String strName, String strIndustry, String strStatus) {
        mLatest = 0;
        mPrePrice = 0;
        mPosition = -1;
        String strArray[] = strCode.split("\\.");

        mId = Integer.valueOf(strArray[0]);

        // Convert '000002.SZ' to 'sz000002'
        mCode = strArray[1].toLowerCase() + strArray[0];
        if (strArray[1].compareTo("SH") == 0)
            mMarket = 0;
        else
            mMarket = 1;

        mName = strName;
        mIndustry = strIndustry;
        mStatus = strStatus;
    }

    /**
     * Takes its creation ID from DbHelper, unlike the other constructors.
     */
    public Stock() {
        mPrePrice = 0;
        mPosition = -1;
        mRate = 0;
        mLatest = 0;
        mCreation = DbHelper.getCreationID();
    }

    public void GetDetail() {

    }

    public Long getId() {
        return mCreation;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setCode(String code) {
        mCode = code;
    }

    public Long getCreation() {
        if (mCreation == null)
            mCreation = 0L;
        return mCreation;
    }

    public void setCreation(Long creation) {
        mCreation = creation;
    }

    public Long getLastModification() {
        return lastModification;
    }

    public void setLastModification(Long lastModification) {
        this.lastModification = lastModification;
    }

    public int getID()
    {
        return mId;
    }

    public void setPosition(int nPosition) {
        mPosition = nPosition;
    }
    public int getPosition() {
        return mPosition;
    }


    public String getName() {
        return mName;
    }

    public String getCode() {
        return mCode;
    }

    /**
     * Uses fixed comma-separated fields: 1 open, 2 previous close, 3 latest, 4 high, 5 low, 8
     * volume, 9 amount. A shorter line throws before the timestamp is refreshed.
     */
    public void UpdateDetail(String strStrockData) {
        String strDetail[] = strStrockData.split(",");

        mOpen = Float.valueOf(strDetail[1]);
        mPrePrice = Float.valueOf(strDetail[2]);
        mLowest = Float.valueOf(strDetail[5]);
        mLatest = Float.valueOf(strDetail[3]);
        mHighest = Float.valueOf(strDetail[4]);
        mCount = Long.valueOf(strDetail[8]);
        mMoneyCount = Float.valueOf(strDetail[9]);

        // With an open of 0 the rate keeps its old value. Otherwise latest 10.5 and previous 10.0
        // give (0.5 * 100 / 10.0) = 5.0, rounded half-up to two decimals.
        if (mOpen != 0) {
            mRate = (float) ((mLatest - mPrePrice) * 100 / mPrePrice);
            BigDecimal b1 = new BigDecimal(mRate);
            mRate = (float) b1.setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
        }

        UpdateTimestamp();
    }

    public void UpdateTimestamp()
    {
        mUpdateTime = Calendar.getInstance().getTimeInMillis();
    }

    public String getLatest() {
        // Formats with two decimals in the default locale, so 10.5 shows as "10.50".
        return String.format("%.2f", mLatest);
    }

    public float getRate() {
        return mRate;
    }

    public long GetUpdateTime() {
        return mUpdateTime;
    }

    public boolean NeedUpdate() {
        long timeCur = Calendar.getInstance().getTimeInMillis();
        // True once more than 59999 ms have passed. A new Stock has mUpdateTime 0, so it always
        // needs an update.
        return ((timeCur - mUpdateTime) > 59999);
    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mCode);
        dest.writeString(mName);
        dest.writeString(mIndustry);
        dest.writeString(mStatus);
        dest.writeInt(mMarket);

        dest.writeFloat(mOpen);
        dest.writeFloat(mLatest);
        dest.writeFloat(mHighest);
        dest.writeFloat(mLowest);
        dest.writeFloat(mRate);

        // A null count is written as 0, so it reads back as 0 rather than null.
        dest.writeLong(mCount == null ? 0L : mCount);
        dest.writeFloat(mMoneyCount);
        dest.writeLong(mUpdateTime);

        if (mCreation == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(mCreation);
        }

        if (lastModification == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(lastModification);
        }
    }

    public static final Creator<Stock> CREATOR = new Creator<Stock>() {
        @Override
        public Stock createFromParcel(Parcel in) {
            return new Stock(in);
        }

        @Override
        public Stock[] newArray(int size) {
            return new Stock[size];
        }
    };
}
