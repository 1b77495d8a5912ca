package com.jalnolix.mondo.webservices.domain;

/**
 * A subscription download answers with the same bare list of links under Result as a
 * subscription stream.
 */
public class WSGetSubscriptionDownloadUrlResponse extends WSGetSubscriptionStreamUrlResponse {
}
