/*
 * Same Result shape as WSLoadBookPositionResponse, kept as its own type for audiobook positions.
 */
package com.jalnolix.mondo.webservices.domain;

public class WSLoadAudiobookPositionResponse extends WSLoadBookPositionResponse {

}
