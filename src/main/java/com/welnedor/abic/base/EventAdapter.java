/*
 * Binds a JSONArray of event objects to list rows. getCount and getItem read the array by
 * position. getView inflates one of two row layouts and caches five child views in a ViewHolder
 * tag. It then fills name, title, end date, a discount figure and a Glide-loaded image. The
 * isSmallPadding flag set at construction picks the layout for every row this adapter inflates.
 */
package com.welnedor.abic.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welnedor.abic.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class EventAdapter extends BaseAdapter {

	final String TAG = "EventAdapter";

	private Context context;
	private LayoutInflater mInflater;
	/**
	 * The caller's array itself is kept, and getCount and getItem read it on every call.
	 */
	private JSONArray dataArray;
	/**
	 * Fixed for the adapter's lifetime, so each row it inflates and later recycles uses the same
	 * layout and holder shape.
	 */
	private boolean isSmallPadding;

	public EventAdapter(Context context, JSONArray data, boolean isSmallPadding) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.dataArray = data;
		this.isSmallPadding = isSmallPadding;
	}

	@Override
	public int getCount() {
		return dataArray.length();
	}

	@Override
	public JSONObject getItem(int position) {
		// Returns null instead of throwing when the entry is out of range or not a JSON object;
		// getView then returns the incoming view without binding.
		try {
			return dataArray.getJSONObject(position);
		} catch (JSONException e) {
            e.printStackTrace();
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow order rather than identity.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		JSONObject item = getItem(position);

		ViewHolder holder;
		
		// A null item skips both inflation and binding, and the incoming view is returned as
		// passed.
		if (item != null) {
			// A null view means no recycled row is available. A new row is inflated and its child
			// views are looked up once and stored as the tag. A recycled row reuses that tag
			// instead of calling findViewById again.
			if (view == null) {
				if (isSmallPadding)
					view = mInflater.inflate(R.layout.list_event_item_padding_small, parent, false);
				else
					view = mInflater.inflate(R.layout.list_event_item, parent, false);
				holder = new ViewHolder();
				holder.img_title = (ImageView) view.findViewById(R.id.img_title);
				holder.text_name = (TextView) view.findViewById(R.id.text_name);
				holder.text_title = (TextView) view.findViewById(R.id.text_title);
				holder.text_date = (TextView) view.findViewById(R.id.text_date);
				holder.text_commission = (TextView) view.findViewById(R.id.text_commission);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			if (view != null) {

				// optString yields an empty string for a missing key, so absent fields clear a
				// recycled row's old text.
				holder.text_name.setText(item.optString("name").trim());
				holder.text_title.setText(item.optString("title").trim());
				// Keeps the first ten characters of event_end_time (the date); a shorter value is
				// shown whole.
				String end = item.optString("event_end_time");
				holder.text_date.setText(end.substring(0, Math.min(10, end.length())));
				// The discount is price / original_price * 10 to one decimal, without a ".0".
				// For example, 80 / 100 * 10 = 8.0 gives "8", 85 / 100 * 10 gives "8.5", and a
				// price equal to the original price gives "10". Without both prices it is empty.
				double discount = item.optDouble("price") / item.optDouble("original_price") * 10;
				String s = String.format(Locale.US, "%.1f", discount);
				if (s.endsWith(".0")) s = s.substring(0, s.length() - 2);
				holder.text_commission.setText(Double.isNaN(discount) || Double.isInfinite(discount) ? "" : s + " 折");

				String imgUrl = item.optString("image").trim();
				// Paths with no "http" anywhere get the fixed image host prefixed with no slash
				// added. "/a.jpg" joins as host + "/a.jpg", while "a.jpg" is appended directly
				// after the host.
				if (!imgUrl.contains("http")) imgUrl = "https://images.example" + imgUrl;
				// Glide shows the default background until the image arrives, then crops it to
				// fill the view. Loading into a recycled ImageView replaces that view's earlier
				// request.
				Glide.with(context)
						.load(imgUrl)
						.centerCrop()
						.placeholder(R.drawable.bg_image_default)
						.crossFade()
						.into(holder.img_title);
			}
		}
		
		return view;
	}

	/**
	 * Holds a row's five child views so rebinding a recycled row skips findViewById.
	 */
	static class ViewHolder {
        ImageView img_title = null;
        TextView text_name = null;
        TextView text_title = null;
        TextView text_date = null;
        TextView text_commission = null;
	}

}
