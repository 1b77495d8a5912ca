package com.jalnolix.mondo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.model.Bookmark;
import com.jalnolix.mondo.utils.FontManager;

import java.util.List;

/**
 * Lists the bookmarks of the open book over the caller's live list; each row shows the page the
 * bookmark is on, counted from 1 as the reader's page label is.
 */
public class BookmarkAdapter extends ArrayAdapter<Bookmark> {

    private Context mContext;
    private int mResource;

    public BookmarkAdapter(Context context, int resource, List<Bookmark> bookmarks) {
        super(context, resource, bookmarks);
        mContext = context;
        mResource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(mResource, parent, false);
        }

        TextView title = (TextView) view.findViewById(R.id.bookmark_item_title);
        title.setTypeface(FontManager.getInstance().getLettoRegular());
        title.setText(mContext.getString(R.string.bookmark_page, getItem(position).getPageNumber().intValue() + 1));

        return view;
    }
}
