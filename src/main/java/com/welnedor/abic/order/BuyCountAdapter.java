/*
 * Backs a Spinner whose rows show the integers held in a JSONArray. The fragment passes arrays
 * such as 1 to maxQty, or 0 to max_quantity. The closed view and the drop-down view render the
 * same one-line row.
 */
package com.welnedor.abic.order;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.welnedor.abic.R;

import org.json.JSONArray;

public class BuyCountAdapter extends BaseAdapter {
	private static final String TAG = "BuyCountAdapter";

	private Context ctx;
	private LayoutInflater mInflater;
	private AQuery aq;
	private JSONArray dataArray;
	
	public  BuyCountAdapter(Context ctx, JSONArray list){
			this.ctx = ctx;
			mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.dataArray = list;
	}

	@Override
	public int getCount() {
		return dataArray.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each call inflates a fresh row without reusing convertView and points the shared aq
		// field at it. optInt gives 0 for an entry that is not a number. For example, an array [1,
		// 2, 3] shows "1", "2" and "3".
		View row = mInflater.inflate(R.layout.buy_count_item, parent, false);

		aq = new AQuery(row);
		
		aq.id(R.id.text_title).text(String.valueOf(dataArray.optInt(position)));
				
		return row;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View row = mInflater.inflate(R.layout.buy_count_item, parent, false);

		aq = new AQuery(row);
		
		aq.id(R.id.text_title).text(String.valueOf(dataArray.optInt(position)));
		
		return row;
	}
}
