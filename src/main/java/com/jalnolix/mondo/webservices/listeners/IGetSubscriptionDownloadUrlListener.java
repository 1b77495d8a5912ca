/*
 * Callback pair for a subscription download-url request; both methods carry the Book the request
 * concerns along with the HTTP response.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.domain.WSGetSubscriptionDownloadUrlResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for subscription download url webservice call
 * 
 *
 */
public interface IGetSubscriptionDownloadUrlListener {

	void getSubscriptionDownloadUrlSuccess(Book book, ResponseEntity<WSGetSubscriptionDownloadUrlResponse> result);

	/**
	 * The failure variant also receives the exception alongside the book and the response.
	 */
	void getSubscriptionDownloadUrlFailed(Book book, Exception exception, ResponseEntity<WSGetSubscriptionDownloadUrlResponse> result);
}
