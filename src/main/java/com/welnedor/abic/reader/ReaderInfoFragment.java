/*
 * Fills one place's basic-information tab from the JSON passed under "data", then fills the rest
 * from a second request for the place's detail. onCreate parses the argument into item, which
 * onViewCreated and the three tap listeners read afterwards; a parse failure leaves item empty, so
 * every text falls back to an empty string. onViewCreated sets the texts, score and listeners,
 * starts fetchDetailInformation and loads the picture through getImage. getImage uses the app's
 * thumbnail cache when it holds the URL and otherwise hands the view to a
 * ThumbnailAsyncReaderTask. The score row passes taps to the host activity through
 * OnRatingClickListener.
 */
package com.welnedor.abic.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.util.FlowLayout;
import com.welnedor.abic.util.HttpHelper;
import com.welnedor.abic.util.ThumbnailAsyncReaderTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The place page's 基本資料 tab: title, picture, score, address, phone and website of the place
 * given as JSON under the "data" argument, then its tags, business hours and parking from its
 * detail. Tapping the score asks the host to rate.
 */
public class ReaderInfoFragment extends Fragment {

	private static final String TAG = ReaderInfoFragment.class.getSimpleName();

	private JSONObject item;

	/**
	 * Implemented by the reader activities: opens the score dialog.
	 */
	public interface OnRatingClickListener {
		void onRatingClick();
	}

