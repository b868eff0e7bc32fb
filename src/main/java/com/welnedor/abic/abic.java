/*
 * Application object that holds process-wide state: the logged-in user's data kept in default
 * SharedPreferences, a lazily built bitmap cache, a location list, an ad flag, and helpers for
 * Play Services and device unbinding. Login data is stored as JSON under the "abic_login" key.
 * getMe, getToken and getApiToken re-read and validate it on every call, and a token that contains
 * a space clears the stored login. The first getMe call after install, normally made from
 * onCreate, wipes any saved login; chkToken then clears a login whose API token is too short.
 */
package com.welnedor.abic;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.multidex.MultiDex;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class abic extends Application {
	static final String TAG = abic.class.getSimpleName();
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private Boolean hasAd = false;
    /**
     * Created on the first getCache call and null until then, which is why onLowMemory checks it.
     */
    private ThumbnailCache cache;
    private SharedPreferences prefs;
    /**
     * Same value as AbicConfig.API_BASE_URL; every server endpoint in this code is built from it.
     */
    public final static String abic_SERVER = "https://api.shop.example";
    public final static String abic_ADURL = abic_SERVER + "/link/index/position/5";

    // for Bitmap cache
    public static class ThumbnailCache extends LruCache<String, Bitmap> {
        public ThumbnailCache(int maxSize) {
            super(maxSize);
        }
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Counting each bitmap as 1 turns maxSize into a limit on the number of entries, not
            // on bytes.
            return 1;
        }
    }

    private void createNotificationChannel(){
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initFirebaseCrashlyticsSetting();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // getMe runs the first-launch handling and may return null; chkToken only runs when a
        // login is stored.
        if(getMe() != null) chkToken();
        createNotificationChannel();
    }
    
    public void setAd(Boolean hasAd) {
    	this.hasAd = hasAd;
    }
    
    public Boolean hasAd() {
        return hasAd;
    }
    public Uri mPictureUri;
    
	/**
	 * Sends only the current FCM registration token, with no access token, so the server can
	 * detach this device.
	 */
	public void unBindDevice() {
        AQuery aq = new AQuery(this);

        final Map<String, Object> params = new HashMap<String, Object>();
        final String token = FirebaseInstanceId.getInstance().getToken();
        params.put("registration_token", token);
        Log.d(TAG, "url:" + abic.abic_SERVER + "/api/unBindDevice params:" + params);

        aq.ajax(abic.abic_SERVER + "/api/unBindDevice",
                params, JSONObject.class,
                new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String urlto, JSONObject result, AjaxStatus ajaxStatus) {
                        Log.d(TAG, "unbindDevice result:" + result );
                    }
        }
        );
	}
	
    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory()");
        super.onLowMemory();
        if (cache != null)
            cache.evictAll();
    }

    private JSONArray locationArray;
    public void setLocationArray(JSONArray locationArray) {
        // Copies the entries one by one into a new array, so later additions or removals in the
        // caller's array do not change this list; the element objects themselves are shared. A
        // null argument throws.
        this.locationArray = new JSONArray();
        for (int i = 0; i < locationArray.length(); i++) {
            this.locationArray.put(locationArray.optJSONObject(i));
        }
    }

    public JSONArray getLocationArray() {
        if (locationArray == null) locationArray = new JSONArray();
        return locationArray;
    }

    /**
     * The cache size is the memory class in megabytes used as an entry count; for example, a
     * memory class of 192 allows 192 cached bitmaps.
     */
    public ThumbnailCache getCache() {

        if (cache == null) {
            ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            int iMemClass = am.getMemoryClass();
            cache = new ThumbnailCache(iMemClass);
        }
        return cache;
    }
    
	public JSONObject getLoginData() {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		String abic_login = sharedPreferences.getString("abic_login",
				null);
		Log.d("abic", "abic_login: " + (abic_login != null ? "present" : "null"));
		if (abic_login != null) {
            try {
                JSONObject jso = new JSONObject(abic_login);
                // Login data counts only if it has an abic_token without spaces; malformed JSON or
                // a missing token gives null.
                if(jso.has("abic_token") && !jso.optString("abic_token").contains(" "))
                	return new JSONObject(abic_login);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

		return null;
	}

    private JSONObject me;
	public JSONObject getMe() {
		// first_abic_login_2 defaults to true, so the first call after install, or after app data
		// is cleared, erases any saved login, sets the flag to false and returns null. Later calls
		// re-read SharedPreferences each time.
		if(PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("first_abic_login_2", true)) {
			setMe(null);
			SharedPreferences.Editor editor = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			editor.putBoolean("first_abic_login_2", false);
			editor.commit();
			return null;
		}	
		me = getLoginData();
		return me;
	}

	public JSONObject getUserData() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String userJsonString = sp.getString("user", null);
        if (userJsonString != null) {
            try {
                JSONObject user = new JSONObject(userJsonString);
                return user;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
	}

	public void setUserData(JSONObject user) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (user != null) {
            // commit writes synchronously; a null user removes the key, so getUserData then
            // returns null.
            editor.putString("user", user.toString()).commit();
        } else {
            editor.remove("user").commit();
        }
	}
	
	public void setMe(JSONObject me) {
		this.me = me;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (me != null) {
            editor.putString("abic_login", me.toString());
        } else  {
            // putString with a null value removes the key, so getLoginData then returns null.
            editor.putString("abic_login", null);
        }
        editor.commit();
        Log.d(TAG, "save abic_login to SharedPreferences");
	}

    /**
     * Returns the bare abic_token, or an empty string when there is no login or no token. A token
     * that contains a space also erases the stored login. Each getMe call here re-reads
     * preferences.
     */
    public String getToken(){
        String token = "";
        if (this.getMe() == null) {
            // no token
        } else if (!this.getMe().has("abic_token")) {
            token = "";
        } else if (this.getMe().optString("abic_token").contains(" ")) {
            this.setMe(null);
            token = "";
        } else {
            token = this.getMe().optString("abic_token");
        }
        Log.d(TAG, "getApiToken:" + (token.isEmpty() ? "empty" : "set"));
        return token;
    }

	/**
	 * Works like getToken but also requires saved user data, and returns the token as a path
	 * segment: token abc123 gives "/token/abc123". onNewToken uses an empty result to skip device
	 * binding.
	 */
	public String getApiToken(){
		String apiTokenString = "";
        if (this.getMe() == null || this.getUserData() == null) {
        	// no token
        } else if (!this.getMe().has("abic_token")) {
            apiTokenString = "";
		} else if (this.getMe().optString("abic_token").contains(" ")) {
			this.setMe(null);
			apiTokenString = "";
		} else {
			apiTokenString = "/token/" + this.getMe().optString("abic_token");
		}
        Log.d(TAG, "getApiToken:" + (apiTokenString.isEmpty() ? "empty" : "set"));
		return apiTokenString;
	}

    private void chkToken() {
        String token = this.getApiToken();
        boolean isVaild = true;
        // The value includes the 7-character "/token/" prefix, so a raw token shorter than 13
        // characters fails. An empty result, from missing user data or a missing token, also fails
        // and clears the login.
        if (token.length() < 20) isVaild = false;
        if (token.contains("<html><body>")) isVaild = false;
        if (!isVaild) this.setMe(null);
    }

    public boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            // A dialog is shown only for recoverable errors; request code 9000 comes back to the
            // activity's onActivityResult. Any result other than success returns false.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        } else {
            Log.d(TAG, "play_services_available");
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run here, before classes from secondary dex files are loaded.
        MultiDex.install(this);
    }

    private void initFirebaseCrashlyticsSetting() {
    }

}
