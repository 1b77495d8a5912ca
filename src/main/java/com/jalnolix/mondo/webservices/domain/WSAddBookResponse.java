/*
 * Declares no fields, so an add-book reply maps only onto what WSBaseResponse declares.
 */
package com.jalnolix.mondo.webservices.domain;

public class WSAddBookResponse extends WSBaseResponse {

}
