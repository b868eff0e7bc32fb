/*
 * Drives HomeDashboardActivity against the server AppRun runs. The main test grants location,
 * feeds a GPS fix through the shadow LocationManager and waits until the carousel and the compact
 * lists are filled. It then taps each list's first row, a tile and a more button, and checks which
 * screen each starts. The other tests check that the drawer opens by itself only on the first
 * launch and that the ad banner's link changes after six seconds. They also check that recreating
 * the screen leaves answers and banner to the new instance, and that a fix arriving after start
 * still fills the nearby list.
 */
package com.welnedor.abic.base;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.category.CategoryListActivity;
import com.welnedor.abic.order.EventContentActivity;
import com.welnedor.abic.reader.ReaderPagerActivity;
import com.welnedor.abic.reader.ReaderPagerLocationActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: carousel, tiles, compact lists with their "more" buttons, ad banner, first-start drawer. */
public class HomeDashboardActivityTest extends AppRun {

	@Test
	public void homeShowsItsListsAndEachOpensItsScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before launch, so the simulated fix below can feed the nearby list.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0970);
		here.setLongitude(121.5146);
		here.setTime(1);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		Activity home = launch();
		ViewPager pager = home.findViewById(R.id.pager);
		// The lists are plain view groups, so rows counts children: the server's data gives three
		// news, three events and five comments, while the nearby count depends on the fix.
		assertTrue(idleUntil(() -> pager.getChildCount() > 0 && rows(home, R.id.list_news) == 3 && rows(home, R.id.list_event) == 3
				&& rows(home, R.id.list_nearby) > 0 && rows(home, R.id.list_comment) == 5));

		// The carousel's first page opens the reader with the place as JSON in its data extra.
		pager.getChildAt(0).performClick();
		assertEquals("台北市立兒童新樂園", json(opened(home, ReaderPagerActivity.class).getStringExtra("data"), "title"));
		// opened takes the next started intent, so each tap is checked before the next one.
		row(home, R.id.list_news).performClick();
		assertEquals("1", opened(home, NewsContentActivity.class).getStringExtra("news_id"));
		row(home, R.id.list_event).performClick();
		assertEquals("兒童新樂園", json(opened(home, EventContentActivity.class).getStringExtra("data"), "name"));
		row(home, R.id.list_nearby).performClick();
		// Nearby rows open the location reader with the nearby flag set.
		assertTrue(opened(home, ReaderPagerLocationActivity.class).getBooleanExtra("nearby", false));
		row(home, R.id.list_comment).performClick();
		// Comment rows open the reader with needFetchData set.
		assertTrue(opened(home, ReaderPagerActivity.class).getBooleanExtra("needFetchData", false));

		home.findViewById(R.id.layout_subject).performClick();
		opened(home, CategoryListActivity.class);
		home.findViewById(R.id.layout_fav).performClick();
		// No one is logged in here, so the favourites tile opens the login screen.
		opened(home, LoginActivity.class);
		home.findViewById(R.id.btn_more_news).performClick();
		opened(home, NewsActivity.class);
	}

	@Test
	public void drawerOpensByItselfOnlyOnTheVeryFirstStart() throws Exception {
		// Two launches in one test: the first is the very first start and must open the drawer,
		// the second must not.
		assertTrue(((DrawerLayout) launch().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
		assertFalse(((DrawerLayout) launch().findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
	}

	@Test
	public void adBannerRotatesAndATapOpensTheAdsLink() throws Exception {
		Activity home = launch();
		View banner = home.findViewById(R.id.img_ad_banner);
		// The banner stays hidden until the ads answer has arrived.
		assertTrue(idleUntil(() -> banner.getVisibility() == View.VISIBLE));
		banner.performClick();
		assertEquals("https://www.familyfun.example/event/ticket/id/1", shadowOf(home).getNextStartedActivity().getDataString());
		// Six seconds of main-looper time move the rotation on, so the same tap now opens the next
		// ad's link.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		banner.performClick();
		assertEquals("https://www.shop.example/about/", shadowOf(home).getNextStartedActivity().getDataString());
	}

	/** A rotation before the answers arrive, then one while the banners rotate: the replaced screen gets none of it. */
	@Test
	public void rotationsLeaveTheAnswersAndTheBannerToTheNewScreen() throws Exception {
		// Only created, not started, so the first recreate comes before any answer can arrive.
		ActivityController<HomeDashboardActivity> screen = Robolectric.buildActivity(HomeDashboardActivity.class).create();
		screen.recreate().visible().start().postCreate(null).resume();
		// The recreated instance must get the answers: a visible banner and three event rows.
		assertTrue(idleUntil(() -> screen.get().findViewById(R.id.img_ad_banner).getVisibility() == View.VISIBLE
				&& rows(screen.get(), R.id.list_event) == 3));
		// The second rotation comes while the banners are rotating.
		screen.recreate();
		assertTrue(idleUntil(() -> screen.get().findViewById(R.id.img_ad_banner).getVisibility() == View.VISIBLE));
		// Eleven seconds of rotation timers run after the recreate; the test fails if any of them
		// throws while touching the replaced screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
	}

	@Test
	public void nearbyListFollowsAFixThatComesAfterTheStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity home = launch();
		// Three news rows show the answers are in while no fix exists yet.
		assertTrue(idleUntil(() -> rows(home, R.id.list_news) == 3));
		// With no fix, the nearby list has no rows.
		assertEquals(0, rows(home, R.id.list_nearby));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(25.0970);
		here.setLongitude(121.5146);
		here.setTime(1);
		// The fix arrives only after the start, and the nearby list must still fill from it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		assertTrue(idleUntil(() -> rows(home, R.id.list_nearby) > 0));
	}

	private static int rows(Activity activity, int box) {
		return ((ViewGroup) activity.findViewById(box)).getChildCount();
	}

	private static View row(Activity activity, int box) {
		return ((ViewGroup) activity.findViewById(box)).getChildAt(0);
	}

	/**
	 * idleUntil(() -> true) runs the looper for one 50ms step, enough for a tap's work to start
	 * its activity.
	 */
	private static Intent opened(Activity activity, Class<?> type) throws Exception {
		idleUntil(() -> true);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Throws NullPointerException if the tap started nothing.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static String json(String text, String key) throws Exception {
		// optString returns an empty string when the key is absent, so a missing key fails the
		// equality check rather than throwing.
		return new org.json.JSONObject(text).optString(key);
	}
}
