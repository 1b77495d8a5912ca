/*
 * Builds the reader settings popup from one layout and forwards user choices to an optional
 * listener. The size buttons step a private index bounded by the length of R.array.text_sizes.
 * Theme and font buttons report their child index, and the brightness bar reports progress only
 * while the user drags it. The setters load saved values into the index, the radio checks and the
 * bar without calling the listener. setArrowPosition takes effect only at the next layout change
 * of the root view.
 */
package com.jalnolix.mondo.popups;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.jalnolix.mondo.R;

/**
 * The reader's settings popup: text size steps (indexes into R.array.text_sizes), three colour
 * themes, three fonts and the brightness bar (0..215). Only user actions reach the listener; the
 * setters just show the saved values. An arrow at the top points at the screen x given to
 * setArrowPosition.
 */
public class FontSettingsPopupWindow extends PopupWindow {

    public interface OnSelectReaderOptionsListener {
        void onFontSizeSelected(int fontSize);
        void onThemeSelected(int index);
        void onFontSelected(int index);
        void onBrightnessChanged(int value);
    }

    private OnSelectReaderOptionsListener mListener;
    private final View mRoot;
    private final View mArrow;
    private final RadioGroup mThemeGroup;
    private final RadioGroup mFontGroup;
    private final SeekBar mBrightnessSeekbar;
    /**
     * Read once from the resource array; valid size indexes run from 0 to this count minus 1.
     */
    private final int mFontSizeCount;
    private int mFontSizeIndex;
    /**
     * Screen x that the arrow's centre is aimed at; it stays 0 until setArrowPosition is called.
     */
    private int mArrowPosition;

    public FontSettingsPopupWindow(Activity activity) {
        super(activity);
        mRoot = LayoutInflater.from(activity).inflate(R.layout.font_settings_popup, null);
        setContentView(mRoot);

        mArrow = mRoot.findViewById(R.id.font_settings_arrow);
        mThemeGroup = (RadioGroup) mRoot.findViewById(R.id.font_settings_themes);
        mFontGroup = (RadioGroup) mRoot.findViewById(R.id.font_settings_fonts);
        mBrightnessSeekbar = (SeekBar) mRoot.findViewById(R.id.font_settings_brightness);
        mFontSizeCount = activity.getResources().getStringArray(R.array.text_sizes).length;

        mRoot.findViewById(R.id.font_settings_smaller).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepFontSize(-1);
            }
        });
        mRoot.findViewById(R.id.font_settings_larger).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stepFontSize(1);
            }
        });

        View.OnClickListener themeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The reported index is the clicked button's position among the group's
                    // children, so it follows the child order in the layout, not the view ids.
                    mListener.onThemeSelected(mThemeGroup.indexOfChild(v));
                }
            }
        };
        View.OnClickListener fontClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onFontSelected(mFontGroup.indexOfChild(v));
                }
            }
        };
        // Wires only the first three children of each group, so each group must hold at least
        // three.
        for (int i = 0; i < 3; i++) {
            mThemeGroup.getChildAt(i).setOnClickListener(themeClick);
            mFontGroup.getChildAt(i).setOnClickListener(fontClick);
        }

        mBrightnessSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser filters out setProgress calls from setBrightnessSeekbar, so loading a
                // saved value is not echoed back to the listener.
                if (fromUser && mListener != null) {
                    mListener.onBrightnessChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The arrow's place is known only once the popup is laid out on screen.
        mRoot.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int[] location = new int[2];
                mRoot.getLocationOnScreen(location);
                // Turns the screen x into the popup's own x and centres the arrow on it. With the
                // arrow aimed at screen x 500, the popup's left edge at 40 and an arrow 30 wide,
                // setX gets 500 - 40 - 15 = 445.
                mArrow.setX(mArrowPosition - location[0] - mArrow.getWidth() / 2);
            }
        });
    }

    private void stepFontSize(int step) {
        int index = mFontSizeIndex + step;
        // A step out of range is dropped with no callback. With 5 sizes and the index at 4, the
        // larger button computes 5, which fails the check, so the index stays 4.
        if (index >= 0 && index < mFontSizeCount) {
            mFontSizeIndex = index;
            if (mListener != null) {
                mListener.onFontSizeSelected(index);
            }
        }
    }

    public void setOnSelectReaderOptionsListener(OnSelectReaderOptionsListener listener) {
        mListener = listener;
    }

    /**
     * posX is a screen x-coordinate.
     */
    public void setArrowPosition(int posX) {
        mArrowPosition = posX;
    }

    /**
     * -1 (nothing saved) shows the bar at its lowest.
     */
    public void setBrightnessSeekbar(int value) {
        mBrightnessSeekbar.setProgress(value);
    }

    public void setFontSizeIndex(int index) {
        // Stored as given and the listener is not called; the next step counts from this value.
        mFontSizeIndex = index;
    }

    public void setFontTypeIndex(int index) {
        // The index picks a child in layout order. check sets the radio state without running the
        // click listener, so the listener is not told.
        mFontGroup.check(mFontGroup.getChildAt(index).getId());
    }

    public void setThemeIndex(int index) {
        mThemeGroup.check(mThemeGroup.getChildAt(index).getId());
    }

    public void setShowOnlyBrightness() {
        // Uses GONE, so the hidden options view also gives up its space in the layout.
        mRoot.findViewById(R.id.font_settings_options).setVisibility(View.GONE);
    }
}
