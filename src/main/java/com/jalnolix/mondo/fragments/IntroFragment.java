/*
 * Renders one page of an intro walkthrough, picked by the page number in its arguments: a header
 * and text from two string arrays, and an image for pages 0 to 2. Page 0 also shows an info text,
 * and its image stays where layout puts it. On every other page, a global layout listener moves
 * the image to the container's y plus its measured height on each layout pass. This continues
 * until slideUpImage animates the image and removes the listener. slideUpImage is public and not
 * called within this class; it uses views found in onCreateView, so it needs that to have run.
 */
package com.jalnolix.mondo.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnolix.mondo.R;
import com.jalnolix.mondo.utils.FontManager;

public class IntroFragment extends Fragment {

    private static final String ARG_PAGE_NUMBER = "page_number";

    private static final String TAG = IntroFragment.class.getName();

    /**
     * Zero-based page index; stays 0 when there are no arguments or the key is absent.
     */
    private int mPageNumber;


    private ImageView mIntroImage;

    private LinearLayout mIntroImageContainer;
    private int mWidth;

    /**
     * Set once by slideUpImage; the layout listener checks it so that later layout passes no
     * longer move the image.
     */
    private boolean isAnimated = false;

    public static IntroFragment newInstance(int pageNumber) {
        IntroFragment fragment = new IntroFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_NUMBER, pageNumber);
        fragment.setArguments(args);

        return fragment;
    }

    public IntroFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPageNumber = getArguments().getInt(ARG_PAGE_NUMBER, 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        mWidth = displaymetrics.widthPixels;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);

        TextView introHeader = (TextView) view.findViewById(R.id.introHeader);
        introHeader.setTypeface(FontManager.getInstance().getLettoLight());

        TextView introText = (TextView) view.findViewById(R.id.introText);
        introText.setTypeface(FontManager.getInstance().getLettoLight());

        TextView introInfo = (TextView) view.findViewById(R.id.introInfo);

        introInfo.setTypeface(FontManager.getInstance().getLettoLight());
        introInfo.setVisibility(View.GONE);
        // Hidden by default and made visible only on page 0; the text is parsed from HTML.
        introInfo.setText(Html.fromHtml(getString(R.string.intro_info_text)));

        mIntroImage = (ImageView) view.findViewById(R.id.introImage);
        mIntroImageContainer = (LinearLayout) view.findViewById(R.id.introImageContainer);
        // Added for every page and removed at once on page 0, so only other pages keep
        // repositioning the image.
        mIntroImageContainer.getViewTreeObserver().addOnGlobalLayoutListener(mListener);

        String[] headers = getResources().getStringArray(R.array.intro_headers_array);
        String[] texts = getResources().getStringArray(R.array.intro_text_array);

        // Any page number other than 0, 1 or 2 keeps whatever image the layout supplies.
        switch (mPageNumber) {
            case 0:
                mIntroImage.setImageDrawable(getResources().getDrawable(R.drawable.appintroguide_1));
                introInfo.setVisibility(View.VISIBLE);
                mIntroImageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(mListener);
                break;
            case 1:
                mIntroImage.setImageDrawable(getResources().getDrawable(R.drawable.appintroguide_4));
                break;
            case 2:
                mIntroImage.setImageDrawable(getResources().getDrawable(R.drawable.appintroguide_5));
                break;
        }
        // Guards against a page number past the headers array; texts is indexed the same way, so
        // it must be at least as long as headers.
        if (mPageNumber < headers.length) {
            introHeader.setText(headers[mPageNumber]);
            introText.setText(texts[mPageNumber]);
        }

        return view;
    }

    /**
     * Runs at most once. The first call animates translationY to the container's y and removes the
     * layout listener; later calls do nothing.
     */
    public void slideUpImage() {
        if (!isAnimated) {
            mIntroImage.animate().translationY(mIntroImageContainer.getY());
            mIntroImageContainer.getViewTreeObserver().removeOnGlobalLayoutListener(mListener);
            isAnimated = true;
        }
    }

    /**
     * Created by the field initializer, so it exists before onCreateView registers it. For
     * example, a container at y 100 with a measured height of 300 puts the image at y 400 on each
     * layout pass.
     */
    ViewTreeObserver.OnGlobalLayoutListener mListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!isAnimated) {

                mIntroImage.setY(mIntroImageContainer.getY() + mIntroImageContainer.getMeasuredHeight());

            }
        }
    };
}
