package com.jalnolix.mondo.domain;

import com.jalnolix.mondo.model.AudioPosition;
import com.jalnolix.mondo.model.Book;

/**
 * This is a listener for dross messages after save/load to/from backend operations done on AudioBooks.
 */
public interface ISyncManagerAudioBookPosListener {
	/**
	 * audioPosFromWs is the position loaded from the backend for book.
	 */
	void onLoadAudioPosSyncSuccess(AudioPosition audioPosFromWs, Book book);

	/**
	 * Failure callbacks carry the Book so the listener can tell which sync failed.
	 */
	void onLoadAudioPosSyncFailed(Exception e, Book book);

	void onSaveAudioPosSyncSuccess(Book book);

	void onSaveAudioPosSyncFailed(Exception e, Book book);
}
