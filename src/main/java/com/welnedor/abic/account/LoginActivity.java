/*
 * Signs a user in with Facebook, trades that login for a token from the app's own server,
 * registers the device for push messages, loads the user's profile and then closes. The login
 * button calls login_facebook, and the SDK's answer comes back through onActivityResult into
 * callbackManager. Its success callback starts a chain in which each step is begun from the
 * previous step's callback: getProfile, abicLogin, getToken, bindDevice, getUserData. getProfile
 * fills the Facebook fields that abicLogin reads, and the server token is kept on the application
 * object through setMe. The pb_login spinner is shown while each network step runs and is hidden
 * when it returns.
 */
package com.welnedor.abic.account;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.util.HttpHelper;

import org.json.JSONException;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.welnedor.util.Task;

public class LoginActivity extends Activity {
	final static String TAG = "LoginActivity";

	CallbackManager callbackManager;
	private String fb_id, email, name, fb_token; 	
	private AQuery aq;	
	private Button btn_login;	
	private abic abic;

	/**
	 * Read permissions asked for at login; the "email" grant is what lets getProfile read an email
	 * field.
	 */
	private static final List<String> permissions = Arrays.asList(
			"public_profile", "email");

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_fragment);

		// Portrait is forced only before Android 8.0 (API 26); newer versions keep the layout's
		// default orientation.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		aq = new AQuery(this);
		callbackManager = CallbackManager.Factory.create();
		// Only success moves on; cancel and error leave the screen as it is, so the user can press
		// the button again.
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						getProfile();
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException exception) {
					}
				});

		abic = (abic) getApplication();

		aq.id(R.id.pb_login).invisible();

		aq.id(R.id.btn_login).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				login_facebook();
			}
		});			
	}

	
	/**
	 * Requests the current user from the Graph API, limited to the fields set below, and runs
	 * asynchronously. It moves on to abicLogin only when a user object comes back; otherwise it
	 * just logs.
	 */
	private void getProfile()
    {
        GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback()
              {
                  public void onCompleted(JSONObject object, GraphResponse response)
                  {
                     if (object != null)
                     {
                        Log.d(TAG,"user:" + object);

                        fb_id = object.optString("id");
                        // Read at callback time, after the login result has set the current access
                        // token.
                        fb_token = AccessToken.getCurrentAccessToken().getToken();

                        email = object.optString("email");
                        name = object.optString("name");                        
                        
                        abicLogin();
                     }
                     else
                     {
                        Log.d(TAG,"login error");
                     }
                  }
            });

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,link,email");
        request.setParameters(parameters);
        request.executeAsync();
    }	
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Needed so the Facebook SDK gets its login result; without it the registered callback
		// never fires.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	// 點選登入
	public void login_facebook() {	
		LoginManager.getInstance().logInWithReadPermissions(this, permissions);
	}
	
	private void abicLogin() {
		Log.d(TAG,"abicLogin");
		
		aq.id(R.id.pb_login).visible();
		
		List<BasicNameValuePair> list = new LinkedList<BasicNameValuePair>();
		list.add(new BasicNameValuePair("access_token", fb_token));

		URLEncodedUtils.format(list, "utf-8");
		
		
		// The HTTP post runs off the main thread. Its result goes back through runOnUiThread
		// because the toasts, the spinner and the application state are touched there. An
		// IOException ends the chain with the spinner still showing.
		Task.async(new Runnable() {
			@Override
			public void run() {
				try {
					String abic_token = HttpHelper.post("https://api.sample-tours.example/auth/fb/token/"+ fb_token);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The activity may have closed while the request ran; its views and
							// toasts are skipped in that case.
							if (isFinishing()) return;

							aq.id(R.id.pb_login).invisible();							
							
							try {
								
								if(chkToken(abic_token)){	// fb bind ok
									
									// A response can pass chkToken and still be this message,
									// meaning the Facebook account has no email; the user is told
									// and the chain stops.
									if(abic_token.contains("FB Email Is Empty")) {
										Toast.makeText(LoginActivity.this, "您的 FB 帳號需先綁定 email，請重新登入", Toast.LENGTH_SHORT).show();
										return;
									}
									
									// Saved as the signed-in user. bindDevice reads abic_token
									// back from it, and the drawer checks getMe() for null.
									JSONObject me = new JSONObject().put("abic_token", abic_token).put("fbid", fb_id);									
									abic.setMe(me);

									Toast.makeText(LoginActivity.this, "您已登入", Toast.LENGTH_SHORT).show();
									
									getToken();									
								
								} else {	// fb bind fail
									Toast.makeText(LoginActivity.this, "請重新登入 錯誤："+abic_token, Toast.LENGTH_SHORT).show();									
								}

								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}				
					});
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * Fetches the Firebase instance ID token and passes it to bindDevice. The listener is tied to
	 * this activity.
	 */
	private void getToken() {		

		// Deprecated instance ID
		FirebaseInstanceId.getInstance().getInstanceId()
				.addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				String deviceToken = instanceIdResult.getToken();
				bindDevice(deviceToken);
			}
		});
	}	
	
	private void bindDevice(String token) {
		aq.id(R.id.pb_login).visible();
		Map<String, Object> params = new HashMap<String, Object>();		
		params.put("registration_token", token);
		params.put("access_token", abic.getMe().optString("abic_token"));

		Log.d(TAG,"bindDevice params:https://api.sample-tours.example/api/bindDevice " + params.keySet());
		
		// The callback looks at neither json nor status, so Facebook logout and the profile fetch
		// follow whatever the server answered.
		aq.ajax("https://api.sample-tours.example/api/bindDevice", params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.d(TAG,"bindDevice result:"+json);
				aq.id(R.id.pb_login).invisible();

				LoginManager.getInstance().logOut();
				
				getUserData();				
			}
		});
		
	}	
	
	/**
	 * Loads the profile using abic.getToken(), stores the result with setUserData, then closes
	 * this screen.
	 */
	private void getUserData() {
	
		aq.id(R.id.pb_login).visible();
		String api = "https://api.sample-tours.example/api/profile?access_token="
				+ abic.getToken();
		Log.d(TAG, "getUserData api https://api.sample-tours.example/api/profile");

		aq.ajax(api, JSONObject.class, new AjaxCallback<JSONObject>() {
			public void callback(String url, JSONObject json, AjaxStatus status) {
				Log.d(TAG, "getUserData json " + json);
				aq.id(R.id.pb_login).invisible();

				abic.setUserData(json);
				finish();
			}
		});
	}
	
	/**
	 * Counts a response as a token when it has at least 20 characters and is not an HTML page. A
	 * 32-character string passes; "error" fails at 5 characters; a long page containing
	 * "<html><body>" fails despite its length.
	 */
	private boolean chkToken(String token) {
		boolean chk = false;		
		if(token.length()>=20 ) chk = true;
		if(token.contains("<html><body>")) chk = false;
		
		return chk;
	}	
	
}
