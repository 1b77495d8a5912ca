/*
 * Callback pair through which GetAllLibraryIdsTask reports exactly one outcome of its library-ids
 * request.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSAllLibraryIdsResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for GetAllLibraryIds webservice call
 * 
 *
 */
public interface IGetAllLibraryIdsListener {

	/**
	 * The result may be null when the call returned no response at all.
	 */
	void getAllLibraryIdsSuccess(ResponseEntity<WSAllLibraryIdsResponse> result);

	/**
	 * The exception is null when the reply carried a non-200 status.
	 */
	void getAllLibraryIdsFailed(Exception exception, ResponseEntity<WSAllLibraryIdsResponse> result);
}
