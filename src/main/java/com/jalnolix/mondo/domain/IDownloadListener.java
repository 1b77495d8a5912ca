/*
 * Callbacks that report a book download's progress and outcome: success, failure, cancellation, a
 * fulfillment error, or an unactivated device.
 */
package com.jalnolix.mondo.domain;

import com.jalnolix.mondo.model.Book;

@SuppressWarnings("unused")
public interface IDownloadListener {
	void bookDownloadSuccessful(Book book);
	void bookDownloadFailed(Exception e, Book book);
	void bookDownloadCanceled(Book book);
	void bookFulfillmentFailed(String errorMessage, Book book);
	void downloadProgressReport(Book book, float progress);
	void deviceNotActivated(Book book);
}
