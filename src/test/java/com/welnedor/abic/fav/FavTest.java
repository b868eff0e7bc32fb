/*
 * Robolectric tests for the favourites and visited-places lists, each reached through the drawer
 * after login(). Both screens put a ListFragment in content_frame; the helpers find it there, wait
 * for rows or the empty hint, and check map mode and opening a row. Some tests set the system
 * property abic.fb.token before login() to reach lists that run past ten rows or that are empty,
 * and the @After method clears it. The server-down test stops and restarts the server around each
 * phase, so first pages and next pages fail and are then retried. The last test swaps in an
 * unknown token and expects the screen to log the user out.
 */
package com.welnedor.abic.fav;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.location.MapActivity;
import com.welnedor.abic.reader.ReaderPagerActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 我的收藏 and 去過哪裡: the lists, paging, map, opening a place, the empty hint and a lost login. */
public class FavTest extends AppRun {

	/**
	 * Clears the token so that a token set by one test does not change the account used by the
	 * next.
	 */
	@After
	public void account() {
		System.clearProperty("abic.fb.token");
	}

	/** Opens the drawer screen and waits for its first page. */
	private static ListFragment list(int id) throws Exception {
		// drawer opens the screen, and its list is the fragment in content_frame.
		ListFragment list = fragment(drawer(id));
		// Either a filled adapter or the visible empty hint ends the wait, so the same helper
		// serves full and empty lists.
		assertTrue(idleUntil(() -> list.getListAdapter() != null
				|| list.getView().findViewById(R.id.text_hint).getVisibility() == View.VISIBLE));
		return list;
	}

