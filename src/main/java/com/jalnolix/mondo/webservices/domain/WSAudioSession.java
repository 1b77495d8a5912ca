/*
 * Holds one usage record with a start date, start and end positions, a product id and a usage id.
 * Each position exists both as a long for arithmetic and as a string mapped to JSON. Callers set
 * the long positions, call updateAmount to derive amount, then call isValid before using the
 * record.
 */
package com.jalnolix.mondo.webservices.domain;

import android.util.Log;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSAudioSession {
	private static final String TAG = WSAudioSession.class.getName();
	
	@JsonProperty("UsageStart")
	private String startDate;

	private long startPosition;
	
	@JsonProperty("StartPosition")
	private String startPositionString;

	private long endPosition;

	@JsonProperty("EndPosition")
	private String endPositionString;

	private long amount;

	@JsonProperty("ProductID")
	private String productId;

	@JsonProperty("UsageID")
	private String usageId;


	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public long getStartPosition() {
		return startPosition;
	}

	/**
	 * Negative start positions are clamped to 0; the end position setter has no such clamp.
	 */
	public void setStartPosition(long startPosition) {
		if (startPosition < 0) {
			startPosition =0;
		}
		this.startPosition = startPosition;
	}

	public long getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(long endPosition) {
		this.endPosition = endPosition;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public String getUsageId() {
		return usageId;
	}

	public void setUsageId(String usageId) {
		this.usageId = usageId;
	}

	public String getStartPositionString() {
		return startPositionString;
	}

	public void setStartPositionString(String startPositionString) {
		this.startPositionString = startPositionString;
	}

	public String getEndPositionString() {
		return endPositionString;
	}

	public void setEndPositionString(String endPositionString) {
		this.endPositionString = endPositionString;
	}

	/**
	 * Divides each position by 1000 before subtracting, so truncation happens on each side: start
	 * 1500 and end 3200 give 3 - 1 = 2. The setters do not call this, so amount stays stale until
	 * it is invoked.
	 */
	public void updateAmount() {
		this.amount = this.endPosition/1000 - this.startPosition/1000;
	}
	
	/**
	 * Checks run in order and only the first failure is logged; an amount below 1, including 0
	 * when updateAmount was never called, fails before the ids are checked.
	 */
	public boolean isValid() {
		boolean valid = true;
		if (this.amount < 1) {
			Log.d(TAG, "amount is < 1, invalid");
			valid = false;
		}
		else if (productId == null || productId.length() == 0) {
			Log.d(TAG, "no productID, invalid");
			valid = false;
		}
		else if (usageId == null || usageId.length() == 0) {
			Log.d(TAG, "no usageID, invalid");
			valid = false;
		}
		return valid;
	}
}
