/*
 * Binds a JSONArray of location objects to list rows, one row per array entry. getView inflates
 * one of two row layouts, chosen once by isSmallPadding, and keeps the row's child views in a
 * ViewHolder stored as the row's tag. It fills them from the entry: title, area, summed likes,
 * comment count, a bucketed distance label, a star rating and an image loaded with Glide. getItem
 * and getItemId index straight into the array, so a row's id is its position.
 */
package com.welnedor.abic.location;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welnedor.abic.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationListAdapter extends BaseAdapter {

	private Context context;
	private JSONArray dataArray;

	private LayoutInflater mInflater;
	/**
	 * Fixed for the adapter's lifetime, so every recycled row has the same layout and its
	 * ViewHolder tag fits it.
	 */
	private boolean isSmallPadding;

	final String TAG = "LocationListAdapter";

	public LocationListAdapter(Context context, JSONArray dataArray, boolean isSmallPadding) {
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataArray = dataArray;
		this.isSmallPadding = isSmallPadding;
	}

	public int getCount() {
		return dataArray.length();
	}

	/**
	 * Returns null rather than throwing when the entry is not a JSON object or the position is out
	 * of range; getView then returns the passed row without binding it.
	 */
	public JSONObject getItem(int position) {
		try {
			return dataArray.getJSONObject(position);

		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public long getItemId(int position) {
		return position;

	}

	public View getView(int position, View converView, ViewGroup parent) {
		JSONObject obj = getItem(position);

		if (obj != null) {
			ViewHolder holder = null;
			if (converView == null) {
				int res;

				if (isSmallPadding)
					res = R.layout.location_list_item_small_padding;
				else
					res = R.layout.location_list_item_2;

				converView = mInflater.inflate(res,
						parent, false);

				holder = new ViewHolder();

				holder.img_title = (ImageView) converView
						.findViewById(R.id.img_title);
				holder.text_title = (TextView) converView
						.findViewById(R.id.text_title);
				holder.text_area_name = (TextView) converView
						.findViewById(R.id.text_area_name);
				holder.text_likes = (TextView) converView
						.findViewById(R.id.text_likes);
				holder.text_comments = (TextView) converView
						.findViewById(R.id.text_comments);
				holder.text_distance = (TextView) converView
						.findViewById(R.id.text_distance);
				holder.rating_score = (RatingBar) converView
						.findViewById(R.id.rating_score);

				converView.setTag(holder);

			} else {
				// A recycled row already carries its ViewHolder, so no child lookups are repeated.
				holder = (ViewHolder) converView.getTag();
			}

			if (converView != null) {
				holder.text_title.setText(obj.optString("title").trim());
				
				// area_name is preferred over area; with neither the text is cleared, so a
				// recycled row does not keep an earlier item's area.
				if (obj.has("area_name")) {
					holder.text_area_name.setText(obj.optString("area_name").trim());
				}
				else if (obj.has("area")) {
					holder.text_area_name.setText(obj.optString("area").trim());
				}
				else {
					holder.text_area_name.setText("");
				}

				// Each count is 0 when missing or blank; fb_likes of 12 and fb_likes_old of 3 show
				// 15.
				int fb_likes_new = (obj.optString("fb_likes").trim().length()>0? Integer.valueOf(obj.optString("fb_likes").trim()).intValue() : 0);
				int fb_likes_old = (obj.optString("fb_likes_old").trim().length()>0?Integer.valueOf(obj.optString("fb_likes_old").trim()).intValue() : 0);
				int fb_likes = fb_likes_new + fb_likes_old;
				holder.text_likes.setText(String.valueOf(fb_likes));
				
				holder.text_comments.setText(obj.optString("comments_count").trim());

				Log.d(TAG, "distance " + obj.optString("distance"));
				// Distance is in km; show it rounded up to a coarse step
				if (obj.optString("distance").length() > 0) {
					double distance = Double.parseDouble(obj.optString("distance"));

					// Each bucket shows its upper bound: 0.25 shows 300m, 0.7 shows 1km and 3.2
					// shows 5km, while from 5 up the value is truncated, so 12.8 shows 12km.
					if (distance < 0.1) holder.text_distance.setText("100m");
					else if (distance < 0.2) holder.text_distance.setText("200m");
					else if (distance < 0.3) holder.text_distance.setText("300m");
					else if (distance < 0.4) holder.text_distance.setText("400m");
					else if (distance < 0.5) holder.text_distance.setText("500m");
					else if (distance < 1) holder.text_distance.setText("1km");
					else if (distance < 5) holder.text_distance.setText("5km");
					else holder.text_distance.setText(String.valueOf((int)distance) + "km");

				}
				else {
					// Cleared so a recycled row does not keep another item's distance.
					holder.text_distance.setText("");
				}

				// Score is on a 0-100 scale; map it onto the rating bar's stars
				if (!obj.isNull("score")) {				
					// A missing or JSON-null score shows no stars. With 5 stars, a score of 80
					// gives 80/100 * 5 = 4.0.
					float score = Float.valueOf(obj.optString("score"))/100 * holder.rating_score.getNumStars();
					
					Log.d(TAG,obj.optString("title").trim() + " score = " + score);
					holder.rating_score.setRating(score);
				}
				else {
					// Reset to zero so a recycled row does not keep another item's stars.
					holder.rating_score.setRating(0);
				}

				String imgUrl = obj.optString("imgUrl").trim();

				// Relative image paths are served from the image host
				if(!imgUrl.contains("http") && imgUrl.contains("photoDB/")){
					imgUrl = "https://images.app.example/"+ imgUrl;
				}
				
				Log.d(TAG, "img_title:" + imgUrl);

				// Glide loads into the row's title image, showing the default background until the
				// image arrives.
				Glide.with(context)
						.load(imgUrl)
						.centerCrop()
						.placeholder(R.drawable.bg_image_default)
						.crossFade()
						.into(((ImageView) converView.findViewById(R.id.img_title)));
			}

		}

		return converView;
	}

	/**
	 * Child views of one row, looked up once at inflation and reused each time the row is
	 * recycled.
	 */
	static class ViewHolder {
		ImageView img_title = null;
		TextView text_title;
		TextView text_likes = null;
		TextView text_area_name = null;
		TextView text_comments = null;
		TextView text_distance = null;
		RatingBar rating_score = null;
	}
}
