package com.jalnolix.mondo.webservices.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSGetSubscriptionDownloadUrlResponse extends WSBaseResponse {

	@JsonProperty("Result")
	private List<WSLink> links;

	public List<WSLink> getLinks() {
		return links;
	}

	public static class WSLink {
		@JsonProperty("Url")
		private String url;

		public String getUrl() {
			return url;
		}
	}
}
