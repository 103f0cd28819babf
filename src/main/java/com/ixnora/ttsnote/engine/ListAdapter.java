/*
 * Backs a ListView with a list of Note objects, choosing the row layout and how each row is bound
 * from a numeric list mode. Callers do not change the list directly. They queue UpdateListItem
 * actions, and a runnable on the UI thread applies them in order, refreshing the fast-scroll bar
 * and notifying the view after each item that asks for it. An empty list is filled with one
 * placeholder note, and empty mode switches rows to a dedicated layout. Each bound Note keeps its
 * ViewHolder in note.obj, so later callbacks, checkbox toggles and highlight changes can reach the
 * visible row. Playback sends the highlighted or given item's text to the LongTextTts singleton;
 * stock mode first queues a quote request over HTTP.
 */
package com.ixnora.ttsnote.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.ixnora.ttsnote.R;
import com.ixnora.ttsnote.TtsNoteApplication;
import com.ixnora.ttsnote.common.CommonCallback;
import com.ixnora.ttsnote.common.CommonTools;
import com.ixnora.ttsnote.db.DbHelper;
import com.ixnora.ttsnote.engine.baidutts.LongTextTts;
import com.ixnora.ttsnote.engine.web.HttpTools;
import com.ixnora.ttsnote.engine.web.Stock;
import com.ixnora.ttsnote.engine.web.StockManager;
import com.ixnora.ttsnote.models.Note;
import com.ixnora.ttsnote.thread.ScanPicture;
import com.ixnora.ttsnote.utils.NavigationHelper;
import com.ixnora.ttsnote.views.TextViewScroll;
import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.Dictionary.Stardict;
import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.Static.Word;
import com.sp.ispeecher.Tools.FileBrowse;

import java.util.ArrayList;
import java.util.List;

import skin.support.content.res.SkinCompatResources;

public class ListAdapter extends BaseAdapter
{
    /**
     * Action codes read by mUpdateListRunnable's switch. ACTION_NOTIFY has no case there, so such
     * an item changes nothing and only triggers the refresh step when its notify flag is set.
     */
    public static final int ACTION_ADD=0;
    public static final int ACTION_INSERT=1;
    public static final int ACTION_REMOVE_OBJ=2;
    public static final int ACTION_REMOVE_POS=3;
    public static final int ACTION_CLEAR=4;
    public static final int ACTION_CHECK=5;
    public static final int ACTION_NOTIFY=6;
    public static final int ACTION_EMPTY=7;

    public static final int ACTION_CLEAR_SELECTED=8;
    public static final int ACTION_ADD_SELECTED=9;
    public static final int ACTION_DELETE_SELECTED=10;

    public static final int ACTION_SET_ANCHOR=11;
    public static final int ACTION_NEWLIST=12;

    /**
     * Multi-select state keyed by list position. SetItemColor reads it to draw the selected
     * background, and CheckPlayPosition reads it to move playback onto a selected row.
     */
    private final SparseBooleanArray selectedItems=new SparseBooleanArray();
    private final Activity mActivity;
    private LayoutInflater inflater;
    private int mLayout;
    /**
     * Index of the highlighted/current row. It stays -1 until NewList receives a non-empty list,
     * setHighlight is called, or a play path assigns it.
     */
    private int mPosition=-1;
    private int mListMode=0;//decides the item layout and how items are bound
    private ListView mListview;
    /**
     * Visible window recorded by the stock-quote callback just before it decides whether the
     * updated row is on screen.
     */
    private int mStartItemPos=0;
    private int mEndItemPost=0;
    private final Stardict mDict=null;
    private final WordsReader mReader=null;
    /**
     * True while mList holds only the placeholder note built by EmptyList; getView then inflates
     * listmode_empty for every row.
     */
    private boolean mEmptyMode=false;
    private boolean mMultimode=false;
    private String mEmptyString="空";
    private List<Note> mList;
    private Note mParentNote=null;
    private int mParentListPos=-1;

    /**
     * Height of the last row view bound in getView. A freshly inflated view that has not been laid
     * out yet reports 0.
     */
    private int mItemHeight=0;

    /**
     * FIFO queue of pending list changes, drained by mUpdateListRunnable; mUpdateListRunning keeps
     * UpdateList from posting a second drain while one is in progress.
     */
    private final List<UpdateListItem> mUpdateList=new ArrayList<>();
    public boolean mUpdateListRunning=false;

    /**
     * The caller's list is adopted by reference, not copied, so EmptyList and every queued action
     * later change the caller's list itself. An empty list gets its placeholder at once. The three
     * icons are rendered once here and shared by all rows.
     */
    public ListAdapter(Activity activity,ArrayList<Note> notes,String empty_string)
    {
        mActivity=activity;
        mList=notes;
        mEmptyString=empty_string;
        mLayout=R.layout.note_layout;
        navigation=NavigationHelper.getNavigation();
        mDataUpdate=false;
        mEmptyMode=false;
        if(notes.size()==0) EmptyList();
        CommonTools.MonkeyLog("mListMode = "+mListMode+",list size = "+mList.size());
        mFileIcon=CommonTools.RenderSVG(activity,R.drawable.v_fs_file_text);
        mFolderIcon=CommonTools.RenderSVG(activity,R.drawable.v_fs_folder);
        mLeftIcon=CommonTools.RenderSVG(activity,R.drawable.v_fs_file_text);
    }

