package com.peldevo.dlreader;

import android.text.SpannableString;

/**
 *  Data class encapsulating the location and display text of search results.
 */
public final class SearchResult extends TextRange {
	private static final String TAG = "DLReader [SearchResult] ";
	
	private int pageNumber;
	private SpannableString context;
	
	/**
	 * Create a new <code>SearchResult</code> representing a specific location in the current {@link RMBook}.
	 * 
	 * @param endLocation The end location of the specified search result.
	 * @param pageNumber The page upon which the results occur, starting from 0.
	 * @param context Optional. Intended to be formatted text surrounding and emphasizing the search query string as
	 * it appears in the <code>RMBook</code>. Usually, this text is displayed as a result of a search query. If
	 * <code>null</code>, context will be set to an empty string. May be set later by calling
	 * {@link #setContext(SpannableString)}.
	 * @throws IllegalArgumentException thrown if <code>startLocation</code> or <code>endLocation</code> are
	 * null or empty.
	 */
	public SearchResult(String startLocation, String endLocation, int pageNumber, SpannableString context)
			throws IllegalArgumentException {
				// The superclass throws IllegalArgumentException for a null or empty location
				// before any field here is set.
				super(startLocation, endLocation);
				// The page is stored one-based for display but passed in zero-based. For example,
				// pageNumber 0 is kept and returned as 1.
				this.pageNumber = pageNumber + 1;
				// This goes through the setter so that a null context becomes an empty
				// SpannableString and getContext never returns null.
				setContext(context);
	}

	/**
	 * @return The page upon which the results occur. Intended only for display purposes. For
	 * coordination with the core RMSDK, you should always use the start and end location
	 * inherited from {@link TextRange}. In non-obscure language, the first page is page 1.
	 */
	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * The text surrounding and emphasizing the search query as it appears in the {@link RMBook}.
	 * @return The search result context, never <code>null</code>. If set to <code>null</code> by
	 * {@link #setContext(SpannableString)}, this method will return an empty string.
	 */
	public SpannableString getContext() {
		return context;
	}

	/**
	 * Set the text surrounding and emphasizing the search query as it appears in the {@link RMBook}.
	 * @param context If <code>null</code>, context will be set to an empty string.
	 */
	public void setContext(SpannableString context) {
		if (context != null) {
			this.context = context;
		} else {
			// An empty span replaces null so that callers can render the context without a null
			// check.
			this.context = new SpannableString("");
		}
	}
}
