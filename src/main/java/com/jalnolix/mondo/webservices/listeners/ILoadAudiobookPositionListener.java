/*
 * Success and failure callbacks for loading an audiobook position; the failure method gets both
 * the exception and the typed response.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSLoadAudiobookPositionResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for LoadAudiobookPosition webservice call
 * 
 *
 */
public interface ILoadAudiobookPositionListener {

	void loadSuccess(ResponseEntity<WSLoadAudiobookPositionResponse> result);

	void loadFailed(Exception exception, ResponseEntity<WSLoadAudiobookPositionResponse> result);
}
