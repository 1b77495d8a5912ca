package com.jalnolix.mondo.webservices.domain;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A stored api data value. The audiobook position and bookmark responses share this shape.
 */
public class WSLoadBookPositionResponse extends WSBaseResponse {

	@JsonProperty("Result")
	private WSApiData result;

	public WSApiData getResult() {
		return result;
	}

	public static class WSApiData {
		@JsonProperty("Data")
		private String data;

		@JsonProperty("UpdatedDate")
		private String updatedDate;

		public String getData() {
			return data;
		}

		public String getUpdatedDate() {
			return updatedDate;
		}
	}
}
