/*
 * Maps a user info reply whose Result holds the user name, first and last name, email and customer
 * number, each read as a string.
 */
package com.jalnolix.mondo.webservices.domain;

import org.codehaus.jackson.annotate.JsonProperty;

public class WSUserInfoResponse extends WSBaseResponse {

	@JsonProperty("Result")
	private WSUserInfo result;

	public WSUserInfo getResult() {
		return result;
	}

	/**
	 * Static so Jackson can create it without an outer instance; keys missing from Result leave
	 * their fields null.
	 */
	public static class WSUserInfo {
		@JsonProperty("UserName")
		private String userName;

		@JsonProperty("FirstName")
		private String firstName;

		@JsonProperty("LastName")
		private String lastName;

		@JsonProperty("Email")
		private String email;

		@JsonProperty("CustomerNumber")
		private String customerNumber;

		public String getUserName() {
			return userName;
		}

		public String getFirstName() {
			return firstName;
		}

		public String getLastName() {
			return lastName;
		}

		public String getEmail() {
			return email;
		}

		public String getCustomerNumber() {
			return customerNumber;
		}
	}
}
