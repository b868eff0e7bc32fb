/*
 * Drives the search results screen and the advanced search form under Robolectric, starting each
 * through an Intent shaped like the one the search form sends. The results tests page the list by
 * scrolling, hand the loaded rows to the map, re-sort, and open a row in the reader. The adapter
 * test reuses a row view to check a place that has no coordinates. The advanced form tests read a
 * given search URL back into ticked tags and query text, then check that applying returns a
 * rebuilt URL only when something changed and cancels otherwise.
 */
package com.welnedor.abic.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.location.MapActivity;
import com.welnedor.abic.reader.ReaderPagerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.welnedor.abic.category.CategoryListTest.pagingSurvivesNetworkFailure;
import static com.welnedor.abic.category.CategoryListTest.rows;
import static com.welnedor.abic.category.CategoryListTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Search results (/api/search) and the advanced search form. */
public class SearchFilterResultTest extends AppRun {

	/** The results screen with the extras the search form sets. */
	private static Activity results(String query, String area) throws Exception {
		return start(resultsIntent(query, area));
	}

	/**
	 * Empty tag and filter with sort "distance" match what the search form sends when no tags are
	 * ticked, so these tests see what a plain form search would.
	 */
	private static Intent resultsIntent(String query, String area) {
		return new Intent(RuntimeEnvironment.getApplication(), SearchFilterResultActivity.class)
				.putExtra("query", query).putExtra("area", area).putExtra("tag", "").putExtra("sort", "distance")
				.putExtra("filter", "").putExtra("title", "景點列表");
	}

	@Test
	public void resultsPageSortMapAndOpen() throws Exception {
		Activity activity = results("", "0");
		assertEquals("景點列表", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
		// rows is given the number of rows expected: 10 on the first page, then 20 once scrolling
		// to the end has loaded a second page.
		ListView list = rows(activity, 10);
		scrollToEnd(list);
		list = rows(activity, 20);
		menu(activity, "地圖模式");
		Intent map = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals("all", map.getStringExtra("type"));
		JSONArray marks = new JSONArray(map.getStringExtra("data"));
		// All 20 loaded rows, not only the first page, reach the map as markers, in list order as
		// the title check shows.
		assertEquals(20, marks.length());
		assertEquals(title(list, 0), marks.getJSONObject(0).optString("title"));
		// 最多留言: 台北市立兒童新樂園 has the most comments (3).
		menu(activity, "排序方式");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
		// A new sort starts again from the first page, so the count falls back to 10.
		list = rows(activity, 10);
		assertEquals("台北市立兒童新樂園", title(list, 0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReaderPagerActivity.class.getName(), reader.getComponent().getClassName());
		// The reader gets the tapped row's JSON, and id 1 belongs to the most-commented place.
		assertEquals("1", new JSONObject(reader.getStringExtra("data")).optString("id"));
	}

	@Test
	public void noMatchGivesAnEmptyList() throws Exception {
		rows(results("沒有這種地方", "0"), 0);
	}

	@Test
	public void resultsSurviveNetworkFailureOnTheFirstAndALaterPage() throws Exception {
		// Runs the same paging-under-failure check the category list uses, here against the
		// results intent.
		pagingSurvivesNetworkFailure(resultsIntent("", "0"), 20);
	}

	@Test
	public void recycledRowOfAPlaceWithoutCoordinatesShowsNoDistance() throws Exception {
		SearchListAdapter adapter = new SearchListAdapter(RuntimeEnvironment.getApplication(), new JSONArray("[{\"title\":\"七星潭\",\"map_lat\":\"24.0270\","
				+ "\"map_lng\":\"121.6290\"},{\"title\":\"未定位\"}]"), false);
		ListView parent = new ListView(RuntimeEnvironment.getApplication());
		// Row 0 has coordinates and gets a distance; passing its view back in for row 1 checks
		// that the recycled distance text is cleared and not left over from 七星潭.
		View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
		assertEquals("未定位", ((TextView) row.findViewById(R.id.text_title)).getText().toString());
		assertEquals("", ((TextView) row.findViewById(R.id.text_distance)).getText().toString());
	}

	private static Activity advanced(String categoryApi) throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), SearchFilterAdvancedActivity.class)
				.putExtra("categoryApi", categoryApi).putExtra("title", (String) null));
	}

	@Test
	public void advancedSearchReturnsTheNewUrl() throws Exception {
		Activity activity = advanced("https://api.family-trips.example/api/search/tag/70/area/1/sort/distance/lat//lng//page/1");
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_tag_70)).isChecked());
		((EditText) activity.findViewById(R.id.edit_query)).setText("公園");
		activity.findViewById(R.id.btn_apply).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		// The rebuilt URL puts area before tag, adds the typed 公園 percent-encoded as UTF-8 under
		// q, and starts again at page 1; the tag extra keeps its path prefix while area is the
		// bare number.
		assertEquals("https://api.travel-guide.example/api/search/area/1/tag/70/q/%E5%85%AC%E5%9C%92/page/1",
				result.getStringExtra("categoryApi"));
		assertEquals("/tag/70", result.getStringExtra("tag"));
		assertEquals("1", result.getStringExtra("area"));
	}

	@Test
	public void advancedSearchShowsTheTagsAndWordsItWasGiven() throws Exception {
		// 動物 園, as the results screen encodes it; tag 13 is no reason to tick tag 1.
		Activity activity = advanced("https://api.travel-guide.example/api/search/area/5/tag/13,75/q/%E5%8B%95%E7%89%A9+%E5%9C%92/page/1");
		assertEquals("動物 園", ((EditText) activity.findViewById(R.id.edit_query)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_tag_13)).isChecked());
		assertFalse(((CheckBox) activity.findViewById(R.id.chk_tag_1)).isChecked());
		menu(activity, "套用");
		// Nothing was edited, so applying gives RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void advancedSearchUnchangedCancels() throws Exception {
		Activity activity = advanced("https://api.travel-guide.example/api/search/area/5/tag/63,75/q/zoo/page/1");
		assertEquals("zoo", ((EditText) activity.findViewById(R.id.edit_query)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.chk_tag_75)).isChecked());
		menu(activity, "套用");
		// An unchanged form still finishes the screen on apply, just without a result.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}
}
