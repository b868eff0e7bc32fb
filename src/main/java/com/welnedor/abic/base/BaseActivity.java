package com.welnedor.abic.base;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welnedor.abic.R;

/**
 * Common base: swaps fragments into R.id.content_frame and shows progress dialogs tracked by tag.
 */
public abstract class BaseActivity extends AppCompatActivity 
{
	private static final String TAG = "BaseActivity";	
	protected FragmentManager mFragmentManager;

	protected Toolbar mToolbar;

	private ProgressDialog mProgressDialog;
    private static final String DIALOG_TAG_TRANSMIT = "transmitting";
    private static final String DIALOG_TAG_RECEIVE = "receiving";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show the activity over the keyguard
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

		// Get a reference to the Fragment Manager
		mFragmentManager = getSupportFragmentManager();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up behaves exactly like Back.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	} 

	/**
	 * Replaces the content frame with the given fragment, optionally tagged and
	 * added to the back stack.
	 *
	 * @param fragment The fragment that is starting.
	 * @param tag The tag for the fragment.
	 * @param addToBackStack Whether the transaction is added to the back stack.
	 */
	public void startFragment(Fragment fragment, String tag, boolean addToBackStack) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A fragment added without a tag cannot be found later with findFragmentByTag.
		if (tag != null) {
			ft.replace(R.id.content_frame, fragment, tag);
		} else {
			ft.replace(R.id.content_frame, fragment);
		}
		if (addToBackStack) {
			// The back stack entry is unnamed, so it can only be popped in order.
			ft.addToBackStack(null);
		}
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Does not throw when called after onSaveInstanceState. The change may then be lost if the
		// activity is recreated.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Show a progress dialog in the current activity.
	 * @param tag a tag identifying the dialog
	 * @param title the title for the dialog
	 * @param message the message for the dialog
	 */
	public void showDialog(String tag, String title, String message) 
	{
		ProgressDialogFragment dialog = ProgressDialogFragment.newInstance(tag, title, message);
		// show() commits asynchronously, so a dismissDialog issued right away may not find the
		// fragment yet. Showing the same tag twice adds two dialogs.
		dialog.show(mFragmentManager, tag);
	}
	
	/**
	 * Remove a specific dialog from the current activity.
	 */	
	public void dismissDialog(String tag) {
		Fragment frag = mFragmentManager.findFragmentByTag(tag);
		// A missing tag is a no-op. Every fragment under these tags must be a
		// ProgressDialogFragment, or the cast fails.
		if (frag != null) {
			((ProgressDialogFragment) frag).dismiss();
		}
	}	

	
	public void showTransmittingDialog() {
		showDialog(DIALOG_TAG_TRANSMIT, getString(R.string.transmit_dialog_title), getString(R.string.transmit_dialog_message));
	}	
	
	public void dismissTransmittingDialog() {
		dismissDialog(DIALOG_TAG_TRANSMIT);
	}	
	
	public void showReceivingDialog() {
		showDialog(DIALOG_TAG_RECEIVE, getString(R.string.receive_dialog_title), getString(R.string.receive_dialog_message));
	}	
	
	public void dismissReceivingDialog() {
		dismissDialog(DIALOG_TAG_RECEIVE);
	}	
	


}
