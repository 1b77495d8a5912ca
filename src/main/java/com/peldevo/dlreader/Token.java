package com.peldevo.dlreader;

/**
 * Token is an abstract class that defines the properties that a login token must have to
 * log a user into the DRM service. It also provides a convenient anchor point for other
 * classes that may need to know the authenticated UUID of the user.
 */
public abstract class Token {

	private String userUUID;
	
	protected Token() {
		// The UUID may stay null until the user is authenticated.
		this(null);
	}
	
	protected Token(String userUUID) {
		// The setter does no validation, so any value, including null, is accepted.
		setUserUUID(userUUID);
	}
	
	/**
	 * Get the globally unique identifier for the user associated with this token. This value may
	 * be <code>null</code>.
	 * 
	 * @return the user's associated UUID.
	 */
	public String getUserUUID() {
		return userUUID;
	}
	
	/**
	 * Set the globally unique identifier for the user associated with this token. This value may
	 * be <code>null</code>.
	 * 
	 * @param userUUID the UUID for the user associated with this token.
	 */
	public void setUserUUID(String userUUID) {
		this.userUUID = userUUID;
	}
}