    /**
     * Drains the queue on the UI thread, head first. The head is removed only after it has been
     * applied, so items queued while the loop runs are picked up by the same loop instead of
     * posting another run. Example: replacecurrent queues REMOVE_POS (notify false) then INSERT
     * (notify true); the INSERT posts this runnable, which applies both in order and refreshes
     * once, after the insert.
     */
    private final Runnable mUpdateListRunnable=new Runnable()
    {
        @Override
        public void run()
        {
            mUpdateListRunning=true;
            while(mUpdateList.size()!=0)
            {
                UpdateListItem listItem=mUpdateList.get(0);
                switch(listItem.getAction())
                {
                    case ACTION_ADD:
                        mList.add(listItem.getNote());
                        break;
                    case ACTION_INSERT:
                        // The position must lie in 0..size; index size appends.
                        mList.add(listItem.getPosition(),listItem.getNote());
                        break;
                    case ACTION_REMOVE_OBJ:
                    {
                        Note note=listItem.getNote();
                        // Removes the first element equal to the note, if any; absent notes leave
                        // the list unchanged.
                        mList.remove(note);
                    }
                    break;
                    case ACTION_REMOVE_POS:
                        mList.remove(listItem.getPosition());
                        break;
                    case ACTION_CLEAR:
                        mList.clear();
                        break;
                    case ACTION_CHECK:
                        // For ACTION_CHECK the notify flag is the boolean SetCheck received, not
                        // the checked state; SetCheckUI toggles the note itself.
                        SetCheckUI(listItem.getPosition());
                        break;
                    case ACTION_CLEAR_SELECTED:
                        selectedItems.clear();
                        break;

                    case ACTION_ADD_SELECTED:
                        selectedItems.put(listItem.getPosition(),true);
                        break;
                    case ACTION_DELETE_SELECTED:
                        selectedItems.delete(listItem.getPosition());
                        break;
                    case ACTION_SET_ANCHOR:
                        setAnchorUI(listItem);
                        break;
                    case ACTION_EMPTY:
                        EmptyList();
                        break;
                    case ACTION_NEWLIST:
                        // Swaps the adapter onto the new list reference; the previous list was
                        // already cleared by the ACTION_CLEAR that NewList queues first.
                        mList=listItem.getNewList();
                        break;
                }
                mUpdateList.remove(0);
                if(listItem.getNotify())
                {
                    // The scrollbar is resized before notifying so the fast-scroll state matches
                    // the list size the view is about to read.
                    updateScrollbar();
                    notifyDataSetChanged();
                    // Lets the next getCount accept one mismatch between list size and ListView
                    // count as the result of this notify.
                    mNotifyDataSetChanged=true;
                }
                CommonTools.MonkeyLog("Action = "+listItem.getAction()+",this = "+this
                        +",listmode = "+GetListmode()+",list size = "+mList.size()+",activity = "+mActivity);
            }
            mUpdateListRunning=false;
        }
    };

    public boolean mNotifyDataSetChanged=false;

    /**
     * Queues a clear of the old list, when it is a different object, and then a swap to the new
     * one, both without notify. For a non-empty list nothing is posted here, so until a later item
     * with notify set starts a drain, mList still refers to the old list, as the log line shows.
     * An empty list queues ACTION_EMPTY with notify, which drains the queue at once. The highlight
     * moves to row 0 only when the new list has items.
     */
    public void NewList(List<Note> list)
    {
        if(mList!=null&&mList!=list)
            UpdateList(new UpdateListItem(null,ACTION_CLEAR,0,false));
        mDataUpdate=false;
        UpdateListItem listItem=new UpdateListItem(null,ACTION_NEWLIST,0,false);
        listItem.setNewList(list);
        UpdateList(listItem);
        mEmptyMode=false;
        if(list.size()!=0) mPosition=0;
        if(list.size()==0) UpdateList(new UpdateListItem(null,ACTION_EMPTY,0,true));
        CommonTools.MonkeyLog("mListMode = "+mListMode+",list size= "+mList.size());
    }

    public List<Note> GetList()
    {
        return mList;
    }

    /**
     * Replaces the list contents with one note titled mEmptyString. This clears the shared list
     * object in place, so the caller's list is emptied too.
     */
    private void EmptyList()
    {
        Note note=new Note();
        note.setTitle(mEmptyString);
        mList.clear();
        mList.add(note);
        mEmptyMode=true;
    }

    /**
     * Static, so the flag is shared by every adapter instance. It is set by the stock-favourite
     * click in SetPlaybutton and cleared by the constructor and NewList; Updated() reports it.
     */
    private static boolean mDataUpdate=false;
    private final int navigation;
    private boolean mFolderMode=false;

    public boolean Updated()
    {
        return mDataUpdate;
    }

    /**
     * The list branch never reports 0: an empty list first receives the placeholder. When a
     * ListView is attached and its count differs from the list size, the list size is returned
     * only if a notify has just happened (the flag is consumed). Otherwise the ListView's own
     * count is kept until the queued notify arrives. Example: list 12, view 11, flag set returns
     * 12 and clears the flag; with the flag clear it returns 11.
     */
    @Override
    public int getCount()
    {
        if(mDict!=null) return mDict.GetCount();
        else if(mReader!=null) return mReader.GetCount();
        else if(mList!=null)
        {
            if(mList.size()==0)
            {
                EmptyList();
                return mList.size();
            }
            int list_size=mList.size();
            if(mListview!=null)
            {
                int listview_size=mListview.getCount();
                if(list_size==listview_size)
                    return mList.size();
                else if(mNotifyDataSetChanged)
                {
                    mNotifyDataSetChanged=false;
                    CommonTools.MonkeyLog("notify mListMode = "+mListMode+",list size= "+list_size+",listview size = "
                            +listview_size+",activity = "+mActivity+",this = "+this);
                }
                else
                {
                    CommonTools.MonkeyLog("Mis notify mListMode = "+mListMode+",list size= "+list_size+",listview size = "
                            +listview_size+",activity = "+mActivity+",this = "+this);
                    return listview_size;
                }
            }
            return mList.size();
        }
        else
        {
            EmptyList();
            return mList.size();
        }
    }

