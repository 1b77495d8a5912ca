package com.peldevo.dlreader;

import android.net.Uri;

import java.util.Set;

/**
 * Receives the results of the operations of {@link DRMProcessorClient}.
 */
public interface DRMProcessorClientListener {

	void onActivationFinished(Set<String> errorMessages);

	void onDeactivationFinished(Set<String> errorMessages);

	void onFulfillmentFinished(Set<String> errorMessages, Uri finalBookLocation);

	void onJoinAccountsFinished(Set<String> errorMessages, Uri result);
}
