package com.welnedor.abic.category;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.location.MapActivity;
import com.welnedor.abic.reader.ReaderPagerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Theme categories (drawer 主題分類): spinners, paging, sort, map and opening a place. */
public class CategoryListTest extends AppRun {

	/** The list once it is loaded and holds n rows besides footers. */
	public static ListView rows(Activity activity, int n) throws Exception {
		idleUntil(() -> {
			ListView l = (ListView) activity.findViewById(android.R.id.list);
			return activity.findViewById(R.id.progressBar1).getVisibility() != View.VISIBLE
					&& l.getAdapter() != null && l.getAdapter().getCount() - l.getFooterViewsCount() == n;
		});
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		assertEquals(n, list.getAdapter().getCount() - list.getFooterViewsCount());
		return list;
	}

	/** How many requests the server has logged whose line contains the text. */
	public static long requests(String text) {
		try {
			return Files.readAllLines(Paths.get("target/server/server.log")).stream().filter(l -> l.contains(text)).count();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String title(ListView list, int i) {
		return ((JSONObject) list.getItemAtPosition(i)).optString("title");
	}

	/** Opens the list screen while the server is down: its spinner goes and the app's error message shows. */
	public static Activity failedFirstPage(Intent intent) throws Exception {
		stopServer();
		try {
			Activity activity = start(intent);
			assertTrue(idleUntil(() -> "發生錯誤，請稍後再試試看喔～".equals(ShadowToast.getTextOfLatestToast())));
			assertNotEquals(View.VISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
			return activity;
		} finally {
			startServer();
		}
	}

	/** Scrolls to the end of the list while the server is down (it starts again with its seed). */
	public static void nextPageFails(ListView list) throws Exception {
		stopServer();
		try {
			scrollToEnd(list);
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			startServer();
		}
	}

	/**
	 * Scrolls to the end of the list while its fragment is hidden (page 2 comes back and is
	 * dropped), then shown again: page 2 is asked for again and the list grows to n rows.
	 */
	public static void nextPageSurvivesHiding(Activity activity, ListView list, int n) throws Exception {
		FragmentManager fragments = ((FragmentActivity) activity).getSupportFragmentManager();
		Fragment shown = null;
		for (Fragment f : fragments.getFragments())
			if (f.getView() != null && f.getView().findViewById(android.R.id.list) == list)
				shown = f;
		fragments.beginTransaction().hide(shown).commitNow();
		assertTrue(idleUntil(() -> {
			shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
			return requests("/page/2") > 0;
		}));
		Thread.sleep(500);
		fragments.beginTransaction().show(shown).commitNow();
		assertTrue(idleUntil(() -> {
			if (list.getAdapter().getCount() - list.getFooterViewsCount() == n)
				return true;
			scrollToEnd(list);
			return false;
		}));
		assertEquals(0, requests("/page/3"));
	}

	/**
	 * The list screen's first page fails with the server down, then, opened again with 10 rows,
	 * a next page that fails or comes back hidden is asked for again until it shows n rows.
	 */
	public static void pagingSurvivesNetworkFailure(Intent intent, int n) throws Exception {
		failedFirstPage(intent);
		Activity activity = start(intent);
		ListView list = rows(activity, 10);
		nextPageFails(list);
		nextPageSurvivesHiding(activity, list, n);
	}

	@Test
	public void themeListOpensPlaceAndMap() throws Exception {
		Activity activity = drawer(R.id.category);
		// 免費景點 in 全部 (the area spinner's first item): 12 places, 10 a page.
		ListView list = rows(activity, 10);
		assertTrue(requests("/api/search/tag/70/area/0/sort/distance/lat//lng//page/1") > 0);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReaderPagerActivity.class.getName(), reader.getComponent().getClassName());
		assertEquals(title(list, 0), new JSONObject(reader.getStringExtra("data")).optString("title"));
		menu(activity, "地圖模式");
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(10, new JSONArray(map.getStringExtra("data")).length());
	}

	@Test
	public void areaSpinnerSendsTheAreaValueNotItsPosition() throws Exception {
		Activity activity = drawer(R.id.category);
		rows(activity, 10);
		// 雲林 is item 10 of the area list and its value is 13 (area 10 is 彰化).
		((Spinner) activity.findViewById(R.id.spinner_area)).setSelection(10);
		ListView list = rows(activity, 1);
		assertEquals("雲林故事館", title(list, 0));
	}

	@Test
	public void themeSpinnerAndEmptyResult() throws Exception {
		Activity activity = drawer(R.id.category);
		rows(activity, 10);
		((Spinner) activity.findViewById(R.id.spinner_area)).setSelection(1);
		// 海水浴場 (tag 90) has no place in 台北.
		((Spinner) activity.findViewById(R.id.spinner)).setSelection(2);
		assertTrue(idleUntil(() -> requests("/search/tag/90/area/1/") > 0));
		ListView list = rows(activity, 0);
		assertEquals(View.GONE, list.getChildAt(0).getVisibility());
	}

	@Test
	public void foreignThemeOnAllAreasListsOnlyTheForeignPlaces() throws Exception {
		Activity activity = drawer(R.id.category);
		rows(activity, 10);
		// 國外景點 asks for area 100 itself; the area spinner's 全部 (area 0) must not undo it.
		((Spinner) activity.findViewById(R.id.spinner)).setSelection(12);
		assertTrue(idleUntil(() -> requests("/search/area/100/area/0/") > 0));
		ListView list = rows(activity, 2);
		assertEquals(new HashSet<>(Arrays.asList("沖繩美麗海水族館", "東京迪士尼樂園")),
				new HashSet<>(Arrays.asList(title(list, 0), title(list, 1))));
	}

	@Test
	public void sortDialogSendsTheValueOfEachLabel() throws Exception {
		Activity activity = drawer(R.id.category);
		rows(activity, 10);
		String[] values = { "distance/lat//lng/", "p.updateComments", "p.comments_count", "p.createtime", "p.count", "like_count", "have_been" };
		for (int i = values.length - 1; i >= 0; i--) {
			String url = "/search/tag/70/area/0/sort/" + values[i] + "/page/1";
			long before = requests(url);
			menu(activity, "排序方式");
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			dialog.getListView().performItemClick(null, i, i);
			assertTrue(idleUntil(() -> requests(url) > before));
			assertFalse(dialog.isShowing());
		}
	}

	@Test
	public void listSurvivesNetworkFailureOnTheFirstAndALaterPage() throws Exception {
		pagingSurvivesNetworkFailure(new Intent(RuntimeEnvironment.getApplication(), CategoryListActivity.class), 12);
	}

	@Test
	public void scrollingLoadsTheNextPageButNonePastTheLast() throws Exception {
		Activity activity = drawer(R.id.category);
		ListView list = rows(activity, 10);
		scrollToEnd(list);
		list = rows(activity, 12);
		assertEquals(0, list.getFooterViewsCount());
		scrollToEnd(list);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		Thread.sleep(500);
		assertEquals(0, requests("/page/3"));
	}
}
