/*
 * GetSubscriptionInfoTask notifies every registered implementation of this interface, iterating
 * over a copy of its listener set.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSSubscriptionInfoResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for GetSubscriptionInfo webservice call
 * 
 *
 */
public interface IGetSubscriptionInfoListener {

	void getSubscriptionInfoSuccess(ResponseEntity<WSSubscriptionInfoResponse> result);

	/**
	 * The result holds the non-200 response, or null when an exception was thrown.
	 */
	void getSubscriptionInfoFailed(Exception exception, ResponseEntity<WSSubscriptionInfoResponse> result);
}
