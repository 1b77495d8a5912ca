/*
 * Stand-in for ActionBar-PullToRefresh's PullToRefreshLayout, not the real library: a FrameLayout
 * holding the content and, over its top, a header with the ptr_text label. A downward pull on a
 * pullable child that is scrolled to its top shows the header; pulled for the options' share of
 * this layout's height, it starts the refresh. setRefreshing and setRefreshComplete show and hide
 * the header.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

    private final View mHeaderView;
    private final TextView mHeaderText;
    private final View mHeaderProgress;
    private final int mTouchSlop;
    private View[] mPullableViews = new View[0];
    private OnRefreshListener mListener;
    private float mScrollDistance;
    /** The pullable child the current gesture started on, or null. */
    private View mPullView;
    private float mStartY;
    private boolean mPulling;
    private boolean mRefreshing;

    public PullToRefreshLayout(Context context) {
        super(context);
        // This stub inflates the header into this layout and later adds it over the top of the
        // content, whereas ActionBar-PullToRefresh shows its header in the activity's window, over
        // the action bar.
        mHeaderView = LayoutInflater.from(context).inflate(R.layout.ptr_header, this, false);
        mHeaderView.setVisibility(GONE);
        mHeaderText = (TextView) mHeaderView.findViewById(R.id.ptr_text);
        mHeaderProgress = mHeaderView.findViewById(R.id.ptr_progress);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    void setup(ViewGroup insertInto, Options options, View[] pullableViews, OnRefreshListener listener) {
        if (insertInto != null) {
            while (insertInto.getChildCount() > 0) {
                View child = insertInto.getChildAt(0);
                insertInto.removeViewAt(0);
                addView(child, child.getLayoutParams());
            }
            insertInto.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
        }
        // Added last, so it is drawn over the content.
        addView(mHeaderView);
        mScrollDistance = options.scrollDistance;
        mPullableViews = pullableViews;
        mListener = listener;
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void setRefreshing(boolean refreshing) {
        mRefreshing = refreshing;
        showHeader(refreshing);
    }

    public void setRefreshComplete() {
        setRefreshing(false);
    }

    private void showHeader(boolean refreshing) {
        mHeaderText.setText(refreshing ? R.string.ptr_refreshing : R.string.ptr_pull_to_refresh);
        mHeaderProgress.setVisibility(refreshing ? VISIBLE : GONE);
        mHeaderView.setVisibility(refreshing || mPulling ? VISIBLE : GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mPullView = pullableViewAt(ev);
            mStartY = ev.getY();
            mPulling = false;
        }
        return trackPull(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackPull(ev);
        return mPullView != null;
    }

    /**
     * Returns whether this layout now owns the gesture as a pull.
     */
    private boolean trackPull(MotionEvent ev) {
        float pulled = ev.getY() - mStartY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mPulling && !mRefreshing && mPullView != null && pulled > mTouchSlop
                        && !mPullView.canScrollVertically(-1)) {
                    mPulling = true;
                    showHeader(false);
                }
                if (mPulling && pulled >= getHeight() * mScrollDistance) {
                    mPulling = false;
                    setRefreshing(true);
                    if (mListener != null) {
                        mListener.onRefreshStarted(mPullView);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mPulling) {
                    mPulling = false;
                    showHeader(mRefreshing);
                    return true;
                }
                break;
        }
        return mPulling;
    }

    private View pullableViewAt(MotionEvent ev) {
        Rect rect = new Rect();
        for (View view : mPullableViews) {
            if (view != null && view.isShown()) {
                rect.set(0, 0, view.getWidth(), view.getHeight());
                offsetDescendantRectToMyCoords(view, rect);
                if (rect.contains((int) ev.getX(), (int) ev.getY())) {
                    return view;
                }
            }
        }
        return null;
    }
}
