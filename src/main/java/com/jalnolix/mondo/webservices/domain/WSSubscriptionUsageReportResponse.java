/*
 * Result is typed Object, so Jackson maps whatever JSON arrives into maps, lists or plain values.
 */
package com.jalnolix.mondo.webservices.domain;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSSubscriptionUsageReportResponse extends WSBaseResponse {

	@JsonProperty("Result")
	private Object result;

	public Object getResult() {
		return result;
	}
}
