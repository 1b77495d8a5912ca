/*
 * Gives all four listener callbacks empty bodies, so a subclass overrides only the results it
 * handles and the rest, error sets included, are ignored.
 */
package com.peldevo.dlreader;

import android.net.Uri;

import java.util.Set;

/**
 * A {@link DRMProcessorClientListener} that does nothing; subclasses override what they need.
 */
public class DRMProcessorClientAdapter implements DRMProcessorClientListener {

	@Override
	public void onActivationFinished(Set<String> errorMessages) {
	}

	@Override
	public void onDeactivationFinished(Set<String> errorMessages) {
	}

	@Override
	public void onFulfillmentFinished(Set<String> errorMessages, Uri finalBookLocation) {
	}

	@Override
	public void onJoinAccountsFinished(Set<String> errorMessages, Uri result) {
	}
}
