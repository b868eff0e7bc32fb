/*
 * Tests the place page in both ReaderPagerActivity and ReaderPagerLocationActivity, mostly by
 * running one check against each class in a loop. open builds the intent the way the lists do,
 * starts it, and waits until the share item is visible and the pager has its adapter. tab selects
 * a pager position and polls the fragment manager for a fragment of the given class with a view.
 * item finds a toolbar menu item by title, and menu, from AppRun, taps one. Several tests stop the
 * shared test server to check failure handling and restart it in finally.
 */
package com.welnedor.abic.reader;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.location.MapActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.welnedor.abic.category.CategoryListTest.requests;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The place page in both reader activities: tabs, favourite, visit, score and share. */
public class ReaderTest extends AppRun {

	/** Opens a place as the lists do (row data, or only id and title with needFetchData) and waits for its tabs. */
	private static FragmentActivity open(Class<?> type, String data, boolean fetch) throws Exception {
		// Only ReaderPagerLocationActivity is opened with nearby set to true.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("data", data)
				.putExtra("needFetchData", fetch).putExtra("nearby", type == ReaderPagerLocationActivity.class);
		FragmentActivity activity = (FragmentActivity) start(intent);
		// The share item becomes visible with the place's data, so this wait covers both a passed
		// row and a fetched place.
		assertTrue(idleUntil(() -> item(activity, "分享景點") != null && item(activity, "分享景點").isVisible()
				&& ((ViewPager) activity.findViewById(R.id.pager)).getAdapter() != null));
		return activity;
	}