	private static ListFragment fragment(Activity activity) {
		return (ListFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Map mode shows every loaded row; a row opens its place as a favourite. */
	private static void mapAndOpen(ListFragment list) throws Exception {
		Activity activity = list.getActivity();
		menu(activity, "地圖模式");
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// Both lists open the map with type "all", and the data extra holds every loaded row, so
		// its length must equal the adapter's count.
		assertEquals("all", map.getStringExtra("type"));
		assertEquals(list.getListAdapter().getCount(), new JSONArray(map.getStringExtra("data")).length());
		ListView view = list.getListView();
		// The row view is built fresh from the adapter instead of taken from the screen, so
		// position 1 can be clicked whether or not it is laid out.
		view.performItemClick(view.getAdapter().getView(1, null, view), 1, 0);
		Intent place = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReaderPagerActivity.class.getName(), place.getComponent().getClassName());
		// The place opens with the fav flag set, and its id matches adapter item 1.
		assertTrue(place.getBooleanExtra("fav", false));
		assertEquals(((JSONObject) list.getListAdapter().getItem(1)).optString("id"),
				new JSONObject(place.getStringExtra("data")).optString("id"));
	}

	/** Scrolls to the end as a user does and waits for the next page. */
	private static void scrollToEnd(ListFragment list, int rows) throws Exception {
		// Calls AppRun's ListView overload, then waits until the adapter holds the given number of
		// rows.
		scrollToEnd(list.getListView());
		assertTrue(idleUntil(() -> list.getListAdapter().getCount() == rows));
	}

	@Test
	public void favouritesListTheUsersPlaces() throws Exception {
		login();
		ListFragment list = list(R.id.favorite);
		// The default account has four favourites, and the first is checked by its title.
		assertEquals(4, list.getListAdapter().getCount());
		View row = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("遠雄海洋公園", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
		mapAndOpen(list);
	}

	@Test
	public void visitedPlacesShowDateAndArea() throws Exception {
		login();
		ListFragment list = list(R.id.travel_history);
		assertEquals(3, list.getListAdapter().getCount());
		View row = list.getListAdapter().getView(1, null, list.getListView());
		assertEquals("2025-02-14", ((TextView) row.findViewById(R.id.text_date)).getText().toString());
		assertEquals("國立自然科學博物館", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
		assertEquals("台中", ((TextView) row.findViewById(R.id.text_area_name)).getText().toString());
		assertEquals(5f, ((RatingBar) row.findViewById(R.id.rating_score)).getRating(), 0f);
		// Row 0's place has no score yet: reusing row 1 for it drops the five stars.
		row = list.getListAdapter().getView(0, row, list.getListView());
		assertEquals(0f, ((RatingBar) row.findViewById(R.id.rating_score)).getRating(), 0f);
		mapAndOpen(list);
	}

	@Test
	public void bothListsLoadMorePagesOnScroll() throws Exception {
		// This token's account has more than one page in both lists: 10 rows at first, 11 after
		// scrolling.
		System.setProperty("abic.fb.token", "fbtoken-erin-0005");
		login();
		for (int id : new int[] { R.id.favorite, R.id.travel_history }) {
			ListFragment list = list(id);
			assertEquals(10, list.getListAdapter().getCount());
			scrollToEnd(list, 11);
		}
	}

	/** A failed first page is told and its spinner hidden; a failed next page is asked for again. */
	@Test
	public void bothListsSurviveTheServerBeingDown() throws Exception {
		System.setProperty("abic.fb.token", "fbtoken-erin-0005");
		login();
		Intent[] screens = { new Intent(RuntimeEnvironment.getApplication(), FavListActivity.class),
				new Intent(RuntimeEnvironment.getApplication(), CheckPlaceActivity.class) };
		ListFragment[] lists = new ListFragment[2];
		// Both screens are started with the server down; the finally block restarts it even if an
		// assertion fails.
		stopServer();
		try {
			for (Intent screen : screens) {
				// Reset so that each screen's own error toast is the one read, not the previous
				// screen's.
				ShadowToast.reset();
				View down = fragment(start(screen)).getView();
				assertTrue(idleUntil(() -> down.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE));
				assertEquals("發生錯誤，請稍後再試試看喔～", ShadowToast.getTextOfLatestToast());
			}
		} finally {
			startServer();
		}
		// With the server back, each screen is started again and loads its first page; the
		// fragments are kept for the next phase.
		for (int i = 0; i < 2; i++) {
			ListFragment list = lists[i] = fragment(start(screens[i]));
			assertTrue(idleUntil(() -> list.getListAdapter() != null));
		}
		// Scrolling to the end with the server down makes both next pages fail.
		stopServer();
		try {
			for (ListFragment list : lists)
				scrollToEnd(list.getListView());
		} finally {
			startServer();
		}
		// Once the server is back, scrolling again asks for page 2, and each list reaches 11 rows.
		for (ListFragment list : lists)
			scrollToEnd(list, 11);
	}

	@Test
	public void emptyListsShowTheHint() throws Exception {
		// This token's account has no favourites and no visits, so both lists show the hint.
		System.setProperty("abic.fb.token", "fbtoken-dave-0004");
		login();
		for (int id : new int[] { R.id.favorite, R.id.travel_history }) {
			TextView hint = list(id).getView().findViewById(R.id.text_hint);
			assertEquals(View.VISIBLE, hint.getVisibility());
			assertEquals("目前還沒有任何景點", hint.getText().toString());
		}
	}

	@Test
	public void unknownUserIsLoggedOutFromFavourites() throws Exception {
		login();
		abic app = (abic) RuntimeEnvironment.getApplication();
		// Takes the intent the drawer would start while the real login is still in place, and only
		// then swaps the user.
		Intent intent = tap(launch(), R.id.favorite);
		// Replaces the current user with a token the server does not know.
		app.setMe(new JSONObject("{\"abic_token\":\"abicGoneT0k3n-000000000000\",\"fbid\":\"1\"}"));
		Activity activity = start(intent);
		// The screen must finish itself, clear the stored user and open LoginActivity.
		assertTrue(idleUntil(activity::isFinishing));
		assertNull(app.getMe());
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
