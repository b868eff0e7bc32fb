/* Stand-in for the Facebook SDK, written from the app's calls: sign-in with the account named by -Dabic.fb.token. */
package com.facebook;

import android.content.Intent;

/**
 * Receives the sign-in activity's result in the real SDK; this stand-in signs in without one.
 */
public class CallbackManager {
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Makes a CallbackManager. */
	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
