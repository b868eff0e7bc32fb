/* Stand-in for the Facebook SDK, written from the app's calls: sign-in with the account named by -Dabic.fb.token. */
package com.facebook;

/**
 * Told how a sign-in ended.
 */
public interface FacebookCallback<RESULT> {
	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
