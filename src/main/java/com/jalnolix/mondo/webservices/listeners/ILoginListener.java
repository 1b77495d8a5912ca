package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSLoginResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for Login webservice call
 *
 */
public interface ILoginListener {
    /**
     * The method names are unique across listeners, so one class can implement several of them.
     */
    void loginSuccess(ResponseEntity<WSLoginResponse> result);

    void loginFailed(Exception exception, ResponseEntity<WSLoginResponse> result);
}
