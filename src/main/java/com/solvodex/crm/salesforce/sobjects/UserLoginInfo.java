/*
 * Carries the four login values, unchanged and immutable, from LoginManager to its login call. A
 * null client id or secret is left out of the form there.
 */
package com.solvodex.crm.salesforce.sobjects;

/**
 * What a login sends: the user's name and password, and the connected app's client id and
 * secret when they are set.
 */
public class UserLoginInfo {

	private final String username;
	private final String password;
	private final String clientId;
	private final String clientSecret;

	public UserLoginInfo(String username, String password, String clientId, String clientSecret) {
		this.username = username;
		this.password = password;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getClientId() {
		return clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}
}
