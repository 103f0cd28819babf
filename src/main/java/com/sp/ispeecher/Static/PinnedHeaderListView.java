package com.sp.ispeecher.Static;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView that draws a header view over its top and updates it as the list scrolls, through an
 * adapter implementing PinnedHeaderAdapter.
 */
public class PinnedHeaderListView extends ListView
{
	public PinnedHeaderListView(Context context)
	{
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/**
	 * Adapter interface.
	 * The Adapter associated with this listView has to
	 * implement the PinnedHeaderAdapter interface.
	 */
	public interface PinnedHeaderAdapter
	{
		/**
		 * Pinned header state: don't show the header.
		 */
		public static final int	PINNED_HEADER_GONE		= 0;
		/**
		 * Pinned header state: show the header at the top of the list.
		 */
		public static final int	PINNED_HEADER_VISIBLE	= 1;
		/**
		 * Pinned header state: show the header. If the header extends beyond
		 * the bottom of the first shown element, push it up and clip.
		 */
		public static final int	PINNED_HEADER_PUSHED_UP	= 2;

		/**
		 * Computes the desired state of the pinned header for the given
		 * position of the first visible list item. Allowed return
		 * values are {@link #PINNED_HEADER_GONE}, {@link #PINNED_HEADER_VISIBLE} or
		 * {@link #PINNED_HEADER_PUSHED_UP}.
		 */
		int getPinnedHeaderState(int position);

		/**
		 * Configures the pinned header view to match the first
		 * visible list item.
		 * alpha value is between 0 and 255; 255 means full color and alpha value is very small means transparent.
		 * @param header
		 *            pinned header view.
		 * @param position
		 *            position of the first visible list item.
		 * @param alpha
		 *            fading of the header view, between 0 and 255.
		 */
		void configurePinnedHeader(View header, int position, int alpha);
	}

	private static final int	MAX_ALPHA	= 255;

	private PinnedHeaderAdapter	mAdapter;
	/* header view kept so ShowHeadView can restore it */
	private View				mHeaderViewBackup;
	/* header or title which follows list scrolling */
	private View				mHeaderView;
	private boolean				mHeaderViewVisible;

	private int					mHeaderViewWidth;

	private int					mHeaderViewHeight;

	/**
	 * Hiding drops only the current reference; the view from setPinnedHeaderView is kept and comes
	 * back when shown again.
	 */
	public void ShowHeadView(boolean bShow)
	{
		if(bShow)
			mHeaderView = mHeaderViewBackup;
		else
			mHeaderView = null;
		requestLayout();
	}
	
	public void setPinnedHeaderView(View view)
	{
		mHeaderView = view;
		mHeaderViewBackup = view;

		// Disable vertical fading when the pinned header is present
		if (mHeaderView != null)
		{
			setFadingEdgeLength(0);
		}
		requestLayout();
	}
	
	@Override
	public void setAdapter(ListAdapter adapter)
	{
		super.setAdapter(adapter);
		// The adapter must implement PinnedHeaderAdapter, or this cast throws ClassCastException.
		mAdapter = (PinnedHeaderAdapter) adapter;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null)
		{
			// The header is not added as a child, so it is measured, laid out and drawn by hand
			// here.
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// While a header is set, the top passed to ListView is lowered by the header height.
		super.onLayout(changed, l, t + (mHeaderView !=  null ? mHeaderViewHeight: 0), r, b);

		if (mHeaderView != null)
		{
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	public void configureHeaderView(int position)
	{
		if (mAdapter == null)
		{
			return;
		}
		
		if(mHeaderView == null)
			return;

		int state = mAdapter.getPinnedHeaderState(position);

		switch (state)
		{
		case PinnedHeaderAdapter.PINNED_HEADER_GONE:
		{
			mHeaderViewVisible = false;
			break;
		}

		case PinnedHeaderAdapter.PINNED_HEADER_VISIBLE:
		{
			mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
			// Re-layout only when the header has moved, avoiding a layout on every scroll.
			if (mHeaderView.getTop() != 0)
			{
				mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			}
			mHeaderViewVisible = true;
			break;
		}

		case PinnedHeaderAdapter.PINNED_HEADER_PUSHED_UP:
		{
			View firstView = getChildAt(0);
			int bottom = firstView.getBottom();
			int itemHeight = firstView.getHeight();
			int headerHeight = mHeaderView.getHeight();
			int y;
			int alpha;
			// Header 40 high and first item bottom at 30: y is -10 and alpha 255*30/40 = 191, so
			// the header slides up 10 and fades. Otherwise it stays at 0 and opaque.
			if (bottom < headerHeight)
			{
				y = (bottom - headerHeight);
				alpha = MAX_ALPHA * (headerHeight + y) / headerHeight;
			}
			else
			{
				y = 0;
				alpha = MAX_ALPHA;
			}
			mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
			if (mHeaderView.getTop() != y)
			{
				mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
			}
			mHeaderViewVisible = true;
			break;
		}
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);
		// Drawn after the list items so it covers them.
		if (mHeaderViewVisible)
		{
			if(null != mHeaderView)
				drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
