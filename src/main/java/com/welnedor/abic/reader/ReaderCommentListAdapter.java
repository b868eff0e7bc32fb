/*
 * Feeds a JSON array of comments to a list, one row per entry with name, message, time and a
 * profile picture. getView inflates a row once and keeps its views in a ViewHolder stored as the
 * row's tag, so recycled rows skip the lookups. Entries that cannot be read as objects show as
 * blank rows.
 */
package com.welnedor.abic.reader;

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

public class ReaderCommentListAdapter extends BaseAdapter {
	final String TAG = "ReaderCommentListAdapter";
    private LayoutInflater mInflater;
    /**
     * The adapter reads this array directly; getCount and getItem use its current contents.
     */
    private JSONArray dataArray;
    private abic.ThumbnailCache cache;
    private Context context;

    public ReaderCommentListAdapter(Context context, JSONArray dataArray) {
    	this.context = context;
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataArray = dataArray;
    }

    @Override
    public int getCount() {
        return dataArray.length();
    }

    @Override
    public JSONObject getItem(int position) {
        // Returns null when the entry can't be read as an object; getView then shows that row
        // empty.
        try {
			return dataArray.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The row id is just the position.
        return position;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	JSONObject item = getItem(pos);
    	// An unreadable entry becomes an empty object, so each optString below returns "" and the
    	// row shows blank text.
    	if (item == null)
    		item = new JSONObject();

    	if (item != null) {
	    	// A recycled row already carries its holder in the tag; only a new row is inflated and
	    	// looked up.
	    	if (convertView == null) {
	            // for first time need inflate layout
            	convertView = mInflater.inflate(R.layout.reader_commnet_list_item, parent, false);
	            holder = new ViewHolder();
	            holder.img_title = (ImageView)convertView.findViewById(R.id.img_title);
	            holder.text_name = (TextView)convertView.findViewById(R.id.text_name);
	            holder.text_message = (TextView)convertView.findViewById(R.id.text_message);
	            holder.text_time = (TextView)convertView.findViewById(R.id.text_time);
	            convertView.setTag(holder);
        	} else {
        		// Get the ViewHolder back to get fast UI access instead of inflate from a layout
            	holder = (ViewHolder)convertView.getTag();
        	}

	        if (convertView != null) {
		        // optString gives "" for a missing key, and trim drops surrounding spaces.
		        holder.text_name.setText(item.optString("name").trim());
		        holder.text_message.setText(item.optString("message").trim());
		        holder.text_time.setText(item.optString("createtime").trim());

	        	// The picture address is built from fb_id; a missing id leaves that path segment
	        	// empty.
	        	String url = "https://graph.facebook.com/" + item.optString("fb_id") + "/picture?type=large";
	         	Log.d(TAG, "img_title discuss:" + url);
	           	// Glide shows the placeholder until the picture loads. Loading into a recycled
	           	// ImageView replaces that view's earlier request.
	           	Glide.with(context).load(url).centerCrop().placeholder(R.drawable.bg_image_default).crossFade().into(holder.img_title);
	         }
    	}
        return convertView;
    }

    /**
     * Caches the four row views so getView needs no findViewById on recycled rows.
     */
    static class ViewHolder {
        ImageView img_title = null;
        TextView text_name = null;
        TextView text_message = null;
        TextView text_time = null;
    }
}
