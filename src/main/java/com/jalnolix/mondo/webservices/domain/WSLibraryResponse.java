/*
 * Jackson data holder for one page of a library listing: the books under "Result" plus paging
 * counts for the total, the number returned and the page index.
 */
package com.jalnolix.mondo.webservices.domain;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSLibraryResponse extends WSBaseResponse {

	/**
	 * All titles in the library
	 */
	@JsonProperty("Result")
	private ArrayList<WSBookResponse> library;

	/**
	 * The three paging counts are boxed Integers, so a key missing from the JSON leaves its field
	 * null; unboxing it without a check throws NullPointerException.
	 */
	@JsonProperty("TotalItems")
	private Integer totalNumberOfBooks;

	@JsonProperty("NumItems")
	private Integer numBooksReturned;
	
	@JsonProperty("Page")
	private Integer pageReturned;

	public ArrayList<WSBookResponse> getLibrary() {
		return library;
	}

	public void setLibrary(ArrayList<WSBookResponse> library) {
		this.library = library;
	}

	public Integer getTotalNumberOfBooks() {
		return totalNumberOfBooks;
	}

	public void setTotalNumberOfBooks(Integer totalItems) {
		this.totalNumberOfBooks = totalItems;
	}
	
	public Integer getNumBooksReturned() {
		return numBooksReturned;
	}

	public void setNumBooksReturned(Integer numBooksReturned) {
		this.numBooksReturned = numBooksReturned;
	}

	public Integer getPageReturned() {
		return pageReturned;
	}

	public void setPageReturned(Integer pageReturned) {
		this.pageReturned = pageReturned;
	}
}
