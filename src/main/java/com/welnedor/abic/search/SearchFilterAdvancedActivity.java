package com.welnedor.abic.search;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;

/**
 * Hosts SearchFilterAdvancedFragment in the drawer shell. Started for a result with the
 * "categoryApi" and "title" extras; the fragment sets the result and finishes this activity.
 */
public class SearchFilterAdvancedActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		mTitle = title != null ? title : "進階搜尋";
		getSupportActionBar().setTitle(mTitle);

		// The intent extras become the fragment's arguments.
		Fragment fragment = SearchFilterAdvancedFragment.newInstance(getIntent().getExtras());
		openFragment(fragment, false);
	}

}
