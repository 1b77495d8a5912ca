/*
 * GetDownloadUrlTask reports its download-url request through these methods, passing back the Book
 * that was set on the task with each reply.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.domain.WSGetDownloadUrlResponse;

import org.springframework.http.ResponseEntity;

/**
 * Base listener interface used for GetDownloadBookUrl webservice call
 * 
 *
 */
public interface IGetDownloadUrlListener {

	void getDownloadUrlSuccess(Book book, ResponseEntity<WSGetDownloadUrlResponse> result);

	/**
	 * The exception is null for a non-200 reply, and the result is null when the call threw.
	 */
	void getDownloadUrlFailed(Book book, Exception exception, ResponseEntity<WSGetDownloadUrlResponse> result);
}
