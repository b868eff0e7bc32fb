package com.welnedor.abic.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Page adapter of a swipe-tab screen, set on its ViewPager when the layout has one. It holds no
 * pages: no screen adds tabs yet.
 */
public class TabsAdapter extends FragmentPagerAdapter {

	public TabsAdapter(FragmentActivity activity, ViewPager pager) {
		super(activity.getSupportFragmentManager());
		if (pager != null) pager.setAdapter(this);
	}

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Fragment getItem(int position) {
		return new Fragment();
	}

}
