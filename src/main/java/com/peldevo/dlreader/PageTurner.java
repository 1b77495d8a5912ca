package com.peldevo.dlreader;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.jalnolix.mondo.R;
import com.peldevo.dlreader.jni.RMBook;
import com.peldevo.dlreader.jni.RMLog;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class PageTurner extends ViewGroup implements PageViewEventListener {
	private static final String TAG = "DLReader [PageTurner]";
	private static final boolean USE_CACHE = false;

	private static final int PAGE_TURN_DELAY = 1000;

	static class ItemInfo {
		String location;
		Object object;
		boolean scrolling;
		int scrollOffset = 0;
	}

	private PageTurnerAdapter mPageTurnerAdapter;
	private RMBookAdapter mBookAdapter;
	private Point mDisplaySize;
	private String mCurLoc;
	private String mRestoredCurItem = null;
	private Parcelable mRestoredAdapterState = null;
	private ClassLoader mRestoredClassLoader = null;
	private ReadActivity.NavigationBar mNavigationBar = null;
	private static boolean mIsTurning = false;
	String mLastPopulateLoc = null;
	String mLastReleaseLoc = null;

	private boolean mInLayout;

	private OnPageChangeListener mOnPageChangeListener;

	private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();

	private int mCurScrollOffset = 0;

	private int mChildWidthMeasureSpec;
	private int mChildHeightMeasureSpec;

	private int mGutterWidth;

	/**
	 * Touch slop (in pixels) before we initiate the page turn
	 */
	private int mTouchSlop;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mMinimumVelocity;
	private int mMaximumVelocity;

	private float mLastMotionX;
	private float mLastMotionY;
	private float mInitialMotionX;

	private static final int INVALID_POINTER = -1;

	private int mActivePointerId = INVALID_POINTER;

	private boolean mScrolling;

	private boolean mIsBeingDragged;
	private boolean mIsUnableToDrag;
	private boolean mTurningEnabled = true;

	private boolean mScrollingCacheEnabled;

	/**
	 * Whether the left / right edge of the current page is visible
	 */
	private boolean mPageLeftEdgeVisible = false;
	private boolean mPageRightEdgeVisible = false;

	/**
	 * Constants defining screen dimensions
	 */
	private final int SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
	private final int SCREEN_HEIGHT = getResources().getDisplayMetrics().heightPixels;
	
	/**
	 * Size of relative tap zones for turning pages 
	 */
	private final int REL_PAGE_TAP_ZONE_WIDTH = SCREEN_WIDTH / 4;
	private final int REL_PAGE_TAP_ZONE_HEIGHT = (int)(SCREEN_HEIGHT / 5);

	/**
	 * Interface definition for a callback to be invoked when the page relative
	 * to the pager has changed.
	 */
	public interface OnPageChangeListener {

		/**
		 * This method will be invoked when the current page is scrolled, either
		 * as part of a programmatically initiated smooth scroll or a user
		 * initiated touch scroll.
		 * 
		 * @param location
		 *            Page position derived from the current scroll offset
		 * @param positionOffset
		 *            Value from [0, 1) indicating the offset from the page at
		 *            position.
		 * @param positionOffsetPixels
		 *            Value in pixels indicating the offset from position.
		 */
		public void onPageScrolled(int location, float positionOffset, int positionOffsetPixels);

		/**
		 * This method will be invoked when a new page becomes selected.
		 * Animation is not necessarily complete.
		 * 
		 * @param location
		 *            Location of the selected page
		 */
		public void onPageSelected(String location);

		/**
		 * Called when the scroll state changes. Useful for discovering when the
		 * user begins dragging, when the pager is automatically settling to the
		 * current page, or when it is fully stopped/idle.
		 * 
		 * @param state
		 *            The new scroll state.
		 * @see PageTurner#SCROLL_STATE_IDLE
		 * @see PageTurner#SCROLL_STATE_DRAGGING
		 * @see PageTurner#SCROLL_STATE_SETTLING
		 */
		public void onPageScrollStateChanged(int state);
	}

	/**
	 * Indicates that the pager is in an idle, settled state. The current page
	 * is fully in view and no animation is in progress.
	 */
	public static final int SCROLL_STATE_IDLE = 0;

	/**
	 * Indicates that the pager is currently being dragged by the user.
	 */
	public static final int SCROLL_STATE_DRAGGING = 1;

	/**
	 * Indicates that the pager is in the process of settling to a final
	 * position.
	 */
	public static final int SCROLL_STATE_SETTLING = 2;

	private int mScrollState = SCROLL_STATE_IDLE;

	public PageTurner(Context context) {
		super(context);
		initPageTurner();
	}

	public PageTurner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPageTurner();
	}
	
	@Override
	public void onPageLeftEdgeVisible(boolean visible) {
		mPageLeftEdgeVisible = visible;
	}
	
	@Override
	public void onPageRightEdgeVisible(boolean visible) {
		mPageRightEdgeVisible = visible;
	}
	
	@Override
	public void onPageTopEdgeVisible(boolean visible) {
		
	}
	
	@Override
	public void onPageBottomEdgeVisible(boolean visible) {
		
	}

	@Override
	public void onScaleChanged(float scale) {
		refreshViewZoomFactor(scale);
	}

	@Override
	public void onPanChanged(float panX, float panY) {
		refreshViews();
	}

	@Override
	public boolean onUnhandledSingleTap(MotionEvent e) {
		Log.d(TAG, "bookadapter page " + this.mBookAdapter.getCurrentPageNumber() + " vs PV-STORED " + this.getCurrentView().m_pageStartPos + ", vs bookadatper-startpos "
				+ this.mBookAdapter.getStartPosOfCurrentScreen());
		int xPos = (int)e.getX();
		int yPos = (int)e.getY();

		//
		// Evaluate the tap position. Zones:
		// + Top of page -> toggleNavigationBar()
		// + Most left -> flip left, most right -> flip right
		// + Anything else -> toggleNavigationBar()
		//
		String item;
		// The top band is checked first, so taps in the top corners toggle the navigation bar
		// instead of turning a page. On a 1080 x 1920 screen the band is 384 px tall and each side
		// zone is 270 px wide.
		if (yPos < REL_PAGE_TAP_ZONE_HEIGHT) {
			toggleNavigationBar();
		} else if (xPos < REL_PAGE_TAP_ZONE_WIDTH) {
			Log.d(TAG, "flip left touch detected");
			item = turnPageToLeft();
			setCurrentPageInternal(item, true, true);
			dismissNavigationBar();
		} else if (SCREEN_WIDTH - xPos < REL_PAGE_TAP_ZONE_WIDTH) {
			Log.d(TAG, "flip right touch detected");
			item = turnPageToRight();
			setCurrentPageInternal(item, true, true);
			dismissNavigationBar();
		} else
			toggleNavigationBar();
		return true;
	}

	public boolean isTurning() {
		return mIsTurning;
	}

	void initPageTurner() {
		// A ViewGroup skips drawing by default. Drawing must stay on so that computeScroll() keeps
		// driving the scroller.
		setWillNotDraw(false);

		mScroller = new Scroller(getContext());
		final ViewConfiguration configuration = ViewConfiguration.get(getContext());
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);

		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * SDK_INT is read by reflection. If that fails, the version falls back to CUPCAKE, so the
	 * method then returns false.
	 */
	public static boolean needsHoneycombFix() {
		int ver = Build.VERSION_CODES.CUPCAKE;
		try {
			Field verField = Class.forName("android.os.Build$VERSION").getField("SDK_INT");
			ver = verField.getInt(verField);
		} catch (Exception e) {
		}

		return (ver >= Build.VERSION_CODES.HONEYCOMB) && (ver < Build.VERSION_CODES.HONEYCOMB_MR2);
	}

	public void setDisplay(Display display) {
		@SuppressWarnings("deprecation")
		int width = display.getWidth();
		@SuppressWarnings("deprecation")
		int height = display.getHeight();
		// On the affected versions, the viewport height is reduced by MAGIC_HEIGHT_FIX pixels.
		if (needsHoneycombFix())
			height -= MAGIC_HEIGHT_FIX;
		mBookAdapter.setViewport(width, height);
		mDisplaySize = new Point(width, height);
	}

	public Point getDisplaySize() {
		// A copy is returned, so callers cannot change the stored size.
		return new Point(mDisplaySize);
	}

	public static final int MAGIC_HEIGHT_FIX = 48;

	/**
	 * Listeners are told only about real state changes. Repeating the same state is ignored.
	 */
	private void setScrollState(int newState) {
		if (mScrollState == newState) {
			return;
		}

		mScrollState = newState;
		if (mOnPageChangeListener != null) {
			mOnPageChangeListener.onPageScrollStateChanged(newState);
		}
	}

	/**
	 * Set a PageTurnerAdapter that will supply views for this pager as needed.
	 * 
	 * @param adapter
	 *            Adapter to use
	 */
	public void setPTAdapter(PageTurnerAdapter adapter) {
		mPageTurnerAdapter = adapter;
		// Both adapters are needed here, by the pending restore of the saved page and by a fresh
		// start, which asks the book adapter for its first location.
		if (mPageTurnerAdapter != null && mBookAdapter != null) {
			// If the state was restored but not attached until this point,
			// then actually restore the state and clear the saved values.
			if (mRestoredCurItem != null) {
				mPageTurnerAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
				setCurrentPage(mRestoredCurItem);
				mRestoredCurItem = null;
				mRestoredAdapterState = null;
				mRestoredClassLoader = null;
			} else {
				// XXX: IMPORTANT! -- this is where we start out displaying the
				// first page!
				mCurLoc = mBookAdapter.getBeginningLocation();
			}
		}
	}

	/**
	 * @return The currently registered adapter for this pager or null.
	 */
	public PageTurnerAdapter getPTAdapter() {
		return mPageTurnerAdapter;
	}

	public void setBookAdapter(RMBookAdapter adapter) {
		mBookAdapter = adapter;
		if (mPageTurnerAdapter != null && mBookAdapter != null) {
			// If the state was restored but not attached until this point,
			// then actually restore the state and clear the saved values.
			if (mRestoredCurItem != null) {
				mPageTurnerAdapter.restoreState(mRestoredAdapterState, mRestoredClassLoader);
				setCurrentPage(mRestoredCurItem);
				mRestoredCurItem = null;
				mRestoredAdapterState = null;
				mRestoredClassLoader = null;
			} else {
				// XXX: IMPORTANT! -- this is where we start out displaying the
				// first page!
				mCurLoc = mBookAdapter.getBeginningLocation();
			}
		}
	}

	/**
	 * @return The currently registered adapter for this pager or null.
	 */
	public RMBookAdapter getBookAdapter() {
		return mBookAdapter;
	}

	/**
	 * Set the gutter width between adjacent views
	 * 
	 * @param w
	 *            True width for page gutter (in pixels)
	 */
	public void setSpacing(int w) {
		// Negative widths are clamped to 0.
		if (w > 0)
			mGutterWidth = w;
		else
			mGutterWidth = 0;
	}

	public void changeFontSize(double size) {
		// All page views are dropped before the adapter changes. The next populate then starts
		// with an empty list.
		removeAllItems();
		mBookAdapter.setFontSize(size);
	}

	public void changePagingMode(RMBook.PagingMode pageMode) {
		removeAllItems();
		mBookAdapter.setPageMode(pageMode);
		// The viewport is given again after the paging mode changes, using the size stored by
		// setDisplay(). That means setDisplay() must have been called first.
		mBookAdapter.setViewport(mDisplaySize.x, mDisplaySize.y);
	}

	/**
	 * Set the currently selected page.
	 * 
	 * @param loc
	 *            Location of page to become current
	 */
	public void setCurrentPage(String loc) {
		setCurrentPageInternal(loc, false, false);
	}

	/**
	 * With always set, the pages are rebuilt even when loc is already current. singlePageMove
	 * flags every page as scrolling, so that completeScroll() populates again once the animation
	 * ends.
	 */
	void setCurrentPageInternal(String loc, boolean singlePageMove, boolean always) {
		if (loc == null) {
			return;
		}

		if (mPageTurnerAdapter == null) {
			setScrollingCacheEnabled(false);
		} else {
			if (!always && mCurLoc != null && mCurLoc.contentEquals(loc) && mItems.size() != 0) {
				setScrollingCacheEnabled(false);
				return;
			}

			if (singlePageMove) {
				for (int i = 0; i < mItems.size(); i++) {
					mItems.get(i).scrolling = true;
				}
			}
			// This must be worked out before mCurLoc is overwritten, or a page change would never
			// be reported.
			final boolean dispatchSelected = mCurLoc != null && !mCurLoc.contentEquals(loc);

			mBookAdapter.jumpToLocation(loc);
			mCurLoc = loc;

			populate();

			if (singlePageMove) {
				smoothScrollTo(mCurScrollOffset, 0);
				if (dispatchSelected && mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageSelected(loc);
				}
				return;
			} else {
				if (dispatchSelected && mOnPageChangeListener != null) {
					mOnPageChangeListener.onPageSelected(loc);
				}
			}

			// Without an animation, any running scroll is ended and the view jumps straight to the
			// current page's offset.
			completeScroll();
			scrollTo(mCurScrollOffset, 0);
		}
	}

	/**
	 * Returns the scroll offset of the last page whose location is at or before loc; a loc before
	 * the first page gives the first page's offset, and a loc past all pages gives the last page's
	 * offset. mItems must not be empty, because get(0) throws on an empty list.
	 */
	int findScrollOffsetForItem(String loc) {
		int lastScroll = 0;
		ItemInfo previousItem, item;
		item = mItems.get(0);
		if (item != null) {
			if (mBookAdapter.compareLocations(loc, item.location) >= 0) {
				for (int i = 1; i < mItems.size(); i++) {
					previousItem = item;
					item = mItems.get(i);
					if (mBookAdapter.compareLocations(loc, item.location) < 0 && mBookAdapter.compareLocations(loc, previousItem.location) >= 0) {
						lastScroll = previousItem.scrollOffset;
						break;
					}
					lastScroll = item.scrollOffset;
				}
			} else {
				lastScroll = item.scrollOffset;
			}
		}
		return lastScroll;
	}

	/**
	 * Set a listener that will be invoked whenever the page changes or is
	 * incrementally scrolled.
	 * 
	 * @param listener
	 *            Listener to set
	 */
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mOnPageChangeListener = listener;
	}

	void smoothScrollTo(int x, int y) {
		if (getChildCount() == 0) {
			// Nothing to do.
			setScrollingCacheEnabled(false);
			return;
		}
		int sx = getScrollX();
		int sy = getScrollY();
		int dx = x - sx;
		int dy = y - sy;
		// When there is no distance left to move, the scroll is simply ended. This still lets
		// completeScroll() repopulate flagged pages.
		if (dx == 0 && dy == 0) {
			completeScroll();
			return;
		}

		setScrollingCacheEnabled(true);
		mScrolling = true;
		setScrollState(SCROLL_STATE_SETTLING);

		// The animation always lasts PAGE_TURN_DELAY milliseconds, whatever the distance.
		mScroller.startScroll(sx, sy, dx, dy, PAGE_TURN_DELAY);

		invalidate();
	}

	/**
	 * A negative index appends the page one step past the last page. Any other index inserts it
	 * there and re-spaces every page at or before index, working backwards from the page that
	 * follows it. So index must name an existing page; the page after it must still exist once the
	 * new one is in.
	 */
	void addNewItem(String location, int index) {
		Log.d(TAG, "addNewItem() for index " + index);
		ItemInfo ii = new ItemInfo();
		ii.location = location;
		ii.object = mPageTurnerAdapter.instantiateCurrentItem(this);
		Log.d(TAG, "addNewItem() - current item for index " + index + " instantiated");
		((ReadActivity.PageView)ii.object).setPageViewEventListener(this);

		int scrollDirection = mBookAdapter.isRightToLeft() ? -1 : 1;
		// One page step is the screen width plus the gutter, and the sign follows the reading
		// direction. For example, a 1080 px screen with a 20 px gutter gives steps of 1100, so
		// left-to-right pages sit at 0, 1100, 2200 and right-to-left pages at 0, -1100, -2200.
		int offset = SCREEN_WIDTH + mGutterWidth;
		if (index < 0) {
			if (mItems.size() > 0) {
				int precedingOffset = mItems.get(mItems.size() - 1).scrollOffset;
				ii.scrollOffset = precedingOffset + offset * scrollDirection;
			} else {
				ii.scrollOffset = 0;
			}
			mItems.add(ii);
			addView((View)ii.object);
		} else {
			mItems.add(index, ii);
			addView((View)ii.object, index);

			int followingOffset = mItems.get(index + 1).scrollOffset;
			int i = index;
			// Offsets are rebuilt from right to left so each page sits exactly one step before its
			// neighbour. Inserting at 0 in front of a page at offset 0 moves the new page to -1100
			// in the example above.
			while (i >= 0) {
				ItemInfo item = mItems.get(i);
				item.scrollOffset = followingOffset - offset * scrollDirection;
				followingOffset = item.scrollOffset;
				i--;
			}
		}
	}

	void removeAllItems() {
		ItemInfo ii;
		while (mItems.size() > 0) {
			ii = mItems.get(0);
			removeItem(0, ii.location, (View)ii.object);
		}
	}

	void removeItem(int index, String location, View obj) {
		mItems.remove(index);
		mPageTurnerAdapter.destroyItem(this, location, obj);
		removeView(obj);
	}

	public void clearLastPopulateLocation() {
		mLastPopulateLoc = null;
	}

	/**
	 * Keeps at most three page views, for the previous, current and next screens, and drops any
	 * view outside that range. The adapter's position is moved around while this works, then it is
	 * always put back on mCurLoc at the end.
	 */
	void populate() {
		if (mPageTurnerAdapter == null)
			return;
		if (mCurLoc == mLastPopulateLoc)
			return;

		// Views can't be created before we are attached to a window.
		if (getWindowToken() == null) {
			return;
		}

		Log.d(TAG, "populate() - check start/end loc");
		// Determine the range of pages to keep: previous, current and next
		String startLoc;
		// Steps the adapter back to read the start of the previous screen, then forward again. The
		// current position is therefore unchanged before the same is done for the next screen.
		if (mBookAdapter.earlierPagesAvailable()) {
			mBookAdapter.moveToPreviousLocation();
			startLoc = mBookAdapter.getStartOfCurrentScreen();
			mBookAdapter.moveToNextLocation();
		} else
			startLoc = mBookAdapter.getStartOfCurrentScreen();
		String endLoc;
		if (mBookAdapter.laterPagesAvailable()) {
			mBookAdapter.moveToNextLocation();
			endLoc = mBookAdapter.getStartOfCurrentScreen();
			mBookAdapter.moveToPreviousLocation();
		} else
			endLoc = mBookAdapter.getStartOfCurrentScreen();
		Log.d(TAG, "populate() - got start/end loc");

		// Fix up mCurLoc to match reality
		final String newCurItem = mBookAdapter.getStartOfCurrentScreen();
		if (!newCurItem.contentEquals(mCurLoc)) {
			mCurLoc = newCurItem;
		}

		// Remove views outside the start/end range
		for (int i = 0; i < mItems.size(); i++) {
			ItemInfo ii = mItems.get(i);
			if (mBookAdapter.compareLocations(ii.location, startLoc) < 0 || mBookAdapter.compareLocations(ii.location, endLoc) > 0) {
				removeItem(i, ii.location, (View)ii.object);
				// The list shifted left after the removal, so the same index has to be looked at
				// again.
				i--;
			}
		}

		// If there are no items created yet, go from start to end and add
		// everything
		if (mItems.size() == 0) {
			Log.d(TAG, "populate() - no pages - make all new");
			mBookAdapter.jumpToLocation(startLoc);
			addNewItem(startLoc, -1);
			while (mBookAdapter.compareLocations(startLoc, endLoc) != 0) {
				mBookAdapter.moveToNextLocation();
				startLoc = mBookAdapter.getStartOfCurrentScreen();
				addNewItem(startLoc, -1);
			}
		} else {
			// Add new views from the left up to the first current view
			ItemInfo firstItem = mItems.get(0);

			// Add new views from the right back to the last current view
			ItemInfo lastItem = mItems.get(mItems.size() - 1);

			// Missing earlier pages are inserted at increasing indexes in front of the first kept
			// page. This keeps mItems in book order.
			int i = 0;
			int lastItemPos = mItems.size();
			mBookAdapter.jumpToLocation(startLoc);
			while (mBookAdapter.compareLocations(startLoc, firstItem.location) < 0) {
				addNewItem(startLoc, i);
				i++;
				mBookAdapter.moveToNextLocation();
				startLoc = mBookAdapter.getStartOfCurrentScreen();
			}

			mBookAdapter.jumpToLocation(endLoc);
			// Missing later pages are found by walking backwards from endLoc. The first one is
			// appended and each earlier one is inserted at lastItemPos, in front of the one added
			// before it.
			while (mBookAdapter.compareLocations(lastItem.location, endLoc) < 0) {
				if (mItems.size() > lastItemPos)
					addNewItem(endLoc, lastItemPos);
				else
					addNewItem(endLoc, -1);
				mBookAdapter.moveToPreviousLocation();
				endLoc = mBookAdapter.getStartOfCurrentScreen();
			}
		}

		// Return to the current page and fix up the final mCurScrollOffset
		mBookAdapter.jumpToLocation(mCurLoc);
		mCurScrollOffset = findScrollOffsetForItem(mCurLoc);
		// Recording the location lets the next call return at once unless the current location has
		// changed or clearLastPopulateLocation() was called.
		mLastPopulateLoc = mCurLoc;
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);
		ss.location = mCurLoc;
		ss.adapterState = mPageTurnerAdapter.saveState();
		return ss;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState ss = (SavedState)state;
		super.onRestoreInstanceState(ss.getSuperState());

		if (mPageTurnerAdapter != null) {
			mPageTurnerAdapter.restoreState(ss.adapterState, ss.loader);
			setCurrentPage(ss.location);
		} else {
			mRestoredCurItem = ss.location;
			mRestoredAdapterState = ss.adapterState;
			mRestoredClassLoader = ss.loader;
		}
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// While laying out, the child is added without asking for a new layout and is measured
		// right away with the last child specs.
		if (mInLayout) {
			addViewInLayout(child, index, params);
			child.measure(mChildWidthMeasureSpec, mChildHeightMeasureSpec);
		} else {
			super.addView(child, index, params);
		}
	}

	ItemInfo infoForChild(View child) {
		ItemInfo info;
		for (int i = 0; i < mItems.size(); i++) {
			info = mItems.get(i);
			if (mPageTurnerAdapter.isViewFromObject(child, info.object)) {
				return info;
			}
		}
		return null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (mPageTurnerAdapter != null) {
			populate();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

		mChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		mChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);

		final int size = getChildCount();
		for (int i = 0; i < size; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				child.measure(mChildWidthMeasureSpec, mChildHeightMeasureSpec);
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// After a size change, the scroll position is anchored again to the current page's offset.
		final int scrollPos = mCurScrollOffset;
		if (scrollPos != getScrollX()) {
			completeScroll();
			scrollTo(scrollPos, getScrollY());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		int loff, childLeft, childTop;

		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				ItemInfo ii;
				if ((ii = infoForChild(child)) != null) {
					// Each page is placed at its own scroll offset, so scrolling the group to
					// mCurScrollOffset brings the current page into view. Children with no
					// matching ItemInfo are not laid out.
					loff = ii.scrollOffset;
					childLeft = loff + getPaddingLeft();
					childTop = getPaddingTop();
					child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
				}
			}
		}
	}

	/**
	 * Advances a running scroller animation, and completes the scroll once it
	 * has finished.
	 */
	@Override
	public void computeScroll() {
		if (!mScroller.isFinished() && mScroller.computeScrollOffset()) {
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();

			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}

			if (mOnPageChangeListener != null) {
				final int width = getWidth();
				// Java integer division truncates toward zero. At a width of 1080, x = 2300 gives
				// position 2 and 140 px (about 0.13), while x = -1200 gives position -1 and -120
				// px.
				final int position = x / width;
				final int offsetPixels = x % width;
				final float offset = (float)offsetPixels / width;

				mOnPageChangeListener.onPageScrolled(position, offset, offsetPixels);
			}

			// Keep on drawing until the animation has finished.
			invalidate();
			return;
		}

		// Done with scroll, clean up state.
		completeScroll();
	}

	/**
	 * The pages are rebuilt when a scroller animation was running or when any page was flagged as
	 * scrolling by a single page move. Both flags are cleared either way.
	 */
	private void completeScroll() {
		boolean needPopulate = mScrolling;
		if (needPopulate) {
			// Done with scroll, no longer want to cache view drawing.
			setScrollingCacheEnabled(false);
			// The animation is stopped and its current position is applied, so the view rests
			// where the scroller was instead of mid-frame.
			mScroller.abortAnimation();
			int oldX = getScrollX();
			int oldY = getScrollY();
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			if (oldX != x || oldY != y) {
				scrollTo(x, y);
			}
			setScrollState(SCROLL_STATE_IDLE);
		}
		mScrolling = false;

		ItemInfo ii;
		for (int i = 0; i < mItems.size(); i++) {
			ii = mItems.get(i);
			if (ii.scrolling) {
				needPopulate = true;
				ii.scrolling = false;
			}
		}
		if (needPopulate)
			populate();
	}

	/**
	 * In a right-to-left book the page on the left is the next one. The page view matching the new
	 * location, if one exists, is told which way the turn went and is redrawn.
	 */
	private String turnPageToLeft() {
		Log.d(TAG, "turnPageLeft() - curloc " + mCurLoc);
		mBookAdapter.jumpToLocation(mCurLoc);
		if (mBookAdapter.isRightToLeft())
			mBookAdapter.moveToNextLocation();
		else
			mBookAdapter.moveToPreviousLocation();

		mNavigationBar.updateCurrentPosition();

		ReadActivity.PageView pv;
		for (int i = 0; i < mItems.size(); i++) {
			if (mBookAdapter.compareLocations(mItems.get(i).location, mBookAdapter.getCurrentLocation()) == 0) {
				pv = (ReadActivity.PageView)mItems.get(i).object;
				pv.notifyLeftPage();
				pv.invalidateWithRedraw();
				break;
			}
		}
		return mBookAdapter.getStartOfCurrentScreen();
	}

	/**
	 * This mirrors turnPageToLeft(): in a right-to-left book the page on the right is the previous
	 * one.
	 */
	private String turnPageToRight() {
		Log.d(TAG, "turnPageRight() - curloc " + mCurLoc);
		mBookAdapter.jumpToLocation(mCurLoc);
		if (mBookAdapter.isRightToLeft())
			mBookAdapter.moveToPreviousLocation();
		else
			mBookAdapter.moveToNextLocation();

		mNavigationBar.updateCurrentPosition();

		ReadActivity.PageView pv;
		for (int i = 0; i < mItems.size(); i++) {
			if (mBookAdapter.compareLocations(mItems.get(i).location, mBookAdapter.getCurrentLocation()) == 0) {
				pv = (ReadActivity.PageView)mItems.get(i).object;
				pv.notifyRightPage();
				pv.invalidateWithRedraw();
				break;
			}
		}
		return mBookAdapter.getStartOfCurrentScreen();
	}

	public void disablePageTurning() {
		mTurningEnabled = false;
	}

	public void enablePageTurning() {
		mTurningEnabled = true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();

		// Always take care of the touch gesture being complete.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			// Release the drag.
			mIsBeingDragged = false;
			mIsUnableToDrag = false;
			mActivePointerId = INVALID_POINTER;
			return false;
		}

		// Shorter route if we're already scrolling
		if (action != MotionEvent.ACTION_DOWN) {
			if (mIsBeingDragged) {
				return true;
			}
			if (mIsUnableToDrag) {
				return false;
			}
		}

		switch (action) {
			case MotionEvent.ACTION_MOVE:
				/*
				 * mIsBeingDragged == false, otherwise the shortcut would have caught it. Check whether the user has moved far enough from his original down touch. Locally do absolute value. mLastMotionX is set to the x
				 * value of the down event.
				 */
				final int activePointerId = mActivePointerId;
				if (activePointerId == INVALID_POINTER) {
					// If we don't have a valid id, the touch down wasn't on
					// content.
					break;
				}

				final int pointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
				if (pointerIndex == INVALID_POINTER) {
					break;
				}
				final float x = MotionEventCompat.getX(ev, pointerIndex);
				final float dx = mLastMotionX - x;
				final float xDiff = Math.abs(dx);
				final float y = MotionEventCompat.getY(ev, pointerIndex);
				final float yDiff = Math.abs(mLastMotionY - y);
				RMLog.v(TAG, "Moved x to " + x + "," + y + " diff=" + xDiff + "," + yDiff);
				// A horizontal drag starts only when it passes the slop, beats the vertical
				// movement and turning is enabled.
				if (xDiff > mTouchSlop && xDiff > yDiff && mTurningEnabled) {
					// Only start a page turn if the page edge in the drag
					// direction is visible
					if (((mPageLeftEdgeVisible && dx < 0) ||
							(mPageRightEdgeVisible && dx > 0))) {
						try {
							getCurrentView().finishPanZoom();
						} catch (Exception e) {
							Log.d(TAG, "could not get current view and finish pan/zoom", e);
						}
						mIsBeingDragged = true;
						setScrollState(SCROLL_STATE_DRAGGING);
						mLastMotionX = x;
						setScrollingCacheEnabled(true);
					}
				} else if (yDiff > mTouchSlop) {
					// The finger has moved enough in the vertical
					// direction to be counted as a drag... abort
					// any attempt to drag horizontally, to work correctly
					// with children that have scrolling containers.
					mIsUnableToDrag = true;
				}
				break;

			case MotionEvent.ACTION_DOWN: {
				/*
				 * Remember location of down touch. ACTION_DOWN always refers to pointer index 0.
				 */
				mLastMotionX = mInitialMotionX = ev.getX();
				mLastMotionY = ev.getY();
				mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
				// Finish any running scroll animation.
				completeScroll();

				mIsBeingDragged = false;
				mIsUnableToDrag = false;
				break;
			}
		}

		return mIsBeingDragged;
	}

	/**
	 * Returns null when no page view matches the current location, for example before the first
	 * populate.
	 */
	public ReadActivity.PageView getCurrentView() {
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			if (mBookAdapter.compareLocations(mItems.get(i).location, mCurLoc) == 0) {
				return (ReadActivity.PageView)mItems.get(i).object;
			}
		}
		return null;
	}

	public void disableCurrentViewHighlight() {
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			if (mBookAdapter.compareLocations(mItems.get(i).location, mCurLoc) == 0) {
				((ReadActivity.PageView)mItems.get(i).object).disableHighlightedLink();
				invalidate();
				break;
			}
		}
	}

	public void refreshViewZoomFactor(float factor) {
		int size = mItems.size();
		ReadActivity.PageView pv;
		for (int i = 0; i < size; i++) {
			pv = (ReadActivity.PageView)mItems.get(i).object;
			pv.notifyZoomChanged(factor);
			pv.invalidateWithRedraw();
		}
	}

	public void refreshViews() {
		int size = mItems.size();
		for (int i = 0; i < size; i++) {
			((ReadActivity.PageView)mItems.get(i).object).invalidateWithRedraw();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();

		// A down touch on a screen edge is not taken here, so that it can reach a child view.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
			// Don't handle edge touches immediately -- they may actually belong
			// to one of our
			// descendants.
			return false;
		}
		if (mPageTurnerAdapter == null) {
			// can't do anything without an adapter
			return false;
		}

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);

		try {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					// Remember where the motion event started
					completeScroll();

					mInitialMotionX = mLastMotionX = ev.getX();
					mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
					break;

				case MotionEvent.ACTION_MOVE:
					if (mActivePointerId != INVALID_POINTER) {
						// Scroll to follow the motion event
						if (!mIsBeingDragged) {
							final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
							final float x = MotionEventCompat.getX(ev, pointerIndex);
							final float xDiff = Math.abs(x - mLastMotionX);
							final float y = MotionEventCompat.getY(ev, pointerIndex);
							final float yDiff = Math.abs(y - mLastMotionY);
							if (xDiff > mTouchSlop && xDiff > yDiff) {
								mIsBeingDragged = true;
								mLastMotionX = x;
								setScrollState(SCROLL_STATE_DRAGGING);
								setScrollingCacheEnabled(true);
							}
						}
						if (mIsBeingDragged) {
							final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
							final float x = MotionEventCompat.getX(ev, activePointerIndex);
							final float deltaX = mLastMotionX - x;
							mLastMotionX = x;

							float scrollX = getScrollX() + deltaX;

							final int width = getWidth();

							// Keep the fractional part for the next move
							mLastMotionX += scrollX - (int)scrollX;

							scrollTo((int)scrollX, getScrollY());

							if (mOnPageChangeListener != null) {
								final int position = (int)scrollX / width;
								final int positionOffsetPixels = (int)scrollX % width;
								final float positionOffset = (float)positionOffsetPixels / width;

								mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
							}

						}
					}
					break;

				case MotionEvent.ACTION_UP:
					if (mIsBeingDragged) {
						final VelocityTracker velocityTracker = mVelocityTracker;
						velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
						if (mActivePointerId != INVALID_POINTER) {
							int initialVelocity = (int)VelocityTrackerCompat.getXVelocity(velocityTracker, mActivePointerId);
							// A release counts as a page turn when the finger was fast enough or
							// moved at least a third of the width. On a 1080 px wide view that is
							// 360 px.
							final boolean isFling = (Math.abs(initialVelocity) > mMinimumVelocity) || Math.abs(mInitialMotionX - mLastMotionX) >= getWidth() / 3;

							if (isFling) {
								final String item;
								// A finger that moved right reveals the page on the left. Anything
								// short of a turn snaps back to the current page.
								if (mLastMotionX > mInitialMotionX) {
									item = turnPageToLeft();
									setCurrentPageInternal(item, true, true);
								} else {
									item = turnPageToRight();
									setCurrentPageInternal(item, true, true);
								}
							} else {
								setCurrentPageInternal(mCurLoc, false, true);
							}

							mActivePointerId = INVALID_POINTER;
							endDrag();
						} else {
							setCurrentPageInternal(mCurLoc, false, true);
							endDrag();
						}
					}
					break;

				case MotionEvent.ACTION_CANCEL:
					if (mIsBeingDragged) {
						setCurrentPageInternal(mCurLoc, false, true);
						mActivePointerId = INVALID_POINTER;
						endDrag();
					}
					break;
			}
		} catch (Exception e) {
			RMLog.i(TAG, "Exception caught in touch event: " + e.toString());
		}
		return true;
	}

	/**
	 * The velocity tracker is recycled and cleared, so the next touch obtains a fresh one.
	 */
	private void endDrag() {
		mIsBeingDragged = false;
		mIsUnableToDrag = false;

		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}

		dismissNavigationBar();
	}

	private void setScrollingCacheEnabled(boolean enabled) {
		if (mScrollingCacheEnabled != enabled) {
			mScrollingCacheEnabled = enabled;
		}
	}

	public void setNavigationBar(ReadActivity.NavigationBar navBar) {
		mNavigationBar = navBar;
		mNavigating = false;
	}

	private boolean mNavigating;

	/**
	 * The parent must be a FrameLayout holding pageNumView. The page number slides back down and
	 * is brought to the front so it is not covered.
	 */
	public void dismissNavigationBar() {
		dissmisActionBar();
		if (mNavigationBar != null && mNavigating) {
			((FrameLayout)getParent()).removeView(mNavigationBar);
			mNavigating = false;
			TextView tv = (TextView)(((FrameLayout)getParent()).findViewById(R.id.pageNumView));
			tv.animate().translationY(0);
			tv.bringToFront();
		}
	}

	public void showNavigationBar() {
		showActionBar();
		// The bar's position is updated before it is shown, and it fades in from fully
		// transparent.
		if (mNavigationBar != null && !mNavigating) {
			mNavigationBar.updateCurrentPosition();
			mNavigationBar.setAlpha(0);
			((FrameLayout)getParent()).addView(mNavigationBar);
			mNavigationBar.animate().alpha(1);
			mNavigating = true;
			TextView tv = (TextView)(((FrameLayout)getParent()).findViewById(R.id.pageNumView));
			tv.animate().setDuration(200);
			tv.animate().translationY(-1 * getResources().getDimension(R.dimen.ebook_move_pagenumview_on_slider));
			tv.bringToFront();
		}
	}

	public void toggleNavigationBar() {
		if (mNavigating)
			dismissNavigationBar();
		else
			showNavigationBar();
	}
	
	public void dissmisActionBar(){
		// The context must be a ReadActivity; any other context makes the cast throw.
		ReadActivity activity = (ReadActivity)this.getContext();
		if(activity!=null){
			activity.dismissSelectFontSettings();
			activity.dismissToc();
			activity.getActionBar().hide();
		}
	}
	
	public void showActionBar(){
		ReadActivity activity = (ReadActivity)this.getContext();
		if(activity!=null){
			activity.getActionBar().show();
		}		
	}

	public static class SavedState extends BaseSavedState {
		String location;
		Parcelable adapterState;
		ClassLoader loader;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeString(location);
			out.writeParcelable(adapterState, flags);
		}

		@Override
		public String toString() {
			return "FragmentPager.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " position=" + location + "}";
		}

		public static final Parcelable.Creator<SavedState> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel in, ClassLoader loader) {
				return new SavedState(in, loader);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		});

		/**
		 * With no loader given, the class's own loader is used. The fields are read in the same
		 * order writeToParcel() writes them.
		 */
		SavedState(Parcel in, ClassLoader loader) {
			super(in);
			if (loader == null) {
				loader = getClass().getClassLoader();
			}
			location = in.readString();
			adapterState = in.readParcelable(loader);
			this.loader = loader;
		}
	}

	public void dumpPositionsToLog() {
		RMLog.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		RMLog.i(TAG, "<<<<<<<<<<<<<<<<<<<<<<<<>>>>>>>>>>>>>>>>>>>>>>");
		RMLog.i(TAG, "Current page list (in mItems):");
		for (int i = 0; i < mItems.size(); i++) {
			RMLog.d(TAG, "#" + i + ": page " + mItems.get(i).location + ", scroll offset " + mItems.get(i).scrollOffset);
		}
		RMLog.i(TAG, "<><><><><><><><><><><><><><><><><><><><><><><>");
		RMLog.i(TAG, "Curent ViewGroup list (views that will be mesured and laid out):");
		ItemInfo ii;
		for (int i = 0; i < this.getChildCount(); i++) {
			ii = infoForChild(this.getChildAt(i));
			if (ii != null)
				RMLog.i(TAG, "#" + i + ": child " + ii.location);
			else
				RMLog.i(TAG, "#" + i + ": NO CHILD FOUND!!");
		}
		RMLog.i(TAG, ">>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<");
		RMLog.i(TAG, "mCurItem = " + mCurLoc);
		RMLog.i(TAG, "mCurScrollOffset = " + mCurScrollOffset);
		RMLog.i(TAG, "ScrollX position (should match mCurScrollOffset) = " + getScrollX());
		RMLog.i(TAG, "@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
	}
}
