/*
 * Feeds word rows to a list view from one of two sources: a Stardict dictionary, looked up through
 * static calls, or a WordsReader list, which also serves favor mode and a selected-only filter.
 * getView fills each reused row and picks its background from the highlighted index and the word's
 * check state. Every tap inside a row goes to one HandleClick callback, tagged with CHECK, WORD,
 * TRANS, FAVOR or VIEW. A letter indexer set through SetIndexer drives both the inline section
 * headers and the pinned header's state and colors. getView also tracks the first and last visible
 * positions, and re-anchors them after each Prepare call.
 */
package com.ixnora.ttsnote.common;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ixnora.ttsnote.R;
import com.sp.ispeecher.Dictionary.Stardict;
import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.Static.LetterIndexer;
import com.sp.ispeecher.Static.PinnedHeaderListView;
import com.sp.ispeecher.Static.Word;

public class CommonAdapter extends BaseAdapter implements PinnedHeaderListView.PinnedHeaderAdapter {

    /**
     * Click type codes passed to HandleClick.OnClick; the phonetic field reports WORD, the same as
     * the word field.
     */
    public final static int CHECK = 0;
    public final static int WORD = 1;
    public final static int TRANS = 2;
    public final static int FAVOR = 3;
    public final static int VIEW = 4;
    final public static String FAVOR_UPDATE = "favor_update";
    private static final String TAG = "iSpirit";
    private final Activity mContext;
    /**
     * When true and mFavorMode is false, counts and words come from the Stardict; otherwise they
     * come from mReader.
     */
    public boolean mStardictMode;
    public boolean mFavorMode;
    public boolean mMultiMode = false;
    public int mMultiStart = 0;
    public int mMultiEnd = 0;
    /**
     * Set by Prepare and cleared by the next getView, which then re-anchors mFirstVisiblePosition
     * on the position it is asked for.
     */
    public boolean mPrepare = true;
    public Stardict mStardict;
    private WordsReader mReader;
    private LayoutInflater mInflater;
    /**
     * Row position drawn with the highlight color, set by SetHighLight.
     */
    private int mSelItem;
    private int mFirstVisiblePosition = 0;
    private int mLastVisiblePosition = 0;
    /**
     * Span of visible rows saved by Prepare and used by GetLastVisiblePosition.
     */
    private int mVisible = 0;
    private SectionIndexer mIndexer;
    private boolean mShowHeader = false;
    private boolean mShowTrans = true;
    /**
     * Zero shows word and phonetic, and any other value blanks them.
     */
    private int mRecallType = 0;
    private boolean mShowSelected = false;
    private View mPreHighLight;
    private HandleClick mHandleClick;
    /**
     * Shared placeholder returned for rows with nothing to show; its null tag keeps getView from
     * reusing it as a row.
     */
    private View mEmptyView = null;

    /**
     * List-mode constructor: mStardict stays null, so every count and lookup goes to the reader.
     */
    public CommonAdapter(Activity cxt, WordsReader reader) {
        mContext = cxt;
        mReader = reader;
        mStardictMode = false;
        mFavorMode = false;
    }

    /**
     * Dictionary-mode constructor; mReader is not set here.
     */
    public CommonAdapter(Activity cxt, Stardict dict) {
        mContext = cxt;
        mStardict = dict;
        mStardictMode = true;
        mFavorMode = false;
    }

    /**
     * Null arrays leave the current indexer in place, while arrays of different lengths drop it,
     * which hides headers and makes the section lookups return -1.
     */
    public void SetIndexer(String[] sections, int[] counts) {
        if (sections == null || counts == null) {
            return;
        }
        if (sections.length != counts.length){
            mIndexer = null;
            return;
        }
        mIndexer = new LetterIndexer(sections, counts);
    }

    public void ShowTrans(boolean bShowTrans) {
        mShowTrans = bShowTrans;
    }

    @Override
    public int getCount() {
        // Falls through to the reader when favor mode is on, or when dictionary mode has no
        // Stardict.
        if (mStardictMode && !mFavorMode) {
            if (mStardict != null) {
                return mStardict.GetCount();
            }
        }
        return mReader.GetCount();
    }

    public void SetRecallType(int type) {
        mRecallType = type;
    }

