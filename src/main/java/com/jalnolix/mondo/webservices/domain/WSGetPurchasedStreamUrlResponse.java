/*
 * Jackson data holder for a purchased stream reply: the "Result" object holds a list of links,
 * each pairing a "Url" with an "EProductVersion" string.
 */
package com.jalnolix.mondo.webservices.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSGetPurchasedStreamUrlResponse extends WSBaseResponse {
	@JsonProperty("Result")
	private WSGetPurchasedStreamUrlResult result;

	public WSGetPurchasedStreamUrlResult getResult() {
		return result;
	}

	public void setResult(WSGetPurchasedStreamUrlResult result) {
		this.result = result;
	}
	
	public static class WSGetPurchasedStreamUrlResult {
		/**
		 * Stays null if the JSON has no "Links" key.
		 */
		@JsonProperty("Links")
		private List<WSLink> links;

		public List<WSLink> getLinks() {
			return links;
		}

		public void setLinks(List<WSLink> links) {
			this.links = links;
		}
		
	}
	
	/**
	 * Unlike the download response's WSLink, the version is stored on each link rather than once
	 * on the result.
	 */
	public static class WSLink {
		@JsonProperty("Url")
		private String url;

		@JsonProperty("EProductVersion")
		private String eProdVersion;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String geteProdVersion() {
			return eProdVersion;
		}

		public void seteProdVersion(String eProdVersion) {
			this.eProdVersion = eProdVersion;
		}

		
	}
	
}
