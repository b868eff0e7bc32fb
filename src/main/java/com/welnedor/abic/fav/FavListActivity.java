package com.welnedor.abic.fav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;

/**
 * Hosts FavListFragment, the user's favourite places, in the drawer shell. The fragment calls
 * startLogout() on it when the server no longer knows the user.
 */
public class FavListActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = "我的收藏";
		getSupportActionBar().setTitle(mTitle);
		setCheckItem(R.id.favorite);

		// The intent extras become the fragment's arguments.
		Fragment fragment = FavListFragment.newInstance();
		fragment.setArguments(getIntent().getExtras());
		openFragment(fragment, false);
	}

}
