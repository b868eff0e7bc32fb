package com.welnedor.abic.order;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;

/**
 * Hosts EventContentFragment, one deal, in the drawer shell; the "data" extra is the deal. The
 * fragment finds this class by its simple name and calls showDialog() and showFragment().
 */
public class EventContentActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = "好康優惠";
		getSupportActionBar().setTitle(mTitle);
		setCheckItem(R.id.event);

		// The intent extras become the fragment's arguments.
		Fragment fragment = EventContentFragment.newInstance(getIntent().getExtras());
		openFragment(fragment, false);
	}

	/**
	 * Joins the back stack, so Back returns to the deal.
	 */
	public void showFragment(Fragment fragment) {
		openFragment(fragment);
	}

	/**
	 * Shows the coupon instructions; any earlier "dialog" fragment is removed first.
	 */
	public void showDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		DialogFragment newFragment = CouponInfoFragment.newInstance(new Bundle());
		newFragment.show(ft, "dialog");
	}

}
