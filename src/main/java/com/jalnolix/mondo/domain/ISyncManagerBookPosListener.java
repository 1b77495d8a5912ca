package com.jalnolix.mondo.domain;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.domain.WSBaseResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookPositionResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookmarkResponse;

/**
 * This is a listener for dross messages after save/load to/from backend operations done on both Audio and reading
 * books.
 */
public interface ISyncManagerBookPosListener {
	/**
	 * No Book is passed here, so the listener must find the book from the response itself.
	 */
	void onLoadBookPosSyncSuccess(WSLoadBookPositionResponse wsLoadBookPositionResponse);

	void onLoadBookPosSyncFailed(Exception e, Book book);

	void onSaveBookPosSyncSuccess(Book book);

	void onSaveBookPosSyncFailed(Exception e, Book book);

	/**
	 * Like the load callbacks, a successful bookmark save carries only the response.
	 */
	void onSaveBookmarkSyncSuccess(WSBaseResponse response);

	void onSaveBookmarkSyncFailed(Exception e, Book book);

	void onLoadBookmarkSyncSuccess(WSLoadBookmarkResponse bookmarkPositionResponse);

	void onLoadBookmarkSyncFailed(Exception e, Book book);
}
