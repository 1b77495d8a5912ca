/*
 * Same Result shape as WSLoadBookPositionResponse; a bookmark reply adds no fields.
 */
package com.jalnolix.mondo.webservices.domain;

public class WSLoadBookmarkResponse extends WSLoadBookPositionResponse {

}
