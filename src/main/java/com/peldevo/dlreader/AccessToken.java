package com.peldevo.dlreader;

/**
 * An access token and its secret, as {@link AccessTokenStore} keeps them.
 */
public class AccessToken extends Token {

	private String token;
	private String secret;

	public AccessToken(String token, String secret) {
		this.token = token;
		this.secret = secret;
	}

	public String getToken() {
		return token;
	}

	public String getSecret() {
		return secret;
	}
}