    /**
     * Shows an always-visible fast-scroll bar for more than 10 items and hides it otherwise; 11
     * items turn it on, 10 turn it off. The setters run only when the current state differs.
     */
    private void updateScrollbar()
    {
        if(mListview!=null)
        {
            if(mList.size()>10)
            {
                if(!mListview.isFastScrollEnabled()||!mListview.isFastScrollAlwaysVisible())
                {
                    mListview.setFastScrollEnabled(true);
                    mListview.setFastScrollAlwaysVisible(true);
                }
            }
            else
            {
                if(mListview.isFastScrollEnabled()||mListview.isFastScrollAlwaysVisible())
                {
                    mListview.setFastScrollEnabled(false);
                    mListview.setFastScrollAlwaysVisible(false);
                }
            }
        }
    }

    public int getItemHeight()
    {
        return mItemHeight;
    }

    public void RemoveItem(int position,boolean notify)
    {
        UpdateList(new UpdateListItem(null,ACTION_REMOVE_POS,position,notify));
    }

    /**
     * Out-of-range positions and a null list do not return null. They return a new note titled
     * "Error" whose content records the request, e.g. position 5 in a list of 3 gives "position =
     * 5,size = 3". Null checks on the result therefore do not catch a bad index.
     */
    @Override
    public Note getItem(int position)
    {
        if(mDict!=null||mReader!=null)
        {
            Note note=new Note();
            Word word=null;
            if(mDict!=null) word=Stardict.GetWord(position);
            else if(mReader!=null) word=mReader.GetWord(position);
            note.setTitle(word.mWord);
            note.setContent(word.mTrans);
            return note;
        }
        if(mList==null||position>=mList.size()||position<0)
        {
            CommonTools.Log("get null item,return,position = "+position+",size = "
                    +(mList!=null?mList.size():-1)+",list mode = "+mListMode);
            Note note=new Note();
            note.setTitle("Error");
            if(mList==null) note.setContent("position = "+position);
            else note.setContent("position = "+position+",size = "+mList.size());
            return note;
        }
        return mList.get(position);
    }

    /**
     * An out-of-range position yields the id of the synthetic error note rather than -1, because
     * getItem does not return null there.
     */
    @Override
    public long getItemId(int position)
    {
        Note note=getItem(position);
        return note!=null?note.get_id():-1;
    }

    public void SetListView(ListView listview)
    {
        mListview=listview;
    }

    /**
     * Maps a mode to a row layout. Modes not listed (such as 6, 7 and 8) keep whatever layout was
     * set before, initially note_layout from the constructor. getView binds rows by mListMode, so
     * the chosen layout must contain the views that mode's branch uses.
     */
    public void setListMode(int mode)
    {
        if(mode==0)
            mLayout=R.layout.listmode_note;
        else if(mode==2)
            mLayout=R.layout.listmode_function;
        else if(mode==9)
            mLayout=R.layout.listmode_sentence;
        else if(mode==1)
            mLayout=R.layout.listmode_favorword;
        else if(mode==3||mode==4)
            mLayout=R.layout.listmode_record;
        else if(mode==10)
            mLayout=R.layout.listmode_checkbox;
        else if(mode==12)
            mLayout=R.layout.listmode_files;
        mListMode=mode;
        CommonTools.MonkeyLog("mListMode = "+mListMode+",list size = "+mList.size());
    }

    /**
     * Passing true fills the list with the placeholder. Passing false only clears the flag and
     * leaves any placeholder note in the list.
     */
    public void SetEmptyMode(boolean emptyMode)
    {
        mEmptyMode=emptyMode;
        if(emptyMode) EmptyList();
        CommonTools.MonkeyLog("mListMode = "+mListMode+",list size = "+mList.size());
    }

    public void SetEmptyString(String string)
    {
        mEmptyString=string;
    }

    public boolean GetEmptyMode()
    {
        return mEmptyMode;
    }

    /**
     * Caches the row's child views. Any lookup may return null because the layouts differ, but
     * substring is used without a check, so every row layout used here must contain
     * R.id.substring. nPosition lets async callbacks confirm the holder still shows the same row,
     * and emptyMode records which mode the row was inflated for so getView can re-inflate on a
     * change.
     */
    class ViewHolder
    {
        private int nPosition=-1;//原数据项的位置
        private boolean emptyMode=false;
        private final ConstraintLayout cardLayout;
        private final TextView mainstring,subtitle,thirdstring;
        private final TextViewScroll substring;
        private final ImageButton playbutton;
        private final CheckBox checkBox;
        private ImageView leftIcon;
        private TextView listpos;

