/*
 * Implements the app's REST calls against a backend whose base URL comes from MondoPreferences,
 * one method per operation. Each method builds a fresh MondoRestTemplate tied to the calling
 * activity and sets the HTTP method, the response class and the URL. It then fills either URI
 * variables (GET) or a request body (POST, PUT), calls execute() and returns getResponse(), so all
 * setters must run before execute(). Login is the exception: it passes the URL and response class
 * straight to the template's login method. Positions and bookmarks are written to, and read back
 * from, one key-value data path under matching keys.
 */
package com.jalnolix.mondo.webservices;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.jalnolix.mondo.model.Book;
import com.jalnolix.mondo.model.Bookmark;
import com.jalnolix.mondo.utils.MondoPreferences;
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

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.util.UriComponentsBuilder;

public class RESTClient implements IRestApi {

	/**
	 * Handed to every MondoRestTemplate and used to look up MondoPreferences; with the no-argument
	 * constructor it stays null and that null is passed on in every call.
	 */
	private Activity callingActivity = null;
	
	private static final String TAG = RESTClient.class.getName();
	
	public RESTClient()
	{		
	}
	
	public RESTClient(Activity act)
	{
		this.callingActivity = act;
	}
	
	/**
	 * Installs MondoTrustManager as the default trust manager for HTTPS connections.
	 */
	public static void trustSelfSignedSSL()
	{
	    try
	    {
	        // Builds a TLS context whose only trust manager is MondoTrustManager. It is then
	        // installed both as the HttpsURLConnection default socket factory and as the
	        // process-wide default SSLContext, so it applies to every later HTTPS connection in
	        // the process, not only to this client's.
	        TrustManager[] trustManagers = new TrustManager[1];
	        trustManagers[0] = new MondoTrustManager();

	        SSLContext ctx = SSLContext.getInstance("TLS");
	        ctx.init(null, trustManagers, null);
	        HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
	        SSLContext.setDefault(ctx);

	    }
	    catch (Exception ex)
	    {
	    	// Any failure while obtaining or initializing the context is rethrown unchecked, so
	    	// callers have no checked exception to handle.
	    	throw new RuntimeException("Exception when setting trustSelfSignedSSL", ex);	   
	    }        
	}
	
