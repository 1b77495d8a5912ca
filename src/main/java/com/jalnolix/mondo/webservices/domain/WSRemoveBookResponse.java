/*
 * Jackson data holder for a book removal reply whose "Result" object lists product id strings,
 * alongside a Book the caller can attach.
 */
package com.jalnolix.mondo.webservices.domain;

import com.jalnolix.mondo.model.Book;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSRemoveBookResponse extends WSBaseResponse {
	
	/**
	 * Not annotated with a JSON key, unlike the other fields; callers set it with setDeletedBook
	 * so the removed Book travels with the server reply.
	 */
	private Book deletedBook;
	
	@JsonProperty("Result")
	private WSDeleteResponse result;

	public Book getDeletedBook() {
		return deletedBook;
	}

	public void setDeletedBook(Book deletedBook) {
		this.deletedBook = deletedBook;
	}

	public WSDeleteResponse getResult() {
		return result;
	}

	public void setResult(WSDeleteResponse result) {
		this.result = result;
	}

	public static class WSDeleteResponse {
		
		@JsonProperty("ProductIds")
		private List<String> productIds;

		public List<String> getProductIds() {
			return productIds;
		}

		public void setProductIds(List<String> productIds) {
			this.productIds = productIds;
		}
 
		
	}
}
