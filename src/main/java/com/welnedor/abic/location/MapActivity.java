/*
 * Full-screen map activity that reads a mode and a JSON array of places from its intent extras,
 * chooses a camera target and zoom, and puts a marker on each place that has coordinates. onCreate
 * parses the data, sets latlng and zoom according to type, then adds a SupportMapFragment and asks
 * it for the map. onMapReady runs later and uses those fields with locationArray to place the
 * camera and the markers. Tapping a marker's info window looks the place up by title and opens it
 * in ReaderPagerLocationActivity. The back key and the home button both finish the activity with a
 * slide-out animation.
 */
package com.welnedor.abic.location;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;
import com.welnedor.abic.reader.ReaderPagerLocationActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapActivity extends DrawerNavigationBaseActivity implements OnMapReadyCallback {
    private final static String TAG = "MapActivity";
    /**
     * Default center, used when the extras give no usable coordinates.
     */
    LatLng latlng = new LatLng(23.865981, 120.999559);
    /**
     * Zoom used for location and nearby; all uses 8, and any other type uses 11.
     */
    float zoom = 14;
    private JSONArray locationArray;
    /**
     * One slot per entry of locationArray; entries without coordinates leave their slot null.
     */
    private Marker[] makerItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_fragment);
        mTitle = "地圖模式";

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayUseLogoEnabled(true);// 設定顯示APP的icon
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);// App icon可被點選，default: false

        getSupportActionBar().setTitle(mTitle);

        // The drawer indicator is turned off so the home button acts as up; onOptionsItemSelected
        // finishes the activity on android.R.id.home.
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The extras must exist and must include type; data that does not parse as a JSON array
        // leaves locationArray empty.
        final Bundle extras = getIntent().getExtras();
        String type = extras.getString("type");
        try {
            locationArray = new JSONArray(extras.getString("data"));
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
            locationArray = new JSONArray();
        }


        Log.d(TAG, "type=" + type);
        // For location, the center comes from the lat and lng extras, as LocationListFragment's
        // map item sends them; Double.valueOf throws on text that is not a number.
        if (type.equals("location")) {
            if (extras.getString("lat") != null && extras.getString("lng") != null) {
                Double lat = Double.valueOf(extras.getString("lat"));
                Double lng = Double.valueOf(extras.getString("lng"));
                latlng = new LatLng(lat, lng);

            }
        } else if (type.equals("nearby")) {
            // For nearby, the center is the first entry, used only when it has both coordinates;
            // the zoom stays at 14.
            if (locationArray.length() > 0) {
                JSONObject first = locationArray.optJSONObject(0);
                Log.d(TAG, "nearby item:" + first);
                if (first.optString("map_lat").length() > 0 && first.optString("map_lng").length() > 0) {
                    Double lat = Double.valueOf(first.optString("map_lat"));
                    Double lng = Double.valueOf(first.optString("map_lng"));
                    latlng = new LatLng(lat, lng);

                }
            }
        } else if (type.equals("all")) {
            // For all, the zoom is pulled out to 8, with the same first-entry center.
            zoom = 8;
            if (locationArray.length() > 0) {
                JSONObject first = locationArray.optJSONObject(0);
                if (first.optString("map_lat").length() > 0 && first.optString("map_lng").length() > 0) {
                    Double lat = Double.valueOf(first.optString("map_lat"));
                    Double lng = Double.valueOf(first.optString("map_lng"));
                    latlng = new LatLng(lat, lng);

                }
            }
        } else {
            // Any other type uses zoom 11 and the same first-entry center.
            zoom = 11;
            if (locationArray.length() > 0) {
                JSONObject first = locationArray.optJSONObject(0);
                if (first.optString("map_lat").length() > 0 && first.optString("map_lng").length() > 0) {
                    Double lat = Double.valueOf(first.optString("map_lat"));
                    Double lng = Double.valueOf(first.optString("map_lng"));
                    latlng = new LatLng(lat, lng);

                }
            }
        }

        // The map is requested only after latlng, zoom and locationArray are set, because
        // onMapReady reads them.
        SupportMapFragment fragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content_frame, fragment);
        fragmentTransaction.commit();
        fragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(TAG, "onMapReady");
        if (map != null) {
            // The my-location layer is enabled only when fine location permission has been
            // granted; otherwise a toast asks the user to allow it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            } else {
                // tell the user the location permission is needed
                Toast.makeText(getApplicationContext(), "您需要允許定位權限以使用此功能", Toast.LENGTH_LONG).show();
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(latlng).zoom(zoom)
                    .build()));
            // Markers are stored at the index of their entry, so makerItems[0] belongs to the
            // first place if it has coordinates.
            makerItems = new Marker[locationArray.length()];
            for (int i = 0; i < locationArray.length(); i++) {
                JSONObject obj = locationArray.optJSONObject(i);
                // Both map_lat and map_lng must be non-empty strings; any other entry gets no
                // marker.
                if (obj.optString("map_lat").length() > 0 && obj.optString("map_lng").length() > 0) {
                    Double lat = Double.valueOf(obj.optString("map_lat"));
                    Double lng = Double.valueOf(obj.optString("map_lng"));
                    LatLng ll = new LatLng(lat, lng);
                    makerItems[i] = map.addMarker(new MarkerOptions().position(ll).title(obj.optString("title")));
                }
            }
            // The first place's info window is opened only if that place got a marker; an empty
            // array or a first entry without coordinates opens none.
            if (makerItems.length > 0 && makerItems[0] != null) makerItems[0].showInfoWindow();
            map.setOnMarkerClickListener(mMap_OnMarkerClickListener);
            map.setOnInfoWindowClickListener(mMap_OnInfoWindowClickListener);
        }


    }

    /**
     * Returning false keeps the map's default handling, which centers on the marker and opens its
     * info window.
     */
    private GoogleMap.OnMarkerClickListener mMap_OnMarkerClickListener =
            new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    Log.d(TAG, "onMarkerClick " + marker.getTitle());
                    return false;
                }
            };

    /**
     * Opens the place behind the tapped info window, with the same extras LocationListFragment
     * sends for a tapped row plus needFetchData.
     */
    private GoogleMap.OnInfoWindowClickListener mMap_OnInfoWindowClickListener =
            new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    JSONObject data = getDataFromTitle(marker.getTitle());
                    // length() counts keys, so an empty object from an empty array opens nothing.
                    if (data.length() > 0) {
                        Intent intent = new Intent()
                                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                                .setClass(MapActivity.this, ReaderPagerLocationActivity.class)
                                .putExtra("nearby", true)
                                .putExtra("data", data.toString())
                                .putExtra("needFetchData", true);
                        MapActivity.this.startActivity(intent);
                    }

                }
            };

    // returns the item with the given title, or the last item if none matches
    private JSONObject getDataFromTitle(String title) {
        JSONObject item = new JSONObject();
        // Titles are compared with equals, so when titles repeat the first match wins; an empty
        // array returns the new empty object.
        for (int i = 0; i < locationArray.length(); i++) {
            item = locationArray.optJSONObject(i);
            if (item.optString("title").equals(title))
                break;
        }
        return item;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle your other action bar items...
        switch (item.getItemId()) {
            // The home button closes the map with the same slide-out animation as the back key.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.slide_out_2,
                        R.anim.slide_out_1);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here so the slide-out animation replaces the default transition.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.d(TAG, "key back click");
            finish();
            overridePendingTransition(R.anim.slide_out_2,
                    R.anim.slide_out_1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
