/*
 * Turns a JSONArray of search result rows into list item views showing title, area, summed like
 * count, comment count, a rounded distance from the saved location, a star rating and an image
 * loaded with Glide. The constructor reads the saved lat/lng once, so distances use the location
 * as it was when the adapter was built. Rows are read by position from the caller's array, so rows
 * the caller appends show after notifyDataSetChanged. Item views are reused through a ViewHolder
 * kept in each view's tag.
 */
package com.welnedor.abic.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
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

public class SearchListAdapter extends BaseAdapter {

	final String TAG = "SearchListAdapter";
    private JSONArray dataArray;
    private Context context;
    private LayoutInflater mInflater;
    
    private Double lat, lng;

    private boolean isSmallPadding;
    
    /**
     * isSmallPadding chooses between the two item layouts for every view this adapter inflates.
     */
    public SearchListAdapter(Context context, JSONArray dataArray, boolean isSmallPadding) {
        this.context = context;
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataArray = dataArray;
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.example.android.location.SHARED_PREFERENCES",
                Context.MODE_PRIVATE);
        // Missing saved coordinates default to 0, so distances are then measured from latitude 0,
        // longitude 0.
        lat = Double.valueOf(sharedPreferences.getString("lat", "0"));
		lng = Double.valueOf(sharedPreferences.getString("lng", "0"));

