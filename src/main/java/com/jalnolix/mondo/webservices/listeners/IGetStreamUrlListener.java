/*
 * Callbacks for both stream-url requests, purchased and subscription; GetPurchasedStreamUrlTask
 * calls only the purchased pair.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSGetPurchasedStreamUrlResponse;
import com.jalnolix.mondo.webservices.domain.WSGetSubscriptionStreamUrlResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for purchased and subscription stream url webservice calls
 * 
 *
 */
public interface IGetStreamUrlListener {

	/**
	 * Called on status 200, and also when no response or no status code came back.
	 */
	void getPurchasedStreamUrlSuccess(ResponseEntity<WSGetPurchasedStreamUrlResponse> result);

	/**
	 * The exception is null for a non-200 reply; the result is null when the call threw.
	 */
	void getPurchasedStreamUrlFailed(Exception exception, ResponseEntity<WSGetPurchasedStreamUrlResponse> result);	
	
	void getSubscriptionStreamUrlSuccess(ResponseEntity<WSGetSubscriptionStreamUrlResponse> result);

	void getSubscriptionStreamUrlFailed(Exception exception, ResponseEntity<WSGetSubscriptionStreamUrlResponse> result);
}
