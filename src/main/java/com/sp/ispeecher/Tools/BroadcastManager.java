/*
 * Sends app-wide broadcasts that ask other components to fetch a word, check Chinese audio or
 * change the recall type. A word can be passed either as an index or as text. Each request builds
 * an Intent and hands it to the stored Context.
 */
package com.sp.ispeecher.Tools;

import android.content.Context;
import android.content.Intent;

public class BroadcastManager {

    public final static String ACTION_GET_WORD = "action_get_word";
    public final static String ACTION_SET_WORD = "action_set_word";
    public final static String ACTION_RECALL_TYPE = "action_recall_type";
    public final static String ACTION_GET_CHINESE = "action_get_chinese";
    public final static String WORD_INDEX = "word_index";
    public final static String WORD_STRING = "word_string";

    private Context mContext;

    public BroadcastManager(Context iContext) {
        mContext = iContext;
    }


    /**
     * Both GetWord overloads use the same action, so receivers tell them apart by which extra is
     * present: WORD_INDEX or WORD_STRING.
     */
    public void GetWord(int Index) {
        Intent intent = new Intent(ACTION_GET_WORD);
        intent.putExtra(WORD_INDEX, Index);
        SendBroadcast(intent);
    }

    public void GetWord(String Word) {
        Intent intent = new Intent(ACTION_GET_WORD);
        intent.putExtra(WORD_STRING, Word);
        SendBroadcast(intent);
    }

    public void CheckChineseAudio() {
        Intent intent = new Intent(ACTION_GET_CHINESE);
        SendBroadcast(intent);
    }

    public void SetRecallType() {
        Intent intent = new Intent(ACTION_RECALL_TYPE);
        SendBroadcast(intent);
    }


    private void SendBroadcast(Intent iIntent) {
	    // With a null Context the request is dropped silently.
	    if(mContext != null) {
		    mContext.sendBroadcast(iIntent);
	    }
    }

}
