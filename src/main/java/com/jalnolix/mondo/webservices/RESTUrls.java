/*
 * Relative endpoint paths that are appended to the backend base URL. The {name} placeholders in
 * them are filled from variable maps whose keys carry the same names.
 */
package com.jalnolix.mondo.webservices;

public class RESTUrls {
	public static final String LOGIN_URL = "token";
	/**
	 * Callers must supply page, ps and e_prod_formats; e_prod_formats carries the '|'-joined
	 * format list.
	 */
	public static final String FULL_LIBRARY_URL = "customer/current/library/products?page={page}&ps={ps}&e_product_version={e_prod_formats}";	
	public static final String GET_ALL_LIBRARY_IDS = "customer/current/library?e_product_version={e_prod_formats}";
	
	public static final String GET_DOWNLOAD_URL_URL = "product/{ean}/download?e_product_version={e_prod_formats}";
	
	/**
	 * Save and load share one path; which operation runs depends only on the HTTP method (POST or
	 * GET).
	 */
	public static final String SAVE_DATA_URL = "customer/current/apidata/{key}";
	public static final String LOAD_DATA_URL = "customer/current/apidata/{key}";	
	
	public static final String LOAD_USER_INFO_URL = "customer/current";
	public static final String GET_SUBSCRIBTION_INFO_URL = "customer/current/subscription";	
	public static final String REPORT_SUBSCRIPTION_USAGE = "customer/current/usage";	
	
	/**
	 * The trailing slash is kept; product ids go in the request body, not after the slash.
	 */
	public static final String REMOVE_LIBRARY_BOOK_URL = "customer/current/library/remove/";
	public static final String ADD_LIBRARY_BOOK_URL = "customer/current/library/add/";
	
	
	/**
	 * Placeholder names here differ from those the library calls use, so a caller's map must use
	 * exactly these keys.
	 */
	public static final String SEARCH_STORE_URL = "content/searchresult?freetext={query}&ps={pageSize}&page={pageNum}&e_product_version={e_product_version}";
	
	public static final String GET_PRODUCT_URL = "content/product/{product_id}";		
	
	/**
	 * Same path as GET_DOWNLOAD_URL_URL.
	 */
	public static final String GET_PURCHASE_STREAM_URL_URL = "product/{ean}/download?e_product_version={e_prod_formats}";	
	public static final String GET_SUBSCRIPTION_STREAM_URL_URL = "subscription/product/{ean}/download?e_product_version={e_prod_formats}";
		
	public static final String GET_WEB_CAMPAIGN_URL = "live/contents/campaign/landingpage/{campaign_slug_name}";
	public static final String GET_CAMPAIGN_URL = "live/campaign/{campaign_id}";	
	public static final String GET_SPOT_URL = "live/spot/{spot_key}";	
	
	/**
	 * Store page paths carry a fixed site query and no placeholders.
	 */
	public static final String GET_STORE_FRONT_PAGE_URL = "content/page/start?site=dcomm";
	public static final String GET_STORE_EBOOKS_PAGE_URL = "content/page/ebook?site=dcomm";
	public static final String GET_STORE_AUDIOBOOKS_PAGE_URL = "content/page/audiobook?site=dcomm";
	public static final String GET_STORE_ESINGLES_PAGE_URL = "content/page/esingle?site=dcomm";
}
