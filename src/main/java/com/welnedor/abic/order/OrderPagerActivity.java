/*
 * Shows four order lists as tabs in a ViewPager under a tab strip, inside the drawer navigation
 * base activity. MyPagerAdapter turns each tab title into the "type" argument of an
 * OrderListFragment. showFragment swaps content_frame for a given fragment on the back stack,
 * which the lists use to open event details. showDialog shows a CouponInfoFragment under the tag
 * "dialog".
 */
package com.welnedor.abic.order;

import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;

public class OrderPagerActivity extends DrawerNavigationBaseActivity {
	private static final String TAG = OrderPagerActivity.class.getSimpleName();
	private ViewPager pager;
	private MyPagerAdapter adapter;
	private PagerSlidingTabStrip tabs;
	/**
	 * These titles are both the tab labels and the switch keys in getItem, so changing one
	 * constant changes both.
	 */
	public final static String NOT_EXCHANGED = "待兌換", EXCHANGED = "已兌換",
			CANCELED = "已取消", EXPIRED = "已過期";
	/**
	 * Array order is tab order: position 2 is EXPIRED and maps to type "expired".
	 */
	private String[] CATEGORY_LIST = { NOT_EXCHANGED, EXCHANGED, EXPIRED,
			CANCELED };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_pager);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayUseLogoEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("待兌優惠券");

		// mDrawerLayout and mDrawerToggle are fields inherited from the base activity.
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		// Set the drawer toggle as the DrawerListener
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		setCheckItem(R.id.order);

		// Initialize the ViewPager and set an adapter
		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		pager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());

		pager.setAdapter(adapter);
		// Converts 4dp to pixels for the screen density; at density 2.0 the margin is 8 pixels.
		final int pageMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 4, getResources()
						.getDisplayMetrics());
		pager.setPageMargin(pageMargin);
		pager.setOffscreenPageLimit(0);
		tabs.setViewPager(pager);
	}

	public class MyPagerAdapter extends FragmentPagerAdapter {
		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Position runs from 0 to getCount() - 1, so it always indexes the array.
			return CATEGORY_LIST[position];
		}

		@Override
		public int getCount() {
			return CATEGORY_LIST.length;
		}

		@Override
		public Fragment getItem(int position) {
			// FragmentPagerAdapter calls this only when no fragment exists yet for the position;
			// existing pages are reused.
			Bundle args = new Bundle();
			args.putInt(OrderListFragment.ARG_SECTION_NUMBER, position + 1);
			Log.d(TAG, "CATEGORY_LIST[position] " + CATEGORY_LIST[position]);
			// The switch covers all four titles, so every page gets a type before the fragment is
			// built.
			switch (CATEGORY_LIST[position]) {
			case NOT_EXCHANGED:
				args.putString("type", "not_exchanged");
				break;
			case EXCHANGED:
				args.putString("type", "exchanged");
				break;
			case EXPIRED:
				args.putString("type", "expired");
				break;
			case CANCELED:
				args.putString("type", "canceled");
				break;
			}

			return OrderListFragment.newInstance(args);
		}
	}

	/**
	 * Adding to the back stack lets Back return to the tabbed pager.
	 */
	public void showFragment(Fragment fragment) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction().addToBackStack(null);
		transaction.replace(R.id.content_frame, fragment);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commit();
	}

	public void showDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		// Any existing "dialog" fragment is removed first, so only one dialog shows at a time.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		Bundle args = new Bundle();
		DialogFragment newFragment = CouponInfoFragment.newInstance(args);
		newFragment.show(ft, "dialog");
	}
}