	@Override
	public ResponseEntity<WSLoginResponse> login (String username, String password) {
	
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
				
		// Credentials travel in the POST body; KeepLoggedIn and Type have the same fixed values
		// for every login.
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("Username", username);
		req.put("Password", password);
		req.put("KeepLoggedIn", true);
		req.put("Type", "Create");		
		rt.setPostFields(req);
		return rt.login(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.LOGIN_URL, WSLoginResponse.class);
	}
	
	
	@Override
	public ResponseEntity<WSLibraryResponse> loadLibrary(int page, int pageSize, List<String> formats) {
		
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.GET);
		rt.setResponseType(WSLibraryResponse.class);
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.FULL_LIBRARY_URL);		
		// Keys must match the {page}, {ps} and {e_prod_formats} placeholders in FULL_LIBRARY_URL,
		// which the template fills in.
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("page", page);
		req.put("ps", pageSize);
		// Formats are joined with '|', e.g. [epub, pdf] gives "epub|pdf". A null or empty list
		// leaves "", so the placeholder is still filled with an empty value.
		String fs = "";
		//add formats
		if(formats != null){
			String separator = "";
			for(String format : formats) {
				fs = fs + separator + format;
				separator = "|";
			}
		}
		Log.d(TAG, "loadLibrary() final format string " + fs);
		req.put("e_prod_formats", fs);
		rt.setUriVariables(req);
		rt.execute();
		return rt.getResponse();
	
	}
	
	@Override
	public ResponseEntity<WSAllLibraryIdsResponse> getAllLibraryIds(List<String> formats){
		
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.GET);
		rt.setResponseType(WSAllLibraryIdsResponse.class);
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.GET_ALL_LIBRARY_IDS);
		Map<String, Object> req = new HashMap<String, Object>();
		// Same '|' join as loadLibrary; GET_ALL_LIBRARY_IDS has only the formats placeholder, so
		// no paging variables are sent.
		String fs = "";
		//add formats
		if(formats != null){
			String separator = "";
			for(String format : formats) {
				fs = fs + separator + format;
				separator = "|";
			}
		}
		Log.d(TAG, "getLibraryIds() final format string " + fs);
		req.put("e_prod_formats", fs);
		rt.setUriVariables(req);
		rt.execute();
		return rt.getResponse();
	
	}
	
	@Override
	public ResponseEntity<WSGetPurchasedStreamUrlResponse> getPurchaseStreamUrlForBook(String ean, List<String> formats) {
		
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.GET);
		rt.setResponseType(WSGetPurchasedStreamUrlResponse.class);
		// GET_PURCHASE_STREAM_URL_URL holds the same path as GET_DOWNLOAD_URL_URL, so this call
		// and getDownloadBookUrlForBook differ only in the response class they parse into.
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.GET_PURCHASE_STREAM_URL_URL);
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("ean", ean);
		String fs = "";
		//add formats
		if(formats != null){
			String separator = "";
			for(String format : formats) {
				fs = fs + separator + format;
				separator = "|";
			}
		}
		Log.d(TAG, "getPurchasedStreamUrl() final format string " + fs);
		req.put("e_prod_formats", fs);
		rt.setUriVariables(req);
		rt.execute();
		return rt.getResponse();
	}

	@Override
	public ResponseEntity<WSGetSubscriptionStreamUrlResponse> getSubscriptionStreamUrlForBook(String ean, List<String> formats) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		rt.setHttpMethod(HttpMethod.GET);
		rt.setResponseType(WSGetSubscriptionStreamUrlResponse.class);
		// Same ean and formats variables as the purchase call, but on the subscription-prefixed
		// download path.
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.GET_SUBSCRIPTION_STREAM_URL_URL);
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("ean", ean);
		// the formats are sent as the purchase stream call sends them, '|'-separated
		req.put("e_prod_formats", formats == null ? "" : TextUtils.join("|", formats));
		rt.setUriVariables(req);
		rt.execute();
		return rt.getResponse();
	}
	
	@Override
	public ResponseEntity<WSGetDownloadUrlResponse> getDownloadBookUrlForBook(String ean, List<String> formats) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.GET);
		rt.setResponseType(WSGetDownloadUrlResponse.class);
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.GET_DOWNLOAD_URL_URL);
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("ean", ean);
		String fs = "";
		//add formats
		if(formats != null){
			String separator = "";
			for(String format : formats) {
				fs = fs + separator + format;
				separator = "|";
			}
		}
		Log.d(TAG, "getDownloadBookUrl() final format string " + fs);
		req.put("e_prod_formats", fs);
		rt.setUriVariables(req);
		rt.execute();
		return rt.getResponse();
	}
	
	@Override
	public ResponseEntity<WSBaseResponse> saveAudiobookPosition(Book book) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.POST);
		rt.setResponseType(WSBaseResponse.class);		

		// position is sent in seconds, 3 seconds earlier than the current one, but not before 0
		double audioPos = Math.max((book.getAudioPos()/1000.0) - 3, 0);
		
		// This key format must equal the one loadAudiobookPosition reads, or the saved value will
		// not be found.
		String key = "audiobookposition," + book.getEAN();
		// Example: getAudioPos() of 125000 gives 125000/1000.0 - 3 = 122.0, so the value is
		// "android,1,122.0"; a position of 2000 gives -1.0, which is clamped to 0.0.
		String value = "android,1," + audioPos;

		Map<String, Object> req = new HashMap<String, Object>();
		req.put("key", key);
		req.put("value", value);
		// The same map is both the POST body and the variable source that expands {key} in
		// SAVE_DATA_URL.
		rt.setPostFields(req);

		// expand() fills {key} in the path from the map; the value entry has no placeholder there,
		// so it only reaches the server through the body.
		URI targetUrl = UriComponentsBuilder.fromUriString(MondoPreferences.getInstance(callingActivity).getBackendUrl())
				.path(RESTUrls.SAVE_DATA_URL)
				.build()
				.expand(req)
				.toUri();

		rt.setUrl(targetUrl);
		rt.execute();			
		return rt.getResponse();
	}
	
	@Override
	public ResponseEntity<WSBaseResponse> saveBookPosition(Book book) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.POST);
		rt.setResponseType(WSBaseResponse.class);			
				
		String key = "position," + book.getEAN();
		// The page location and read position are each wrapped in brackets, e.g.
		// "android,1,[loc][pos]"; the key matches the one loadBookPosition reads.
		String value = "android,1,[" + book.getPageLocation() + "]" + "[" + book.getReadPos() + "]";

		Map<String, Object> req = new HashMap<String, Object>();
		req.put("key", key);
		req.put("value", value);
		Log.d(TAG,"final format string " + req);
		rt.setPostFields(req);

		URI targetUrl = UriComponentsBuilder.fromUriString(MondoPreferences.getInstance(callingActivity).getBackendUrl())
				.path(RESTUrls.SAVE_DATA_URL)
				.build()
				.expand(req)
				.toUri();

		rt.setUrl(targetUrl);
		rt.execute();
		return rt.getResponse();
		
	}
	
	@Override
	public ResponseEntity<WSBaseResponse> saveBookmark(Book book) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.POST);
		rt.setResponseType(WSBaseResponse.class);			
				
		// The bookmark key joins the username, the getISBN10() value and "bookmarksync" with dots,
		// unlike the EAN-based position keys; loadBookmark builds the identical key.
		StringBuilder key = new StringBuilder();
		key.append(MondoPreferences.getInstance(callingActivity).getUsername());
		key.append(".");
		key.append(book.getISBN10());
		key.append(".");
		key.append("bookmarksync");
		
		List<String> bookMarksLocal = new ArrayList<String>();
		for(Bookmark bm : book.getBookmarks())
		{
			// Each bookmark becomes "chapter,page,percentage", and bookmarks are joined with ';',
			// e.g. "2,14,0.3;5,80,0.9"; a book with no bookmarks sends an empty value.
			String bmValueString = bm.getChapterIndex() + "," + bm.getPageNumber() + "," + bm.getBookMarkPercentage();
			bookMarksLocal.add(bmValueString);
		}		
		String value = TextUtils.join(";", bookMarksLocal);
		
		Map<String, Object> req = new HashMap<String, Object>();
		// The key is stored as a StringBuilder, not a String; expanding {key} uses its toString()
		// text.
		req.put("key", key);
		req.put("value", value);
		Log.d(TAG,"final format string " + req);
		rt.setPostFields(req);

		URI targetUrl = UriComponentsBuilder.fromUriString(MondoPreferences.getInstance(callingActivity).getBackendUrl())
				.path(RESTUrls.SAVE_DATA_URL)
				.build()
				.expand(req)
				.toUri();

		rt.setUrl(targetUrl);
		rt.execute();
		return rt.getResponse();
		
	}
	
	@Override
	public ResponseEntity<WSLoadAudiobookPositionResponse> loadAudiobookPosition(Book book) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.GET);
		rt.setResponseType(WSLoadAudiobookPositionResponse.class);
		// LOAD_DATA_URL is the same {key} path as SAVE_DATA_URL, so the read succeeds only with
		// the exact key that saveAudiobookPosition wrote.
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.LOAD_DATA_URL);
		
		Map<String, Object> req = new HashMap<String, Object>();
		String key = "audiobookposition," + book.getEAN();
		req.put("key", key);		
		rt.setUriVariables(req);
		rt.execute();
		return rt.getResponse();
	}
	
	@Override
	public ResponseEntity<WSLoadBookPositionResponse> loadBookPosition(Book book) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.GET);
		rt.setResponseType(WSLoadBookPositionResponse.class);		
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.LOAD_DATA_URL);
		
		Map<String, Object> req = new HashMap<String, Object>();
		String key = "position," + book.getEAN();
		req.put("key", key);		
		rt.setUriVariables(req);
		rt.execute();
		return rt.getResponse();
		
	}
	
	@Override
	public ResponseEntity<WSLoadBookmarkResponse> loadBookmark(Book book) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.GET);
		rt.setResponseType(WSLoadBookmarkResponse.class);		
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.LOAD_DATA_URL);
		
		Map<String, Object> req = new HashMap<String, Object>();
		StringBuilder key = new StringBuilder();
		key.append(MondoPreferences.getInstance(callingActivity).getUsername());
		key.append(".");
		key.append(book.getISBN10());
		key.append(".");
		key.append("bookmarksync");
		// Stored as a StringBuilder, as in saveBookmark, and expanded through its toString() text.
		req.put("key", key);		
		rt.setUriVariables(req);
		rt.execute();
		return rt.getResponse();
		
	}
	
	@Override
	public ResponseEntity<WSUserInfoResponse> loadUserInfo() {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.GET);
		rt.setResponseType(WSUserInfoResponse.class);		
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.LOAD_USER_INFO_URL);		
		
		// An empty variable map is still set, because LOAD_USER_INFO_URL has no placeholders to
		// fill.
		Map<String, Object> req = new HashMap<String, Object>();
		
		rt.setUriVariables(req);
		
		rt.execute();
		return rt.getResponse();
	}
	
	@Override
	public ResponseEntity<WSSubscriptionUsageReportResponse> reportSubscriptionUsage(List<Object> sessionList) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.POST);
		// The session list itself becomes the POST body; no URI variables are set, because
		// REPORT_SUBSCRIPTION_USAGE has no placeholders.
		rt.setPostFields(sessionList);
		rt.setResponseType(WSSubscriptionUsageReportResponse.class);
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.REPORT_SUBSCRIPTION_USAGE);		
		
		rt.execute();
		return rt.getResponse();
		
	}
	
	@Override
	public ResponseEntity<WSSubscriptionInfoResponse> getSubscriptionInfo() {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.GET);
		rt.setResponseType(WSSubscriptionInfoResponse.class);
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.GET_SUBSCRIBTION_INFO_URL);		
		
		// Empty variable map, as in loadUserInfo; the subscription path has no placeholders.
		Map<String, Object> req = new HashMap<String, Object>();			
		rt.setUriVariables(req);		
		rt.execute();
		return rt.getResponse();
		
	}

	@Override
	public ResponseEntity<WSRemoveBookResponse> removeBookFromUserLibrary(Book book) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.PUT);
		// The product id is sent as a one-element list in the PUT body, not in the URL.
		List<String> prodList = new ArrayList<String>();
		prodList.add(book.getProductId());
		rt.setPostFields(prodList);
		rt.setResponseType(WSRemoveBookResponse.class);		
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.REMOVE_LIBRARY_BOOK_URL);		
		
		rt.execute();
		return rt.getResponse();
		
	}

	@Override
	public ResponseEntity<WSBaseResponse> notifyLocale() {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		String lang = MondoPreferences.getInstance(callingActivity).getLocale();
		
		rt.setHttpMethod(HttpMethod.POST);
		rt.setResponseType(WSBaseResponse.class);	
		
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("NotifyType", "Locale");
		req.put("Locale", lang);		
		rt.setPostFields(req);
		// This path is a literal here rather than a RESTUrls constant.
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + "notify");
		
		rt.execute();
		return rt.getResponse();
		
	}

	@Override
	public ResponseEntity<WSAddBookResponse> addBookToUserLibrary(String productId) {
		MondoRestTemplate rt = new MondoRestTemplate(callingActivity, true);
		
		rt.setHttpMethod(HttpMethod.PUT);
		
		// Mirrors removeBookFromUserLibrary: a one-element product id list goes in the PUT body,
		// sent to the add path.
		List<String> prodList = new ArrayList<String>();
		prodList.add(productId);
		rt.setPostFields(prodList);
		
		rt.setResponseType(WSAddBookResponse.class);		
		rt.setUrl(MondoPreferences.getInstance(callingActivity).getBackendUrl() + RESTUrls.ADD_LIBRARY_BOOK_URL);	
		
		rt.execute();
		return rt.getResponse();
	}	
}