        this.isSmallPadding = isSmallPadding;
    }

    @Override
    public int getCount() {
        return dataArray.length();
    }

    /**
     * Returns null when the element at position is not a JSON object; getView then hands back the
     * recycled view unchanged.
     */
    @Override
    public JSONObject getItem(int position) {
        try {
			return dataArray.getJSONObject(position);
		} catch (JSONException e) {

			e.printStackTrace();
		}

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

	@Override
	public View getView(int position, View view, ViewGroup container) {

		JSONObject data = null;

		data = getItem(position);

		Log.d(TAG, "item :" + data);

		if (data != null) {

			View contentView = null;
			final ViewHolder viewHolder;

			// A fresh view gets its child views looked up once and stored in a ViewHolder; a
			// recycled view reuses that holder from its tag.
			if (null == view) {
                if (isSmallPadding) {
                    contentView = mInflater.inflate(R.layout.location_list_item_small_padding, container, false);
                } else {
                    contentView = mInflater.inflate(R.layout.location_list_item_2, container, false);
                }

				viewHolder = new ViewHolder();

				viewHolder.text_title = (TextView) contentView.findViewById(R.id.text_title);
				viewHolder.text_area_name = (TextView) contentView.findViewById(R.id.text_area_name);
				viewHolder.text_likes = (TextView) contentView.findViewById(R.id.text_likes);
				viewHolder.text_comments = (TextView) contentView.findViewById(R.id.text_comments);
				viewHolder.text_distance = (TextView) contentView.findViewById(R.id.text_distance);
				viewHolder.rating_score = (RatingBar) contentView.findViewById(R.id.rating_score);

				contentView.setTag(viewHolder);

			} else {
				contentView = view;
				viewHolder = (ViewHolder) contentView.getTag();
			}

			if (null != contentView) {

				Log.d(TAG, "title:" + data.optString("title"));
                viewHolder.text_title.setText(data.optString("title").trim());

                // Every branch sets the text, so a recycled view never keeps the previous row's
                // area.
                if (data.has("area_name")) {
                    viewHolder.text_area_name.setText(data.optString("area_name").trim());
                } else if (data.has("area")) {
                    viewHolder.text_area_name.setText(data.optString("area").trim());
                } else {
                    viewHolder.text_area_name.setText("");
                }

                // The two like fields are summed and an empty field counts as 0, so "120" and "30"
                // show 150.
                int total_fb_likes = 0;

                if (data.optString("fb_likes").trim().length() > 0) {
                    total_fb_likes = total_fb_likes + Integer.valueOf(data.optString("fb_likes").trim());
                }

                if (data.optString("fb_likes_old").trim().length() > 0) {
                    total_fb_likes = total_fb_likes + Integer.valueOf(data.optString("fb_likes_old").trim());
                }

				viewHolder.text_likes.setText(String.valueOf(total_fb_likes));
				viewHolder.text_comments.setText(data.optString("comments_count").trim());

				Log.d(TAG, "map_lat" + data.optString("map_lat"));

				// The distance is shown only when map_lat is present, and map_lng must then parse as
				// well.
				if (data.optString("map_lat").length() > 0) {

					Double latitude = Double.valueOf(data.optString("map_lat"));
					Double longitude = Double.valueOf(data.optString("map_lng"));
					float[] results = new float[1];

					// distanceBetween writes the distance in metres into results[0].
					Location.distanceBetween(latitude, longitude, lat, lng, results);

					// distance in km
					double distance = results[0] / 1000f;
					
					Log.d(TAG, "distance " + distance);
					
					// Distances are rounded up to the next bucket: 0.35 km shows 400m, 3.2 km
					// shows 5km, and from 200 km the whole km are shown, so 250.7 km shows 250km.
					if (distance < 0.1) {
						viewHolder.text_distance.setText("100m");
					} else if (distance < 0.2) {
						viewHolder.text_distance.setText("200m");
					} else if (distance < 0.3) {
						viewHolder.text_distance.setText("300m");
					} else if (distance < 0.4) {
						viewHolder.text_distance.setText("400m");
					} else if (distance < 0.5) {
						viewHolder.text_distance.setText("500m");
					} else if (distance < 1) {
						viewHolder.text_distance.setText("1km");
					} else if (distance < 5) {
						viewHolder.text_distance.setText("5km");
					} else if (distance < 50) {
						viewHolder.text_distance.setText("50km");
					} else if (distance < 100) {
						viewHolder.text_distance.setText("100km");
					} else if (distance < 200) {
						viewHolder.text_distance.setText("200km");
					} else {
						distance = (int) distance;
						viewHolder.text_distance.setText(String.valueOf((int) distance) + "km");
					}
					
				} else {
					viewHolder.text_distance.setText("");
				}
				
				if (!data.isNull("score")) {
					
					// Maps a 0 to 100 score onto the bar's stars: score 80 on a five-star bar
					// gives 4.0.
					float rating_score = Float.valueOf(data.optString("score")) / 100 * viewHolder.rating_score.getNumStars();
					
					Log.d(TAG, data.optString("title").trim() +" score = " + rating_score);
				
					viewHolder.rating_score.setRating(rating_score);
					viewHolder.rating_score.setVisibility(View.VISIBLE);
				} else {
					
					viewHolder.rating_score.setVisibility(View.GONE);					
				}


				data.optString("imgUrl").trim();

				String imgUrl = data.optString("imgUrl").trim();

				// A relative photoDB path gets the image host prepended; a value containing http
				// is loaded as it is.
				if (!imgUrl.contains("http") && imgUrl.contains("photoDB/")) {
					imgUrl = "https://image-cdn.travel-guide.example/" + imgUrl;
				}

				Log.d(TAG, "imgUrl:" + imgUrl);

                // The placeholder shows while Glide loads and also replaces a recycled view's old
                // image at once.
                Glide.with(context)
                        .load(imgUrl)
                        .centerCrop()
                        .placeholder(R.drawable.bg_image_default)
                        .crossFade()
                        .into((ImageView) contentView.findViewById(R.id.img_title));
			}

            return contentView;
        }
        
        // Reached only when getItem returned null for this position.
        return view;

    }

    /**
     * The ViewHolder used to cache list item views.
     */
    static class ViewHolder {
    	
        ImageView img_title = null;
        TextView text_title, text_likes = null,
        		 text_area_name = null,
        		 text_comments = null,
        		 text_distance = null;
        RatingBar rating_score = null;
    }
}
