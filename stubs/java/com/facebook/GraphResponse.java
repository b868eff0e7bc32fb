/* Stand-in for the Facebook SDK, written from the app's calls: sign-in with the account named by -Dabic.fb.token. */
package com.facebook;

/**
 * The answer to a Graph request; the app reads only the JSON object handed beside it.
 */
public class GraphResponse {
	GraphResponse() {
	}
}
