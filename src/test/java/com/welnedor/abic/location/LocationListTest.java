/*
 * Robolectric tests for the nearby-places list and MapActivity. locate() feeds a fixed GPS fix
 * through the shadow LocationManager and grants the location permissions only when asked to, so
 * the same fix is reachable with or without permission. map() waits for SupportMapFragment's
 * asynchronous GoogleMap so that markers and camera can be read. The list checks reuse
 * CategoryListTest's rows, title, requests and paging helpers.
 */
package com.welnedor.abic.location;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.reader.ReaderPagerLocationActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

import static com.welnedor.abic.category.CategoryListTest.pagingSurvivesNetworkFailure;
import static com.welnedor.abic.category.CategoryListTest.requests;
import static com.welnedor.abic.category.CategoryListTest.rows;
import static com.welnedor.abic.category.CategoryListTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Nearby places (drawer 附近景點, /api/location) and the map. */
public class LocationListTest extends AppRun {

	/**
	 * The device stands at 車城 (Pingtung), 470 m from 國立海洋生物博物館; the user allows the
	 * launcher's location request, or denies it.
	 */
	private static void locate(boolean allowed) {
		// Without this grant, Robolectric reports both permissions as denied.
		if (allowed)
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(22.05);
		here.setLongitude(120.70);
		// Stamps the fix with the current time so it is a fresh reading.
		here.setTime(System.currentTimeMillis());
		// The fix is fed even when permission is denied; the denied case checks that the app does
		// not use it.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
	}

	private static GoogleMap map(Activity activity) throws Exception {
		AtomicReference<GoogleMap> map = new AtomicReference<>();
		((SupportMapFragment) ((MapActivity) activity).getSupportFragmentManager().getFragments().get(0)).getMapAsync(map::set);
		idleUntil(() -> map.get() != null);
		return map.get();
	}

	@Test
	public void nearbyListsTheNearestPlacesWithDistance() throws Exception {
		locate(true);
		Activity activity = drawer(R.id.nearby);
		ListView list = rows(activity, 10);
		assertEquals("國立海洋生物博物館", title(list, 0));
		// The place 470 m away is labelled "500m".
		assertEquals("500m", ((TextView) list.getChildAt(0).findViewById(R.id.text_distance)).getText().toString());
		scrollToEnd(list);
		// Scrolling to the end loads page 2, and the list grows from 10 to 20 rows.
		list = rows(activity, 20);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent reader = shadowOf(activity).getNextStartedActivity();
		assertEquals(ReaderPagerLocationActivity.class.getName(), reader.getComponent().getClassName());
		// Nearby rows open ReaderPagerLocationActivity with the nearby flag set, and the data
		// extra holds the place's id.
		assertTrue(reader.getBooleanExtra("nearby", false));
		assertEquals("34", new JSONObject(reader.getStringExtra("data")).optString("id"));
	}

	@Test
	public void nearbySurvivesNetworkFailureOnTheFirstAndALaterPage() throws Exception {
		// The coordinates are passed as string extras, matching the fix used by locate(); with two
		// pages the list ends at 20 rows.
		pagingSurvivesNetworkFailure(new Intent(RuntimeEnvironment.getApplication(), LocationListActivity.class)
				.putExtra("lat", "22.05").putExtra("lng", "120.70"), 20);
	}

	@Test
	public void nearbyWithoutLocationPermissionHasNoFix() throws Exception {
		locate(false);
		Activity activity = drawer(R.id.nearby);
		ListView list = rows(activity, 10);
		// With no permission there is no fix, so the request path carries the literal text null
		// for lat and lng.
		assertTrue(requests("/api/location/lat/null/lng/null") > 0);
		assertEquals("", ((TextView) list.getChildAt(0).findViewById(R.id.text_distance)).getText().toString());
	}

	@Test
	public void mapAroundTheDeviceOpensAPlace() throws Exception {
		locate(true);
		Activity activity = drawer(R.id.nearby);
		rows(activity, 10);
		menu(activity, "地圖模式");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Map mode from the nearby list sends the type "location".
		assertEquals("location", intent.getStringExtra("type"));
		Activity mapScreen = start(intent);
		GoogleMap map = map(mapScreen);
		// One marker per loaded row: 10.
		assertEquals(10, map.getMarkers().size());
		// The camera centres on the device's latitude at zoom 14, and the first marker's info
		// window is already open.
		assertEquals(22.05, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(14, map.getCameraPosition().zoom, 0);
		assertTrue(map.getMarkers().get(0).isInfoWindowShown());
		Marker second = map.getMarkers().get(1);
		// Tapping the second marker's info window opens that place with needFetchData set, matched
		// by the marker's title.
		map.performInfoWindowClick(second);
		Intent reader = shadowOf(mapScreen).getNextStartedActivity();
		assertEquals(ReaderPagerLocationActivity.class.getName(), reader.getComponent().getClassName());
		assertTrue(reader.getBooleanExtra("needFetchData", false));
		assertEquals(second.getTitle(), new JSONObject(reader.getStringExtra("data")).optString("title"));
	}

	@Test
	public void mapWithoutLocationPermissionSaysSo() throws Exception {
		Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("type", "all")
				.putExtra("data", "[{\"title\":\"七星潭\",\"map_lat\":\"24.0270\",\"map_lng\":\"121.6290\",\"id\":\"37\"}]"));
		GoogleMap map = map(activity);
		// Without the permission, a toast asks for it, and the camera centres on the single place
		// at zoom 8.
		assertEquals("您需要允許定位權限以使用此功能", ShadowToast.getTextOfLatestToast());
		assertEquals(24.027, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(8, map.getCameraPosition().zoom, 0);
	}

	@Test
	public void mapWhoseFirstPlaceHasNoCoordinatesOpensOnTheDefaultCentre() throws Exception {
		// All three types, including the empty one, must fall back to the same default centre.
		for (String type : new String[] { "nearby", "all", "" }) {
			Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), MapActivity.class).putExtra("type", type)
					.putExtra("data", "[{\"title\":\"未定位\",\"map_lat\":\"\",\"map_lng\":\"\",\"id\":\"99\"},"
							+ "{\"title\":\"七星潭\",\"map_lat\":\"24.0270\",\"map_lng\":\"121.6290\",\"id\":\"37\"}]"));
			GoogleMap map = map(activity);
			// The first place's coordinates are empty, so the camera opens on the default latitude
			// 23.865981. Only the second place, which has coordinates, gets a marker.
			assertEquals(23.865981, map.getCameraPosition().target.latitude, 1e-6);
			assertEquals(1, map.getMarkers().size());
		}
	}
}
