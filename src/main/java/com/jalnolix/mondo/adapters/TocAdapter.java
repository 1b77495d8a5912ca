/*
 * Shows a reader's table-of-contents entries as a list of titles, one inflated toc_item row each.
 * The list given to the constructor backs the ArrayAdapter and is also kept in ITEMS, so addItem
 * extends it. addItem also records each entry by location in a static map shared by all instances.
 */
package com.jalnolix.mondo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.utils.FontManager;
import com.peldevo.dlreader.jni.RMTocItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TocAdapter extends ArrayAdapter<RMTocItem> {

    /**
     * Because this map is static, entries from every adapter collect here; a repeated location
     * replaces the earlier entry.
     */
    private static Map<String, RMTocItem> ITEM_MAP = new HashMap<String, RMTocItem>();
    private List<RMTocItem> ITEMS = new ArrayList<RMTocItem>();

    private Context mContext;

    public TocAdapter(Context context, int resource, List<RMTocItem> tocItems) {
        super(context, resource, tocItems);
        ITEMS = tocItems;
        mContext = context;
    }

    public void addItem(RMTocItem item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.getLocation(), item);
    }

    @Override
    public RMTocItem getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as it is; the font and title are set again on every bind.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.toc_item, parent, false);
        }

        TextView title = (TextView) view.findViewById(R.id.toc_item_title);
        title.setTypeface(FontManager.getInstance().getLettoRegular());
        title.setText(getItem(position).getTitle());

        return view;
    }


}
