package com.welnedor.abic.search;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;

/**
 * Hosts SearchFilterFragment, the search form, in the drawer shell. The title comes from the
 * "title" extra.
 */
public class SearchFilterActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		mTitle = title != null ? title : "尋找景點";
		getSupportActionBar().setTitle(mTitle);
		setCheckItem(R.id.search);

		// The intent extras become the fragment's arguments.
		Fragment fragment = SearchFilterFragment.newInstance(getIntent().getExtras());
		openFragment(fragment, false);
	}

}
