/*
 * Shows a table-of-contents tree as one flat list. onActivityCreated walks the tree depth first
 * from the root set through setRootTocItem, so each entry comes before its children, and hands the
 * list to a TocAdapter. Tapping an entry reports that item's location string to the host activity.
 * The host must implement OnTocItemClickListener, otherwise onAttach throws.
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

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.adapters.TocAdapter;
import com.peldevo.dlreader.jni.RMTocItem;

import java.util.ArrayList;
import java.util.List;

public class TocListFragment extends ListFragment {
	
	private final String TAG = TocListFragment.class.getName();
	private RMTocItem mRootTocItem;
	
	/**
	 * Backs the adapter, so list position and index in this list are the same.
	 */
	private List<RMTocItem> mTocItems;

    private TocAdapter mTocAdapter;

    private OnTocItemClickListener mListener;
	
	/**
	 * The host activity must implement this; the location passed is the RMTocItem's getLocation
	 * value.
	 */
	public interface OnTocItemClickListener {
		public void onTocItemClick(String location);
	}
	
	public TocListFragment() {
		mTocItems = new ArrayList<RMTocItem>();
	}
	
	public void setRootTocItem(RMTocItem rootTocItem) {
		mRootTocItem = rootTocItem;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_list_toc, container, false);
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The root itself is not listed. Root children A(A1, A2) and B give A, A1, A2, B. A null
		// root gives an empty list. A recreated view lists the entries anew.
		mTocItems.clear();
		if (mRootTocItem != null) {
			for (int i = 0; i < mRootTocItem.getChildCount(); i++) {
				RMTocItem child = mRootTocItem.getChild(i);
				mTocItems.add(child);
				addTocChildren(child);				
			}
		}
		
		mTocAdapter = new TocAdapter(getActivity(), R.layout.toc_item, mTocItems);
		setListAdapter(mTocAdapter);
	}

	/**
	 * Adds the descendants of topChild in depth-first order; the recursion goes as deep as the
	 * tree.
	 */
	private void addTocChildren(RMTocItem topChild) {
		for (int i = 0; i < topChild.getChildCount(); i++) {
			RMTocItem subChild = topChild.getChild(i);
			mTocItems.add(subChild);
			addTocChildren(subChild);
		}
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the adapter from the list.
        setListAdapter(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is thrown again with a message naming the activity.
            mListener = (OnTocItemClickListener) activity;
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
        // getListView throws when the content view does not exist yet; the catch logs this and
        // does nothing else.
        try {
            if (getListView() != null) {
                getListView().smoothScrollToPosition(0);
            }
        } catch (Exception ex) {
            Log.d(TAG, "error in scrollToTop(), probably not initialized, dont worry", ex);
        }
    }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
        if (null != mListener) {
        	// Works only while a host is attached; position indexes mTocItems, so getItem gives
        	// the entry that was tapped.
        	mListener.onTocItemClick(mTocAdapter.getItem(position).getLocation());
        }
	}

}
