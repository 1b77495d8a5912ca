package com.jalnolix.mondo.webservices.domain;

/**
 * A title on a store page. Nothing reads its fields.
 */
public class WSTitle {

}
