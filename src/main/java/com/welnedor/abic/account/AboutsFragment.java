/*
 * Shows the About screen: the app version, a push-notification toggle, and buttons that open
 * external web pages or a feedback email draft. onCreate prepares the shared preference editor and
 * sets the action bar title, onCreateView inflates the layout, and onViewCreated finds each view
 * and attaches the listeners held in fields. The toggle writes the "showPush" preference, which
 * AbicFirebaseMessagingService reads before it shows each notification.
 */
package com.welnedor.abic.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;

public class AboutsFragment extends Fragment {
	static final String TAG = AboutsFragment.class.getSimpleName();
	SharedPreferences mPrefs;
	/**
	 * Created in onCreate, which the fragment lifecycle runs before onViewCreated attaches the
	 * listeners that use it.
	 */
	SharedPreferences.Editor mEditor;
	private CheckedTextView chk_push;
	
	private View.OnClickListener chk_push_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

        	Log.d(TAG, "click chk_push_OnClickListener");
        	// CheckedTextView does not toggle itself on click, so the state is flipped here and
        	// then saved. commit writes synchronously, so the next push sees the new value.
        	chk_push.setChecked(!chk_push.isChecked());
        	mEditor.putBoolean("showPush", chk_push.isChecked());
        	mEditor.commit();
        	
		}
	};
	
	private View.OnClickListener imgbtn_welnedor_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

        	Log.d(TAG, "click imgbtn_welnedor_OnClickListener");
        	String url = "http://www.studio.example?ref=abic_android";
        	Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			// Hands the URL to any app that handles ACTION_VIEW, usually a browser.
			startActivity(intent);
        	
		}
	};
	
	private View.OnClickListener imgbtn_abic_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

        	Log.d(TAG, "click imgbtn_abic_OnClickListener");
        	Intent intent = new Intent();
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);  
        	String url = "https://www.shop.example/about/";
        	Uri uri = Uri.parse(url);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			// Opens the about page in an external app that handles the URL.
			startActivity(intent);
        	
		}
	};
	
	private View.OnClickListener btn_suggestion_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

        	Log.d(TAG, "click btn_suggestion_OnClickListener");
            String versionName = "";
			try {
				// If the package lookup fails, the catch below skips the whole email draft.
				versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
				
                String phoneModel = android.os.Build.MODEL;
                String androidVersion = android.os.Build.VERSION.RELEASE;
				// ACTION_SENDTO with a mailto URI limits the choice to email apps. The subject and
				// body are URI-encoded so that non-ASCII text and newlines survive, and the body
				// lists the phone model, Android release and app version, one per line.
				Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(
						"mailto:"
						+ "support@shop.example"
						+ "?subject="
						+ Uri.encode("abic Android app 意見反映")
						+ "&body=" 
						+ Uri.encode("\n型號：" + phoneModel + "\n")
                        + Uri.encode("系統版本：" + androidVersion + "\n")
                        + Uri.encode("軟體版本：" + versionName + "\n")
						));
				startActivity(intent);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
                
		}
	};
	
	private View.OnClickListener btn_privacy_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

        	Log.d(TAG, "click btn_privacy_OnClickListener");
        	Intent intent = new Intent();
        	intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);  
        	String url = "https://www.shop.example/legal";
        	Uri uri = Uri.parse(url);
			intent = new Intent(Intent.ACTION_VIEW, uri);
			// Opens the legal page in an external app that handles the URL.
			startActivity(intent);
        	
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
        Log.d(TAG, "onCreate");
        
        Bundle mArgs = getArguments();
        
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mEditor = mPrefs.edit();
		
		// The cast assumes the host is an AppCompatActivity; the title is set only when that
		// activity has a support action bar.
		if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("關於");
		}
		
	}
	
	/**
	 * The arguments go through setArguments so they survive the system recreating the fragment.
	 */
	public static AboutsFragment newInstance(Bundle args) {
		
		AboutsFragment aboutsFragment = new AboutsFragment();
		
		aboutsFragment.setArguments(args);
		
		return aboutsFragment;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.abouts_fragment, container, false);
		
		Log.d(TAG, "view v  = " +  v.toString());
		
		return v;
	}
	
	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {

		chk_push = (CheckedTextView)v.findViewById(R.id.chk_push);
		chk_push.setOnClickListener(chk_push_OnClickListener);
    	// The default of true matches the one the messaging service uses, so both agree before the
    	// user ever toggles.
    	chk_push.setChecked(mPrefs.getBoolean("showPush", true));

		TextView tv_version = (TextView)v.findViewById(R.id.text_version);
        String s = "版本 ";
        // If the version lookup fails, the text view keeps the text from its layout.
        try {
            s += getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            tv_version.setText(s);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

		Button btn_suggestion = (Button) v.findViewById(R.id.btn_suggestion);
		btn_suggestion.setOnClickListener(btn_suggestion_OnClickListener);
		
		Button btn_privacy = (Button)v.findViewById(R.id.btn_privacy);
		btn_privacy.setOnClickListener(btn_privacy_OnClickListener);
		
		ImageButton imgbtn_welnedor = (ImageButton)v.findViewById(R.id.imgbtn_welnedor);
		imgbtn_welnedor.setOnClickListener(imgbtn_welnedor_OnClickListener);
		
		ImageButton imgbtn_abic = (ImageButton)v.findViewById(R.id.imgbtn_abic);
		imgbtn_abic.setOnClickListener(imgbtn_abic_OnClickListener);
		
	}

}
