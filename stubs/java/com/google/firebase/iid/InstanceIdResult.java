/* Stand-in for Firebase, written from the app's calls: an instance token made once per install; messages delivered by a run. */
package com.google.firebase.iid;

/**
 * The instance ID's token.
 */
public class InstanceIdResult {
	private final String token;

	InstanceIdResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
