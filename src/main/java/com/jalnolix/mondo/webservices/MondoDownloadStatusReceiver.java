/*
 * Handles system DownloadManager broadcasts. On a finished download it finds the book stored under
 * that download id, and if the book is still downloading it moves the temp file into place and
 * marks it downloaded, or resets it to not downloaded when that fails. It then releases the
 * database helper and rebroadcasts an app-level DOWNLOAD_COMPLETE carrying the book's product id.
 * A click on the download notification opens MainActivity instead.
 */
package com.jalnolix.mondo.webservices;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.jalnolix.mondo.MainActivity;
import com.jalnolix.mondo.dal.DatabaseManager;
import com.jalnolix.mondo.dal.LibraryRepository;
import com.jalnolix.mondo.domain.DomainConstants;
import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.utils.DeviceUtils;

public class MondoDownloadStatusReceiver extends BroadcastReceiver {

	private static final String TAG = MondoDownloadStatusReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			LibraryRepository libraryRepository = new LibraryRepository(context);
			// A missing extra yields id 0, which then serves as the lookup key.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			Log.d(TAG, "received DL-COMPLETE broadcast for id: " + id);

			// Download states: Downloading - 2, Downloaded - 1, Failed - 0
			Book book = libraryRepository.getBook(Long.valueOf(id));
			// Books in any other state are left unchanged here.
			if (book != null && book.getDownloadState().intValue() == DomainConstants.DOWNLOAD_STATE_Downloading) {
				Log.d(TAG, "book downloaded: " + book.getTitle());
				boolean fileExists = DeviceUtils.renameBookFileFromTemp(book, context); // temp file
				if (fileExists) {
					book.setDownloadState(DomainConstants.DOWNLOAD_STATE_Downloaded);
					libraryRepository.createOrUpdate(book);
					Log.d(TAG, "book renamed and downloadstate set to DOWNLOADED ("+book.getDownloadState()+")");
				} else {
					Log.w(TAG, "could not rename tempfile after download");
					// Progress is zeroed along with the state so a later download starts from
					// nothing.
					book.setDownloadState(DomainConstants.DOWNLOAD_STATE_NotDownloaded);
					book.setDownloadProgress(0f);
					libraryRepository.createOrUpdate(book);
				}
			} else if (book != null) {
				Log.d(TAG, "book " + book.getProductId() + " is not in state downloading, assume failed or cancelled");
			}
			DatabaseManager.releaseHelper();

			// Sent for any book found, including ones not in the downloading state, so listeners
			// also learn of failed or cancelled downloads.
			if (book != null) {
				Intent completeIntent = new Intent(MondoDownloadManager.DOWNLOAD_COMPLETE);
				completeIntent.putExtra(MondoDownloadManager.DOWNLOADED_BOOK_ID, book.getProductId());
				// This flag lets the broadcast reach receivers in packages that are in the stopped
				// state.
				completeIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

				context.sendBroadcast(completeIntent);
				Log.d(TAG, "sending broadcast for DOWNLOAD_COMPLETE");
			}

		} else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
			Log.d(TAG, "clicked download notification");
			Intent i = new Intent(context, MainActivity.class);
			i.putExtra("pagenumber", 0);
			// Required because the activity is started from a receiver's context, not from an
			// Activity.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}
}
