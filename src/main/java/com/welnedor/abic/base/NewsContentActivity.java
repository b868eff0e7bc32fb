/*
 * Opens the news screen inside the drawer-based base activity. It sets up the toolbar and drawer,
 * marks the news menu entry as checked, and shows a NewsContentFragment in the content frame. The
 * fragment gets this activity's intent extras as its arguments. The ad view from the shared layout
 * is hidden.
 */
package com.welnedor.abic.base;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;

public class NewsContentActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_activity);

		mTitle = "最新消息";

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayUseLogoEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		mDrawerLayout.addDrawerListener(mDrawerToggle);

		setCheckItem(R.id.news);
		
		getSupportActionBar().setTitle(mTitle);

		Bundle intentExtras = getIntent().getExtras();
		
		Fragment fragment = new NewsContentFragment();
		// The intent extras pass through unchanged, so the fragment reads whatever keys the caller
		// put on the intent.
		fragment.setArguments(intentExtras);
		
		// commitAllowingStateLoss lets the replace proceed even after state was saved, at the risk
		// of losing it on restore.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment)
				.commitAllowingStateLoss();

		View adWv = findViewById(R.id.adWv);
		adWv.setVisibility(View.GONE);
	}

	@Override
	public void finish() {
		super.finish();
		// Zero for both animations suppresses the exit transition; it is called after
		// super.finish() so it applies to this close.
		overridePendingTransition(0, 0);
	}

}
