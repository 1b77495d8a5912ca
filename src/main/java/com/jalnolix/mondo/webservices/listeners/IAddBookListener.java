package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSAddBookResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for AddBook webservice call
 * 
 *
 */
public interface IAddBookListener {

	/**
	 * Method names are unique across these listeners, so one class can implement several of them.
	 */
	void addBookSuccess(ResponseEntity<WSAddBookResponse> result);

	/**
	 * A null exception means the status was not 200, and result then holds that response.
	 */
	void addBookFailed(Exception exception, ResponseEntity<WSAddBookResponse> result);
}
