/*
 * Loads the asset Chinese/data.adx into memory with OpenAdx, which must run before any lookup, and
 * reads 8-byte entries from it: entry n has its offset at byte n*8 and its length at n*8+4, so
 * entry 3 uses bytes 24 and 28.
 */
package com.sp.ispeecher.Dictionary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.sp.ispeecher.Tools.JTools;

public class AdxManager {

    private static final String ASSETADX = "Chinese/data.adx";
    private Context mContext;
    private byte[] mAdxBuffer = null;
    private static AssetFileDescriptor mAfd;

    public AdxManager(Context context) {
        mContext = context;
    }

    public void OpenAdx() {
        mAdxBuffer = JTools.GetRawBuffer(mContext, ASSETADX);
    }

    public int GetLength(int entry) {
        return JTools.ConvertInt(mAdxBuffer, entry * 8 + 4);
    }

    public int GetOffset(int entry) {
        return JTools.ConvertInt(mAdxBuffer, entry * 8);
    }

}