	/**
	 * The caller's bundle must carry the place JSON as a string under "data".
	 */
	public static ReaderInfoFragment newInstance(Bundle args) {
		ReaderInfoFragment fragment = new ReaderInfoFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			item = new JSONObject(getArguments().getString("data"));
		} catch (JSONException e) {
			Log.e(TAG, e.getLocalizedMessage());
			item = new JSONObject();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.reader_info_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		((TextView) view.findViewById(R.id.text_title)).setText(item.optString("title"));
		((TextView) view.findViewById(R.id.text_address)).setText(item.optString("address"));
		((TextView) view.findViewById(R.id.text_tel)).setText(item.optString("tel"));
		((TextView) view.findViewById(R.id.text_website)).setText(item.optString("website"));
		// An empty website would open nothing, so its row is hidden.
		if (item.optString("website").trim().length() == 0)
			view.findViewById(R.id.layout_website).setVisibility(View.GONE);

		// The listeners are instance fields initialised at construction, so they already exist
		// when the view is built.
		view.findViewById(R.id.imgbtn_address).setOnClickListener(imgbtn_address_onClickListener);
		view.findViewById(R.id.imgbtn_tel).setOnClickListener(imgbtn_tel_onClickListener);
		view.findViewById(R.id.imgbtn_web).setOnClickListener(imgbtn_web_onClickListener);

		// The score is on a 0–100 scale mapped onto the stars; a null score hides the stars only,
		// so the row can still be tapped to rate.
		RatingBar rating_score = (RatingBar) view.findViewById(R.id.rating_score);
		if (!item.isNull("score")) {
			// For example, a score of "80" with five stars gives 80 / 100 * 5 = 4.0 stars.
			rating_score.setRating(Float.valueOf(item.optString("score")) / 100 * rating_score.getNumStars());
			rating_score.setVisibility(View.VISIBLE);
		} else {
			rating_score.setVisibility(View.GONE);
		}
		// The host activity must implement OnRatingClickListener, or this cast fails when the row
		// is tapped.
		view.findViewById(R.id.layout_score).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnRatingClickListener) getActivity()).onRatingClick();
			}
		});

		// Tags, business hours and parking come with the place's detail, which list rows lack.
		new fetchDetailInformation().execute();

		getImage((ImageView) view.findViewById(R.id.img_title), item.optString("imgUrl").trim());
	}

	private View.OnClickListener imgbtn_address_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "onclick imgbtn_address_onClickListener");

			String map_lat = item.optString("map_lat");
			String map_lng = item.optString("map_lng");

			// The map query is the place's address text exactly as given in the JSON.
			Uri uri = Uri.parse("https://maps.google.com.tw/maps?q=" + item.optString("address"));
			Log.d(TAG, "uri " + uri);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			getActivity().startActivity(intent);
		}
	};

	private View.OnClickListener imgbtn_web_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "onclick imgbtn_web_onClickListener");
			// The website text is used unchanged as the URI.
			Uri uri = Uri.parse(item.optString("website"));
			Intent intent = new Intent(Intent.ACTION_VIEW,uri);
			getActivity().startActivity(intent);
		}
	};

	private View.OnClickListener imgbtn_tel_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG, "onclick imgbtn_tel_onClickListener");
			// Surrounding spaces are trimmed so that the dial URI holds only the number text.
			String tel = "tel:" + item.optString("tel").trim();
			Log.d(TAG, "tel " + tel);
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse(tel));
			getActivity().startActivity(intent);
		}
	};

	/**
	 * Fetches the place's detail by its id plus the app's API token. Any network or parse failure
	 * yields an empty object, so the later texts become empty and no tags are added.
	 */
	private class fetchDetailInformation extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject result = new JSONObject();

			try {
				abic app = (abic)getActivity().getApplication();
				result = new JSONObject(HttpHelper.get("https://api.placeapp.example/api/place/id/" + item.optString("id") + app.getApiToken()));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(JSONObject jsonObject) {
			super.onPostExecute(jsonObject);

			Log.d(TAG, "tag = " + jsonObject.optJSONArray("tags"));

			// The fetch can finish after the fragment's view is destroyed, and in that case
			// nothing is filled.
			if (getView() != null) {
				((TextView) getView().findViewById(R.id.text_bussinessTime)).setText(jsonObject.optString("business_time"));
				((TextView) getView().findViewById(R.id.text_parking)).setText(jsonObject.optString("parking"));

				FlowLayout layout_tag = (FlowLayout) getView().findViewById(R.id.layout_tag);

				JSONArray tag = jsonObject.optJSONArray("tags");

				// Tags are shown as checked, unclickable checkboxes, one for each tag; a failed
				// fetch has none.
				for (int i = 0; tag != null && i < tag.length(); i++) {
					CheckBox tagCheckBox = new CheckBox(getActivity());
					tagCheckBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					tagCheckBox.setText(tag.optJSONObject(i).optString("name"));
					// The tag is a plain string built from the tag's id, not a resource id.
					tagCheckBox.setTag("@+id/chk_tag_" + tag.optJSONObject(i).optString("id"));
					tagCheckBox.setChecked(true);
					tagCheckBox.setClickable(false);

					layout_tag.addView(tagCheckBox);
				}
			}
		}
	}

	/**
	 * The caller trims imgUrl, so a blank URL hides the view here.
	 */
	private void getImage(ImageView imgview, String url) {
		if (url.length() == 0) {
			imgview.setVisibility(View.GONE);
			return;
		}

		abic app = (abic)getActivity().getApplicationContext();
		abic.ThumbnailCache cache = app.getCache();

		Log.d(TAG, "Load:" + url);
		Bitmap thumbnail = cache.get(url);
		if (thumbnail != null) {
			// The cached bitmap is scaled to 90 dp wide with its aspect ratio kept. For example,
			// at density 2 the width is 180 px, and a 300×200 bitmap gets height 180 / 300 × 200 =
			// 120 px, a scale of 0.6 on both axes.
			float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
			float height = width / thumbnail.getWidth() * thumbnail.getHeight();
			int bitmapWidth = thumbnail.getWidth();
			int bitmapHeight = thumbnail.getHeight();
			Matrix resizeMatrix = new Matrix();
			resizeMatrix.postScale(width / bitmapWidth, height / bitmapHeight);
			Log.d(TAG, "resizeBitmap" + thumbnail.getWidth() + " " + thumbnail.getHeight() + " " + width + " " + height);
			Bitmap resizeBitmap = Bitmap.createBitmap(thumbnail, 0, 0, bitmapWidth, bitmapHeight, resizeMatrix, true);
			// The scaled copy goes through ReaderDiscussFragment's corner rounding with a radius
			// argument of 20.
			imgview.setImageBitmap(ReaderDiscussFragment.getRoundCornerBitmap(resizeBitmap, 20));
		} else {
			Log.d(TAG, "no cache bitmap " + url);
			// A cache miss leaves the view visible and stores the loading task as the view's tag
			// before starting it.
			imgview.setVisibility(View.VISIBLE);
			ThumbnailAsyncReaderTask task = new ThumbnailAsyncReaderTask(getActivity(), imgview, url, null, cache);
			imgview.setTag(task);
			task.execute();
		}
	}
}
