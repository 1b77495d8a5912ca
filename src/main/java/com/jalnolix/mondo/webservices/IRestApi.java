/*
 * Declares the calls made to the remote REST service: login, user and subscription info, paged
 * library loading, download and stream URLs, reading and audiobook positions, bookmarks, and
 * adding or removing library books. Each method returns a Spring ResponseEntity wrapping a WS
 * response type, so callers get the HTTP status along with the body. Library and URL calls also
 * take the accepted-formats list.
 */
package com.jalnolix.mondo.webservices;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.webservices.domain.WSAddBookResponse;
import com.jalnolix.mondo.webservices.domain.WSAllLibraryIdsResponse;
import com.jalnolix.mondo.webservices.domain.WSBaseResponse;
import com.jalnolix.mondo.webservices.domain.WSGetDownloadUrlResponse;
import com.jalnolix.mondo.webservices.domain.WSGetPurchasedStreamUrlResponse;
import com.jalnolix.mondo.webservices.domain.WSGetSubscriptionStreamUrlResponse;
import com.jalnolix.mondo.webservices.domain.WSLibraryResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadAudiobookPositionResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookPositionResponse;
import com.jalnolix.mondo.webservices.domain.WSLoadBookmarkResponse;
import com.jalnolix.mondo.webservices.domain.WSLoginResponse;
import com.jalnolix.mondo.webservices.domain.WSRemoveBookResponse;
import com.jalnolix.mondo.webservices.domain.WSSubscriptionInfoResponse;
import com.jalnolix.mondo.webservices.domain.WSSubscriptionUsageReportResponse;
import com.jalnolix.mondo.webservices.domain.WSUserInfoResponse;

import java.util.List;

import org.springframework.http.ResponseEntity;

public interface IRestApi {

	public ResponseEntity<WSLoginResponse> login(String username, String password);

	public ResponseEntity<WSUserInfoResponse> loadUserInfo();
	
	/**
	 * page and pageSize select the part of the library to load. acceptedFormats is passed along with the
	 * request.
	 */
	public ResponseEntity<WSLibraryResponse> loadLibrary(int page, int pageSize, List<String> acceptedFormats);
	
	/**
	 * Unlike loadLibrary it takes no page arguments, and its response carries ids.
	 */
	public ResponseEntity<WSAllLibraryIdsResponse> getAllLibraryIds(List<String> acceptedFormats);
	
	/**
	 * The three URL lookups name the book by its ean string rather than a Book; they differ only
	 * in asking for a download, purchased-stream or subscription-stream URL.
	 */
	public ResponseEntity<WSGetDownloadUrlResponse> getDownloadBookUrlForBook(String ean, List<String> acceptedFormats);

	public ResponseEntity<WSGetPurchasedStreamUrlResponse> getPurchaseStreamUrlForBook(String ean, List<String> acceptedFormats);

	public ResponseEntity<WSGetSubscriptionStreamUrlResponse> getSubscriptionStreamUrlForBook(String ean, List<String> acceptedFormats);
	
	public ResponseEntity<WSBaseResponse> notifyLocale();

	/**
	 * The save calls answer with a plain WSBaseResponse, while each matching load call has its own
	 * response type.
	 */
	public ResponseEntity<WSBaseResponse> saveBookPosition(Book book);

	public ResponseEntity<WSBaseResponse> saveAudiobookPosition(Book book);

	public ResponseEntity<WSLoadBookPositionResponse> loadBookPosition(Book book);

	public ResponseEntity<WSLoadAudiobookPositionResponse> loadAudiobookPosition(Book book);

	public ResponseEntity<WSSubscriptionInfoResponse> getSubscriptionInfo();

	/**
	 * The list is typed as Object, so any element type compiles here.
	 */
	public ResponseEntity<WSSubscriptionUsageReportResponse> reportSubscriptionUsage(List<Object> sessionList);

	public ResponseEntity<WSBaseResponse> saveBookmark(Book book);

	public ResponseEntity<WSLoadBookmarkResponse> loadBookmark(Book book);

	/**
	 * Adding names the book by a product id string, while removing takes a Book.
	 */
	public ResponseEntity<WSAddBookResponse> addBookToUserLibrary(String productId);

	public ResponseEntity<WSRemoveBookResponse> removeBookFromUserLibrary(Book book);
}
