package com.welnedor.abic.search;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;

/**
 * Hosts SearchFilterResultFragment in the drawer shell. The extras (query, area, tag, sort,
 * filter, title) become its arguments.
 */
public class SearchFilterResultActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String title = getIntent().getStringExtra("title");
		mTitle = title != null ? title : "搜尋結果";
		getSupportActionBar().setTitle(mTitle);
		setCheckItem(R.id.search);

		Fragment fragment = SearchFilterResultFragment.newInstance();
		fragment.setArguments(getIntent().getExtras());
		openFragment(fragment, false);
	}

}
