/*
 * Opens the About screen from the drawer and works each of its controls in one test. The push
 * checkbox must untick and save showPush as false. Each button must start an activity whose intent
 * click reads back. The feedback intent is a mailto URI whose subject and body are each encoded
 * with Uri.encode. The body lists the device model, system version and app version.
 */
package com.welnedor.abic.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The About screen opened from the drawer: push switch, version, feedback mail and links. */
public class AboutsTest extends AppRun {

	@Test
	public void drawerAboutSwitchesPushAndOpensLinks() throws Exception {
		Activity about = drawer(R.id.about);
		assertEquals(AboutsActivity.class, about.getClass());
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.text_version)).getText().toString());
		CheckedTextView push = about.findViewById(R.id.chk_push);
		// showPush is on by default, so one click unticks it.
		push.performClick();
		assertFalse(push.isChecked());
		// Read with a default of true, so this fails if the click stored nothing.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(about).getBoolean("showPush", true));
		Intent mail = click(about, R.id.btn_suggestion);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// Each body line is encoded separately, so the expected URI is built the same way; the
		// model and system version are those the Robolectric device reports.
		assertEquals("mailto:support@shop.example?subject=" + Uri.encode("abic Android app 意見反映") + "&body="
				+ Uri.encode("\n型號：robolectric\n") + Uri.encode("系統版本：15\n") + Uri.encode("軟體版本：1.0\n"),
				mail.getData().toString());
		Intent terms = click(about, R.id.btn_privacy);
		assertEquals(Intent.ACTION_VIEW, terms.getAction());
		assertEquals("https://www.shop.example/legal", terms.getDataString());
		assertEquals("http://www.studio.example?ref=abic_android", click(about, R.id.imgbtn_welnedor).getDataString());
		assertEquals("https://www.shop.example/about/", click(about, R.id.imgbtn_abic).getDataString());
	}

	/**
	 * Takes the next started intent, so each click reads only its own; it is null if the click
	 * started nothing.
	 */
	private static Intent click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
