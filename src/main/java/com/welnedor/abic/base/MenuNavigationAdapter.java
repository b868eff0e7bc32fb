/*
 * Drives an expandable navigation drawer from two JSON arrays supplied by MainMenu. The menu array
 * gives the groups. The drawer data array holds the entries, and each entry belongs to the group
 * whose title equals its section_name. Child counts and child lookups both scan the whole data
 * array, so a group's children are its matching entries in array order. Group and child rows share
 * one layout, differing in which sections are visible and which icon the fixed title strings
 * select.
 */
package com.welnedor.abic.base;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnedor.abic.R;
import com.welnedor.abic.util.MainMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuNavigationAdapter extends BaseExpandableListAdapter {

	final String TAG = "MenuNavigationAdapter";

	private Context context;
	private JSONArray dataArray;
	private JSONArray titleArray;
	private LayoutInflater mInflater;

	public MenuNavigationAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dataArray = MainMenu.getDrawerDataArray();
		titleArray = MainMenu.getMenuArray();
		Log.d(TAG, "dataArray = " + dataArray);
	}

	@Override
	public int getGroupCount() {
		return titleArray.length();
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// Counts entries whose section_name equals the group title; with data sections [A, B, A]
		// and title A the result is 2. A JSON error stops the scan and returns the count reached
		// so far.
		int count = 0;

		try {
			String title = titleArray.getJSONObject(groupPosition).optString("title");
			for (int i = 0; i < dataArray.length(); i++) {
				if (dataArray.getJSONObject(i).optString("section_name").equals(title)) count++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	@Override
	public JSONObject getGroup(int groupPosition) {
		try {
			return titleArray.getJSONObject(groupPosition);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public JSONObject getChild(int groupPosition, int childPosition) {

		Log.d(TAG, "groupPosition = " + groupPosition + " childPosition = " + childPosition);

		// index advances only on matching entries. In data [A, B, A], childPosition 1 of section A
		// returns the entry at array index 2. Positions past the last match fall through to null.
		int index = 0;

		try {
			JSONObject obj_title = titleArray.getJSONObject(groupPosition);
			String title = obj_title.optString("title");
			Log.d(TAG, "title = " + title);
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject obj_data = dataArray.getJSONObject(i);
				if (obj_data.optString("section_name").equals(title)) {
					if (index == childPosition) {
						return obj_data;
					}
					index++;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are unique only within a group; hasStableIds reports false, so the list does
		// not rely on them across changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		JSONObject item = getGroup(groupPosition);

		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
		}

		TextView text_categoty = (TextView) convertView.findViewById(R.id.text_categoty);
		TextView text_section_name = (TextView) convertView.findViewById(R.id.text_section_name);
		text_section_name.setText(item.optString("title"));
		View view_section_name = convertView.findViewById(R.id.view_section_name);
		View view_category_name = convertView.findViewById(R.id.view_category_name);
		// The group's info text appears in the category area only while the group is collapsed and
		// info is non-empty, so expanding the group hides it.
		if (item.optString("info").length() > 0 && !isExpanded) {
			view_category_name.setVisibility(View.VISIBLE);
			text_categoty.setText(item.optString("info"));
		} else {
			view_category_name.setVisibility(View.GONE);
		}
		ImageView img_category = (ImageView) convertView.findViewById(R.id.img_category);
		// Reset to VISIBLE first because a recycled row may have its icon hidden. Only the "主題分類"
		// group then keeps an icon.
		img_category.setVisibility(View.VISIBLE);
		if (item.optString("title").equals("主題分類")) {
			img_category.setImageResource(R.drawable.ic_menu_subject);
		} else {
			img_category.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		JSONObject item = getChild(groupPosition, childPosition);

		if (convertView == null) {
            convertView = mInflater.inflate(R.layout.drawer_list_item, parent, false);
		}

		TextView text_categoty = (TextView) convertView.findViewById(R.id.text_categoty);
		text_categoty.setText(item.optString("title"));
		TextView text_section_name = (TextView) convertView.findViewById(R.id.text_section_name);
		text_section_name.setText(item.optString("title"));
		View view_section_name = convertView.findViewById(R.id.view_section_name);
		// Child rows hide the section header and show their title in the category area.
		view_section_name.setVisibility(View.GONE);
		ImageView img_category = (ImageView) convertView.findViewById(R.id.img_category);
		img_category.setVisibility(View.VISIBLE);
		// Icons are tested in order: titles "附近景點" and "尋找景點" first, then any entry whose section
		// is "主題分類", then title "去過哪裡". Anything else hides the icon again after the VISIBLE reset
		// above.
		if (item.optString("title").equals("附近景點")) {
			img_category.setImageResource(R.drawable.ic_menu_location);
		} else if (item.optString("title").equals("尋找景點")) {
			img_category.setImageResource(R.drawable.ic_menu_search);
		} else if (item.optString("section_name").equals("主題分類")) {
			img_category.setImageResource(R.drawable.ic_menu_subject);
		} else if (item.optString("title").equals("去過哪裡")) {
			img_category.setImageResource(R.drawable.ic_menu_check_gray);
		} else {
			img_category.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
