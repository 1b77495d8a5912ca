package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSBaseResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for SaveAudiobookPosition webservice call
 * 
 *
 */
public interface ISaveAudiobookPositionListener {

	/**
	 * The names are generic, unlike saveBookPosSuccess, so one class can implement both save
	 * listeners.
	 */
	void saveSuccess(ResponseEntity<WSBaseResponse> result);

	void saveFailed(Exception exception, ResponseEntity<WSBaseResponse> result);
}
