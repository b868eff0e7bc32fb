/* Stand-in for the Facebook SDK, written from the app's calls: sign-in with the account named by -Dabic.fb.token. */
package com.facebook;

/**
 * A failed sign-in; this stand-in never makes one.
 */
public class FacebookException extends RuntimeException {
}
