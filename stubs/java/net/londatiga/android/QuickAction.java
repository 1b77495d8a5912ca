/*
 * Stand-in for the QuickAction library's popup (net.londatiga.android), not the real library: a
 * row of ActionItem buttons shown above a rectangle of its anchor view (below it when there is no
 * room above). A click reports the item's position and id and closes the popup; a touch outside
 * closes it too, and every close reaches the dismiss listener.
 */
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    private final Context mContext;
    private final LinearLayout mItems;
    private final PopupWindow mWindow;
    private OnActionItemClickListener mItemClickListener;

    /**
     * @param orientation of the row of items: LinearLayout.HORIZONTAL (0) or VERTICAL (1)
     */
    public QuickAction(Context context, int orientation) {
        mContext = context;
        mItems = new LinearLayout(context);
        mItems.setOrientation(orientation);
        mWindow = new PopupWindow(mItems, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        mWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
        mWindow.setOutsideTouchable(true);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        mItemClickListener = listener;
    }

    public void setOnDismissListener(final OnDismissListener listener) {
        mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onDismiss();
            }
        });
    }

    public void addActionItem(final ActionItem action) {
        final int pos = mItems.getChildCount();
        TextView view = new TextView(mContext);
        view.setText(action.getTitle());
        view.setTextColor(Color.WHITE);
        int padding = (int) (12 * mContext.getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
                }
                mWindow.dismiss();
            }
        });
        mItems.addView(view);
    }

    public void removeAllActionItems() {
        mItems.removeAllViews();
    }

    /**
     * @param rect the area to point at, in the anchor's coordinates
     */
    public void show(View anchor, RectF rect) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        mItems.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int x = location[0] + (int) rect.centerX() - mItems.getMeasuredWidth() / 2;
        int y = location[1] + (int) rect.top - mItems.getMeasuredHeight();
        if (y < 0) {
            y = location[1] + (int) rect.bottom;
        }
        mWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, Math.max(x, 0), y);
    }
}
