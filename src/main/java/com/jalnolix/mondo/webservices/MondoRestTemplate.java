/*
 * Wraps Spring's RestTemplate as a configure-then-run request object for JSON web-service calls.
 * Callers set the method, URL or URI, response type, body and URI variables, call execute(), then
 * read the result with getResponse(). execute dispatches to get, post or put. Each of those
 * fetches the current token from SessionManager and builds headers through configureHeaders before
 * calling exchange. The instance is its own error handler, so error statuses come back as
 * responses instead of exceptions, which lets execute invalidate the token and retry once on 401
 * or 403. login is a separate path that posts the body without fetching a token and turns that
 * status handling off.
 */
package com.jalnolix.mondo.webservices;

import android.app.Activity;
import android.util.Log;

import com.jalnolix.mondo.domain.SessionManager;
import com.jalnolix.mondo.utils.MondoPreferences;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJacksonHttpMessageConverter;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Generic class that executes a request to the web service.
 * This class can perform get, post and put http requests.
 */
public class MondoRestTemplate
		extends
			RestTemplate
		implements
			ResponseErrorHandler {

	private final String TAG = getClass().getName();
	private HttpMethod mHttpMethod;
	private Class<?> mResponseType;
	private Object mReqBody;
	private ResponseEntity<?> mResponseEntity;
	/**
	 * Values substituted into {name} placeholders of mUrl, used only on the GET path; POST and PUT
	 * build their URI without them.
	 */
	private Map<String, ?> mUriVariables;
	/**
	 * Token last read from SessionManager; configureHeaders sends it, and execute passes it to
	 * invalidateAuthToken on 401/403 so the rejected token is dropped before a new one is fetched.
	 */
	private String mAuthToken;
	private String mUrl;
	/**
	 * Built from mUrl on the first POST or PUT and reused afterwards, so a later setUrl(String)
	 * does not change the target of those methods unless setUrl(URI) replaces it.
	 */
	private URI mURI;
	/**
	 * Set by login and never cleared in this class, so once login has run on an instance, execute
	 * skips its status-code handling.
	 */
	private boolean isLogin = false;
	private Activity mActivity;
	private CountDownLatch latch = new CountDownLatch(1);

	public MondoRestTemplate(Activity activity, boolean includeDefaultConverters) {
		super(includeDefaultConverters);
		mActivity = activity;

		// Change request factory to HttpComponents.
		setRequestFactory(new HttpComponentsClientHttpRequestFactory());
		// Configure Jackson to use our serialization settings.
		configureJackson();

		// Registering this instance means hasError and handleError below decide error handling;
		// since handleError only logs, exchange returns error responses instead of throwing, which
		// execute relies on to see 401 and 403.
		setErrorHandler(this);
	}

	/**
	 * Sets a map of DTO field names as key and the values as map value.
	 * Use this map to avoid string concatenation of the URL.
	 */
	public void setUriVariables(Map<String, ?> uriVariables) {
		mUriVariables = uriVariables;
	}

	public void setHttpMethod(HttpMethod httpMethod) {
		mHttpMethod = httpMethod;
	}

	/**
	 * Sets the response object that needs to be populated with the result
	 * from the server.
	 */
	public void setResponseEntity(ResponseEntity<?> responseEntity) {
		mResponseEntity = responseEntity;
	}

	public void setResponseType(Class<?> responseType) {
		mResponseType = responseType;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public void setUrl(URI uri) {
		mURI = uri;
	}

	/**
	 * Body for POST, PUT and login; it stays set between calls, so a retried POST sends the same
	 * body.
	 */
	public void setPostFields(Object body) {
		mReqBody = body;
	}

	/**
	 * Unchecked cast: T is whatever the caller asks for, so a type that differs from mResponseType
	 * only fails where the body is used.
	 */
	public <T> ResponseEntity<T> getResponse() {
		return (ResponseEntity<T>) mResponseEntity;
	}

	/**
	 * Executes the HTTP request depending on what HTTP method the user
	 * has determined.
	 */
	public void execute() {

		// A method other than GET, POST or PUT, or null, sends nothing and leaves mResponseEntity
		// as it was, and the status check below then inspects that value.
		if (mHttpMethod == HttpMethod.GET) {
			mResponseEntity = get(mUrl, mResponseType, mUriVariables);
		} else if (mHttpMethod == HttpMethod.POST) {
			if (mURI == null) {
				mURI = UriComponentsBuilder.fromUriString(mUrl).build().toUri();
			}
			mResponseEntity = post(mURI, mResponseType);
		} else if (mHttpMethod == HttpMethod.PUT) {
			if (mURI == null) {
				mURI = UriComponentsBuilder.fromUriString(mUrl).build().toUri();
			}
			mResponseEntity = put(mURI, mResponseType);
		}

		// Example: a GET returns 401, so the old token is invalidated and a new one fetched; if it
		// is non-null, the request is reissued once, and the retried response replaces
		// mResponseEntity without being checked again. A 201 or 500 falls to default and is only
		// reported as an analytics event.
		if (mResponseEntity != null && mResponseEntity.getStatusCode() != null && !isLogin) {
			int statusCode = mResponseEntity.getStatusCode().value();
			Log.d(TAG, "status code: " + statusCode);
			switch (statusCode) {
				case 200 :
					break;
				case 401 :
				case 403 :
					// Invalidate the token, fetch a new one and retry the request.
					Crashlytics.log("status code: " + statusCode);
					SessionManager.getInstance(mActivity).invalidateAuthToken(
							mAuthToken);
					mAuthToken = SessionManager.getInstance(mActivity)
							.getToken();
					// A null token means no new token came back, so no retry happens and the
					// 401/403 response stays as the result.
					if (mAuthToken != null) {
						Log.d(TAG, "retrying request");
						retryExecute();
					}
					break;
				default :
					Answers.getInstance().logCustom(
							new CustomEvent("UNEXPECTED_REST_STATUS_CODES")
									.putCustomAttribute("status", statusCode));
					break;
			}
		}
	}

	/**
	 * Retries a GET or POST request.
	 */
	private void retryExecute() {
		// A PUT that got 401/403 is not reissued here, so its first response remains in
		// mResponseEntity.
		if (mHttpMethod == HttpMethod.GET) {
			mResponseEntity = get(mUrl, mResponseType, mUriVariables);
		} else if (mHttpMethod == HttpMethod.POST) {
			if (mURI == null) {
				mURI = UriComponentsBuilder.fromUriString(mUrl).build().toUri();
			}
			mResponseEntity = post(mURI, mResponseType);
		}
	}

	/**
	 * Performs a HTTP get.
	 */
	private <T> ResponseEntity<T> get(String url,
			Class<T> responseType, Map<String, ?> variables)
					throws RestClientException {

		mResponseType = responseType;
		mUrl = url;
		mUriVariables = variables;

		// Read fresh on every call, so a retry picks up the token obtained after invalidation.
		mAuthToken = SessionManager.getInstance(mActivity).getToken();

		// A null token ends the request with an exception that propagates out of execute or
		// retryExecute.
		if (mAuthToken == null) {
			throw new RestClientException("User cancelled the login");
		}

		HttpHeaders httpHeaders = configureHeaders();
		HttpEntity<?> requestEntity = new HttpEntity<Object>(httpHeaders);

		Log.d(TAG, "getting " + url + " : " + requestEntity);

		// exchange expands the variables into the URL template's {name} placeholders before
		// sending.
		ResponseEntity<T> res = exchange(url, HttpMethod.GET, requestEntity,
				responseType, variables);

		Log.d(TAG, "get result: " + res);

		return res;
	}

	/**
	 * Performs an HTTP post. 
	 */
	private <T> ResponseEntity<T> post(URI url, Class<T> responseType)
			throws RestClientException {

		mAuthToken = SessionManager.getInstance(mActivity).getToken();

		if (mAuthToken == null) {
			throw new RestClientException("User cancelled the login");
		}

		HttpHeaders httpHeaders = configureHeaders();

		// POST requires a body; this check comes after the token lookup, so a missing token is
		// reported first.
		if (mReqBody == null) {
			throw new RestClientException("Request body is empty");
		}

		HttpEntity<?> requestEntity = new HttpEntity<Object>(mReqBody,
				httpHeaders);

		Log.d(TAG, "posting " + url + " : " + requestEntity);

		ResponseEntity<T> res = exchange(url, HttpMethod.POST, requestEntity,
				responseType);

		Log.d(TAG, "post result: " + res);

		return res;
	}

	/**
	 * Performs an HTTP PUT request.
	 */
	private <T> ResponseEntity<T> put(URI url, Class<T> responseType)
			throws RestClientException {

		mAuthToken = SessionManager.getInstance(mActivity).getToken();

		if (mAuthToken == null) {
			throw new RestClientException("User cancelled the login");
		}

		HttpHeaders httpHeaders = configureHeaders();

		HttpEntity<?> requestEntity = null;

		// Unlike post, a missing body is allowed here, and exchange then receives a null entity.
		if (mReqBody != null) {
			requestEntity = new HttpEntity<Object>(mReqBody, httpHeaders);
		}

		Log.d(TAG, "putting " + url + " : " + requestEntity);

		ResponseEntity<T> res = exchange(url, HttpMethod.PUT, requestEntity,
				responseType);

		Log.d(TAG, "put result: " + res);

		return res;
	}

	/**
	 * Post request to login.
	 */
	public <T> ResponseEntity<T> login(String url, Class<T> responseType)
			throws RestClientException {

		isLogin = true;

		// No token is fetched here, so the Authorization header carries whatever mAuthToken
		// currently holds.
		HttpHeaders httpHeaders = configureHeaders();

		if (mReqBody == null) {
			throw new RestClientException("Request body is empty");
		}

		HttpEntity<?> requestEntity = new HttpEntity<Object>(mReqBody,
				httpHeaders);

		Log.d(TAG, "getting " + url + " : " + requestEntity);

		ResponseEntity<T> res = exchange(url, HttpMethod.POST, requestEntity,
				responseType);

		Log.d(TAG, "post result: " + res);
		return res;
	}

	/**
	 * Tweaking the serialisation method.
	 */
	private void configureJackson() {
		// Only a Jackson converter that is already registered is changed; if none is present, the
		// mapper settings below have no effect.
		List<HttpMessageConverter<?>> converters = getMessageConverters();

		for (HttpMessageConverter<?> converter : converters) {
			if (converter instanceof MappingJacksonHttpMessageConverter) {
				Log.d(TAG, "customizing Jackson converter");
				MappingJacksonHttpMessageConverter jsonConverter = (MappingJacksonHttpMessageConverter) converter;

				// Each matching converter gets its own new mapper, replacing the one it had.
				ObjectMapper objectMapper = new ObjectMapper();

				// only serialize/deserialize those fields we annotate with JsonProperty
				objectMapper.setVisibility(JsonMethod.ALL,
						JsonAutoDetect.Visibility.NONE);

				// don't fail on unknown fields when deserializing, just ignore them
				objectMapper.disable(
						DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES);

				// don't include null values
				objectMapper.setSerializationConfig(objectMapper
						.getSerializationConfig()
						.withSerializationInclusion(
								JsonSerialize.Inclusion.NON_NULL));

				// set the configured mapper
				jsonConverter.setObjectMapper(objectMapper);
			}
		}
	}

	/**
	 * Sets headers such as the authentication token and sessionID
	 */
	private HttpHeaders configureHeaders() {
		HttpHeaders hh = new HttpHeaders();
		// The JSON content type is set on every request, including GETs that carry no body.
		hh.setContentType(MediaType.APPLICATION_JSON);
		List<MediaType> ac = new ArrayList<MediaType>();
		ac.add(MediaType.APPLICATION_JSON);

		hh.setAccept(ac);

		// Accept-Language comes from the locale stored in MondoPreferences.
		String lang = MondoPreferences.getInstance(mActivity).getLocale();
		hh.setAcceptLanguage(lang);

		List<Charset> cc = new ArrayList<Charset>();
		cc.add(Charset.forName("utf8"));
		hh.setAcceptCharset(cc);

		// Reads mAuthToken at call time, so callers must load the token before building headers.
		hh.add("Authorization", "ADL " + mAuthToken);

		hh.add("Session-Id",
				SessionManager.getInstance(mActivity).getSessionId());
		return hh;
	}

	/**
	 * Checks for errors from the server using the default rules.
	 */
	public boolean hasError(ClientHttpResponse clientHttpResponse)
			throws IOException {

		// A new default handler is created on each call; it treats 4xx and 5xx statuses as errors,
		// which leads the template to call handleError.
		return new DefaultResponseErrorHandler().hasError(clientHttpResponse);
	}

	/**
	 * Only logs unsuccessful calls; the status code is handled in execute().
	 */
	@Override
	public void handleError(ClientHttpResponse clientHttpResponse)
			throws IOException {
		Log.d(TAG, "webservice call not successful");
	}

}
