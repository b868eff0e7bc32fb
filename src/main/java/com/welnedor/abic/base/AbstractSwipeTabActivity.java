/*
 * Base for tab screens that swipe between pages. After the drawer base is created, it looks up the
 * pager view and builds a TabsAdapter over it, and keeps both in fields for subclasses.
 */
package com.welnedor.abic.base;

import android.os.Bundle;
import android.widget.TabHost;

import androidx.viewpager.widget.ViewPager;

import com.welnedor.abic.R;

public abstract class AbstractSwipeTabActivity extends DrawerNavigationBaseActivity {
    protected TabHost mTabHost;
    protected TabsAdapter mTabsAdapter;
    public ViewPager mViewPager;
    private static final String TAG = "AbstractSwipeTabActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mViewPager = (ViewPager)findViewById(R.id.pager);
        mTabsAdapter = new TabsAdapter(this, mViewPager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