        private ViewHolder(View view,int listMode)
        {
            cardLayout=view.findViewById(R.id.card_layout);
            mainstring=view.findViewById(R.id.mainstring);
            // This check reads the adapter's current mode; the later block reads the listMode
            // argument and also shrinks the text to 8.
            if(mListMode==9&&mainstring!=null)
                mainstring.setTransitionName(null);
            subtitle=view.findViewById(R.id.submainstring);
            substring=view.findViewById(R.id.substring);
            playbutton=view.findViewById(R.id.playnote);
            checkBox=view.findViewById(R.id.checkbox);
            leftIcon=view.findViewById(R.id.lefticon);
            listpos=view.findViewById(R.id.list_pos);
            thirdstring=view.findViewById(R.id.thirdstring);
            substring.setScrollType(3);
            if(listMode==9&&mainstring!=null)
            {
                mainstring.setTransitionName(null);
                mainstring.setTextSize(8.0f);
            }
        }
    }

    public boolean mVisible=false;

    /**
     * Binds the cached quote value at once, copies stored favourite content over it when this code
     * is saved, then queues a background request for the note's subtitle code. The callback runs
     * on the UI thread and uses mListview, so SetListView must be called before stock modes are
     * shown.
     */
    private void UpdateStock(final ViewHolder holder,final Note note,final int position)
    {
        holder.substring.setText(StockManager.GetStockCurrent(note.getStockPosition()));
        if(holder.subtitle!=null) holder.subtitle.setText(note.getSubTitle());
        note.setThirdString(""+StockManager.GetStockRate(note.getStockPosition()));
        if(mListMode==7)
            holder.playbutton.setImageResource(R.drawable.ic_menu_add);

        Note favor=DbHelper.getFavorStock(note.getSubTitle());
        if(favor!=null)
        {
            note.setContent(favor.getContent());
            note.setThirdString(favor.getThirdstring());
        }

        HttpTools.AddJob(1,"http://hq.sinajs.cn/mList="+note.getSubTitle(),position,
                note.getStockPosition(),new CommonCallback.ICallback()
                {
                    @Override
                    public void OnCallback(final String result,final int nPosition)
                    {
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The callback may arrive after scrolling, so only rows still
                                // inside the visible window are updated.
                                mStartItemPos=mListview.getFirstVisiblePosition();
                                mEndItemPost=mListview.getLastVisiblePosition();
                                if(nPosition>=mStartItemPos&&nPosition<=mEndItemPost)
                                {
                                    Note note=getItem(nPosition);
                                    if(note!=null)
                                    {
                                        final ViewHolder holder=(ViewHolder)note.obj;
                                        note.setThirdString(result);
                                        //validate whether the holder is valid in list
                                        if(holder!=null&&holder.nPosition==nPosition)
                                        {
                                            holder.substring.setText(result);
                                            notifyDataSetChanged();
                                        }
                                    }
                                }
                            }
                        });
                    }
                });
    }

    final private VectorDrawableCompat mFileIcon,mFolderIcon,mLeftIcon;

    /**
     * Empty mode ignores convertView and inflates listmode_empty for every row. Otherwise a tagged
     * convertView is reused, unless its holder was built for the other empty-mode state, in which
     * case the row is inflated again from mLayout. After mode-specific binding, the holder is
     * stored on the note and on the view for later callbacks.
     */
    @Override
    public View getView(int position,View convertView,final ViewGroup parent)
    {
        ViewHolder holder;
        if(mEmptyMode)
        {
            convertView=LayoutInflater.from(mActivity).inflate(R.layout.listmode_empty,parent,false);
            holder=new ViewHolder(convertView,mListMode);
            convertView.setTag(holder);
        }
        else
        {
            if(convertView==null||convertView.getTag()==null)
            {
                convertView=LayoutInflater.from(mActivity).inflate(mLayout,parent,false);
                holder=new ViewHolder(convertView,mListMode);
                convertView.setTag(holder);
            }
            else holder=(ViewHolder)convertView.getTag();
            if(holder!=null&&holder.emptyMode!=mEmptyMode)
            {
                convertView=LayoutInflater.from(mActivity).inflate(mLayout,parent,false);
                holder=new ViewHolder(convertView,mListMode);
                convertView.setTag(holder);
            }
        }
        mItemHeight=convertView.getHeight();
        Note note=getItem(position);
        if(note==null) return convertView;
        holder.nPosition=position;
        if(mListMode==0)
        {
            if(holder.leftIcon!=null) holder.leftIcon.setImageDrawable(mLeftIcon);
            if(holder.listpos!=null)
            {
                String str_listpos="";
                // One-based position over the list size, e.g. row index 2 of 12 shows "3/12";
                // empty mode shows nothing.
                if(!mEmptyMode) str_listpos=(position+1)+"/"+mList.size();
                holder.listpos.setText(str_listpos);
            }
            if(holder.substring!=null)
                holder.substring.setText(note.getTitle());
            if(holder.mainstring!=null)
            {
                // The content is passed through SentenceList, and only its text content is shown.
                SentenceList sentenceList=new SentenceList(note.getContent());
                String string=sentenceList.getTxtContent();
                holder.mainstring.setText(string);
            }
            String creation_time="";
            // Creation values of 3,000,000,000,000,000 or more leave the date blank. Smaller
            // values are divided by 1000 and formatted with %tF, which reads a long as
            // milliseconds since the epoch.
            if((note.getCreation()/1000000000)<3000000)
                creation_time=String.format("%tF",note.getCreation()/1000);
            if(holder.thirdstring!=null)
                holder.thirdstring.setText(creation_time);
        }
        else if(mListMode==2)
        {
            holder.substring.setText(note.getTitle());
        }
        else if(mListMode==8)
        {
            holder.substring.setText(note.getContent());
        }
        else if(mListMode==9)
        {
            if(holder.substring!=null)
            {
                String substring=note.getContent();
                // The search keyword is highlighted in red only on the current row; other rows
                // show plain content.
                if(mSearchString!=null&&position==mPosition)
                {
                    CharSequence color_key=CommonTools.getHighLightKeyWord(ContextCompat.getColor(
                            mActivity,R.color.red),substring,mSearchString);
                    holder.substring.setText(color_key);
                }
                else holder.substring.setText(substring);
            }
            if(holder.mainstring!=null)
                holder.mainstring.setText(note.getAnchor());
        }
        else if(mListMode==6||mListMode==7)
        {
            UpdateStock(holder,note,position);
        }
        else if(mListMode==1)
        {
            if(mEmptyMode)
                holder.substring.setText(note.getTitle());
            else
            {
                if(holder.mainstring!=null)
                    holder.mainstring.setText(note.getTitle());
                holder.substring.setText(note.getContent());
            }
        }
        else if(mListMode==10)
        {
            holder.substring.setText(note.getTitle());
            holder.checkBox.setChecked(note.isCheck());
        }
        else if(mListMode==3)
        {
            // Same scaling as mode 0: the creation value divided by 1000 is read as milliseconds
            // for both the date and the time.
            String date=String.format("%tF",note.getCreation()/1000);
            String time=String.format("%tT",note.getCreation()/1000);
            if(!mEmptyMode)
            {
                if(holder.mainstring!=null)
                {
                    holder.mainstring.setText(time);
                    holder.subtitle.setText(date);
                }
            }
            holder.substring.setText(note.getTitle());
        }
        else if(mListMode==4)
        {
            if(mEmptyMode) holder.substring.setText(note.getTitle());
            else
            {
                if(holder.mainstring!=null)
                {
                    holder.mainstring.setTextSize(10.0f);
                    holder.mainstring.setText(FileBrowse.getFileName(note.getTitle()));
                    // When either of the first two returned strings is null, subtitle and
                    // substring are left unchanged, so a recycled row keeps the text it had
                    // before.
                    String content[]=ScanPicture.getString(note.getContent(),false,100);
                    if(content[0]!=null&&content[1]!=null)
                    {
                        holder.subtitle.setText(content[0]);
                        holder.substring.setText(content[1]);
                    }
                }
            }
        }
        else if(mListMode==12)
        {
            holder.substring.setText(note.getTitle());
            String size="";
            //type bit 1: file, bit 2: folder
            if((note.getType()&1)!=0)
            {
                holder.leftIcon.setImageDrawable(mFileIcon);
                size=CommonTools.getFileSizeString(note.getThirdstring());
            }
            else if((note.getType()&2)!=0)
                holder.leftIcon.setImageDrawable(mFolderIcon);
            // Here the creation value is formatted directly as milliseconds, with no division.
            if(holder.mainstring!=null) holder.mainstring.setText(String.format("%tF",note.getCreation()));
            if(holder.thirdstring!=null) holder.thirdstring.setText(size);
        }

        SetItemColor(note,holder,position);
        // Links the note to its current holder; SetCheckUI, SetVisible, setHighlight and the stock
        // callback reach the row through this link.
        note.obj=holder;
        convertView.setTag(holder);
        holder.emptyMode=mEmptyMode;
        return convertView;
    }

    /**
     * Resets the background through restoreDrawable, then colours the row. Empty mode greys the
     * text. In multi-select mode, a selected row gets the selected background. The current row
     * gets the skin's highlight colours and starts its substring scrolling. Mode 0 swaps the
     * main-string colour with the sub colour in both branches. Scrolling is only switched on here;
     * setHighlight switches it off on the previously highlighted row.
     */
    private void SetItemColor(Note note,ViewHolder holder,int position)
    {
        restoreDrawable(note,holder.cardLayout);
        if(mEmptyMode) holder.substring.setTextColor(Color.GRAY);
        else
        {
            if(holder.mainstring!=null)
                holder.mainstring.setTextColor(Color.BLACK);
            if(mMultimode)
            {
                int selectedBgColor=SkinCompatResources.getColor(mActivity,R.color.multi_selected_bg);
                if(itemSelected(position))
                {
                    holder.cardLayout.setBackground(SkinCompatResources.getDrawable(mActivity,
                            R.drawable.listitem_bg_circle_selected));
                }
            }
            if(position==mPosition)
            {
                int listitem_mainstring_select=SkinCompatResources.getColor(mActivity,R.color.buttonBackground);
                int listitem_substring_select=SkinCompatResources.getColor(mActivity,R.color.sub_select_text_color);
                int main_string=mListMode==0?listitem_substring_select:listitem_mainstring_select;
                if(holder.mainstring!=null) holder.mainstring.setTextColor(main_string);
                if(holder.substring!=null)
                {
                    holder.substring.setTextColor(listitem_mainstring_select);
                    holder.substring.setScrollStatus(true);
                }
                if(holder.subtitle!=null) holder.subtitle.setTextColor(listitem_mainstring_select);
                if(holder.thirdstring!=null) holder.thirdstring.setTextColor(listitem_mainstring_select);
                if(holder.listpos!=null) holder.listpos.setTextColor(listitem_mainstring_select);
            }
            else
            {
                int listitem_mainstring=SkinCompatResources.getColor(mActivity,R.color.main_text_color);
                int listitem_substring=SkinCompatResources.getColor(mActivity,R.color.sub_text_color);
                int main_string2=mListMode==0?listitem_substring:listitem_mainstring;
                if(holder.mainstring!=null) holder.mainstring.setTextColor(main_string2);
                if(holder.substring!=null) holder.substring.setTextColor(listitem_mainstring);
                if(holder.subtitle!=null) holder.subtitle.setTextColor(listitem_mainstring);
                if(holder.thirdstring!=null) holder.thirdstring.setTextColor(listitem_mainstring);
                if(holder.listpos!=null) holder.listpos.setTextColor(listitem_mainstring);
            }
        }
    }

    /**
     * Both views get zero width and share the parent's space by weight, e.g. weights 1 and 3 give
     * a quarter and three quarters. This only has an effect when the parent is a horizontal
     * LinearLayout.
     */
    private void SetLayoutWeight(View view1,float weight1,View view2,float weight2)
    {
        view1.setLayoutParams(new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT,weight1));
        view2.setLayoutParams(new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT,weight2));
    }

    /**
     * The clicked view's tag must be a Note whose obj holds its ViewHolder. Mode 0 ignores clicks
     * while LongTextTts is locked. When nothing is playing, the click makes this row current and
     * speaks title plus content. When something is playing, the click queues this row as next if
     * it differs, then stops with code 22 and unlocks. Mode 7 saves the stock as a favourite,
     * hides the button and raises the shared mDataUpdate flag. Mode 1 saves the note as a
     * favourite word.
     */
    private void SetPlaybutton(final ImageButton playbutton)
    {
        playbutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Note note=(Note)view.getTag();
                if(mListMode==0)
                {
                    if(LongTextTts.getInstance().GetLock()) return;
                    int notePosition=((ViewHolder)note.obj).nPosition;
                    if(LongTextTts.getInstance().isPlaying()==false)
                    {
                        mPosition=notePosition;
                        String string=note.getTitle()+","+note.getContent();
                        boolean success=LongTextTts.getInstance().start(mActivity,string,0,notePosition,false);
                        if(success) playbutton.setImageResource(android.R.drawable.ic_media_pause);
                    }
                    else
                    {
                        if(LongTextTts.getInstance().GetNotePosition()!=notePosition)
                            LongTextTts.getInstance().SetNextPosition(notePosition);
                        playbutton.setImageResource(android.R.drawable.ic_media_play);
                        LongTextTts.getInstance().Stop(22);
                        LongTextTts.getInstance().SetLock(false);
                    }
                }
                else if(mListMode==7)
                {
                    DbHelper.updateFavorStock(null,StockManager.GetStock(note.getStockPosition()));
                    view.setVisibility(View.INVISIBLE);
                    mDataUpdate=true;
                }
                else if(mListMode==1)
                {
                    DbHelper.updateFavorword(note,DbHelper.getCreationID());
                }
            }
        });
    }

    /**
     * Queues the anchor change rather than applying it, and returns true in every case.
     */
    public boolean setAnchor(int position,String string,boolean notify)
    {
        UpdateListItem updateListItem=new UpdateListItem(null,ACTION_SET_ANCHOR,position,notify);
        updateListItem.setString(string);
        UpdateList(updateListItem);
        return true;
    }

    /**
     * A null or empty anchor falls back to the default from PrefsHelper; the anchor id is derived
     * from the final string.
     */
    private void setAnchorUI(UpdateListItem item)
    {
        String string=item.getString();
        if(string==null||string.length()==0)
            string=PrefsHelper.getInstance().GetDefaultAnchor();
        Note note=getItem(item.getPosition());
        if(note!=null)
        {
            note.setAnchor(string);
            note.setAnchorID(CommonTools.getAnchorID(string));
        }
    }

    /**
     * Writes directly, bypassing the queue and without notifying the view.
     */
    public boolean setContent(int position,String content)
    {
        Note note=getItem(position);
        if(note!=null)
        {
            note.setContent(content);
            return true;
        }
        else return false;
    }

    /**
     * Queued with isChecked as the notify flag, so the row is redrawn only when it is true.
     */
    public void SetCheck(int position,boolean isChecked)
    {
        UpdateListItem updateListItem=new UpdateListItem(null,ACTION_CHECK,position,isChecked);
        UpdateList(updateListItem);
    }

    /**
     * Row 0 cannot be toggled and shows a toast instead. Other rows flip the note's checked state
     * and the holder's checkbox, so the row must already have been bound by getView for note.obj
     * to hold a ViewHolder.
     */
    private void SetCheckUI(int position)
    {
        if(position==0)
        {
            CommonTools.showToast("主界面上必须存在笔记模式");
            return;
        }
        Note note=mList.get(position);
        ViewHolder holder=(ViewHolder)note.obj;
        note.setCheck(!note.isCheck());
        holder.checkBox.setChecked(note.isCheck());
    }

    public void SetDataMode(int dataMode)
    {

    }

    /**
     * Stores the play offset on the note; PlayItem later reads it as the start offset outside mode
     * 9.
     */
    public void setNotePlayPosition(int itemPosition,int position)
    {
        Note note=getItem(itemPosition);
        note.setHighlight(position);
    }

    private String mSearchString=null;

    public void setSearchString(String searchString)
    {
        mSearchString=searchString;
    }

    public void swapData()
    {

    }

    public void ClearHighlight()
    {

    }

    public void SetData(Context activity,DataStore store,Stardict dict,WordsReader reader)
    {

    }

    public void setFolderMode(boolean folderMode)
    {
        mFolderMode=folderMode;
    }

    public void setMultimode(boolean multimode)
    {
        this.mMultimode=multimode;
    }

    public boolean getMultimode()
    {
        return mMultimode;
    }

    public SparseBooleanArray getSelectedItems()
    {
        return selectedItems;
    }

    public void NotifyList()
    {
        UpdateList(new UpdateListItem(null,ACTION_NOTIFY,0,true));
    }

    /**
     * Forwards visibility to the scrolling text of the highlighted row, if that row has been
     * bound.
     */
    public void SetVisible(boolean visible)
    {
        mVisible=visible;
        if(mList!=null&&mPosition>=0&&mPosition<mList.size())
        {
            Note note=mList.get(mPosition);
            if(note!=null)
            {
                ViewHolder holder=(ViewHolder)note.obj;
                if(holder!=null) holder.substring.setVisible(visible);
            }
        }
    }

    /**
     * Counts notes whose checked flag is set, placeholder included.
     */
    public int getCheckedCount()
    {
        int nCount=0;
        for(int i=0;i<mList.size();++i)
        {
            Note note=mList.get(i);
            if(note.isCheck()) ++nCount;
        }
        return nCount;
    }

    private final int mCheckedCount=0;

    /**
     * One character per note in list order, e.g. checked states true, false, true give "101". An
     * empty list yields "0".
     */
    public String getCheckedItems()
    {
        String string="";
        for(int i=0;i<mList.size();++i)
        {
            Note note=mList.get(i);
            if(note.isCheck()) string+="1";
            else string+="0";
        }
        if(string.length()==0) string="0";
        return string;
    }

    public boolean itemSelected(int index)
    {
        return selectedItems.get(index,false);
    }

    /**
     * Applies immediately, not through the queue as ACTION_ADD_SELECTED does, and marks the index
     * whatever the boolean.
     */
    public void addSelectedItem(int index,boolean added)
    {
        selectedItems.put(index,true);
    }

    public void removeSelectedItem(int index,boolean added)
    {
        selectedItems.delete(index);
    }

    public void clearSelectedItems(boolean added)
    {
        selectedItems.clear();
    }

    /**
     * Re-applies the current padding, then sets the row background through colorNote.
     */
    public void restoreDrawable(Note note,View view)
    {
        int bottom=view.getPaddingBottom();
        int left=view.getPaddingLeft();
        int right=view.getPaddingRight();
        view.setPadding(left,view.getPaddingTop(),right,bottom);
        colorNote(note,view);
    }

    /**
     * The row background is set to the skin's selector drawable regardless of the colour
     * preference read here.
     */
    private void colorNote(Note note,View view)
    {
        String mColorPrefs=TtsNoteApplication.APP_PREFS.getString("settings_colors_app","strip");
        view.setBackground(SkinCompatResources.getDrawable(mActivity,R.drawable.btn_bg_selector));
        mColorPrefs.equals("disabled");
    }

    public int getHighlight()
    {
        return mPosition;
    }

    /**
     * Stops scrolling on the previously highlighted row, then clamps the new index. With 5 items,
     * 3 is kept while 7 and -1 become 0; with an empty list any value is kept.
     */
    public void setHighlight(int highlight)
    {
        Note note=getItem(mPosition);
        if(note!=null&&note.obj!=null)
        {
            ViewHolder holder=(ViewHolder)note.obj;
            holder.substring.setScrollStatus(false);
        }
        mPosition=(highlight>=0&&highlight<mList.size())||mList.size()==0?highlight:0;
    }

    /**
     * Returns -1 when the note is not in the list.
     */
    public int getPosition(Note note)
    {
        if(mDict!=null) return Stardict.GetNearest(note.getTitle());
        else return mList.indexOf(note);
    }

    public List<Note> getNotes()
    {
        return mList;
    }

    /**
     * When the note is already present, the element at the given position (not the index where the
     * note was found) is removed and the note is inserted there. When the note is absent, it is
     * appended, e.g. at index 4 in a list of 4. Only the insert carries notify, so one refresh
     * follows both steps.
     */
    public void replace(Note note,int position,boolean notify)
    {
        if(mList==null) return;
        int index=mList.indexOf(note);
        if(index!=-1)
        {
            UpdateList(new UpdateListItem(note,ACTION_REMOVE_POS,position,false));
        }
        else
            position=mList.size();
        UpdateList(new UpdateListItem(note,ACTION_INSERT,position,true));
    }

    /**
     * Items with notify false only wait in the queue; the drain is posted by the next item with
     * notify set, and not at all while a drain is already running.
     */
    private void UpdateList(UpdateListItem listItem)
    {
        mUpdateList.add(listItem);
        if(!mUpdateListRunning&&listItem.getNotify())
            mActivity.runOnUiThread(mUpdateListRunnable);
    }

    /**
     * Removes and reinserts at the same index as a pair; only the insert notifies, so the view
     * refreshes once.
     */
    public void replacecurrent(Note note,int index,boolean added)
    {
        if(mList==null) return;
        UpdateList(new UpdateListItem(note,ACTION_REMOVE_POS,index,false));
        UpdateList(new UpdateListItem(note,ACTION_INSERT,index,true));
    }

    /**
     * While in empty mode, a clear is queued ahead of the add so the placeholder note is dropped
     * first. The added flag decides whether this add posts the drain.
     */
    public void add(Note note,boolean added)
    {
        if(mList==null) return;
        if(mEmptyMode)
        {
            UpdateList(new UpdateListItem(note,ACTION_CLEAR,0,false));
            mEmptyMode=false;
        }
        UpdateList(new UpdateListItem(note,ACTION_ADD,0,added));
    }

    public void add(int position,Note note,boolean added)
    {
        if(mList==null) return;
        if(mEmptyMode)
        {
            UpdateList(new UpdateListItem(note,ACTION_CLEAR,0,false));
            mEmptyMode=false;
        }
        UpdateList(new UpdateListItem(note,ACTION_INSERT,position,added));
    }

    /**
     * Each removal is queued silently, then one ACTION_NOTIFY carries the added flag; when it is
     * false, nothing is posted until a later notifying item arrives.
     */
    public void remove(List<Note> notes,boolean added)
    {
        for(Note note:notes)
        {
            UpdateList(new UpdateListItem(note,ACTION_REMOVE_OBJ,0,false));
        }
        UpdateList(new UpdateListItem(null,ACTION_NOTIFY,0,added));
    }

    public void remove(Note note,boolean added)
    {
        if(mList==null) return;
        UpdateList(new UpdateListItem(note,ACTION_REMOVE_OBJ,0,added));
    }

    /**
     * While a parent note is set, PlayItem() speaks that note and reports its list position
     * instead of the current row.
     */
    public void setParentNote(Note note,int position)
    {
        mParentNote=note;
        mParentListPos=position;
    }

    public boolean PlayItem(boolean fulltext)
    {
        int position=mPosition;
        if(mParentNote!=null) position=mParentListPos;
        return PlayItem(position,fulltext);
    }

    /**
     * In multi-select mode with a selection, an unselected current row moves to the lowest
     * selected index, since SparseBooleanArray keeps its keys sorted ascending.
     */
    public void CheckPlayPosition()
    {
        if(mMultimode&&selectedItems.size()>0&&!selectedItems.get(mPosition))
            mPosition=selectedItems.keyAt(0);
    }

    public int GetListmode()
    {
        return mListMode;
    }

    /**
     * Mode 6 delegates to PlayStockItem. Otherwise, fulltext speaks the title from the start
     * (offset -1). Non-fulltext speaks the content from an offset: the adapter's highlighted index
     * in mode 9, or the note's stored highlight otherwise. Mode 1 wraps strings that
     * SentenceParser does not consider wrapped. On a successful start the speech lock is released
     * and a refresh is queued.
     */
    public boolean PlayItem(int pos,boolean fulltext)
    {
        if(mListMode==6)
        {
            return PlayStockItem(pos);
        }
        Note note=mParentNote;
        if(note==null) note=getItem(pos);
        if(note==null)
        {
            CommonTools.Log("note = null,return");
            return false;
        }
        String string=fulltext?note.getTitle():note.getContent();
        int highlight=-1;
        if(!fulltext) highlight=mListMode==9?getHighlight():note.getHighlight();
        if(mListMode==1&&
                !SentenceParser.isWrapped(string))
            string=SentenceParser.getSelfFullString(string);
        boolean started=LongTextTts.getInstance().start(mActivity,string,highlight,pos,false);
        if(started)
        {
            LongTextTts.getInstance().SetLock(false);
            NotifyList();
            return true;
        }
        return false;
    }

    /**
     * The stock preference must hold at least three comma-separated fields; fields 0, 1 and 2
     * equal to "true" add the name, the latest price and the rate. A rate of -1.234 adds the
     * falling phrase with "1.23", and 1.234 adds the rising phrase with "1.23".
     */
    private void PlayStock(Note note)
    {
        String stockset[]=PrefsHelper.getInstance().GetStockItems().split(",");
        Stock stock=StockManager.GetStock(note.getStockPosition());
        String string="";
        if(stockset[0].compareTo("true")==0) string=stock.getName()+",";
        if(stockset[1].compareTo("true")==0)
            string+="现价"+stock.getLatest()+",";
        if(stockset[2].compareTo("true")==0)
        {
            float rate=stock.getRate();
            if(rate<0) string+="下跌"+String.format("%.2f",-rate)+"点";
            else string+="上涨"+String.format("%.2f",rate)+"点";
        }
        LongTextTts.getInstance().start(mActivity,string,0,mPosition,false);
        LongTextTts.getInstance().SetLock(false);
    }

    /**
     * Makes pos current and queues a quote request. The callback refreshes the list on the UI
     * thread and speaks the updated stock unless the play state is 12. When the job is not
     * accepted, the cached data is spoken at once. The method returns true whenever the note
     * lookup succeeds.
     */
    public boolean PlayStockItem(int pos)
    {
        final Note note=getItem(pos);
        if(note==null) return false;
        mPosition=pos;

        boolean success=HttpTools.AddJob(1,"http://hq.sinajs.cn/mList="+note.getSubTitle(),pos,
                note.getStockPosition(),new CommonCallback.ICallback()
                {
                    @Override
                    public void OnCallback(String result,int nPosition)
                    {
                        mActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                notifyDataSetChanged();
                            }
                        });
                        if(LongTextTts.getInstance().GetPlayState()!=12)
                        {
                            Note note=getItem(nPosition);
                            PlayStock(note);
                        }
                    }
                });
        if(!success)
            PlayStock(note);
        notifyDataSetChanged();

        return true;
    }

    /**
     * Uses the same stop code, 22, as the play button.
     */
    public void StopTTSPlay()
    {
        LongTextTts logic=LongTextTts.getInstance();
        if(logic==null) return;
        logic.Stop(22);
    }

    /**
     * Returns the same value as getHighlight.
     */
    public int GetHighlight()
    {
        return mPosition;
    }
}
