/*
 * Binds a JSON array of comments to list rows showing the title, author name, message and creation
 * time, each trimmed, plus the author's picture loaded with Glide. The constructor's flag picks
 * one of two row layouts, and a holder stored in each row's tag saves repeated lookups. Items are
 * read from the array by position, so a caller that appends to the same array and calls
 * notifyDataSetChanged gets the new rows.
 */
package com.welnedor.abic.comment;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentListAdapter extends BaseAdapter {
	
	final String TAG="CommentListAdapter";
	static class ViewHolder {
		ImageView img_title = null;
		TextView text_name = null;
		TextView text_title = null;
		TextView text_message = null;
		TextView text_time = null;
	}

	private JSONArray dataArray;
	private Context context;
	private LayoutInflater mInflater;
	private abic.ThumbnailCache cache;
	private boolean isSmallPadding;

	public CommentListAdapter(Context context,JSONArray dataArray,boolean isSmallPadding ) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataArray = dataArray;
		this.isSmallPadding = isSmallPadding;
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
	public View getView(int position, View convertView, ViewGroup parent) {

		JSONObject data = getItem(position);

		if (data != null) {
			ViewHolder holder;
			if (convertView == null) {
				// The layout is picked only when a row is first inflated; recycled rows come from
				// this adapter, so they already carry the layout for its flag.
				if(isSmallPadding)					
					convertView = mInflater.inflate(R.layout.latest_commnet_list_item_small_padding, parent, false);
				else 
					convertView = mInflater.inflate(R.layout.latest_commnet_list_item, parent, false);
				holder = new ViewHolder();
				holder.img_title = (ImageView) convertView.findViewById(R.id.img_title);
				holder.text_name = (TextView) convertView.findViewById(R.id.text_name);
				holder.text_title = (TextView) convertView.findViewById(R.id.text_title);
				holder.text_message = (TextView) convertView.findViewById(R.id.text_message);
				holder.text_time = (TextView) convertView.findViewById(R.id.text_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (convertView != null) {
				holder.text_title.setText(data.optString("title").trim());
				holder.text_name.setText(data.optString("name").trim());
				holder.text_message.setText(data.optString("message").trim());
				holder.text_time.setText(data.optString("createtime").trim());
				String imgUrl = "https://graph.facebook.com/"+ data.optString("fb_id") +"/picture?type=large";
				
				// Resetting to the default image first stops a recycled row from showing the
				// previous comment's picture while the new one loads.
				holder.img_title.setImageResource(R.drawable.bg_image_default);
				Log.d(TAG, "comment img_title :" + imgUrl );
				// The load is tied to context, center-cropped to the view, shows the default
				// drawable until it finishes and then fades in; the address is built from the
				// item's fb_id field.
				Glide.with(context)
			   .load(imgUrl)
			   .centerCrop()
			   .placeholder(R.drawable.bg_image_default)
			   .crossFade()			   
			   .into(holder.img_title);
			}
		}
		return convertView;
	}
}
