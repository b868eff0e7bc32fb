/*
 * Feeds a pager with one HomePhotoPagerFragment per photo object. Each fragment receives its
 * object as a JSON string under "data". The page count is the array length read at construction.
 */
package com.welnedor.abic.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomePhotoPagerAdapter extends FragmentPagerAdapter {

    private JSONArray dataArray;
	private int count_max;

	public HomePhotoPagerAdapter(FragmentManager fm, JSONArray data) {
		super(fm);
		this.dataArray = data;
		this.count_max = data.length();
	}

	public JSONObject getData(int position) {
		// Positions wrap modulo the length, so position 5 in a 3-item array reads item 2. An empty
		// array skips the wrap.
		if (dataArray.length() > 0) position = position % dataArray.length();
		return dataArray.optJSONObject(position);
	}
	
	@Override
	public Fragment getItem(int position) {
		JSONObject data = getData(position);

		Bundle args = new Bundle();
		args.putString("data", data.toString());

		return HomePhotoPagerFragment.newInstance(args);
	}

	@Override
	public int getCount() {
		return this.count_max;
	}

}
