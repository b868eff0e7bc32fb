/*
 * Launches the app through its launcher intent, as Android does. It checks that the first screen
 * is HomeDashboardActivity inside the abic application and that the drawer lists the expected
 * titles in order. It also checks that the launcher asks only for those location and notification
 * permissions not yet granted. Each launch() starts a new activity, so permissions granted between
 * launches change what the next launch asks for.
 */
package com.welnedor.abic;

import android.Manifest;
import android.app.Activity;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;
import com.welnedor.abic.base.HomeDashboardActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app starts as Android starts it and its drawer lists every screen. */
public class StartTest extends AppRun {

	@Test
	public void launcherOpensHomeWithTheDrawer() throws Exception {
		Activity activity = launch();
		assertTrue(activity instanceof HomeDashboardActivity);
		assertTrue(RuntimeEnvironment.getApplication() instanceof abic);
		Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		// The comparison checks order as well as content, so moving, renaming or adding a drawer
		// item breaks this test.
		assertEquals(Arrays.asList("首頁", "尋找景點", "附近景點", "我的收藏", "去過哪裡", "主題分類", "好康優惠",
				"最新消息", "待兌優惠券", "最新留言", "粉絲頁", "關於", "登出"), titles);
	}

	@Test
	public void launcherAsksForTheMissingPermissionsOnly() throws Exception {
		String fine = Manifest.permission.ACCESS_FINE_LOCATION, coarse = Manifest.permission.ACCESS_COARSE_LOCATION;
		// Nothing is granted yet, so all three permissions are asked for in one request, location
		// first.
		assertEquals(Arrays.asList(fine, coarse, Manifest.permission.POST_NOTIFICATIONS),
				Arrays.asList(shadowOf(launch()).getLastRequestedPermission().requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(fine, coarse);
		// With both location permissions granted, only the notification permission is left to ask
		// for.
		assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
				Arrays.asList(shadowOf(launch()).getLastRequestedPermission().requestedPermissions));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		// With nothing missing, no request is made at all, so there is no last request.
		assertNull(shadowOf(launch()).getLastRequestedPermission());
	}
}
