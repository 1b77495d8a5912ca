/*
 * Jackson data holder for a front page reply: a request id plus a "Result" object wrapping one
 * content node. Content forms a tree in which each node has a result type, a list of WSTitle
 * entries under "Result" and child nodes under "Contents". Only the child nodes also carry a
 * description.
 */
package com.jalnolix.mondo.webservices.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSGetFrontPageResponse extends WSBaseResponse {
	@JsonProperty("RequestId")
	private String requestId;

	@JsonProperty("Result")
	private WSResult result;

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public WSResult getResult() {
		return result;
	}

	public void setResult(WSResult result) {
		this.result = result;
	}
	
	public static class WSResult {
		/**
		 * Single wrapper level between the response's "Result" key and the content tree.
		 */
		@JsonProperty("Content")
		private WSContent content;

		public WSContent getContent() {
			return content;
		}

		public void setContent(WSContent content) {
			this.content = content;
		}
	}
	/**
	 * Root node of the tree; it has the same fields as WSDetailContent except the description, so
	 * code walking the tree must handle the root separately from its children.
	 */
	public static class WSContent {
		@JsonProperty("ResultType")
		private String resultType;
		
		@JsonProperty("Result")
		private List<WSTitle> result;

		@JsonProperty("Contents")
		private List<WSDetailContent> contents;

		public String getResultType() {
			return resultType;
		}

		public void setResultType(String resultType) {
			this.resultType = resultType;
		}

		public List<WSTitle> getResult() {
			return result;
		}

		public void setResult(List<WSTitle> result) {
			this.result = result;
		}

		public List<WSDetailContent> getContents() {
			return contents;
		}

		public void setContents(List<WSDetailContent> contents) {
			this.contents = contents;
		}
	}
	
	public static class WSDetailContent {
		@JsonProperty("ContentDescription")
		private String contentDescription;
		
		@JsonProperty("ResultType")
		private String resultType;
		
		@JsonProperty("Result")
		private List<WSTitle> result;
		
		/**
		 * Self-referential list, so nesting depth follows the JSON; recursive walkers must treat a
		 * null list as a leaf.
		 */
		@JsonProperty("Contents")
		private List<WSDetailContent> contents;

		public String getContentDescription() {
			return contentDescription;
		}

		public void setContentDescription(String contentDescription) {
			this.contentDescription = contentDescription;
		}

		public String getResultType() {
			return resultType;
		}

		public void setResultType(String resultType) {
			this.resultType = resultType;
		}

		public List<WSTitle> getResult() {
			return result;
		}

		public void setResult(List<WSTitle> result) {
			this.result = result;
		}

		public List<WSDetailContent> getContents() {
			return contents;
		}

		public void setContents(List<WSDetailContent> contents) {
			this.contents = contents;
		}
	}
}
