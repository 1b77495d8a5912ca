/*
 * Callbacks for a locale notification whose reply is the generic WSBaseResponse rather than a
 * dedicated response type.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSBaseResponse;

import org.springframework.http.ResponseEntity;

public interface INotifyLocaleListener {

    void notifyLocaleSuccess(ResponseEntity<WSBaseResponse> result);

    void notifyLocaleFailed(Exception exception, ResponseEntity<WSBaseResponse> result);
}
