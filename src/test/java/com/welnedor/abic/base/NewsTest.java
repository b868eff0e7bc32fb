/*
 * Robolectric tests for the news screens, driven through AppRun helpers against a local test
 * server that the tests can stop and start. The first test follows a row from the drawer's list to
 * its article, then checks the article's title and brief, the place link that opens
 * ReaderPagerActivity, the share chooser's text and a link in the body that no app can open. The
 * other two tests stop the server so a load fails: the list must ask again when scrolled to its
 * end, and sharing must start nothing while the article has not arrived.
 */
package com.welnedor.abic.base;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.Window;
import android.widget.ListView;
import android.webkit.WebView;
import android.widget.TextView;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.reader.ReaderPagerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** News: the drawer's list, a row's article with its linked place, sharing it. */
public class NewsTest extends AppRun {

	@Test
	public void newsRowOpensTheArticleItsPlaceAndItsShare() throws Exception {
		Activity news = drawer(R.id.news);
		// The list has no id of its own, so it is found as the first child of the content frame.
		ListView list = (ListView) ((android.view.ViewGroup) news.findViewById(R.id.content_frame)).getChildAt(0);
		// idleUntil keeps running the main looper until the condition holds; the server's seed
		// gives three news rows.
		assertTrue(idleUntil(() -> list.getCount() == 3));
		// Position 1 is the second row, and its intent must carry news_id "2".
		list.performItemClick(null, 1, 1);
		Intent row = shadowOf(news).getNextStartedActivity();
		assertEquals("2", row.getStringExtra("news_id"));

		// Reuses the row's intent, so the component and other extras stay the same, but overrides
		// news_id to "1" so the article's text can be checked.
		Activity article = start(new Intent(row).putExtra("news_id", "1"));
		TextView title = article.findViewById(R.id.text_title_news);
		// The title is filled in only once the article arrives, so the test waits before reading
		// it.
		assertTrue(idleUntil(() -> title.getText().length() > 0));
		assertEquals("暑假兒童新樂園夜間延長開放", title.getText().toString());
		assertTrue(((TextView) article.findViewById(R.id.text_brief)).getText().toString().startsWith("七、八月週末"));
		article.findViewById(R.id.layout_post).performClick();
		Intent place = shadowOf(article).getNextStartedActivity();
		assertEquals(ReaderPagerActivity.class.getName(), place.getComponent().getClassName());
		assertEquals("1", new org.json.JSONObject(place.getStringExtra("data")).optString("id"));

		// The share item is picked by its title, and onMenuItemSelected with FEATURE_OPTIONS_PANEL
		// handles it as if the user had chosen it.
		Menu menu = shadowOf(article).getOptionsMenu();
		for (int i = 0; i < menu.size(); i++)
			if (menu.getItem(i).getTitle().equals("分享最新消息")) article.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
		// The started activity is a chooser, and the share intent is wrapped inside its
		// EXTRA_INTENT.
		Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String text = share.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.contains("暑假兒童新樂園夜間延長開放") && text.contains("https://www.kidtrip.example/news/view/id/1"));

		// A link in the article that no installed app opens (here none is) leaves the article as it is.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebView body = article.findViewById(R.id.wv);
		// With checkActivities(true), Robolectric throws on a startActivity call that nothing
		// resolves. A true result means the app has handled the URL itself instead of the WebView
		// loading it.
		assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "line://ti/p/@kidtrip"));
		assertNull(shadowOf(article).getNextStartedActivity());
	}

	@Test
	public void listAsksForAFailedPageAgainAtTheNextStopAtItsEnd() throws Exception {
		Activity news;
		// The server is stopped only around start() so that the first page fails. The finally
		// block restarts it even if start() throws, so the retry can reach the server.
		stopServer();
		try {
			news = start(new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class));
		} finally {
			startServer();
		}
		ListView list = (ListView) ((android.view.ViewGroup) news.findViewById(R.id.content_frame)).getChildAt(0);
		// Every poll scrolls to the end again, because a failed page is asked for again only at
		// the next stop at the list's end.
		assertTrue(idleUntil(() -> {
			scrollToEnd(list);
			return list.getCount() == 3;
		}));
	}

	@Test
	public void shareDoesNothingWhileTheArticleHasNotArrived() throws Exception {
		// With the server down the article never arrives. Share is then chosen through AppRun's
		// menu helper, and no activity may be started.
		stopServer();
		try {
			Activity article = start(new Intent(RuntimeEnvironment.getApplication(), NewsContentActivity.class).putExtra("news_id", "1"));
			menu(article, "分享最新消息");
			assertNull(shadowOf(article).getNextStartedActivity());
		} finally {
			startServer();
		}
	}
}
