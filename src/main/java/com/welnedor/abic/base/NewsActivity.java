/*
 * Shows a growing list of rows, one server page at a time, inside the base layout's content frame.
 * onCreate builds a ListView whose adapter reads dataArray, and fetchMore appends each fetched
 * page to that same array on the UI thread before notifying the adapter. The scroll listener
 * starts the next fetch only when the list comes to rest on its last row, pages remain, and no
 * fetch is in flight.
 */
package com.welnedor.abic.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.welnedor.abic.R;
import com.welnedor.abic.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welnedor.util.Task;

/**
 * The news list: NewsAdapter rows, a page more each time the list stops at its end; a row opens
 * NewsContentActivity. EventActivity is the same list over the deals.
 */
public class NewsActivity extends DrawerNavigationBaseActivity {

	/**
	 * These are the news list's defaults. A subclass's instance initializer runs after these field
	 * initializers and before onCreate, so it can replace all four.
	 */
	String title = "最新消息", url = "https://api.kidtrip.example/api/getNews/page/";
	int checkId = R.id.news, listId = R.id.list_news;

	private JSONArray dataArray = new JSONArray();
	private BaseAdapter adapter;
	/**
	 * page_num is the next page to request and page_num_total is the last page the server
	 * reported. Paging goes on while page_num <= page_num_total: with 3 pages, page_num reaches 4
	 * after page 3 and loading stops.
	 */
	private int page_num = 1, page_num_total = 1;
	private AtomicBoolean fetchingMore = new AtomicBoolean(false);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTitle = title;
		getSupportActionBar().setTitle(mTitle);
		setCheckItem(checkId);

		ListView listView = new ListView(this);
		((ViewGroup) findViewById(R.id.content_frame)).addView(listView);
		adapter = HomeDashboardActivity.listAdapter(this, listId, dataArray, false);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HomeDashboardActivity.openRow(NewsActivity.this, listId, (JSONObject) adapter.getItem(position));
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// With no rows yet the count is 0, so any last visible position of -1 or more
				// passes this check.
				if (scrollState == SCROLL_STATE_IDLE && view.getLastVisiblePosition() >= adapter.getCount() - 1
						&& page_num <= page_num_total && !fetchingMore.get())
					fetchMore();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		fetchMore();
	}

	/**
	 * Appends the next page to the rows. A failed page clears fetchingMore without advancing
	 * page_num, so the next stop at the end asks for the same page again.
	 */
	private void fetchMore() {
		fetchingMore.set(true);
		Task.async(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONObject doc = new JSONObject(HttpHelper.get(url + page_num));
					page_num_total = doc.optJSONObject("page_information").optInt("paginator_last_page");
					page_num++;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							JSONArray data = doc.optJSONArray("data");
							for (int i = 0; i < data.length(); i++) dataArray.put(data.opt(i));
							adapter.notifyDataSetChanged();
							fetchingMore.set(false);
						}
					});
				} catch (IOException | JSONException e) {
					e.printStackTrace();
					fetchingMore.set(false);
				}
			}
		});
	}
}
