package com.welnedor.abic.comment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;

/**
 * Hosts CommentListFragment, the newest comments on all places, in the drawer shell.
 */
public class CommentListActivity extends DrawerNavigationBaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTitle = "最新留言";
		getSupportActionBar().setTitle(mTitle);
		setCheckItem(R.id.last_comment);

		// The intent extras become the fragment's arguments.
		Fragment fragment = CommentListFragment.newInstance();
		fragment.setArguments(getIntent().getExtras());
		openFragment(fragment, false);
	}

}
