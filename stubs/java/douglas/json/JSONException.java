/* Stand-in for the douglas.json library, written from the app's calls; hands on to Android's org.json. */
package douglas.json;

/**
 * The checked error thrown when JSON text can't be read or a value can't be put or got. Its
 * message is never null.
 */
public class JSONException extends Exception {
	JSONException(String message) {
		super(message != null ? message : "JSON error");
	}

	static JSONException of(org.json.JSONException e) {
		return new JSONException(e.getMessage());
	}
}
