/*
 * Shows a book's bookmarks in a list and reports the percentage position of a tapped bookmark to
 * the host activity. setBookmarkData refills a list that the adapter shares. Data given before
 * onActivityCreated is picked up when the adapter is built there, and later data needs only a
 * change notification. The host activity must implement OnBookmarkItemClickListener, or the cast
 * in onAttach throws.
 */
package com.jalnolix.mondo.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.adapters.BookmarkAdapter;
import com.jalnolix.mondo.model.Bookmark;
import com.jalnolix.mondo.utils.FontManager;

import java.util.ArrayList;
import java.util.List;

public class BookmarkListFragment extends ListFragment {
    private final String TAG = BookmarkListFragment.class.getName();
    private OnBookmarkItemClickListener mListener;
    /**
     * The same instance is kept for the fragment's whole life because the adapter holds it, so it
     * is changed in place, never replaced.
     */
    private List<Bookmark> mBookmarkItems = new ArrayList<>();
    private BookmarkAdapter mBookmarkAdapter;

    public BookmarkListFragment() {
    }


    /**
     * A null list is ignored and the current bookmarks stay; an empty list clears them. Before the
     * adapter exists, no notification is needed.
     */
    public void setBookmarkData(List<Bookmark> bookmarks) {
        if (bookmarks != null) {
            Log.d(TAG, "Adds bookmarks to BookmarkListFragment");
            mBookmarkItems.clear();
            mBookmarkItems.addAll(bookmarks);
            if (mBookmarkAdapter != null) {
                mBookmarkAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_bookmarks, container, false);
        TextView emptyText = (TextView) view.findViewById(android.R.id.empty);
        emptyText.setTypeface(FontManager.getInstance().getLettoLight());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mBookmarkAdapter = new BookmarkAdapter(getActivity(), R.layout.bookmark_item, mBookmarkItems);
        setListAdapter(mBookmarkAdapter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        setListAdapter(null);
    }

    /**
     * Any activity that does not implement the callback makes attach fail at once instead of
     * failing at the first tap.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnBookmarkItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTocItemClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void scroltoTop() {
        if (getListView() != null) {
            getListView().smoothScrollToPosition(0);
        }
    }

    /**
     * Taps after onDetach report nothing, because the listener is null then.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (null != mListener) {
            // Notify the active callbacks interface (the activity, if the
            // fragment is attached to one) that an item has been selected.
            mListener.onBookmarkItemClick(mBookmarkAdapter.getItem(position).getBookMarkPercentage());
        }
    }



    public interface OnBookmarkItemClickListener {
        void onBookmarkItemClick(double bookMarkPercentage);
    }


}
