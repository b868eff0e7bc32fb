/*
 * Fragment base that applies a title and action bar visibility to the host activity when the
 * fragment starts, and shows a hidden bar again when it stops. It also forwards progress dialog
 * calls to the host BaseActivity. Subclasses call setTitle and setShowActionBar after
 * super.onCreate so the values are in place before onStart.
 */
package com.welnedor.abic.base;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class BaseFragment  extends Fragment
{
	private String title;
	private boolean showActionBar;




	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowActionBar(true);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Assumes the host is an AppCompatActivity; the title changes only if one was set.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			if (title != null) {
				actionBar.setTitle(title);
				actionBar.setDisplayShowTitleEnabled(true);
			}
			if(showActionBar==true)
				actionBar.show();
			else
				actionBar.hide();				
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			// Shows the bar again only if this fragment hid it, so the next screen starts with it
			// visible.
			if(showActionBar==false)
				actionBar.show();
		}
	}

	/**
	 * Uses getString, so the fragment must already be attached.
	 */
	public void setTitle(int titleResourceId) {
		this.title = getString(titleResourceId);
	}

	public void setShowActionBar(boolean show){
       showActionBar = show; 
    }      


	/**
	 * The dialog helpers need the host to be a BaseActivity; otherwise the cast throws
	 * ClassCastException.
	 */
	public void showTransmittingDialog() {
		((BaseActivity)getActivity()).showTransmittingDialog();
	}
	
	public void dismissTransmittingDialog() {
		((BaseActivity)getActivity()).dismissTransmittingDialog();
	}	
	

	public void showReceivingDialog() {
		((BaseActivity)getActivity()).showReceivingDialog();
	}
	
	public void dismissReceivingDialog() {
		((BaseActivity)getActivity()).dismissReceivingDialog();
	}
	

}
