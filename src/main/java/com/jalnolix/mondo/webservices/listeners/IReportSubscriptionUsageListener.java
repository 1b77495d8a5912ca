/*
 * Outcome callbacks for a subscription usage report: success passes the typed response, failure
 * passes the exception and the response.
 */
package com.jalnolix.mondo.webservices.listeners;

import com.jalnolix.mondo.webservices.domain.WSSubscriptionUsageReportResponse;

import org.springframework.http.ResponseEntity;

public interface IReportSubscriptionUsageListener {

	void reportUsageSuccess(ResponseEntity<WSSubscriptionUsageReportResponse> result);

    void reportUsageFailed(Exception exception, ResponseEntity<WSSubscriptionUsageReportResponse> result);
}
