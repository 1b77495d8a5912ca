/*
 * Binds a list of DrawerItem to drawer rows, reusing convertView when the list offers one. Each
 * row gets its title in the Letto regular typeface, the item's icon and its navigation symbol. The
 * row whose heading is BUTIK reports itself disabled, so the list treats it as not clickable.
 */
package com.jalnolix.mondo.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.model.DrawerItem;
import com.jalnolix.mondo.utils.FontManager;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer, one per DrawerItem: icon, title and navigation symbol. The BUTIK
 * row is a header over the store links and cannot be clicked.
 */
public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    private Context mContext;

    public DrawerAdapter(Context context, ArrayList<DrawerItem> drawerItems) {
        super(context, R.layout.drawer_list_item, drawerItems);
        mContext = context;
    }

    @Override
    public boolean isEnabled(int position) {
        // Matches on the heading, not the title, so a changed display title leaves this check
        // working; a null heading counts as enabled.
        return !"BUTIK".equals(getItem(position).getHeading());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // Inflates only when no recycled row is given. A reused row has its title, icon and symbol
        // rewritten below, so nothing of its old item is left.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.drawer_list_item, parent, false);
        }

        DrawerItem item = getItem(position);

        TextView title = (TextView) view.findViewById(R.id.drawer_item_title);
        title.setTypeface(FontManager.getInstance().getLettoRegular());
        title.setText(item.getTitle());

        ImageView icon = (ImageView) view.findViewById(R.id.drawer_item_icon);
        // A null icon or symbol clears the ImageView instead of keeping the old drawable.
        icon.setImageDrawable(item.getIcon());

        ImageView symbol = (ImageView) view.findViewById(R.id.drawer_item_symbol);
        symbol.setImageDrawable(item.getNavigationSymbol());

        return view;
    }
}
