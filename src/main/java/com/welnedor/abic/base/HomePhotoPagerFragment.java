/*
 * Shows one photo page. newInstance stores the adapter's Bundle, onCreate parses its "data" string
 * into a JSONObject, and onViewCreated fills the title, area and image from that object. Tapping
 * the page opens ReaderPagerActivity with the same object serialized back under "data". A string
 * that fails to parse leaves an empty object, so the texts and the image path come out empty.
 */
package com.welnedor.abic.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.welnedor.abic.R;
import com.welnedor.abic.reader.ReaderPagerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class HomePhotoPagerFragment extends Fragment {

	private static final String TAG = "HomePhotoPagerFragment";
	private JSONObject item;
	private String img_title_url;

	public HomePhotoPagerFragment() {
	}

	/**
	 * Arguments go through setArguments rather than constructor parameters, so they survive when
	 * the system recreates the fragment through the empty constructor.
	 */
	public static HomePhotoPagerFragment newInstance(Bundle args) {
		HomePhotoPagerFragment fragment = new HomePhotoPagerFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();

		// Parsed in onCreate so the item exists before onViewCreated and the click listener read
		// it.
		String dataString = args.getString("data");
		try {
			item = new JSONObject(dataString);
		} catch (JSONException e) {
			Log.e(TAG, e.getLocalizedMessage());
			item = new JSONObject();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.home_photo_pager_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");

		TextView text_title = (TextView) view.findViewById(R.id.text_title);
		text_title.setText(item.optString("title"));

		TextView text_area = (TextView) view.findViewById(R.id.text_area);
		// area_name takes precedence over area. With neither key, the view keeps the text from its
		// layout.
		if (item.has("area_name")) {
			text_area.setText(item.optString("area_name").trim());
		} else if (item.has("area")) {
			text_area.setText(item.optString("area").trim());
		}

		final ImageView img_title = (ImageView) view.findViewById(R.id.img_title);
		img_title_url = item.optString("imgUrl").trim();
		img_title_url = item.optString("imgUrl").trim();
		// A path without "http" that contains "photoDB/" gets the image host prefixed with a
		// slash. Any non-empty imgOriUrl then replaces whatever was built.
		if (!img_title_url.contains("http") && img_title_url.contains("photoDB/")) img_title_url = "https://images.example/" + img_title_url;
		if (item.optString("imgOriUrl").length() > 0) img_title_url = item.optString("imgOriUrl");

		Glide.with(getActivity())
				.load(img_title_url)
				.centerCrop()
				.placeholder(R.drawable.bg_image_default)
				.crossFade()
				.into(img_title);
		view.setOnClickListener(photo_frame_OnClickListener);
	}

	/**
	 * Forwards the whole parsed item, so the reader receives every field this page had, not only
	 * those shown.
	 */
	private View.OnClickListener photo_frame_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "onclick photo_frame_OnClickListener");
			Intent intent = new Intent()
					.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
					.setClass(getActivity(), ReaderPagerActivity.class)
					.putExtra("data", item.toString());
			getActivity().startActivity(intent);
		}
	};

}
