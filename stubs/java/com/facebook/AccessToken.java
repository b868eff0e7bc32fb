/* Stand-in for the Facebook SDK, written from the app's calls: sign-in with the account named by -Dabic.fb.token. */
package com.facebook;

/**
 * A Facebook access token; the current one is set by sign-in and cleared by logOut.
 */
public class AccessToken {
	private static AccessToken current;
	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}
}
