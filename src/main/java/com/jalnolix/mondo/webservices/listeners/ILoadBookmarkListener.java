/*
 * Callback pair for a bookmark load; success receives the typed response entity, failure receives
 * the exception plus the response.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSLoadBookmarkResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for LoadBookmark webservice call
 * 
 *
 */
public interface ILoadBookmarkListener {

	void loadBookmarkSuccess(ResponseEntity<WSLoadBookmarkResponse> result);

	void loadBookmarkFailed(Exception exception, ResponseEntity<WSLoadBookmarkResponse> result);
}
