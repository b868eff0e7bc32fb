package com.welnedor.abic.fav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;

/**
 * Hosts CheckPlaceFragment, the places the user has been, in the drawer shell.
 */
public class CheckPlaceActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = "去過哪裡";
		getSupportActionBar().setTitle(mTitle);
		setCheckItem(R.id.travel_history);

		// The intent extras become the fragment's arguments.
		Fragment fragment = CheckPlaceFragment.newInstance();
		fragment.setArguments(getIntent().getExtras());
		openFragment(fragment, false);
	}

}
