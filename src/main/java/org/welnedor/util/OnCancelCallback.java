/*
 * Single-method hook that receives a JSONObject through onCancel.
 */
package org.welnedor.util;

import org.json.JSONObject;

public interface OnCancelCallback {

	void onCancel(JSONObject data);

}
