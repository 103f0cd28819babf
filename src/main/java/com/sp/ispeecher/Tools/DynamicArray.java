/*
 * Collects strings looked up from resource IDs into a growing list and hands them back as a String
 * array, for callers that build a list of labels step by step.
 */
package com.sp.ispeecher.Tools;

import android.content.Context;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;

public class DynamicArray {

    private List<Object> mObjects = new ArrayList<Object>();
    private Context mContext;
    private Resources mRes;

    public DynamicArray(Context iContext) {
        mContext = iContext;
        mRes = mContext.getResources();
    }

    /**
     * Array插入字符串
     * @param iIDs 资源ID号，可以一次添加多个，最为数组
     */
    public void InsertStringID(int[] iIDs) {
        // IDs are resolved in order, so the array keeps the order given; an unknown ID makes
        // getString throw.
        for(int i = 0; i < iIDs.length; i++) {
            String Text = mRes.getString(iIDs[i]);
            mObjects.add(Text);
        }
    }

    /**
     * Array单独插入字符串
     * @param iID 字符串资源ID号
     */
    void InsertStringID(int iID) {
        String Text = mRes.getString(iID);
        mObjects.add(Text);
    }

    /**
     * 清空全部数据
     */
    public void Clear() {
        mObjects.clear();
    }

    /**
     * 获取动态数组的字符串数组结果
     * @return 字符串数组
     */
    public String[] GetArray() {
        // Builds a fresh array on each call from toString() of every item; an empty list gives an
        // empty array.
        String[] Array = new String[mObjects.size()];
        for(int i = 0; i < mObjects.size(); i++) {
            Object O = mObjects.get(i);
            Array[i] = O.toString();
        }
        return Array;
    }
}
