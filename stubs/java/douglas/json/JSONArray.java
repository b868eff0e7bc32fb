/* Stand-in for the douglas.json library, written from the app's calls; hands on to Android's org.json. */
package douglas.json;

/**
 * A JSON array kept in an Android org.json.JSONArray; entries are stored and handed out like
 * JSONObject's values.
 */
public class JSONArray {
	final org.json.JSONArray inner;

	public JSONArray() {
		inner = new org.json.JSONArray();
	}

	public JSONArray(String json) throws JSONException {
		if (json == null) throw new JSONException("Value null cannot be converted to JSONArray");
		try {
			inner = new org.json.JSONArray(json);
		} catch (org.json.JSONException e) {
			throw JSONException.of(e);
		}
	}

	JSONArray(org.json.JSONArray inner) {
		this.inner = inner;
	}

	public JSONArray put(Object value) {
		inner.put(JSONObject.unwrap(value));
		return this;
	}

	/** Sets the entry at index, padding with nulls when the array is shorter. */
	public JSONArray put(int index, Object value) throws JSONException {
		try {
			inner.put(index, JSONObject.unwrap(value));
		} catch (org.json.JSONException e) {
			throw JSONException.of(e);
		}
		return this;
	}

	public Object remove(int index) {
		return JSONObject.wrap(inner.remove(index));
	}

	public int length() {
		return inner.length();
	}

	/** Throws for an index out of range and for an entry that is no object. */
	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(inner.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw JSONException.of(e);
		}
	}

	public JSONObject optJSONObject(int index) {
		Object value = opt(index);
		return value instanceof JSONObject ? (JSONObject) value : null;
	}

	public Object opt(int index) {
		return JSONObject.wrap(inner.opt(index));
	}

	public String optString(int index) {
		return inner.optString(index);
	}

	@Override
	public String toString() {
		return inner.toString();
	}
}
