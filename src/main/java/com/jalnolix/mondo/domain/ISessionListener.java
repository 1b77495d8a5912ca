/*
 * Login result callbacks: SessionManager passes the token on success, the exception and response
 * on failure, or reports cancellation.
 */
package com.jalnolix.mondo.domain;

import com.jalnolix.mondo.webservices.domain.WSLoginResponse;

import org.springframework.http.ResponseEntity;

public interface ISessionListener {

	void sessionLoginSuccessful(String token);
	void sessionLoginFailed(Exception e, ResponseEntity<WSLoginResponse> response);
	void sessionLoginCanceled();

}
