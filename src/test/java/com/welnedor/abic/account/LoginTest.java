/*
 * Logs in through LoginActivity against the server AppRun runs. The abic.fb.token system property
 * picks the account that server answers for, and the @After method clears it so later tests use
 * the default account. A good login must store the token and profile, bind the device and show the
 * profile in the home drawer after a resume. Refused answers must store no profile. Logout must
 * unbind and hide the logout item. The favourites, travel history and order items must open the
 * login screen until the user logs in, and their own screens afterwards.
 */
package com.welnedor.abic.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.base.HomeDashboardActivity;
import com.welnedor.abic.fav.CheckPlaceActivity;
import com.welnedor.abic.fav.FavListActivity;
import com.welnedor.abic.order.OrderPagerActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in and out from the drawer, the login screen's refused answers and the drawer's login gates. */
public class LoginTest extends AppRun {

	/**
	 * The application the activities share; the tests read the stored login from it.
	 */
	private final abic app = (abic) RuntimeEnvironment.getApplication();

	@After
	public void defaultAccount() {
		// System properties outlive a test, so a value left set would change the account of every
		// later login.
		System.clearProperty("abic.fb.token");
	}

	@Test
	public void headerLoginShowsProfileInDrawer() throws Exception {
		// setup() runs the home screen through resume, so the header already shows the logged-out
		// state.
		ActivityController<HomeDashboardActivity> home = Robolectric.buildActivity(HomeDashboardActivity.class).setup();
		NavigationView nav = home.get().findViewById(R.id.nav_view);
		assertEquals("尚未登入", ((TextView) nav.getHeaderView(0).findViewById(R.id.text_name)).getText().toString());
		// The header tap starts the login screen; its intent is taken from the application and
		// started as Android would.
		nav.getHeaderView(0).performClick();
		Activity login = start(shadowOf(app).getNextStartedActivity());
		assertTrue(login instanceof LoginActivity);
		login.findViewById(R.id.btn_login).performClick();
		// The login screen finishes itself only after the server's answer has been stored.
		assertTrue(idleUntil(login::isFinishing));
		assertEquals("您已登入", ShadowToast.getTextOfLatestToast());
		assertEquals("abicAliceT0k3n-7f3c9a2d41e8b605", app.getToken());
		assertTrue(ShadowLog.getLogsForTag("LoginActivity").stream()
				.anyMatch(l -> l.msg.equals("bindDevice result:{\"status\":\"success\"}")));
		// The header is checked after a pause and resume, which is when the home screen shows the
		// new login.
		home.pause().resume();
		TextView email = nav.getHeaderView(0).findViewById(R.id.text_email);
		assertEquals("林愛麗", ((TextView) nav.getHeaderView(0).findViewById(R.id.text_name)).getText().toString());
		assertEquals("alice@example.com", email.getText().toString());
		assertEquals(View.VISIBLE, email.getVisibility());
		assertTrue(nav.getMenu().findItem(R.id.logout).isVisible());
	}

	@Test
	public void shortTokenAnswerIsRefused() throws Exception {
		// With this account the login answer holds a short token, which the screen must refuse.
		System.setProperty("abic.fb.token", "fbtoken-nobody-0000");
		Activity login = start(new Intent(app, LoginActivity.class));
		login.findViewById(R.id.btn_login).performClick();
		// Waits for any toast, because a refused login does not finish the screen.
		assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("請重新登入 錯誤：Invalid FB token", ShadowToast.getTextOfLatestToast());
		assertNull(app.getMe());
		// The screen stays open after a refusal.
		assertFalse(login.isFinishing());
	}

	@Test
	public void emptyFacebookEmailStoresNothing() throws Exception {
		// This account's profile has an empty email, which must stop the login before anything is
		// stored.
		System.setProperty("abic.fb.token", "fbtoken-carol-0003");
		Activity login = start(new Intent(app, LoginActivity.class));
		login.findViewById(R.id.btn_login).performClick();
		assertTrue(idleUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals("您的 FB 帳號需先綁定 email，請重新登入", ShadowToast.getTextOfLatestToast());
		assertNull(app.getMe());
		// Neither the login nor the profile data may be kept.
		assertNull(app.getUserData());
	}

	@Test
	public void drawerLogoutClearsLoginAndUnbinds() throws Exception {
		// Logs in first so logout has a login to clear and a device to unbind.
		login();
		Activity home = Robolectric.buildActivity(HomeDashboardActivity.class).setup().get();
		NavigationView nav = home.findViewById(R.id.nav_view);
		nav.getMenu().performIdentifierAction(R.id.logout, 0);
		// The unbind call answers on a worker thread and logs under the application's tag; the
		// toast and cleared state are checked only after that line appears.
		assertTrue(idleUntil(() -> ShadowLog.getLogsForTag("abic").stream()
				.anyMatch(l -> l.msg.equals("unbindDevice result:{\"status\":\"success\"}"))));
		assertEquals("您已登出", ShadowToast.getTextOfLatestToast());
		assertNull(app.getMe());
		assertNull(app.getUserData());
		assertEquals("尚未登入", ((TextView) nav.getHeaderView(0).findViewById(R.id.text_name)).getText().toString());
		assertFalse(nav.getMenu().findItem(R.id.logout).isVisible());
	}

	@Test
	public void gatedItemsOpenLoginWhileLoggedOut() throws Exception {
		Activity home = launch();
		// tap consumes each started intent, so every item is checked against its own screen.
		assertEquals(LoginActivity.class.getName(), tap(home, R.id.favorite).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), tap(home, R.id.travel_history).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), tap(home, R.id.order).getComponent().getClassName());
		// The latest toast comes from the last gated tap, the order item.
		assertEquals("使用優惠券請先登入範例商店～", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void gatedItemsOpenTheirScreensOnceLoggedIn() throws Exception {
		// login() leaves the account stored, so the home screen launched next opens the gated
		// screens directly.
		login();
		Activity home = launch();
		assertEquals(FavListActivity.class.getName(), tap(home, R.id.favorite).getComponent().getClassName());
		assertEquals(CheckPlaceActivity.class.getName(), tap(home, R.id.travel_history).getComponent().getClassName());
		assertEquals(OrderPagerActivity.class.getName(), tap(home, R.id.order).getComponent().getClassName());
	}

}
