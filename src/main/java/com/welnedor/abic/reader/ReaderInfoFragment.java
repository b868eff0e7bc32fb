package com.welnedor.abic.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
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
import com.welnedor.abic.util.ThumbnailAsyncReaderTask;

import douglas.json.JSONArray;
import douglas.json.JSONException;
import douglas.json.JSONObject;

/**
 * The place page's 基本資料 tab: title, picture, score, address, phone, website and tags of the
 * place given as JSON under the "data" argument. Tapping the score asks the host to rate.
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

		view.findViewById(R.id.imgbtn_address).setOnClickListener(imgbtn_address_onClickListener);
		view.findViewById(R.id.imgbtn_tel).setOnClickListener(imgbtn_tel_onClickListener);
		view.findViewById(R.id.imgbtn_web).setOnClickListener(imgbtn_web_onClickListener);

		// The score is on a 0–100 scale mapped onto the stars; a null score hides the stars only,
		// so the row can still be tapped to rate.
		RatingBar rating_score = (RatingBar) view.findViewById(R.id.rating_score);
		if (!item.isNull("score")) {
			rating_score.setRating(Float.valueOf(item.optString("score")) / 100 * rating_score.getNumStars());
			rating_score.setVisibility(View.VISIBLE);
		} else {
			rating_score.setVisibility(View.GONE);
		}
		view.findViewById(R.id.layout_score).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnRatingClickListener) getActivity()).onRatingClick();
			}
		});

		// Tags are shown as checked, unclickable checkboxes, one for each tag.
		FlowLayout layout_tag = (FlowLayout) view.findViewById(R.id.layout_tag);
		JSONArray tag = item.optJSONArray("tags");
		if (tag != null) {
			for (int i = 0; i < tag.length(); i++) {
				CheckBox tagCheckBox = new CheckBox(getActivity());
				tagCheckBox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				tagCheckBox.setText(tag.optJSONObject(i).optString("name"));
				tagCheckBox.setChecked(true);
				tagCheckBox.setClickable(false);
				layout_tag.addView(tagCheckBox);
			}
		}

		getImage((ImageView) view.findViewById(R.id.img_title), item.optString("imgUrl").trim());
	}

	private View.OnClickListener imgbtn_address_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse("https://maps.google.com.tw/maps?q=" + item.optString("address"));
			Log.d(TAG, "uri " + uri);
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	};

	private View.OnClickListener imgbtn_web_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Uri uri = Uri.parse(item.optString("website"));
			getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	};

	private View.OnClickListener imgbtn_tel_onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The number is trimmed so stray spaces do not end up in the tel: URI.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + item.optString("tel").trim()));
			getActivity().startActivity(intent);
		}
	};

	/**
	 * An empty URL hides the view. Otherwise a cached picture is shown 90dp wide with rounded
	 * corners, or a load task is started that does the same.
	 */
	private void getImage(ImageView imgview, String url) {
		if (url.length() == 0) {
			imgview.setVisibility(View.GONE);
			return;
		}

		abic.ThumbnailCache cache = ((abic) getActivity().getApplicationContext()).getCache();
		Bitmap thumbnail = cache.get(url);
		if (thumbnail != null) {
			float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics());
			float height = width / thumbnail.getWidth() * thumbnail.getHeight();
			Matrix mResize = new Matrix();
			mResize.postScale(width / thumbnail.getWidth(), height / thumbnail.getHeight());
			Bitmap resizeBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), mResize, true);
			imgview.setImageBitmap(ReaderDiscussFragment.getRoundCornerBitmap(resizeBitmap, 20));
		} else {
			imgview.setVisibility(View.VISIBLE);
			ThumbnailAsyncReaderTask task = new ThumbnailAsyncReaderTask(getActivity(), imgview, url, null, cache);
			imgview.setTag(task);
			task.execute();
		}
	}

}
