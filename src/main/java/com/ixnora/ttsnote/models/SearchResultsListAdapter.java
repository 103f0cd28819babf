/*
 * Supplies a RecyclerView with words from one of two sources chosen by mDataMode: 1 reads the
 * favorites WordsReader, 2 reads the Stardict lookup. SetData must run first to set the readers
 * and DataStore, and SetDataMode redraws the whole list. Each bound row shows the word and its
 * translation, slides up the first time a higher position is bound, reports clicks to the
 * listener, and in mode 1 is tinted when it is the selected item.
 */
package com.ixnora.ttsnote.models;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.arlib.floatingsearchview.util.Util;
import com.ixnora.ttsnote.R;
import com.sp.ispeecher.DataStore;
import com.sp.ispeecher.Dictionary.Stardict;
import com.sp.ispeecher.Dictionary.WordsReader;
import com.sp.ispeecher.Static.Word;

public class SearchResultsListAdapter extends RecyclerView.Adapter<SearchResultsListAdapter.ViewHolder> {

    private static final String TAG = "iSpirit";
    public Stardict mStardict;
    private DataStore mDataStore;
    private WordsReader mFavorReader;
    /**
     * Highest position animated so far; starting at -1 lets position 0 animate on its first bind.
     */
    private int mLastAnimatedItemPosition = -1;
    private OnItemClickListener mItemsOnClickListener;
    private Context mContext;
    private String mLastQuery;
    private int mDataMode = 1; // 1:收藏本  2:迷糊查询
    private int mSelectedItem = 0;
    private View mPreHighlight = null;


    public SearchResultsListAdapter(Stardict sd) {

        mStardict = sd;
    }

    /**
     * Only records the selection, and in mode 1 also saves it in the DataStore; rows show the new
     * highlight only when they are next bound.
     */
    public void SetHighlight( int highlight) {
        mSelectedItem =highlight;
        if (mDataMode ==1 && mDataStore !=null)
            mDataStore.setSelItem(highlight);
    }

    public void SetData(Context cc, DataStore ds, Stardict sd, WordsReader wr) {
        mContext = cc;

        mDataStore = ds;
        mStardict = sd;
        mFavorReader = wr;
    }

    public void SetDataMode(int i) {
        mDataMode = i;
        swapData();
    }


    public void SetQuery(String query) {
        mLastQuery = query;

        //只有迷糊查询才会用到
        if (mDataMode == 2) {
            Stardict.GetNearest(query);
        }

    }


    public void swapData() {
        notifyDataSetChanged();
    }

    public void setItemsOnClickListener(OnItemClickListener onClickListener) {
        this.mItemsOnClickListener = onClickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.search_results_list_item, parent, false);
        return new ViewHolder(view);
    }
    //判断哪种模型
   Word GetWord(int position) {
       if (mDataMode ==1)
           return mFavorReader.GetWord(position);
       else if (mDataMode ==2)
           return Stardict.GetWord(position);
       return null;
   }


    /**
     * Returns 0 when both sources are null or the mode is neither 1 nor 2; otherwise it asks the
     * source of the current mode.
     */
    int GetCount() {
        if (mStardict == null && mFavorReader ==null)
            return 0;

        if (mDataMode ==1)
            return mFavorReader.GetCount();
        else if (mDataMode ==2)
            return mStardict.GetCount();
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Word tempword =GetWord(position);
        holder.mColorName.setText(tempword.mWord);
        holder.mColorValue.setText(tempword.mTrans);

        //判断是否是一个上升动画画面
        if (mLastAnimatedItemPosition < position) {
            animateItem(holder.itemView);
            mLastAnimatedItemPosition = position;
        }


        if (mItemsOnClickListener != null) {
            // The word is fetched again on click rather than reusing tempword, so the listener
            // gets whatever the source holds at that index at click time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mItemsOnClickListener.onClick(position, GetWord(position));
                }
            });
        }



        //高亮事例
        if (position ==mSelectedItem && mDataMode ==1) {

            if (mPreHighlight !=null) {
                mPreHighlight.setBackgroundColor(0xffffcc);
            }

            holder.mTextContainer.setBackgroundColor(0x88ffffcc);
            mPreHighlight = holder.mTextContainer;

        } else
            holder.mTextContainer.setBackgroundColor(0xffffcc);
    }


    @Override
    public int getItemCount() {
        return GetCount();
    }


    private void animateItem(View view) {
        // The view's context is cast to Activity, so the list must be hosted in one; the row
        // starts one screen height below and decelerates into place over 700 ms.
        view.setTranslationY(Util.getScreenHeight((Activity) view.getContext()));
        view.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator(3.f))
                .setDuration(700)
                .start();
    }



    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView mColorName;
        public final TextView mColorValue;
        public final View mTextContainer;


        public ViewHolder(View view) {
            super(view);
            mColorName = (TextView) view.findViewById(R.id.mainstring);
            mColorValue = (TextView) view.findViewById(R.id.substring);

            mTextContainer = view.findViewById(R.id.text_container);


        }
    }


    public interface OnItemClickListener {
        void onClick(int position, Word yy);
    }

}
