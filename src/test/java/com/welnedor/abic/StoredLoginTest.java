/*
 * Writes a saved login and profile into the default shared preferences, then calls the
 * application's onCreate again, as a restart would. A well-formed token must be kept. A missing
 * first-run marker, or a token that is too short or holds HTML, must clear the saved login.
 */
package com.welnedor.abic;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The login saved by an earlier run, as the application's start treats it. */
public class StoredLoginTest extends AppRun {

	/**
	 * The application Robolectric created; each test restarts it in place.
	 */
	private final abic app = (abic) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/** Saves a login with this token and a profile, then starts the application again. */
	private void restartWith(String token) {
		// The token goes into the JSON text unescaped, so it must not contain quotes.
		prefs.edit().putString("abic_login", "{\"abic_token\":\"" + token + "\",\"fbid\":\"100000000000001\"}")
				.putString("user", "{\"name\":\"林愛麗\"}").commit();
		app.onCreate();
	}

	@Test
	public void laterStartKeepsValidLogin() {
		restartWith("abicAliceT0k3n-7f3c9a2d41e8b605");
		assertEquals("abicAliceT0k3n-7f3c9a2d41e8b605", app.getToken());
	}

	@Test
	public void firstRunClearsSavedLogin() {
		// Without this marker, onCreate treats the start as a first run and clears the saved
		// login.
		prefs.edit().remove("first_abic_login_2").commit();
		restartWith("abicAliceT0k3n-7f3c9a2d41e8b605");
		assertNull(prefs.getString("abic_login", null));
		assertNull(app.getMe());
	}

	@Test
	public void laterStartDropsShortOrHtmlToken() {
		restartWith("abicShort");
		assertNull(prefs.getString("abic_login", null));
		// An HTML error page saved in place of a token is dropped the same way.
		restartWith("<html><body>Bad_Gateway</body></html>");
		assertNull(prefs.getString("abic_login", null));
	}
}
