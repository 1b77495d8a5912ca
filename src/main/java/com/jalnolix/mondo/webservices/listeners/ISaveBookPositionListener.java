/*
 * Callbacks for saving a book position; both receive the generic WSBaseResponse, and the failure
 * method also gets the exception.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSBaseResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for SaveBookPosition webservice call
 * 
 *
 */
public interface ISaveBookPositionListener {

	void saveBookPosSuccess(ResponseEntity<WSBaseResponse> result);

	void saveBookPosFailed(Exception exception, ResponseEntity<WSBaseResponse> result);
}
