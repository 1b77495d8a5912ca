/*
 * Success and failure callbacks for a remove-book request; the failure method gets the exception
 * together with the typed response.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSRemoveBookResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for RemoveBook webservice call
 * 
 *
 */
public interface IRemoveBookListener {

	void removeBookSuccess(ResponseEntity<WSRemoveBookResponse> result);

	void removeBookFailed(Exception exception, ResponseEntity<WSRemoveBookResponse> result);
}
