/*
 * Hosts a two-tab pager inside a side menu: page 0 lists the table of contents under a root
 * RMTocItem, and page 1 lists bookmarks. The caller hands in the root item and the bookmarks
 * through setters. The root item reaches the contents page only when the adapter creates that
 * page, while bookmarks are also forwarded to a bookmark page that already exists. The
 * TabPageIndicator takes its tab titles from the adapter, and setArrowPosition moves a marker view
 * under the tabs once layout is done. scroltoTop forwards to the contents list if it has been
 * created.
 */
package com.jalnolix.mondo.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.model.Bookmark;
import com.jalnolix.mondo.utils.DeviceUtils;
import com.jalnolix.mondo.utils.FontManager;
import com.peldevo.dlreader.jni.RMTocItem;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

public class SideMenuFragment extends Fragment {

    private final String TAG = SideMenuFragment.class.getName();

    private ViewPager mViewPager;
    private TabPageIndicator mIndicator;

    /**
     * Read only when page 0 is created, so it must be set before the pager builds that page.
     */
    private RMTocItem mRootTocItem;
    private List<Bookmark> mBookmarks;
    private View setArrow;

    /**
     * These are set by the adapter when it creates each page, so setBookmarkData and scroltoTop
     * can reach the live page fragments.
     */
    private BookmarkListFragment mBookmarkFragment;
    private TocListFragment mTocFragment;

    /**
     * Only stored here; a contents page that already exists keeps the root it was given.
     */
    public void setRootTocItem(RMTocItem rootTocItem) {
        mRootTocItem = rootTocItem;
    }

    public void setBookmarkData(List<Bookmark> bookmarks) {
        mBookmarks = bookmarks;
        if (mBookmarkFragment != null) {
            mBookmarkFragment.setBookmarkData(bookmarks);
        }
    }

    public RMTocItem getRootTocItem() {
        return mRootTocItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating through a themed clone applies MondoTheme_TocFragment to this layout only,
        // without changing the activity's theme.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MondoTheme_TocFragment);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.fragment_toc, container, false);

        // The pages are fragments nested in this one, so they are managed by the child fragment
        // manager.
        PagerAdapter pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mIndicator = (TabPageIndicator) view.findViewById(R.id.indicator);
        mViewPager.setAdapter(pagerAdapter);
        // A limit of one page on each side keeps both of the two pages alive once they are
        // created.
        mViewPager.setOffscreenPageLimit(1);
        mIndicator.setViewPager(mViewPager);

        // setViewPager has just built the tab views inside the indicator's first child, so this
        // loop must come after it to find TextView tabs to restyle.
        ViewGroup vg = ((ViewGroup)mIndicator.getChildAt(0));
        final int vgChildCount = vg.getChildCount();
        for (int j = 0; j < vgChildCount; j++) {
            View vgChild = vg.getChildAt(j);
            if (vgChild instanceof TextView) {
                ((TextView) vgChild).setTypeface(FontManager.getInstance().getLettoRegular());
            }
        }

        Log.d(TAG, "onCreate() done");

        // The arrow may be null; setArrowPosition then does nothing.
        setArrow = view.findViewById(R.id.setArrow);

        view.setBackgroundResource(android.R.color.transparent);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * posX is a screen x-coordinate. The arrow is placed relative to the indicator's left edge,
     * minus 10dp: posX 300, indicator at x 20, 10dp = 30px gives an arrow x of 250. The listener
     * waits for layout, because the on-screen position is only valid then. It removes itself after
     * that pass, so listeners from earlier calls do not pile up.
     */
    public void setArrowPosition(final float posX) {

        if(setArrow != null){
            mIndicator.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    int[] location = new int[2];
                    mIndicator.getLocationOnScreen(location);

                    setArrow.setX(posX - location[0] - DeviceUtils.dpToPx(10));
                    mIndicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            });
        }

    }


    public class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        private FragmentManager mFragmentManager;
        /**
         * Caches the page fragments by position, so a repeated getItem for a position returns the
         * fragment created earlier.
         */
        private SparseArray<ListFragment> mPageReferenceMap = new SparseArray<ListFragment>();

        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            this.mFragmentManager = fm;

        }

        @Override
        public Fragment getItem(int position) {
            ListFragment fragment = null;
            // Positions other than 0 and 1 fall through and return null; getCount keeps the pager
            // within 0 and 1.
            switch (position) {
                case 0:
                    fragment = getFragment(position);
                    if (fragment == null) {
                        // The root is passed only at creation, so a later setRootTocItem does not
                        // reach this instance.
                        mTocFragment = new TocListFragment();
                        mTocFragment.setRootTocItem(mRootTocItem);

                        fragment = mTocFragment;
                        mPageReferenceMap.put(position, fragment);
                    }
                    break;

                case 1:
                    fragment = getFragment(position);
                    if (fragment == null) {
                        mBookmarkFragment = new BookmarkListFragment();
                        // mBookmarks may still be null here; later setBookmarkData calls are
                        // forwarded through mBookmarkFragment.
                        mBookmarkFragment.setBookmarkData(mBookmarks);

                        fragment = mBookmarkFragment;
                        mPageReferenceMap.put(position, fragment);
                    }
                    break;
            }

            return fragment;
        }

        public ListFragment getFragment(int pos) {
            return mPageReferenceMap.get(pos);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions other than 0 and 1 get an empty title.
            String title = "";
            switch (position) {
                case 0:
                    title = getActivity().getResources().getString(R.string.contents);
                    break;
                case 1:
                    title = getActivity().getResources().getString(R.string.bookmarks);
                    break;
            }
            return title;
        }

    }

    /**
     * Does nothing until the contents page has been created.
     */
    public void scroltoTop(){
        if(mTocFragment!= null) {
            mTocFragment.scroltoTop();
        }
    }
}
