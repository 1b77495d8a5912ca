/*
 * Jackson data holder for a response whose "Result" object carries two lists of product id
 * strings, one under "ProductIds" and one under "IgnoredProductIds". The status and error fields
 * come from WSBaseResponse.
 */
package com.jalnolix.mondo.webservices.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSAllLibraryIdsResponse extends WSBaseResponse {
	
	@JsonProperty("Result")
	private WSAllLibraryIdsResult result;

	public WSAllLibraryIdsResult getResult() {
		return result;
	}

	public void setResult(WSAllLibraryIdsResult result) {
		this.result = result;
	}

	public static class WSAllLibraryIdsResult {
		
		@JsonProperty("ProductIds")
		private List<String> productIds;

		/**
		 * Either list stays null when its key is absent from the JSON, so callers must check
		 * before iterating.
		 */
		@JsonProperty("IgnoredProductIds")
		private List<String> ignoredProductIds;


		public List<String> getProductIds() {
			return productIds;
		}

		public void setProductIds(List<String> productIds) {
			this.productIds = productIds;
		}

		public List<String> getIgnoredProductIds() {
			return ignoredProductIds;
		}

		public void setIgnoredProductIds(List<String> ignoredProductIds) {
			this.ignoredProductIds = ignoredProductIds;
		}
	
	}
}