	private static MenuItem item(Activity activity, String title) {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		// Titles are compared exactly; null means no item of that title is on the toolbar.
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().toString().equals(title))
				return menu.getItem(i);
		return null;
	}


	/** The fragment of the tab at this position, once its view is made. */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T tab(FragmentActivity activity, int position, Class<T> type) throws Exception {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(position);
		// A one-element array lets the lambda record what it finds; when several fragments match,
		// the last one wins.
		Fragment[] found = new Fragment[1];
		// The wait's result is ignored, so if nothing appears the method returns null.
		idleUntil(() -> {
			for (Fragment f : activity.getSupportFragmentManager().getFragments())
				if (type.isInstance(f) && f.getView() != null)
					found[0] = f;
			return found[0] != null;
		});
		return (T) found[0];
	}

	private static boolean toast(String text) throws Exception {
		// True as soon as the latest toast has this text; false if idleUntil gives up first.
		return idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static View dialogView(FragmentActivity activity, String tag) throws Exception {
		// The wait isn't asserted; if no fragment has the tag, the next line throws
		// NullPointerException.
		idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null);
		return activity.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	@Test
	public void placeShowsItsInfoTabsAndRatingOpensScoreDialog() throws Exception {
		login();
		for (Class<?> type : new Class<?>[] { ReaderPagerActivity.class, ReaderPagerLocationActivity.class }) {
			FragmentActivity activity = open(type, "{\"id\":\"1\",\"title\":\"台北市立兒童新樂園\"}", true);
			// The location variant has one tab fewer, so the tab-3 tests below open
			// ReaderPagerActivity only.
			assertEquals(type == ReaderPagerActivity.class ? 4 : 3,
					((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
			View info = tab(activity, 0, ReaderInfoFragment.class).getView();
			assertEquals("台北市士林區承德路五段55號", ((TextView) info.findViewById(R.id.text_address)).getText().toString());
			assertEquals("02-2833-3823", ((TextView) info.findViewById(R.id.text_tel)).getText().toString());
			// details joins each tag followed by a comma, then a space, the hours, a space and the
			// parking, so two tags, hours and parking read "主題樂園,共融遊戲場, 09:00-18:00 有付費停車場".
			assertEquals("主題樂園,共融遊戲場, 09:00-18:00 有付費停車場", details(info));
			info.findViewById(R.id.layout_score).performClick();
			assertNotNull(dialogView(activity, "ScoreDialog"));
		}
		// A list row holds no tags, hours or parking: the tab shows those of the row's own place.
		FragmentActivity activity = open(ReaderPagerActivity.class, "{\"id\":\"3\",\"title\":\"國立臺灣科學教育館\"}", false);
		assertEquals("室內景點,博物館, 09:00-17:00（週一休館） 附近有路邊停車格",
				details(tab(activity, 0, ReaderInfoFragment.class).getView()));
	}

	/** The info tab's tags, business hours and parking, once the place's detail has arrived. */
	private static String details(View info) throws Exception {
		ViewGroup tags = info.findViewById(R.id.layout_tag);
		// Tags are added only when the detail arrives, so a non-empty tag layout means the hours
		// and parking are filled too.
		assertTrue(idleUntil(() -> tags.getChildCount() > 0));
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < tags.getChildCount(); i++)
			text.append(((TextView) tags.getChildAt(i)).getText()).append(',');
		return text + " " + ((TextView) info.findViewById(R.id.text_bussinessTime)).getText() + " "
				+ ((TextView) info.findViewById(R.id.text_parking)).getText();
	}

	@Test
	public void commentIsPostedAndShownButAnEmptyOneIsNot() throws Exception {
		login();
		for (Class<?> type : new Class<?>[] { ReaderPagerActivity.class, ReaderPagerLocationActivity.class }) {
			FragmentActivity activity = open(type, "{\"id\":\"3\",\"title\":\"x\"}", true);
			View discuss = tab(activity, 1, ReaderDiscussFragment.class).getView();
			ListView list = discuss.findViewById(R.id.list_comment);
			// More than one item is required before the count is taken, so the comment list has
			// finished its first load.
			assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
			int before = list.getAdapter().getCount();
			// Reset so the count below covers only this round's toasts.
			ShadowToast.reset();
			// The first tap has an empty comment box; the count of 1 below shows it sent nothing
			// and showed no toast.
			discuss.findViewById(R.id.btn_comment).performClick();
			((EditText) discuss.findViewById(R.id.edit_comment)).setText("溜滑梯很好玩 " + type.getSimpleName());
			discuss.findViewById(R.id.btn_comment).performClick();
			assertTrue(toast("留言成功"));
			assertEquals(1, ShadowToast.shownToastCount());
			assertTrue(idleUntil(() -> list.getAdapter().getCount() == before + 1));
			// The new comment must be the list's first item.
			assertTrue(list.getAdapter().getItem(0).toString().contains("溜滑梯很好玩 " + type.getSimpleName()));
		}
	}

	@Test
	public void loggedOutActionsOpenLogin() throws Exception {
		// Not logged in: the comment and each of the three menu items must all lead to
		// LoginActivity.
		FragmentActivity activity = open(ReaderPagerActivity.class, "{\"id\":\"3\",\"title\":\"x\"}", true);
		View discuss = tab(activity, 1, ReaderDiscussFragment.class).getView();
		((EditText) discuss.findViewById(R.id.edit_comment)).setText("hi");
		discuss.findViewById(R.id.btn_comment).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		for (String title : new String[] { "收藏", "到此一遊", "景點評分" }) {
			menu(activity, title);
			assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void blogLinkOpensInBrowserAndFooterSearchesTheWeb() throws Exception {
		FragmentActivity activity = open(ReaderPagerActivity.class, "{\"id\":\"1\",\"title\":\"台北市立兒童新樂園\"}", true);
		View links = tab(activity, 2, ReaderLinkFragment.class).getView();
		ListView list = links.findViewById(R.id.list_link);
		assertTrue(idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1));
		JSONObject blog = (JSONObject) list.getAdapter().getItem(0);
		// A tap on a blog row opens its link in the browser and reports one click to the server,
		// counted by request name.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(blog.optString("link"), browse.getDataString());
		assertTrue(idleUntil(() -> requests("addPlaceLinkClickCount") == 1));
		// The adapter's last item is the footer, which opens a web search for "blog" plus the
		// place title, with the space written as "+".
		int footer = list.getAdapter().getCount() - 1;
		list.performItemClick(list.getAdapter().getView(footer, null, list), footer, 0);
		assertEquals("https://www.google.com/search?q=blog+台北市立兒童新樂園",
				shadowOf(activity).getNextStartedActivity().getData().toString());
	}

	@Test
	public void nearbyTabListsPlacesOpensMapAndPlace() throws Exception {
		FragmentActivity activity = open(ReaderPagerActivity.class, "{\"id\":\"1\",\"title\":\"台北市立兒童新樂園\"}", true);
		ReaderOthersFragment others = tab(activity, 3, ReaderOthersFragment.class);
		assertTrue(idleUntil(() -> others.getListAdapter() != null && others.getListAdapter().getCount() > 0));
		ListView list = others.getListView();
		View row = list.getAdapter().getView(0, null, list);
		assertTrue(((TextView) row.findViewById(R.id.text_distance)).getText().toString().matches(".*(m|km)"));
		others.getView().findViewById(R.id.imgbtn_map).performClick();
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map gets the type "nearby" and a JSON array whose first entry is the current place.
		assertEquals("nearby", map.getStringExtra("type"));
		assertEquals("1", new JSONArray(map.getStringExtra("data")).getJSONObject(0).optString("id"));
		// Tapping a nearby row opens the location variant with that row's data.
		JSONObject first = (JSONObject) list.getAdapter().getItem(0);
		list.performItemClick(row, 0, 0);
		Intent place = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReaderPagerLocationActivity.class.getName(), place.getComponent().getClassName());
		assertEquals(first.optString("id"), new JSONObject(place.getStringExtra("data")).optString("id"));
	}

	@Test
	public void favouriteAndUnfavouriteFlipTheMenu() throws Exception {
		login();
		for (Class<?> type : new Class<?>[] { ReaderPagerActivity.class, ReaderPagerLocationActivity.class }) {
			FragmentActivity activity = open(type, "{\"id\":\"5\",\"title\":\"x\"}", true);
			assertTrue(item(activity, "收藏").isVisible());
			menu(activity, "收藏");
			assertTrue(toast("收藏成功"));
			// After favouriting, the two items swap: only the unfavourite item is visible, and the
			// reverse holds after unfavouriting.
			assertTrue(item(activity, "取消收藏").isVisible() && !item(activity, "收藏").isVisible());
			menu(activity, "取消收藏");
			assertTrue(toast("取消收藏成功"));
			assertTrue(item(activity, "收藏").isVisible() && !item(activity, "取消收藏").isVisible());
		}
	}

	@Test
	public void repeatedFavouriteCountsAsDone() throws Exception {
		login();
		FragmentActivity first = open(ReaderPagerActivity.class, "{\"id\":\"6\",\"title\":\"x\"}", true);
		// Both pages show place 6 before either favourites it, so the first page still offers
		// favourite after the second has done it.
		FragmentActivity second = open(ReaderPagerLocationActivity.class, "{\"id\":\"6\",\"title\":\"x\"}", true);
		menu(second, "收藏");
		assertTrue(toast("收藏成功"));
		ShadowToast.reset();
		menu(first, "收藏");
		// Favouriting an already-favourited place still counts as success and flips the first
		// page's menu.
		assertTrue(toast("收藏成功"));
		assertTrue(item(first, "取消收藏").isVisible());
	}

	@Test
	public void unknownUserIsLoggedOutAndSentToLogin() throws Exception {
		login();
		abic app = (abic) RuntimeEnvironment.getApplication();
		// The app's user is replaced by a token the server doesn't know.
		app.setMe(new JSONObject("{\"abic_token\":\"abicGoneT0k3n-000000000000\",\"fbid\":\"1\"}"));
		for (Class<?> type : new Class<?>[] { ReaderPagerActivity.class, ReaderPagerLocationActivity.class }) {
			FragmentActivity activity = open(type, "{\"id\":\"7\",\"title\":\"x\"}", false);
			menu(activity, "收藏");
			// The rejected action logs the user out, sends them to login and leaves the menu
			// unflipped.
			assertTrue(idleUntil(() -> app.getMe() == null));
			Intent login = shadowOf(activity).getNextStartedActivity();
			assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
			assertFalse(item(activity, "取消收藏").isVisible());
			// Logout cleared the user, so the unknown token is set again for the next class.
			app.setMe(new JSONObject("{\"abic_token\":\"abicGoneT0k3n-000000000000\",\"fbid\":\"1\"}"));
		}
	}

	@Test
	public void visitIsRecordedOnceWithItsDate() throws Exception {
		login();
		for (Class<?> type : new Class<?>[] { ReaderPagerActivity.class, ReaderPagerLocationActivity.class }) {
			FragmentActivity activity = open(type, "{\"id\":\"8\",\"title\":\"x\"}", false);
			menu(activity, "到此一遊");
			View dialog = dialogView(activity, "CheckPlaceDialog");
			((DatePicker) dialog.findViewById(R.id.datePicker)).updateDate(2024, 2, 5);
			dialog.findViewById(R.id.btn_ok).performClick();
			// Both classes record place 8, so the location variant, running second, is told the
			// visit was already recorded.
			assertTrue(toast(type == ReaderPagerActivity.class ? "您在 2024-3-5 去過此景點記錄完成" : "您之前已去過此景點囉～"));
		}
	}

	@Test
	public void scoreAndItsCommentAreSentAndTheScoreShows() throws Exception {
		login();
		for (Class<?> type : new Class<?>[] { ReaderPagerActivity.class, ReaderPagerLocationActivity.class }) {
			// Each class scores its own place, 9 or 10, so neither run sees the other's score.
			FragmentActivity activity = open(type, "{\"id\":\"" + (type == ReaderPagerActivity.class ? 9 : 10) + "\",\"title\":\"x\"}", false);
			menu(activity, "景點評分");
			View dialog = dialogView(activity, "ScoreDialog");
			((RatingBar) dialog.findViewById(R.id.ratingbar)).setRating(4);
			((EditText) dialog.findViewById(R.id.edit_comment)).setText("值得再來");
			dialog.findViewById(R.id.btn_ok).performClick();
			assertTrue(toast("感謝您的評分"));
			// Reopened with a fetch so the score and comment are read back from the server.
			activity = open(type, "{\"id\":\"" + (type == ReaderPagerActivity.class ? 9 : 10) + "\",\"title\":\"x\"}", true);
			View info = tab(activity, 0, ReaderInfoFragment.class).getView();
			assertEquals(4f, ((RatingBar) info.findViewById(R.id.rating_score)).getRating(), 0.01);
			ListView comments = tab(activity, 1, ReaderDiscussFragment.class).getView().findViewById(R.id.list_comment);
			assertTrue(idleUntil(() -> comments.getAdapter() != null && comments.getAdapter().getCount() > 1));
			assertTrue(comments.getAdapter().getItem(0).toString().contains("值得再來"));
		}
	}

	@Test
	public void shareOffersTitleAndPageAddress() throws Exception {
		FragmentActivity activity = open(ReaderPagerActivity.class, "{\"id\":\"1\",\"title\":\"台北市立兒童新樂園\"}", true);
		menu(activity, "分享景點");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The share text is the title, the page address and a closing line; the location variant
		// uses another host.
		assertEquals("台北市立兒童新樂園\nhttps://www.placeguide.example/place/view/id/1\nPlaceGuide親子遊",
				send.getStringExtra(Intent.EXTRA_TEXT));
		activity = open(ReaderPagerLocationActivity.class, "{\"id\":\"1\",\"title\":\"台北市立兒童新樂園\"}", true);
		menu(activity, "分享景點");
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.tripkids.example/place/view/id/1"));
	}

	@Test
	public void placeOpenedWhileTheServerIsDownKeepsItsPlaceAndSaysSo() throws Exception {
		// Declared outside the loop; afterwards it holds the ReaderPagerActivity, listed last
		// because only that class has tab 3.
		FragmentActivity activity = null;
		AppRun.stopServer();
		try {
			for (Class<?> type : new Class<?>[] { ReaderPagerLocationActivity.class, ReaderPagerActivity.class }) {
				activity = open(type, "{\"id\":\"1\",\"title\":\"台北市立兒童新樂園\"}", true);
				menu(activity, "分享景點");
				Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
				// Even with the server down, the share text is built from the intent's title and
				// id.
				assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).matches("台北市立兒童新樂園\nhttps://www\\..*/place/view/id/1\n.*"));
			}
			// Neither list has a first page: a scroll that settles asks for nothing.
			View discuss = tab(activity, 1, ReaderDiscussFragment.class).getView();
			// The comment list's load has to end, hiding its progress bar, before the scroll is
			// settled.
			assertTrue(idleUntil(() -> discuss.findViewById(R.id.pb_comment).getVisibility() == View.GONE));
			settle(discuss.findViewById(R.id.list_comment));
			ShadowToast.reset();
			ReaderOthersFragment others = tab(activity, 3, ReaderOthersFragment.class);
			assertTrue(toast("發生錯誤，請稍後再試試看喔～"));
			// A failed nearby load leaves the progress bar INVISIBLE, not GONE.
			assertEquals(View.INVISIBLE, others.getView().findViewById(R.id.progressBar1).getVisibility());
			settle(others.getListView());
		} finally {
			AppRun.startServer();
		}
	}

	private static void settle(ListView list) {
		// Calls the list's scroll listener directly with the idle state, as when a scroll comes to
		// rest.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void nearbyPageThatFailsIsAskedForAgainByTheNextScroll() throws Exception {
		FragmentActivity activity = open(ReaderPagerActivity.class, "{\"id\":\"1\",\"title\":\"台北市立兒童新樂園\"}", true);
		ReaderOthersFragment others = tab(activity, 3, ReaderOthersFragment.class);
		// The first nearby page brings 10 rows.
		assertTrue(idleUntil(() -> others.getListAdapter() != null && others.getListAdapter().getCount() == 10));
		AppRun.stopServer();
		try {
			// This scroll to the end asks for the next page while the server is down, so that
			// request fails.
			scrollToEnd(others.getListView());
		} finally {
			AppRun.startServer();
		}
		scrollToEnd(others.getListView());
		// The retry after restart must load the failed page, taking the list from 10 to 20 rows.
		assertTrue(idleUntil(() -> others.getListAdapter().getCount() == 20));
	}

	@Test
	public void mapShowsItsOwnTabsPlaceFirstAndLeavesTheList() throws Exception {
		FragmentActivity activity = open(ReaderPagerActivity.class, "{\"id\":\"1\",\"title\":\"台北市立兒童新樂園\"}", true);
		ReaderOthersFragment others = tab(activity, 3, ReaderOthersFragment.class);
		assertTrue(idleUntil(() -> others.getListAdapter() != null && others.getListAdapter().getCount() > 0));
		int rows = others.getListAdapter().getCount();
		String first = ((JSONObject) others.getListAdapter().getItem(0)).optString("id");
		// Another place's page, with its own nearby tab.
		tab(open(ReaderPagerActivity.class, "{\"id\":\"3\",\"title\":\"國立臺灣科學教育館\"}", true), 3, ReaderOthersFragment.class);
		for (int tap = 0; tap < 2; tap++) {
			others.getView().findViewById(R.id.imgbtn_map).performClick();
			JSONArray map = new JSONArray(shadowOf(activity).getNextStartedActivity().getStringExtra("data"));
			assertEquals("1", map.getJSONObject(0).optString("id"));
			// The map data puts the tab's own place, id 1, before its rows, so it has rows + 1
			// entries; tapping twice shows the extra entry isn't added up.
			assertEquals(rows + 1, map.length());
		}
		// Building the map data changes neither the list's length nor its first row.
		assertEquals(rows, others.getListAdapter().getCount());
		assertEquals(first, ((JSONObject) others.getListAdapter().getItem(0)).optString("id"));
	}

	@Test
	public void commentThatFailsToSendCanBeSentAgain() throws Exception {
		login();
		FragmentActivity activity = open(ReaderPagerActivity.class, "{\"id\":\"4\",\"title\":\"x\"}", true);
		View discuss = tab(activity, 1, ReaderDiscussFragment.class).getView();
		ListView list = discuss.findViewById(R.id.list_comment);
		// Waiting for the adapter ensures the comment tab has loaded before sending.
		assertTrue(idleUntil(() -> list.getAdapter() != null));
		((EditText) discuss.findViewById(R.id.edit_comment)).setText("草地很大");
		AppRun.stopServer();
		try {
			// The send fails while the server is down, and the same text is then sent again after
			// restart.
			discuss.findViewById(R.id.btn_comment).performClick();
		} finally {
			AppRun.startServer();
		}
		discuss.findViewById(R.id.btn_comment).performClick();
		assertTrue(toast("留言成功"));
	}

	@Test
	public void favouriteAndUnfavouriteThatFailToSendGoBack() throws Exception {
		login();
		FragmentActivity place = open(ReaderPagerActivity.class, "{\"id\":\"11\",\"title\":\"x\"}", true);
		FragmentActivity favourite = open(ReaderPagerActivity.class, "{\"id\":\"22\",\"title\":\"x\"}", true);
		// Place 22 is already a favourite on the server, so its page opens offering unfavourite.
		assertTrue(item(favourite, "取消收藏").isVisible());
		AppRun.stopServer();
		try {
			menu(place, "收藏");
			// showedToast checks every toast shown so far, not only the latest.
			assertTrue(idleUntil(() -> ShadowToast.showedToast("收藏失敗")));
			// The failed favourite puts the menu back to offering favourite.
			assertTrue(item(place, "收藏").isVisible() && !item(place, "取消收藏").isVisible());
			menu(favourite, "取消收藏");
			assertTrue(idleUntil(() -> ShadowToast.showedToast("取消失敗")));
			// The failed unfavourite likewise leaves the page offering unfavourite.
			assertTrue(item(favourite, "取消收藏").isVisible() && !item(favourite, "收藏").isVisible());
		} finally {
			AppRun.startServer();
		}
	}
}
