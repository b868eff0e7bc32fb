package com.welnedor.abic.base;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.comment.CommentListAdapter;
import com.welnedor.abic.location.LocationListAdapter;
import com.welnedor.abic.order.EventContentActivity;
import com.welnedor.abic.reader.ReaderPagerActivity;
import com.welnedor.abic.reader.ReaderPagerLocationActivity;
import com.welnedor.abic.util.HttpHelper;
import com.welnedor.abic.util.PermissionUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welnedor.util.Task;

/**
 * The home screen (launcher): a carousel of featured places, shortcut tiles, and compact lists of
 * news, deals, nearby places and latest comments, each with a button to its full screen.
 */
public class HomeDashboardActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the base layout, so its toolbar, drawer and ad banner serve this screen too.
		getLayoutInflater().inflate(R.layout.home_dashboard, (ViewGroup) findViewById(R.id.content_frame));
		mTitle = "首頁";
		getSupportActionBar().setTitle(mTitle);
		setCheckItem(R.id.home);

		showList(R.id.pager, "https://api.placeguide.example/api/getFeaturedPlaces/page/1");
		showList(R.id.list_news, "https://api.kidtrip.example/api/getNews/page/1");
		showList(R.id.list_event, "https://api.familyfun.example/api/getEvents/page/1");
		showList(R.id.list_comment, "https://api.comments-service.example/api/getComments/page/1");

		// Asks, once a start, for what PermissionUtil finds missing (notifications from Android 13 on).
		List<String> missing = new ArrayList<String>();
		if (!PermissionUtil.hasLocationPermissions(this))
			missing.addAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION));
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !PermissionUtil.hasNotificationPermissions(this))
			missing.add(Manifest.permission.POST_NOTIFICATIONS);
		if (savedInstanceState == null && !missing.isEmpty())
			ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), 0);
	}

	/**
	 * The nearby list follows each fix the base class saves, read back from its preferences; no
	 * fix, no list.
	 */
	@Override
	public Location getLocation() {
		Location location = super.getLocation();
		if (location != null) showList(R.id.list_nearby, "https://api.travel.example/api/location/lat/" + mPrefs.getString("lat", "")
				+ "/lng/" + mPrefs.getString("lng", "") + ((abic) getApplication()).getApiToken() + "/page/1");
		return location;
	}

	/**
	 * Tiles and "more" buttons (android:onClick in home_dashboard) carry the drawer title of their
	 * screen as their tag, so the drawer's routing and login gate apply.
	 */
	public void openTitle(View view) {
		startActivity((String) view.getTag());
	}

	/**
	 * Loads page 1 of a list and shows its first rows in the box with this id (the carousel for
	 * R.id.pager). A row opens what a row of the full list opens.
	 */
	private void showList(final int boxId, final String url) {
		Task.async(new Runnable() {
			@Override
			public void run() {
				try {
					final JSONArray data = new JSONObject(HttpHelper.get(url)).optJSONArray("data");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (isFinishing() || isDestroyed()) return;
							if (boxId == R.id.pager) {
								((ViewPager) findViewById(R.id.pager)).setAdapter(new HomePhotoPagerAdapter(getSupportFragmentManager(), data));
								return;
							}
							LinearLayout box = (LinearLayout) findViewById(boxId);
							box.removeAllViews();
							BaseAdapter adapter = listAdapter(HomeDashboardActivity.this, boxId, data, true);
							for (int i = 0; i < adapter.getCount() && i < 5; i++) {
								final JSONObject item = (JSONObject) adapter.getItem(i);
								View row = adapter.getView(i, null, box);
								row.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										openRow(HomeDashboardActivity.this, boxId, item);
									}
								});
								box.addView(row);
							}
						}
					});
				} catch (IOException | JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The row adapter of the list with this id; small picks the compact rows.
	 */
	static BaseAdapter listAdapter(Context context, int listId, JSONArray data, boolean small) {
		if (listId == R.id.list_news) return new NewsAdapter(context, data, small);
		if (listId == R.id.list_event) return new EventAdapter(context, data, small);
		if (listId == R.id.list_nearby) return new LocationListAdapter(context, data, small);
		return new CommentListAdapter(context, data, small);
	}

	/**
	 * Opens a row's item: news by id, a deal with its whole JSON, a nearby place in the location
	 * reader, a comment's place in the reader (fetched by id, as CommentListFragment does).
	 */
	static void openRow(Activity activity, int listId, JSONObject item) {
		Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		try {
			if (listId == R.id.list_news)
				intent.setClass(activity, NewsContentActivity.class).putExtra("news_id", item.optString("id"));
			else if (listId == R.id.list_event)
				intent.setClass(activity, EventContentActivity.class).putExtra("data", item.toString());
			else if (listId == R.id.list_nearby)
				intent.setClass(activity, ReaderPagerLocationActivity.class).putExtra("nearby", true).putExtra("data", item.toString());
			else
				intent.setClass(activity, ReaderPagerActivity.class).putExtra("needFetchData", true)
						.putExtra("data", new JSONObject().put("id", item.optString("post_id")).put("title", item.optString("title")).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		activity.startActivity(intent);
	}
}
