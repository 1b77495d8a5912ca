package com.jalnolix.mondo.animations;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

/**
 * An animation that will animate height of a view
 */
public class ExpandAnimation extends Animation {

    private static final String TAG = ExpandAnimation.class.getName();
    private boolean mWasEndedAlready = false;
    boolean hideOnFinish = false;
    private Activity currentActivity = null;

    /**
     * The view that we want to animate
     */
    private View mAnimatedView;

    /**
     * We will use LayoutParams to shape the view
     */
    private RelativeLayout.LayoutParams mViewLayoutParams;

    /**
     * The height of the layout when animation starts
     */
    private int mHeightStart;

    /**
     * The height of the layout when animation ends -> zero will hide the view
     */
    private int mHeightEnd;


    /**
     * Constructor that accepts the layout to animate and the desired duration
     * of the animation
     *
     * @param view
     * @param duration
     * @param act
     * @param targetHeight
     */
    public ExpandAnimation(View view, int duration, Activity act, float targetHeight) {
        setDuration(duration);
        currentActivity = act;
        mAnimatedView = view;

        // The view's parent must be a RelativeLayout. This params object is changed in place on
        // every frame, and requestLayout applies it.
        mViewLayoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        mHeightStart = mViewLayoutParams.height;

        // A fractional target is truncated toward zero, so 120.7 becomes 120.
        mHeightEnd = (int) (targetHeight);
        Log.d(TAG, "animating height from " + mHeightStart + " to " + mHeightEnd);

        // A target of 0 means a collapse, and the view is set to GONE after the final frame.
        if (mHeightEnd == 0) hideOnFinish = true;

        // The view is made visible up front so that an expand from a hidden view shows while it
        // grows.
        view.setVisibility(View.VISIBLE);

        mAnimatedView.requestLayout();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);

        //calculate the new height to apply
        if (interpolatedTime < 1.f) {
            // Linear step between the two heights. For example, start 0, end 200 and time 0.25
            // give 50.
            mViewLayoutParams.height = mHeightStart + (int) ((mHeightEnd - mHeightStart) * interpolatedTime);
        }
        //finished animating -> at final height from now on
        else {

            // Only the first call at full time sets the end height and hides the view. Later calls
            // just re-request layout.
            if (!mWasEndedAlready) {
                //set the height of the layout params to the end height
                mViewLayoutParams.height = mHeightEnd;
                mWasEndedAlready = true;
                if (hideOnFinish) mAnimatedView.setVisibility(View.GONE);
            }
        }

        mAnimatedView.requestLayout();
    }
}
