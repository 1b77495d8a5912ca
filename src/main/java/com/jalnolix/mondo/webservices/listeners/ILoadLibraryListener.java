package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSLibraryResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for LoadLibrary webservice call
 * 
 *
 */
public interface ILoadLibraryListener {

	/**
	 * The method names are unique across listeners, so one class can implement several of these
	 * interfaces.
	 */
	void loadLibrarySuccess(ResponseEntity<WSLibraryResponse> result);

	void loadLibraryFailed(Exception exception, ResponseEntity<WSLibraryResponse> result);
}