    @Override
    public Object getItem(int position) {
        if (mStardictMode && !mFavorMode) {
            // Stardict.GetWord is static, so this lookup does not go through mStardict.
            return Stardict.GetWord(position);
        }
        else {
            if (mReader.GetCount() <= position) {
                return null;
            }
            return mReader.GetWord(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // In dictionary mode the row position is the id; reader rows use the word's mID, with -1
        // for positions past the end or for missing words.
        if (mStardictMode && !mFavorMode) {
            return position;
        }
        else {
            if (position >= mReader.GetCount()) {
                return -1;
            }
            Word word = mReader.GetWord(position);
            if (word != null)
                return word.mID;
            else
                return -1;
        }
    }

    /**
     * Saves the current span of visible rows and makes the next getView re-anchor the first
     * visible position; e.g. first 10 and last 18 store a span of 8.
     */
    public void Prepare() {
        mPrepare = true;
        mVisible = mLastVisiblePosition - mFirstVisiblePosition;
    }

    public int GetFirstVisiblePosition() {
        return mFirstVisiblePosition;
    }

    /**
     * Uses the span saved by Prepare rather than mLastVisiblePosition, so the result stays first
     * plus span while getView keeps updating the tracked last position.
     */
    public int GetLastVisiblePosition() {
        return mFirstVisiblePosition + mVisible;
    }

    public void ShowHeader(boolean show) {
        mShowHeader = show;
    }

    /**
     * Puts both the adapter and the reader into selected-only mode, in which getView maps each row
     * through GetSelectedItemPos.
     */
    public void ShowSelected(boolean show) {
        mShowSelected = show;
        mReader.SetSelectedOnlyMode(show);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // With no tracked span yet, the requested position becomes the first. A position past the
        // last is a move down, so first becomes position minus the current child count, and a
        // position before the first becomes the first; e.g. first 10, last 18, request 25 with 8
        // children gives first 17.
        if (mPrepare) {
            if (mFirstVisiblePosition == mLastVisiblePosition)
                mFirstVisiblePosition = position;
            else if (position > mLastVisiblePosition)
                mFirstVisiblePosition = position - parent.getChildCount();
            else if (position < mFirstVisiblePosition)
                mFirstVisiblePosition = position;
            mPrepare = false;
        }
        if(mEmptyView==null){
        	mEmptyView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.empty, null); 
        	mEmptyView.setTag(null);
        }
    	// Re-derived on every call as the first position plus the number of child views the list
    	// holds now.
    	mLastVisiblePosition = mFirstVisiblePosition + parent.getChildCount();
    	
        ViewHolder holder;
        // A recycled view with no tag is the shared empty placeholder, so a fresh row is inflated
        // instead.
        if (convertView == null || convertView.getTag() == null) {
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.listitem, null);
            holder = new ViewHolder();
            holder.Check = (CheckBox) convertView.findViewById(R.id.check);
            holder.Word = (TextView) convertView.findViewById(R.id.word);
            holder.Phonetic = (TextView) convertView.findViewById(R.id.phonetic);
            holder.Trans = (TextView) convertView.findViewById(R.id.trans);
            holder.Favor = (ImageView) convertView.findViewById(R.id.favor);
            holder.Header = (TextView) convertView.findViewById(R.id.text_first_char_hint);
            // Children are made non-focusable so they do not take focus away from the list row.
            holder.Check.setFocusable(false);
    		holder.Word.setFocusable(false);
    		holder.Trans.setFocusable(false);
            holder.Favor.setFocusable(false);
    		holder.Header.setFocusable(false);
     		convertView.setTag(holder);
            // Listeners are attached once per inflated row and read mHandleClick only when tapped,
            // so a handler has to be set before any row is clicked.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mHandleClick.OnClick(VIEW, view);
                }
            });
            holder.Check.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mHandleClick.OnClick(CHECK, view);
                }
            });
            holder.Word.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mHandleClick.OnClick(WORD, view);
                }
            });
            holder.Phonetic.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	mHandleClick.OnClick(WORD, view);
                }
            });
            holder.Favor.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mHandleClick.OnClick(FAVOR, view);

                }
            });
            holder.Trans.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    mHandleClick.OnClick(TRANS, view);
                }
            });
            
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        convertView.setVisibility(View.VISIBLE);
        int pos = position;
        // In selected-only mode the row position is mapped to a word index; -1 means that row has
        // no selected word, and the placeholder is returned.
        if (mShowSelected) {
            pos = mReader.GetSelectedItemPos(position);
            if (pos == -1) {
                return mEmptyView;
            }
        }

        Word word;
        // Row and child ids carry the list position, not the mapped index; getID converts such an
        // id back to a word index.
        convertView.setId(position);
        holder.Check.setId(position);
		holder.Word.setId(position);
		holder.Trans.setId(position);
		holder.Favor.setId(position);
		holder.Phonetic.setId(position);

        if (mStardictMode && !mFavorMode) {
            word = Stardict.GetWord(pos);
        }
        else {
            word = mReader.GetWord(pos);
            // In favor mode with selected-only on, an unchecked word is also shown as the
            // placeholder.
            if (mFavorMode && mShowSelected) {
                if (word != null && word.GetCheck() == false) {
                    return mEmptyView;
                }
            }
        }
        
        // The word keeps a reference to the row view last bound to it.
        word.mView=convertView;
        // Any recall type other than 0 hides the word and its phonetic
        if (mRecallType != 0) {
            holder.Word.setText("");
            holder.Phonetic.setText("");
        }
        else {
            holder.Word.setText(word.mWord);
            holder.Phonetic.setText(word.mPhonetic);
        }
        // Recall type 1 shows the translation even when ShowTrans turned it off, so it shows only
        // the translation; other nonzero types show nothing unless translations are on.
        if (mShowTrans || mRecallType == 1) {
            holder.Trans.setText(word.mTrans);
        }
        else{
        	holder.Trans.setText("");
        }
        // The highlighted row takes priority over the checked color, and other rows clear their
        // background so a recycled view drops its old color.
        if (position == mSelItem) {
            HighLight(convertView);
        }
        else {
            if (word.GetCheck()) {
                SetCheckBG(convertView);
            }
            else
                convertView.setBackgroundColor(0);
        }
        // Outside multi mode the star shows difficulty 1 as favored; in multi mode the same image
        // shows the check state.
        if (!mMultiMode) {
            if (word.mDifficulty == 1)
                holder.Favor.setImageResource(R.drawable.star_big_on);
            else
                holder.Favor.setImageResource(R.drawable.btn_star_big_off);
        }
        else {
            if (word.GetCheck())
                holder.Favor.setImageResource(R.drawable.selected);
            else
                holder.Favor.setImageResource(R.drawable.unselected);

        }
        // A header shows only on the first row of its section, found by mapping the position to
        // its section and back; e.g. if section 2 starts at 40, row 40 shows the header and row 41
        // hides it.
        if (mIndexer != null && mShowHeader) {
            int section = mIndexer.getSectionForPosition(position);
            int nPos = mIndexer.getPositionForSection(section);
            if (nPos == position) {
                holder.Header.setVisibility(View.VISIBLE);
                holder.Header.setText((String) mIndexer.getSections()[section]);
            }
            else {
                holder.Header.setVisibility(View.GONE);
            }

        }
        else {
            holder.Header.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Turns a list position, such as a view id set in getView, into a word index, and uses the
     * selected-item map only in selected-only mode.
     */
    public int getID(int position) {
        int pos = position;
        if (mShowSelected) {
            pos = mReader.GetSelectedItemPos(position);
        }
        return pos;
    }

    public void setSectionHeader(String strHeader, View convertView) {
        if (TextUtils.isEmpty(strHeader))
            return;
        TextView view = new TextView(mContext);
        view.setTypeface(view.getTypeface(), Typeface.BOLD);
        view.setTextSize(14);
        view.setGravity(Gravity.CENTER);
        view.setText(strHeader);
        view.setVisibility(View.VISIBLE);
    }

    static class ViewHolder {
        CheckBox Check;
        TextView Word;
        TextView Trans;
        ImageView Favor;
        TextView Phonetic;
        TextView Header;
    }

    public int getSectionForPosition(int position) {

        if (mIndexer == null)
            return -1;
        return mIndexer.getSectionForPosition(position);
    }

    public void SetMultiMode(boolean bMultiMode) {
        mMultiMode = bMultiMode;
    }

    public void HighLight(View view) {
        if (view == null)
            return;

        // Semi-transparent highlight color; the view is also kept in mPreHighLight.
        view.setBackgroundColor(0x88ffffcc);
        mPreHighLight = view;
    }

    public void SetCheckBG(View view) {
        if (view == null)
            return;
        view.setBackgroundColor(0x8800ffff);
    }

    /**
     * Stores the row to highlight and redraws the list when the index is in range. An out-of-range
     * index stores the index minus one with no redraw; e.g. with 50 words, index 50 stores 49.
     * Returns null in both cases.
     */
    public Word SetHighLight(int nIndex) {
        int count = 0;
        if (mStardictMode && !mFavorMode) {
            count = mStardict.GetCount();
        }
        else {
            count = mReader.GetCount();
        }
        if (count <= nIndex || nIndex < 0) {
            mSelItem = nIndex - 1;
            return null;
        }
        mSelItem = nIndex;
        notifyDataSetChanged();
        return null;
    }

    public void SetHandleClick(HandleClick handleClick) {
        mHandleClick = handleClick;
    }

    /**
     * Kept in the header view's tag so the title view and its original colors and background are
     * looked up once and can be restored later.
     */
    static final class PinnedHeaderCache {
        public TextView titleView;
        public ColorStateList textColor;
        public Drawable background;
    }

    public interface FavorClick {
        public void OnClick(View v);
    }

    public interface WordClick {
        public void OnClick(View v);
    }

    public interface TransClick {
        public void OnClick(View v);
    }

    /**
     * Single callback that receives every tap from a row, along with one of the type codes above.
     */
    public interface HandleClick {
        public void OnClick(int nType, View v);
    }

    // Returns 0 (gone), 1 (visible) or 2 (pushed up)
    @Override
    public int getPinnedHeaderState(int position) {
        // No header without an indexer, or when there are no reader words and no Stardict.
        if (mIndexer == null || (mReader == null || mReader.GetCount() == 0) && mStardict == null) {
            return 0;
        }

        int section = getSectionForPosition(position);
        // The last row before the next section returns 2 so that section's header pushes this one
        // up; e.g. a next section starting at 40 makes row 39 return 2. A -1 from the lookup
        // leaves the state at 1.
        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1 && position == nextSectionPosition - 1) {
            return 2;
        }

        return 1;
    }

    public int getPositionForSection(int section) {
        if (mIndexer == null) {
            return -1;
        }

        return mIndexer.getPositionForSection(section);
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // The first call caches the title view together with its original text colors and
        // background.
        PinnedHeaderCache cache = (PinnedHeaderCache) header.getTag();
        if (cache == null) {
            cache = new PinnedHeaderCache();
            cache.titleView = (TextView) header.findViewById(R.id.header_text);
            cache.textColor = cache.titleView.getTextColors();
            cache.background = header.getBackground();
            header.setTag(cache);
        }

        int section = getSectionForPosition(position);
        // Without an indexer no title is set and the header keeps its current look.
        if (section == -1) {
            return;
        }
        String title = (String) mIndexer.getSections()[section];
        cache.titleView.setText(title);

        if (alpha == 255) {
            // Opaque: use the default background, and the original text color
            header.setBackgroundDrawable(cache.background);
            cache.titleView.setTextColor(cache.textColor);
        }
        else {
            // Faded: use a solid color approximation of the background, and
            // a translucent text color
            header.setBackgroundColor(Color.rgb(
                    Color.red(Color.GRAY) * alpha / 255,
                    Color.green(Color.GRAY) * alpha / 255, Color.blue(Color.GRAY) * alpha / 255));
            // The background takes Color.GRAY's channels scaled by alpha/255 (alpha 128 turns 0x88
            // into 0x44), and the text keeps its default color's RGB with the same alpha.
            int textColor = cache.textColor.getDefaultColor();
            cache.titleView.setTextColor(Color.argb(alpha, Color.red(textColor),
                    Color.green(textColor), Color.blue(textColor)));
        }
    }

    /**
     * Favor mode makes a dictionary-mode adapter read from the reader instead of the Stardict.
     */
    public void SetFavorMode(boolean favor) {
        mFavorMode = favor;
    }
}
