package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSBaseResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for SaveBookmark webservice call
 * 
 *
 */
public interface ISaveBookmarkListener {

	/**
	 * The bookmark callbacks have their own names, so one class can also implement the position
	 * save listeners.
	 */
	void saveBookmarkSuccess(ResponseEntity<WSBaseResponse> result);

	void saveBookmarkFailed(Exception exception, ResponseEntity<WSBaseResponse> result);
}
