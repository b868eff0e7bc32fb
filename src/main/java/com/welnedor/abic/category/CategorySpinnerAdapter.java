/*
 * Adapts a JSON array of category objects for a spinner: the closed spinner shows an item's
 * trimmed title in a header layout, while the open drop-down shows each title under an optional
 * section heading. Items are read from the array by position, and the row id is simply the
 * position. setSelectItem stores an id and asks the spinner to rebind. The constructor also
 * prepares a three-thread executor and bitmap decode options scaled to the device's memory class.
 */
package com.welnedor.abic.category;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnedor.abic.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CategorySpinnerAdapter extends BaseAdapter {
	final String TAG="CategorySpinnerAdapter";
	/**
	 * Keeps a drop-down row's child views in the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		public ImageView img_category = null;
		public TextView text_categoty = null;
		public View view_section_name = null;
		public TextView text_section_name =null;
	}

	private JSONArray dataArray;
	private Context context;
	private boolean textwhite;
	private LayoutInflater mInflater;
	 private String selectItemId;
	 
	 private ExecutorService executor;
		private BitmapFactory.Options imgOption;

	public CategorySpinnerAdapter(Context context, JSONArray dataArray) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataArray = dataArray;
		Log.d(TAG, "dataArray = " + this.dataArray);
		startImageLoader();
	}

	@Override
	public int getCount() {
		return dataArray.length();
	}

	@Override
	public JSONObject getItem(int position) {
		try {
			return dataArray.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	
	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {

		JSONObject data = getItem(position);

		if (data != null) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.search_area_item, parent, false);
				holder = new ViewHolder();
				holder.text_categoty = (TextView) convertView.findViewById(R.id.text_categoty);
				holder.text_section_name = (TextView) convertView.findViewById(R.id.text_section_name);
				holder.view_section_name = (View) convertView.findViewById(R.id.view_section_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				// optBoolean treats a missing flag as false; the GONE branch matters because a
				// recycled row may still show the heading of the item it held before.
				if(data.optBoolean("showSection")){
					holder.view_section_name.setVisibility(View.VISIBLE);
					holder.text_section_name.setText(data.optString("section_name"));
				}else{
					holder.view_section_name.setVisibility(View.GONE);
				}
				holder.text_categoty.setText(data.optString("title"));
			}
		}
		return convertView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject data = getItem(position);

		if (data != null) {
			// No holder here: the closed spinner shows one row, so the title view is looked up on
			// each call.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.search_area_item_header, parent, false);
			}

			if (convertView != null) {
				((TextView)convertView.findViewById(R.id.text_categoty)).setText(data.optString("title").trim());
			}
		}
		return convertView;
	}
	
	public void setSelectItem(String id){
		selectItemId = id;
		Log.d(TAG, "selectItemId " + selectItemId);
    	this.notifyDataSetChanged();	
	}
	
	private void startImageLoader(){
		Log.d(TAG,"startImageLoader");
		executor = Executors.newFixedThreadPool(3);
		imgOption = new BitmapFactory.Options();
		imgOption.inPurgeable = true;
		imgOption.inInputShareable = true;
		imgOption.inSampleSize = 1;
		ActivityManager am = (ActivityManager) context.getSystemService ( Context.ACTIVITY_SERVICE );
		// getMemoryClass gives the per-app heap limit in megabytes; below 50 the decode options
		// use inSampleSize 2, which halves each side, so a 400×300 image decodes as 200×150, a
		// quarter of the pixels.
		if(am.getMemoryClass() < 50){
			imgOption.inSampleSize = 2;
		}
	}
}
