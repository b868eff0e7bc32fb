package com.welnedor.abic.location;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;
import com.welnedor.abic.base.MenuNavigationAdapter;

/**
 * Hosts LocationListFragment, the places near the "lat"/"lng" extras, in the drawer shell.
 */
public class LocationListActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = "附近景點";
		getSupportActionBar().setTitle(mTitle);
		setCheckItem(R.id.nearby);

		String lat = getIntent().getStringExtra("lat");
		String lng = getIntent().getStringExtra("lng");
		// The caller had no fix yet: setting the adapter lets the base class rebuild the list
		// from this screen's own first fix.
		if (lat == null || lng == null) {
			MenuNavigationAdapter = new MenuNavigationAdapter(this);
		}

		Fragment fragment = LocationListFragment.newInstance(lat, lng);
		openFragment(fragment, false);
	}

}
