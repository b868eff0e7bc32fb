/* Stand-in for the Facebook SDK, written from the app's calls: sign-in with the account named by -Dabic.fb.token. */
package com.facebook.login;

/**
 * A finished sign-in; the app reads the token from AccessToken instead.
 */
public class LoginResult {
	LoginResult() {
	}
}
