/*
 * Carries one list update: a Note, an action code, its position and a notify flag fixed at
 * construction, plus a string and a replacement Note list that can be set afterwards.
 */
package com.ixnora.ttsnote.engine;

import com.ixnora.ttsnote.models.Note;

import java.util.List;

public class UpdateListItem {
    private Note mNote;
    private int mAction;//更新类型
    private int mPos;//item位置
    private boolean mNotify;

    /**
     * Stays an empty string, and mList null, until their setters are called.
     */
    private String mStr = "";

    private List<Note> mList = null;

    public UpdateListItem(Note mNote, int mAction, int mPos, boolean mNotify) {
        super();

        this.mNote = mNote;
        this.mAction = mAction;
        this.mPos = mPos;
        this.mNotify = mNotify;
    }

    public void setString(String mStr) {
        this.mStr = mStr;
    }

    public String getString() {
        return mStr;
    }

    public Note getNote() {
        return mNote;
    }

    public int getAction() {
        return mAction;
    }

    public boolean getNotify() {
        return mNotify;
    }

    public int getPosition() {
        return mPos;
    }

    public void setNewList(List<Note> list) {
        mList = list;
    }

    public List<Note> getNewList() {
        return mList;
    }


}
