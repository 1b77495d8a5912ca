/*
 * Jackson data holder for a subscription info reply: "Result" is a list of subscription records.
 * Each record has ids for the subscription, product and shopper, billing and validity dates, a
 * renewable flag and a supplier reference. Callers read the records through plain getters, and
 * nothing here interprets or validates the values.
 */
package com.jalnolix.mondo.webservices.domain;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSSubscriptionInfoResponse extends WSBaseResponse {
	/**
	 * Declared as ArrayList rather than List, so Jackson builds that concrete type; stays null
	 * when "Result" is absent.
	 */
	@JsonProperty("Result")
	private ArrayList<WSResult> result;

	public ArrayList<WSResult> getResult() {
		return result;
	}

	public void setResult(ArrayList<WSResult> result) {
		this.result = result;
	}

	public static class WSResult {
		/**
		 * Primitive int, so a missing "Id" key leaves it at 0, which cannot be told apart from a
		 * real id of 0.
		 */
		@JsonProperty("Id")
		private int id;

		@JsonProperty("CustomerSubscriptionId")
		private String customerSubscriptionId;

		@JsonProperty("ProductId")
		private String productId;

		@JsonProperty("ShopperId")
		private String shopperId;

		/**
		 * Billing and validity dates are kept as the raw JSON strings, so any parsing or
		 * comparison is left to the caller and the format is whatever the service sends.
		 */
		@JsonProperty("BillingStart")
		private String billingStart;

		@JsonProperty("BillingRenew")
		private String billingRenew;

		/**
		 * Primitive boolean, so an absent "Renewable" key reads as false.
		 */
		@JsonProperty("Renewable")
		private boolean renewable;

		@JsonProperty("ValidFrom")
		private String validFrom;

		@JsonProperty("ValidTo")
		private String validTo;

		@JsonProperty("SupplierSubscriptionReference")
		private String supplierSubscriptionReference;

		/**
		 * Kept as a string like the other dates; null when absent.
		 */
		@JsonProperty("LastBillingTry")
		private String lastBillingTry;

		public String getShopperId() {
			return shopperId;
		}

		public void setShopperId(String shopperId) {
			this.shopperId = shopperId;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getCustomerSubscriptionId() {
			return customerSubscriptionId;
		}

		public void setCustomerSubscriptionId(String customerSubscriptionId) {
			this.customerSubscriptionId = customerSubscriptionId;
		}

		public String getProductId() {
			return productId;
		}

		public void setProductId(String productId) {
			this.productId = productId;
		}

		public String getBillingStart() {
			return billingStart;
		}

		public void setBillingStart(String billingStart) {
			this.billingStart = billingStart;
		}

		public String getBillingRenew() {
			return billingRenew;
		}

		public void setBillingRenew(String billingRenew) {
			this.billingRenew = billingRenew;
		}

		public boolean isRenewable() {
			return renewable;
		}

		public void setRenewable(boolean renewable) {
			this.renewable = renewable;
		}

		public String getValidFrom() {
			return validFrom;
		}

		public void setValidFrom(String validFrom) {
			this.validFrom = validFrom;
		}

		public String getValidTo() {
			return validTo;
		}

		public void setValidTo(String validTo) {
			this.validTo = validTo;
		}

		public String getSupplierSubscriptionReference() {
			return supplierSubscriptionReference;
		}

		public void setSupplierSubscriptionReference(
				String supplierSubscriptionReference) {
			this.supplierSubscriptionReference = supplierSubscriptionReference;
		}

		public String getLastBillingTry() {
			return lastBillingTry;
		}

		public void setLastBillingTry(String lastBillingTry) {
			this.lastBillingTry = lastBillingTry;
		}

	}
}
