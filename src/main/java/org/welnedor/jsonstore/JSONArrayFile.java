package org.welnedor.jsonstore;

import org.json.JSONArray;
import org.json.JSONException;

import org.welnedor.store.StringFile;

/**
 * One file holding a JSON array as text.
 */
public class JSONArrayFile {

	private StringFile file;

	public JSONArrayFile(StringFile file) {
		this.file = file;
	}

	/**
	 * Returns null when the file is missing or does not hold a JSON array.
	 */
	public JSONArray get() {
		String text = file.get();
		if (text == null) return null;
		try {
			return new JSONArray(text);
		} catch (JSONException e) {
			return null;
		}
	}

	public void set(JSONArray array) {
		file.set(array.toString());
	}

}
