/*
 * A fragment that shows a note list by handing almost every lifecycle call, event and user action
 * to one CommonListGroup. The group is created in onCreate with the list mode taken from the
 * fragment arguments and whatever title object has been set by then. Most forwarding methods
 * return early or return a fallback value while the group is null. onEventMainThread,
 * onMenuSelect, refreshUI and onRequestPermissionsResult do not, so they need onCreate to have run
 * first.
 */
package com.ixnora.ttsnote;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixnora.ttsnote.common.CommonListGroup;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.engine.NoteUpdatedEvent;
import com.ixnora.ttsnote.engine.tts.PlayTtsEvent;
import com.ixnora.ttsnote.event.NotesLoadedEvent;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.views.BaseFragment;
import com.ixnora.ttsnote.views.CommonTitle;

public class ListFragment extends BaseFragment{
    private ListFragment mFragment = null;
    private CommonListGroup mListGroup = null;
    private Activity mActivity = null;
    private int mListMode = 0;
    /**
     * Reads the mode from the group rather than from mListMode, so it needs onCreate to have run.
     */
    public int getListMode(){
        return mListGroup.getListMode();
    }

    /**
     * Passes the list mode through the arguments bundle so that onCreate reads it back from
     * getArguments().
     */
    public static ListFragment newInstance( int listmode ){
        ListFragment f = new ListFragment();
        Bundle arg = new Bundle();
        arg.putInt("listmode",listmode);
        f.setArguments(arg);
        CommonTools.PerfLog("listfragment newInstance = " + f);
        return f;
    }

    private CommonTitle mTitle = null;

    /**
     * Must be called before onCreate for the group to receive this title, because the group is
     * handed mTitle only once, in onCreate.
     */
    public void SetCommonTitle( CommonTitle title ){
        mTitle = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        CommonTools.PerfLog("ListFragement,onCreate start");
        super.onCreate(savedInstanceState);
        mFragment = this;
        mActivity = getActivity();
        // Without arguments the mode stays 0.
        if( getArguments() != null ){
            mListMode =  getArguments().getInt("listmode");
        }
        setHasOptionsMenu(true);
        setRetainInstance(false);
        mListGroup = new CommonListGroup();
        // The group is built before any view exists and is marked as not showing; view creation
        // happens later in onCreateView.
        mListGroup.onCreate( mActivity, mListMode, mTitle );
        mListGroup.setShowing(false);

        CommonTools.PerfLog("ListFragement,onCreate end,mListGroup = " + mListGroup);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returning null here gives the fragment no view.
        if( mListGroup == null )
            return null;
        CommonTools.PerfLog("create fragment listgroup view start");
        View fragView = mListGroup.onCreateView(inflater, container, savedInstanceState);
        CommonTools.PerfLog("create fragment listgroup view end");
        return fragView;
    }

    public void CheckPlayStatus(){
        if( mListGroup == null )
            return;
        mListGroup.CheckPlayStatus();
    }

    /**
     * Sets the same field as SetCommonTitle, so the same rule applies: only a title set before
     * onCreate reaches the group.
     */
    public void setTitlebar( CommonTitle t ){
        mTitle = t;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if( mListGroup == null )
            return;
        mListGroup.onActivityCreated(savedInstanceState);
    }

    @Override
    public View initView() {
        if( mListGroup == null )
            return null;
        return mListGroup.initView();
    }

    @Override
    public void onResume() {
        CommonTools.Log("0705,ListFragement,onResume");
        super.onResume();
        if( mListGroup == null )
            return;
        mListGroup.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if( mListGroup == null )
            return;
        mListGroup.onPause();
    }

    public void onDestroy() {
        super.onDestroy();
        if( mListGroup == null )
            return;
        mListGroup.onDestroy();
    }

    @Override
    public void initData(boolean update, boolean firstTime) {
        CommonTools.PerfLog("mListGroup = " + mListGroup + ",this = " + this);
        if( mListGroup != null )
            mListGroup.initData( update, firstTime );
    }

    @Override
    public void init() {
        if( mListGroup == null )
            return;
        mListGroup.init();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if( mListGroup == null )
            return;
        mListGroup.onSaveInstanceState( savedInstanceState );
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( mListGroup == null )
            return;
        mListGroup.onActivityResult( requestCode, resultCode, data );
    }

    public void onEvent(NoteUpdatedEvent noteUpdatedEvent) {
        if( mListGroup == null )
            return;
        mListGroup.onEvent( noteUpdatedEvent );
    }

    public void onEventMainThread(NotesLoadedEvent event) {
        mListGroup.onEventMainThread( event );
    }

    public Note getNote( int postion ){
        if( mListGroup == null )
            return null;
        return mListGroup.getNote( postion );
    }

    public int getNextPlayPosition( int playPos ){
        // -1 is returned when there is no group, so callers must treat -1 as having no next
        // position.
        if( mListGroup == null )
            return -1;
        return mListGroup.getNextPlayPosition( playPos );
    }

    public void onEvent(PlayTtsEvent e) {
        if( mListGroup == null )
            return;
        mListGroup.onEvent( e );
    }

    public void setNotePlayPosition(int p, int s) {
        if( mListGroup == null )
            return;
        mListGroup.setNotePlayPosition( p, s );
    }

    public void OnTitleButtonClick(int which) {
        if( mListGroup == null )
            return;
        mListGroup.OnTitleButtonClick( which );
    }

    public boolean onBackPressed(){
        if( mListGroup == null )
            return false;
        return mListGroup.onBackPressed();
    }

    /**
     * Not guarded against a null group, unlike most forwarders.
     */
    public boolean onMenuSelect(int key,String name){
        return mListGroup.onMenuSelect( key, name );
    }

    public void refreshUI() {
        mListGroup.refreshUI();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass is called first, then the group gets the same request code and arrays
        // unchanged.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mListGroup.onRequestPermissionsResult( requestCode, permissions, grantResults );
    }

}
