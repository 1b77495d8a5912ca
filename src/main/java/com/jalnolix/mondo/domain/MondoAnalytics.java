/*
 * Turns app actions into analytics events and screen views through one lazily built instance.
 * Public methods resolve the category, action and label from string resources with getString. They
 * pass them to one of the two sendEvent overloads, which send only when every argument and the
 * tracker are non-null. Listen events add a label chosen from the book's library status.
 */
package com.jalnolix.mondo.domain;

import com.jalnolix.mondo.MondoApplication;
import com.jalnolix.mondo.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Singleton around the app tracker. If the application was missing when it was built, sendEvent
 * and sendScreenView drop every event.
 */
public class MondoAnalytics {

	private static final String TAG = MondoAnalytics.class.getName();

	private static MondoAnalytics ourInstance = null;
    private Tracker mTracker = null;
    /**
     * The application is read once, when the singleton is constructed; if it is null here, the
     * tracker and every getString result are null.
     */
    private MondoApplication mMondoApplication = MondoApplication.getInstance();

	private MondoAnalytics() {
        if (mMondoApplication != null) {
            mTracker = mMondoApplication.getTracker(MondoApplication.TrackerName.APP_TRACKER);
        }
    }

	public static MondoAnalytics getInstance() {
		// The instance is created on the first call and reused afterwards, so the application and
		// tracker read at that point are kept.
		if (ourInstance == null)
			ourInstance = new MondoAnalytics();

		return ourInstance;
	}

	// private helpers

    private void sendEvent(String category, String action) {
        // An event is sent only when a tracker exists and both category and action are non-null,
        // so a null string from getString drops the event without an error.
        if (category != null && action != null && mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .build());
        }
    }

    private void sendEvent(String category, String action, String label) {
        // The labelled form also requires a non-null label, so a missing label string drops the
        // event.
        if (category != null && action != null && label != null && mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    // basic screentracking
    public void sendScreenView(int nameResId) {
        sendScreenView(getString(nameResId));
    }

    // basic screentracking
    public void sendScreenView(String name) {
        // Without a tracker the view is dropped, as sendEvent drops events.
        if (mTracker != null) {
            // The screen name is stored on the tracker, so it is also attached to hits sent after
            // this view.
            mTracker.setScreenName(name);
            mTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

	// ================================================================================
	// Listen Type Events
	// ================================================================================
	public void listenEvent (String action, String label) {
		sendEvent(getString(R.string.ga_cat_listen), action, label);
	}

    private void listenTypeEvent (String action, int type) {
        // Maps a library status to a label: Sample, SinglePurchase, Sideloaded and
        // SubscriptionFull each send an event. Any other status, such as Wishlist (-1) or
        // NoEntitlement (2), sends none.
        switch (type) {
            case DomainConstants.LIBRARY_STATUS_Sample:
                listenEvent(action,getString(R.string.ga_label_streaming_test_listen));
                break;
            case DomainConstants.LIBRARY_STATUS_SinglePurchase:
                listenEvent(action,getString(R.string.ga_label_streaming_single_purchase));
                break;
            case DomainConstants.LIBRARY_STATUS_Sideloaded:
                listenEvent(action,getString(R.string.ga_label_streaming_sideloded));
                break;
            case DomainConstants.LIBRARY_STATUS_SubscriptionFull:
                listenEvent(action,getString(R.string.ga_label_streaming_subscription));
                break;
            default:

                break;
        }
    }

	/**
	 * Streaming and offline listens use the same status mapping and differ only in the action
	 * string.
	 */
	public void listenStreamingEvent (int type) {
		listenTypeEvent(getString(R.string.ga_action_streaming), type);
	}

	public void listenDownloadedEvent (int type) {
		listenTypeEvent(getString(R.string.ga_action_offline), type);
	}

	// ================================================================================
	// Error Type Events
	// ================================================================================
	public void errorEvent (String action, String label) {
		sendEvent(getString(R.string.ga_cat_error), action, label);
	}

	public void errorEvent (int actionResId, String label) {
		sendEvent(getString(R.string.ga_cat_error), getString(actionResId), label);
	}

	// ================================================================================
	// General Events
	// ================================================================================
	public void audioPlayerEvent (int actionResId) {
		// General events carry no label, so they use the two-argument sendEvent and need only a
		// category, an action and a tracker.
		sendEvent(getString(R.string.ga_cat_audio_player), getString(actionResId));
	}

	public void subscriptionEvent (int actionResId) {
		sendEvent(getString(R.string.ga_cat_subscription), getString(actionResId));
	}

	public void UXEvent (int actionResId) {
		sendEvent(getString(R.string.ga_cat_ux), getString(actionResId));
	}

    private String getString(int resId) {
        // Returns null instead of throwing when the application is missing; the null checks in
        // sendEvent then absorb it.
        return (mMondoApplication != null) ? mMondoApplication.getString(resId) : null;
    }

}
