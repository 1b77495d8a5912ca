/*
 * Jackson data holder for a subscription stream reply, whose links each pair a "Url" with an
 * "EProductVersion" string.
 */
package com.jalnolix.mondo.webservices.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSGetSubscriptionStreamUrlResponse extends WSBaseResponse {
	/**
	 * The "Result" key maps straight to the list of links, with no intermediate result object as
	 * in the purchased stream response.
	 */
	@JsonProperty("Result")
	private List<WSLink> links;

	public List<WSLink> getLinks() {
		return links;
	}

	public void setLinks(List<WSLink> links) {
		this.links = links;
	}
	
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
