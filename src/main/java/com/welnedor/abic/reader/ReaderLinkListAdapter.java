/*
 * Binds each JSON object of an array to a list row that shows a title and a thumbnail. Row views
 * are recycled, with their child views cached in a ViewHolder kept in the view tag. The array is
 * stored as passed, so rows show whatever the owner has put in it when the list next redraws.
 */
package com.welnedor.abic.reader;

import android.content.Context;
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

public class ReaderLinkListAdapter extends BaseAdapter {
    /**
     * Caches a row's child views so a recycled row skips findViewById.
     */
    static class ViewHolder {
        ImageView img_title = null;
        TextView text_title = null;
    }

    private Context context;
    private LayoutInflater mInflater;
    private abic.ThumbnailCache cache;
    private JSONArray dataArray;
    final String TAG = ReaderLinkListAdapter.class.getSimpleName();
    
    public ReaderLinkListAdapter(Context context, JSONArray arrayObj) { 
        this.context = context;
        mInflater = (LayoutInflater)context.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        this.dataArray = arrayObj; // get data passed in
    }
    
    @Override
	public int getCount() {
		return dataArray.length();
	}
    
    @Override
	public JSONObject getItem(int pos) {
		try {
			return dataArray.getJSONObject(pos);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
    }
    
    @Override
    public long getItemId(int pos) {
        // Positions double as ids, so an id names a slot rather than a particular entry.
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        
        View v = convertView;
        ViewHolder holder;
        
        JSONObject listItem = getItem(pos);
        
        if (listItem != null) {
        	
            if(v == null) {
                v = mInflater.inflate(R.layout.reader_link_list_item, parent, false);
                holder = new ViewHolder();
                holder.img_title = (ImageView) v.findViewById(R.id.img_title);
                holder.text_title = (TextView) v.findViewById(R.id.text_title);
                v.setTag(holder);
            }
            else 
                holder = (ViewHolder) v.getTag();
            
            if(v != null) {
            	holder.text_title.setText(listItem.optString("title").trim());
            	String imgUrl = listItem.optString("imgUrl").trim();
            	// A relative path that contains "photoDB/" and no "http" gets the image host
            	// prefixed, so "photoDB/a.jpg" gains the host. "img/a.jpg" is handed to Glide
            	// unchanged.
            	if (!imgUrl.contains("http") && imgUrl.contains("photoDB/")) {
        			imgUrl = "https://images.travelguide.example/"+imgUrl;
        		}
            	
            	// Glide loads asynchronously into the recycled ImageView and shows the placeholder
            	// until the image arrives.
            	Glide.with(context)
	            	 .load(imgUrl)
	            	 .centerCrop()
	            	 .placeholder(R.drawable.bg_image_default)
	            	 .crossFade()
	            	 .into(holder.img_title);
            }
        }
        return v;
    }
}
