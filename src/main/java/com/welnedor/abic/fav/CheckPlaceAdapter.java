/*
 * Shows each visited place from a JSON array as one list row, drawing date, title, area name, like
 * and comment counts, a star rating and a photo on a recycled row view. getView pulls the row
 * object through getItem and caches the row's child views in a ViewHolder stored as the view's
 * tag. The area text can be replaced by a lookup that maps an area_id through the parallel
 * area_value and area resource arrays via getIndex. Photos load through Glide, with relative photo
 * paths turned into full addresses first.
 */
package com.welnedor.abic.fav;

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

public class CheckPlaceAdapter extends BaseAdapter {
    final String TAG = "CheckPlaceAdapter";
    private LayoutInflater mInflater;
    private Context context;
    private JSONArray dataArray;
    /**
     * Parallel to area: the position of an id in this array picks the display name at the same
     * position in area.
     */
    private CharSequence[] area_value;
    private CharSequence[] area;
    
    public CheckPlaceAdapter(Context context, JSONArray dataArray) {
        this.context = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.dataArray = dataArray;
        // Both arrays are read once here, so getView's lookup area[getIndex(id)] relies on the two
        // resources having the same order and length.
        this.area_value = context.getResources().getTextArray(R.array.area_value);
        this.area = context.getResources().getTextArray(R.array.area);
    }

    @Override
    public int getCount() {
        return dataArray.length();
    }

    /**
     * getJSONObject throws when the position is out of range or holds a non-object; that case is
     * printed and turned into null, which getView checks for.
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

    /**
     * Gives an empty string both when the position has no object and, through optString, when the
     * object has no "date" key.
     */
    private String getDate(int position) {
        String dateString = "";

        try {
            JSONObject item = dataArray.getJSONObject(position);
            dateString = item.optString("date");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return dateString;
    }

    // Returns the last matching position in area_value, or 1 when nothing matches
    private int getIndex(String area_id) {
        int index = 1;

        for (int i = 0; i < area_value.length; i++) {
            if (area_value[i].equals(area_id))
                index = i;
        }

        return index;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the item is null the row is not filled in, and convertView is returned exactly as
        // it was passed in.
        JSONObject item = getItem(position);
        ViewHolder viewHolder;

        if (item != null) {
            // A new row is inflated and its child views are looked up once; a recycled row reuses
            // the holder kept in its tag, so every field below must be set each time to clear
            // values left from the old row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.checkplace_list_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.text_date = (TextView)convertView.findViewById(R.id.text_date);
                viewHolder.img_title =  (ImageView) convertView.findViewById(R.id.img_title);
                viewHolder.text_title = (TextView)convertView.findViewById(R.id.text_title);
                viewHolder.text_area_name = (TextView)convertView.findViewById(R.id.text_area_name);
                viewHolder.text_likes = (TextView)convertView.findViewById(R.id.text_likes);
                viewHolder.text_comments = (TextView)convertView.findViewById(R.id.text_comments);
                viewHolder.text_distance = (TextView) convertView.findViewById(R.id.text_distance);
                viewHolder.rating_score = (RatingBar) convertView.findViewById(R.id.rating_score);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            if (convertView != null) {
                    String date = item.optString("date");
                    // An empty or absent date shows the fixed placeholder text instead.
                    if (date.length() > 0)
                        viewHolder.text_date.setText(date);
                    else
                        viewHolder.text_date.setText("某一天");

                viewHolder.text_title.setText(item.optString("title").trim());
                // The area text comes from area_name, then area, then is blanked; blanking keeps a
                // recycled row from showing the previous row's area.
                if (item.has("area_name"))
                    viewHolder.text_area_name.setText(item.optString("area_name").trim());
                else if (item.has("area"))
                    viewHolder.text_area_name.setText(item.optString("area").trim());
                else
                    viewHolder.text_area_name.setText("");
                // An area_id overrides the text set above; for example, if area_value is
                // {"a","b","c"} and the id is "c", getIndex gives 2 and area[2] is shown, while an
                // unknown id shows area[1].
                if (item.has("area_id")) {
                    String area_id = item.optString("area_id").trim();
                    int idx = getIndex(area_id);
                    viewHolder.text_area_name.setText(area[idx]);
                }
                // Current and old like counts are added, so "12" and "3" show 15; an empty field
                // adds nothing, and a non-numeric one makes Integer.valueOf throw
                // NumberFormatException.
                int likeCount = 0;
                if (item.optString("fb_likes").trim().length() > 0)
                    likeCount += Integer.valueOf(item.optString("fb_likes").trim());
                if (item.optString("fb_likes_old").trim().length() > 0)
                    likeCount += Integer.valueOf(item.optString("fb_likes_old").trim());
                viewHolder.text_likes.setText(String.valueOf(likeCount));
                viewHolder.text_comments.setText(item.optString("comments_count").trim());

                Log.d(TAG, "distance "+ item.optString("distance"));

                // isNull is true for a missing key or JSON null; otherwise the score is read as a
                // percentage of the bar, so 80 on a 5-star bar gives 0.8 * 5 = 4.0 stars.
                if (!item.isNull("score")) {
                    float scorePercent = Float.valueOf(item.optString("score"));
                    scorePercent = scorePercent / 100.0f;
                    float score = scorePercent * viewHolder.rating_score.getNumStars();
                    Log.d(TAG, item.optString("title").trim() + " score = " + score);
                    viewHolder.rating_score.setRating(score);
                } else {
                    viewHolder.rating_score.setRating(0);
                }

                // The distance text and its icon are always hidden in this list; the icon is
                // looked up on every call because the holder does not keep it.
                viewHolder.text_distance.setVisibility(View.GONE);
                ImageView img_distance = (ImageView) convertView.findViewById(R.id.img_distance);
                img_distance.setVisibility(View.GONE);

                String imgUrl = item.optString("imgUrl").trim();
                // Relative photo paths are served from the image CDN
                if (!imgUrl.contains("http") && imgUrl.contains("photoDB/")) {
                    imgUrl = "https://image-cdn.example/" + imgUrl;
                }
                // The placeholder drawable shows until the photo loads, and a recycled row gets a
                // new load into the same ImageView.
                Glide.with(context).load(imgUrl).centerCrop().placeholder(R.drawable.bg_image_default).crossFade().into(viewHolder.img_title);
            }
        }

        return convertView;
    }

    static class ViewHolder {
        TextView text_date;
        ImageView img_title = null;
        TextView text_title;
        TextView text_likes = null;
        TextView text_area_name = null;
        TextView text_comments = null;
        TextView text_distance = null;
        RatingBar rating_score = null;
    }
}
