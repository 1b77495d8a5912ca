/*
 * Superclass for the Jackson-mapped web service responses in this package, holding the fields each
 * subclass inherits: a free-form status map and optional error code, number, string and message.
 */
package com.jalnolix.mondo.webservices.domain;

import java.util.Map;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A base class for all responses, contains the common Status-part and some getters and setters for it
 *
 */
public class WSBaseResponse {
	/**
	 * Wildcard value type, so the status values come out as whatever Jackson builds from the JSON
	 * and callers must cast them.
	 */
	@JsonProperty("Status")
	private Map<String, ?> status; 

	@JsonProperty("ErrorCode")
	private String errorCode;
	
	/**
	 * Boxed Integer so an absent error number stays null rather than 0.
	 */
	@JsonProperty("ErrorNumber")
	private Integer errorNumber;
	
	@JsonProperty("ErrorString")
	private String errorString;

	@JsonProperty("Message")
	private String message;

	public Map<String, ?> getStatus() {
		return status;
	}

	public void setStatus(Map<String, ?> status) {
		this.status = status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public Integer getErrorNumber() {
		return errorNumber;
	}

	public void setErrorNumber(Integer errorNumber) {
		this.errorNumber = errorNumber;
	}

	public String getErrorString() {
		return errorString;
	}

	public void setErrorString(String errorString) {
		this.errorString = errorString;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
}
