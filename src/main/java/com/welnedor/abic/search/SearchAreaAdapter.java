/*
 * Feeds a JSONArray of area objects to a spinner. The collapsed spinner shows the "name" field
 * through search_area_item_header, and drop-down rows use search_area_item. A drop-down row also
 * shows a section heading taken from "section_name" when "showSection" is true. Each inflated view
 * stores a ViewHolder in its tag, so recycled views skip findViewById. When an element is not a
 * JSON object, getItem returns null and both view methods hand back convertView unchanged.
 */
package com.welnedor.abic.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welnedor.abic.R;
import com.welnedor.abic.abic;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchAreaAdapter extends BaseAdapter {

    final String TAG = "SearchAreaAdapter";
    /**
     * The header layout fills only text_categoty. The other two fields stay null in holders
     * created by getView.
     */
    static class ViewHolder {
        public TextView text_categoty = null;
        public View view_section_name = null;
        public TextView text_section_name = null;
    }
    private LayoutInflater mInflater;
    private Context context;
    private JSONArray dataArray;
    private abic.ThumbnailCache cache;

    private boolean  textwhite;

    /**
     * The array is kept by reference, so getCount and getItem read whatever it holds at call time.
     */
    public SearchAreaAdapter(Context context, JSONArray dataArray) {
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataArray = dataArray;

        Log.d(TAG,"dataArray = "+this.dataArray);
    }

    public int getCount() {
        return dataArray.length();
    }

    /**
     * getJSONObject throws for a position out of range or for a non-object element. The stack
     * trace is printed and null is returned.
     */
    public JSONObject getItem(int position) {
        try {
            return dataArray.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The position doubles as the id, so ids are only stable while the array's order stays the
     * same.
     */
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        JSONObject item = getItem(position);
        if (item!=null) {
            ViewHolder holder;
            // Inflating with attachToRoot false gives the row layout params from the parent
            // without adding the row to it. The adapter view attaches it itself.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.search_area_item,
                        parent, false);
                holder = new ViewHolder();

                holder.text_categoty = (TextView) convertView
                        .findViewById(R.id.text_categoty);
                holder.text_section_name = (TextView) convertView
                        .findViewById(R.id.text_section_name);
                holder.view_section_name = convertView
                        .findViewById(R.id.view_section_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (convertView != null) {
                // Visibility is set in both branches because a recycled row may still show the
                // heading of an earlier item. optBoolean returns false when "showSection" is
                // missing, which hides the heading.
                if (item.optBoolean("showSection")) {
                    holder.view_section_name.setVisibility(View.VISIBLE);
                    holder.text_section_name.setText(item.optString("section_name"));
                } else {
                    holder.view_section_name.setVisibility(View.GONE);
                }
                // optString gives "" when "name" is absent, so the row shows blank text rather
                // than failing.
                holder.text_categoty.setText(item.optString("name"));
            }
        }
        return convertView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        JSONObject item  = getItem(position);
        if (item!=null) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.search_area_item_header,
                        parent, false);
                holder = new ViewHolder();
                holder.text_categoty = (TextView) convertView
                        .findViewById(R.id.text_categoty);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            if (convertView!=null) {
                holder.text_categoty.setText(item.optString("name"));

            }
        }
        return convertView;
    }

}
