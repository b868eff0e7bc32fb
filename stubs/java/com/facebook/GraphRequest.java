/* Stand-in for the Facebook SDK, written from the app's calls: sign-in with the account named by -Dabic.fb.token. */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * The Graph /me request: GET https://graph.facebook.com/me with the token and the parameters, on a
 * background thread; the answer (null on any failure) is handed to the callback on the main thread.
 */
public class GraphRequest {
	private final AccessToken accessToken;
	private final GraphJSONObjectCallback callback;
	private Bundle parameters = new Bundle();

	private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		this.accessToken = accessToken;
		this.callback = callback;
	}

	public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
		return new GraphRequest(accessToken, callback);
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public void executeAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject json = null;
				try {
					StringBuilder url = new StringBuilder("https://graph.facebook.com/me?access_token=")
							.append(URLEncoder.encode(accessToken.getToken(), "UTF-8"));
					for (String key : parameters.keySet()) {
						url.append('&').append(key).append('=').append(URLEncoder.encode(parameters.getString(key), "UTF-8"));
					}
					HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
					try (InputStream in = conn.getInputStream()) {
						ByteArrayOutputStream body = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
						json = new JSONObject(body.toString("UTF-8"));
					} finally {
						conn.disconnect();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JSONObject result = json;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						callback.onCompleted(result, new GraphResponse());
					}
				});
			}
		}).start();
	}

	/** Told the /me answer. */
	public interface GraphJSONObjectCallback {
		void onCompleted(JSONObject object, GraphResponse response);
	}
}
