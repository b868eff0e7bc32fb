/* Stand-in for the douglas.json library, written from the app's calls; hands on to Android's org.json. */
package douglas.json;

/**
 * A JSON object kept in an Android org.json.JSONObject. Nested objects and arrays are stored as
 * org.json values and handed out as douglas.json ones, so values read back can be put again.
 */
public class JSONObject {
	final org.json.JSONObject inner;

	public JSONObject() {
		inner = new org.json.JSONObject();
	}

	public JSONObject(String json) throws JSONException {
		if (json == null) throw new JSONException("Value null cannot be converted to JSONObject");
		try {
			inner = new org.json.JSONObject(json);
		} catch (org.json.JSONException e) {
			throw JSONException.of(e);
		}
	}

	JSONObject(org.json.JSONObject inner) {
		this.inner = inner;
	}

	public JSONObject put(String name, Object value) throws JSONException {
		try {
			inner.put(name, unwrap(value));
		} catch (org.json.JSONException e) {
			throw JSONException.of(e);
		}
		return this;
	}

	public JSONObject put(String name, boolean value) throws JSONException {
		return put(name, (Object) value);
	}

	public String optString(String name) {
		return inner.optString(name);
	}

	public int optInt(String name) {
		return inner.optInt(name);
	}

	public boolean optBoolean(String name) {
		return inner.optBoolean(name);
	}

	public double optDouble(String name) {
		return inner.optDouble(name);
	}

	public JSONObject optJSONObject(String name) {
		Object value = wrap(inner.opt(name));
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public JSONArray optJSONArray(String name) {
		Object value = wrap(inner.opt(name));
		return value instanceof JSONArray ? (JSONArray) value : null;
	}

	public boolean has(String name) {
		return inner.has(name);
	}

	public boolean isNull(String name) {
		return inner.isNull(name);
	}

	public int length() {
		return inner.length();
	}

	@Override
	public String toString() {
		return inner.toString();
	}

	/** An org.json object or array read from inside, as the douglas.json one around it. */
	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) return new JSONObject((org.json.JSONObject) value);
		if (value instanceof org.json.JSONArray) return new JSONArray((org.json.JSONArray) value);
		return value;
	}

	/** A douglas.json object or array about to be stored, as the org.json one inside it. */
	static Object unwrap(Object value) {
		if (value instanceof JSONObject) return ((JSONObject) value).inner;
		if (value instanceof JSONArray) return ((JSONArray) value).inner;
		return value;
	}
}
