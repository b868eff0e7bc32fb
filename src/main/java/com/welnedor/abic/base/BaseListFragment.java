/*
 * List version of BaseFragment. It applies the title and action bar visibility in onResume rather
 * than onStart, shows a hidden bar again in onStop, and adds a setTitle that takes a plain string.
 */
package com.welnedor.abic.base;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

public class BaseListFragment extends ListFragment {
	private String title;
	private boolean showActionBar;
	
	
	  /**
	   * Showing the bar is the default; a subclass that wants it hidden calls
	   * setShowActionBar(false) after this.
	   */
	  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowActionBar(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		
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

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setShowActionBar(boolean show){
       showActionBar = show; 
    }   

	public void showTransmittingDialog() {
		((BaseActivity)getActivity()).showTransmittingDialog();
	}

	public void dismissTransmittingDialog() {
		((BaseActivity)getActivity()).dismissTransmittingDialog();
	}	
}
