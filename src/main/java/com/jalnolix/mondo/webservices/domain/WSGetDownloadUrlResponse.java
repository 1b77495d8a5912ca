/*
 * Jackson data holder for a download url reply: the "Result" object carries one product version
 * string and a list of link objects, each wrapping one "Url".
 */
package com.jalnolix.mondo.webservices.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSGetDownloadUrlResponse extends WSBaseResponse {

	@JsonProperty("Result")
	private WSGetDownloadUrlResult result;

	public WSGetDownloadUrlResponse() {
		super();
	}

	public WSGetDownloadUrlResult getResult() {
		return result;
	}

	public void setResult(WSGetDownloadUrlResult result) {
		this.result = result;
	}

	/**
	 * Distinct from the WSLink classes nested in the stream url responses; this one has only the
	 * url and no version.
	 */
	public static class WSLink {
		@JsonProperty("Url")
		private String url;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}
	}

	public static class WSGetDownloadUrlResult {
		@JsonProperty("EProductVersion")
		private String eProdVersion;

		@JsonProperty("Links")
		private List<WSLink> links;

		public String geteProdVersion() {
			return eProdVersion;
		}

		public void seteProdVersion(String eProdVersion) {
			this.eProdVersion = eProdVersion;
		}

		public List<WSLink> getLinks() {
			return links;
		}

		public void setLinks(List<WSLink> links) {
			this.links = links;
		}
	}

}
