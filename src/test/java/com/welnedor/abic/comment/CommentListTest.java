/*
 * Robolectric tests for the latest-comments list, built on CategoryListTest's helpers for waiting
 * on rows and for server failures. Because of NAME_ASCENDING, the tests run in the order n, r, s,
 * so the seed is read before any comment is added. Each stopServer and startServer pair, including
 * those inside failedFirstPage and nextPageFails, brings the server back with its seed, so each
 * later step re-adds comments to get past one page.
 */
package com.welnedor.abic.comment;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.reader.ReaderPagerActivity;
import com.welnedor.abic.util.HttpHelper;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;

import static com.welnedor.abic.category.CategoryListTest.failedFirstPage;
import static com.welnedor.abic.category.CategoryListTest.nextPageFails;
import static com.welnedor.abic.category.CategoryListTest.nextPageSurvivesHiding;
import static com.welnedor.abic.category.CategoryListTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Latest comments (drawer 最新留言, /api/getComments); the first test reads the seed before the second adds comments. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommentListTest extends AppRun {

	/**
	 * getChildAt counts only the row views that are laid out, so this reads rows visible on
	 * screen, not adapter positions.
	 */
	private static String text(ListView list, int row, int id) {
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void newestCommentsOpenTheirPlace() throws Exception {
		Activity activity = drawer(R.id.last_comment);
		// The nine seeded comments fit in one page of ten.
		ListView list = rows(activity, 9);
		assertEquals("國立海洋生物博物館", text(list, 0, R.id.text_title));
		assertEquals("旅行的魚", text(list, 0, R.id.text_name));
		assertEquals("夜宿海生館是一輩子的回憶！", text(list, 0, R.id.text_message));
		assertEquals("2025-04-18 20:30:00", text(list, 0, R.id.text_time));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReaderPagerActivity.class.getName(), reader.getComponent().getClassName());
		// The place is opened with needFetchData set, and the data extra holds place 34's id and
		// title.
		assertTrue(reader.getBooleanExtra("needFetchData", false));
		JSONObject data = new JSONObject(reader.getStringExtra("data"));
		assertEquals("34", data.optString("id"));
		assertEquals("國立海洋生物博物館", data.optString("title"));
	}

	/** Two comments more than the seed's nine: the list has a second page. */
	private static void addTwoComments() throws Exception {
		// Posts one comment per word to place 7.
		for (String text : new String[] { "first", "second" }) {
			HttpHelper.post("https://api.placeguide.example/api/addComment/token/abicAliceT0k3n-7f3c9a2d41e8b605/id/7/comment/" + text);
		}
	}

	@Test
	public void refreshShowsNewCommentsAndScrollingTheNextPage() throws Exception {
		Activity activity = drawer(R.id.last_comment);
		rows(activity, 9);
		// With two more comments, 9 + 2 = 11: the refreshed first page shows 10 rows with "second"
		// on top, and scrolling brings the 11th.
		addTwoComments();
		menu(activity, "重新整理");
		ListView list = rows(activity, 10);
		assertEquals("second", text(list, 0, R.id.text_message));
		scrollToEnd(list);
		rows(activity, 11);
	}

	/** Runs last: the server it leaves holds the two added comments. */
	@Test
	public void survivesNetworkFailureOnTheFirstAndALaterPage() throws Exception {
		Activity activity = failedFirstPage(new Intent(RuntimeEnvironment.getApplication(), CommentListActivity.class));
		// The failed load allows a refresh again.
		menu(activity, "重新整理");
		// failedFirstPage restarted the server with its seed, so the refresh shows 9 rows again,
		// not the 11 left by the earlier test.
		rows(activity, 9);
		addTwoComments();
		menu(activity, "重新整理");
		ListView list = rows(activity, 10);
		nextPageFails(list);
		// nextPageFails also restarted the server with its 9 seeded comments, so two more are
		// added to reach the 11 rows expected after page 2.
		addTwoComments();
		nextPageSurvivesHiding(activity, list, 11);
	}
}
