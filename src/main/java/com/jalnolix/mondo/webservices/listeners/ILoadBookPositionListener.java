/*
 * Reports the result of loading a book position: a success carrying the typed response, or a
 * failure with the exception and the response.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSLoadBookPositionResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for LoadBookPosition webservice call
 * 
 *
 */
public interface ILoadBookPositionListener {

	void loadBookSuccess(ResponseEntity<WSLoadBookPositionResponse> result);

	void loadBookFailed(Exception exception, ResponseEntity<WSLoadBookPositionResponse> result);
}
