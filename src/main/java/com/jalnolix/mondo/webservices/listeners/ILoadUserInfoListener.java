/*
 * Receives the outcome of a user-info request as either a success with the response or a failure
 * with the exception and the response.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSUserInfoResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for LoadUserInfo webservice call
 * 
 *
 */
public interface ILoadUserInfoListener {

	void loadUserInfoSuccess(ResponseEntity<WSUserInfoResponse> result);

	void loadUserInfoFailed(Exception exception, ResponseEntity<WSUserInfoResponse> result);
}
