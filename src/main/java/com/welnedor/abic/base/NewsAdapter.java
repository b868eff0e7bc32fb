/*
 * Binds a JSONArray of news objects to list rows. getItem reads by position. getView inflates one
 * of two layouts chosen by isSmallPadding and caches the image and title views in a ViewHolder
 * tag. It then fills a title capped at three lines and a Glide-loaded image.
 */
package com.welnedor.abic.base;

import android.content.Context;
import android.text.TextUtils;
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

public class NewsAdapter extends BaseAdapter {

	final String TAG = "NewsAdapter";

	private Context context;
	private LayoutInflater mInflater;
	private JSONArray dataArray;
	private boolean isSmallPadding;

	public NewsAdapter(Context context, JSONArray data, boolean isSmallPadding) {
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
		// An out-of-range or non-object entry returns null, and getView then returns the incoming
		// view unbound.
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
	public View getView(int position, View view, ViewGroup parent) {
		
		JSONObject item = getItem(position);

		ViewHolder holder;

		if (item != null) {
			// Only a freshly inflated row looks up its views; recycled rows take them from the tag
			// set here.
			if (view == null) {
				if (isSmallPadding)
					view = mInflater.inflate(R.layout.news_item_small_padding, parent, false);
				else
					view = mInflater.inflate(R.layout.news_item, parent, false);
				holder = new ViewHolder();
				holder.img_title = (ImageView) view.findViewById(R.id.img_title);
				holder.text_title = (TextView) view.findViewById(R.id.text_title);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			
			if (view != null) {

				holder.text_title.setText(item.optString("title").trim());
				// The line cap and end ellipsis are applied on every bind, so a title longer than
				// three lines ends in an ellipsis whatever the layout sets.
				holder.text_title.setMaxLines(3);
				holder.text_title.setEllipsize(TextUtils.TruncateAt.valueOf("END"));

				String imgUrl = item.optString("image").trim();
				// Paths lacking "http" are joined to the image host with no slash added between
				// them.
				if (!imgUrl.contains("http")) imgUrl = "https://images.example" + imgUrl;
				// fitCenter keeps the whole image visible inside the view instead of cropping it
				// as the event rows do.
				Glide.with(context)
						.load(imgUrl)
						.fitCenter()
						.placeholder(R.drawable.bg_image_default)
						.crossFade()
						.into(holder.img_title);
			}
		}
		
		return view;
	}

	static class ViewHolder {
        ImageView img_title = null;
        TextView text_title = null;
	}

}
