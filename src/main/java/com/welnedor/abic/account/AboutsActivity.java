package com.welnedor.abic.account;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;

/**
 * Hosts AboutsFragment (push setting, version, feedback and links) in the drawer shell.
 */
public class AboutsActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = "關於";
		getSupportActionBar().setTitle(mTitle);
		setCheckItem(R.id.about);

		// The intent extras become the fragment's arguments.
		Fragment fragment = AboutsFragment.newInstance(getIntent().getExtras());
		openFragment(fragment, false);
	}

}
