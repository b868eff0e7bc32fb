package com.welnedor.abic.account;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Logging in through the Facebook stand-in stores the app token and the profile. */
public class LoginTest extends AppRun {

	@Test
	public void loginStoresTokenAndProfile() throws Exception {
		Activity activity = login();
		assertTrue(activity.isFinishing());
		abic app = (abic) RuntimeEnvironment.getApplication();
		assertEquals("abicAliceT0k3n-7f3c9a2d41e8b605", app.getToken());
		assertEquals("林愛麗", app.getUserData().optString("name"));
	}
}
