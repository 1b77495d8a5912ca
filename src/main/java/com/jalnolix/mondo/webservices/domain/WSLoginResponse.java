/*
 * Jackson data holder for a login reply: the "Result" string is the token, and validation errors
 * may carry a value that is read as a country code.
 */
package com.jalnolix.mondo.webservices.domain;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSLoginResponse extends WSBaseResponse {

	@JsonProperty("Result")
	private String token;
	@JsonProperty("ValidationErrors")
	private List<WSValidationError> validationErrors;
	
	public String getToken() {
		return token;
	}

	/**
	 * Reads only the first validation error's value; returns null when the list is null or empty.
	 */
	public String getCountryCode() {
		String countryCode = null;
		if (validationErrors != null && !validationErrors.isEmpty()) {
			WSValidationError w = validationErrors.get(0);
			countryCode = w.getCountryCode();
		}

		return countryCode;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public static class WSValidationError {
		@JsonProperty("Value")
		private String countryCode;

		public String getCountryCode() {
			return countryCode;
		}
	}

}
