/*
 * Provides the navigation drawer's rows from the JSON menu array that MainMenu returns at
 * construction. Each row has an optional section header, a title, and an icon chosen by matching
 * the title or section name against fixed strings. The login row's label and icon follow whether
 * the application object holds a signed-in user. The row whose title equals selectItemName is
 * highlighted, and setSelectItem moves the highlight and redraws the list.
 */
package com.welnedor.abic.base;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.util.MainMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DrawerNavigationAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	/**
	 * Fetched once in the constructor; the count and every item come from this array.
	 */
	private JSONArray dataArray;
	private BitmapFactory.Options imgOption;
	private boolean textwhite;

	final String TAG = "DrawerNavigationAdapter";

	/**
	 * Title of the highlighted row; it starts as "首頁", so that row is highlighted before any
	 * selection is made.
	 */
	private String selectItemName;

	private ExecutorService executor;


	/**
	 * Holds a row's child views in the view's tag, so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		public ImageView img_category = null;
		public TextView text_categoty = null;
		public View view_section_name = null;
		public TextView text_section_name = null;
		public View view_category_name = null;
	}


	public DrawerNavigationAdapter(Context context) {
		this.context = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		dataArray = MainMenu.getDrawerDataArray();
		Log.d(TAG, "dataArray = " + dataArray);

		startImageLoader();
		selectItemName = "首頁";
	}

	/** {@inheritDoc} */
	@Override
	public int getCount() {
		return dataArray.length();
	}

	/** {@inheritDoc} */
	@Override
	public JSONObject getItem(int position) {
		// Returns null when the element at position is not a JSON object; getView then returns
		// convertView unchanged.
		try {
			return dataArray.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** {@inheritDoc} */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		JSONObject category = getItem(position);

		if (category != null) {

			View view = convertView;
			ViewHolder holder;

			// A new row is inflated and given a holder; a recycled row reuses the holder stored in
			// its tag.
			if (view == null) {
				view = mInflater.inflate(R.layout.drawer_list_item, parent, false);
				holder = new ViewHolder();

				holder.img_category = (ImageView) view.findViewById(R.id.img_category);
				holder.text_categoty = (TextView) view.findViewById(R.id.text_categoty);

				holder.text_section_name = (TextView) view.findViewById(R.id.text_section_name);
				holder.view_section_name = view.findViewById(R.id.view_section_name);

				holder.view_category_name = view.findViewById(R.id.view_category_name);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			if (view != null) {
				// Rows with showSection true begin a group under the section_name header; other
				// rows hide the header.
				if (category.optBoolean("showSection")) {
					holder.view_section_name.setVisibility(View.VISIBLE);
					holder.text_section_name.setText(category.optString("section_name"));
				} else
					holder.view_section_name.setVisibility(View.GONE);					

				holder.text_categoty.setText(category.optString("title").trim());
				holder.img_category.setVisibility(View.GONE);
				
				// The menu data names this row "登入". Its text becomes "登出" whenever getMe() is not
				// null, checked each time the row is drawn.
				if(category.optString("title").equals("登入")) {
					Log.d(TAG, "isLogin "+((abic)context.getApplicationContext()).getMe());
					
					if (((abic)context.getApplicationContext()).getMe() == null)
						holder.text_categoty.setText("登入");
					else
						holder.text_categoty.setText("登出");
				}

				ImageView img_category = (ImageView) view.findViewById(R.id.img_category);
				img_category.setVisibility(View.VISIBLE);
				
				// Order matters. The "主題分類" section test comes before the remaining title tests,
				// so every row in that section gets the subject icon. A title that matches no
				// branch hides the icon.
				if (category.optString("title").equals("附近景點")) {
					img_category.setImageResource(R.drawable.ic_menu_location);
				} else if (category.optString("title").equals("尋找景點")) {
					img_category.setImageResource(R.drawable.ic_menu_search);					
				} else if (category.optString("section_name").equals("主題分類")) {
					img_category.setImageResource(R.drawable.ic_menu_subject);				
				} else if (category.optString("title").equals("首頁")) {
					img_category.setImageResource(R.drawable.ic_menu_home);				
				} else if (category.optString("title").equals("我的收藏")) {
					img_category.setImageResource(R.drawable.ic_menu_fav);				
				} else if (category.optString("title").equals("最新留言")) {
					img_category.setImageResource(R.drawable.ic_menu_comment);				
				} else if (category.optString("title").equals("粉絲頁")) {
					img_category.setImageResource(R.drawable.ic_menu_fb);				
				} else if (category.optString("title").equals("關於")) {
					img_category.setImageResource(R.drawable.ic_menu_abouts);					
				} else if (category.optString("title").equals("去過哪裡")) {
					img_category.setImageResource(R.drawable.ic_menu_check_gray);	
				} else if (category.optString("title").equals("登入")) {
					if (((abic)context.getApplicationContext()).getMe() == null)
						img_category.setImageResource(R.drawable.ic_menu_login);
					else
						img_category.setImageResource(R.drawable.ic_menu_logout);
				} else if (category.optString("title").equals("待兌優惠券")) {
						img_category.setImageResource(R.drawable.ic_menu_order);
				} else {
					img_category.setVisibility(View.GONE);
				}
					
				// Recycled rows can carry an old highlight, so rows that are not selected reset
				// their background.
				if (category.optString("title").equals(selectItemName)) {
					holder.view_category_name.setBackgroundColor(context.getResources().getColor(R.color.primary_light));					
				} else {
					holder.view_category_name.setBackgroundResource(0);
				}
				
			}

			return view;
		} else {
			return convertView;
		}
	}


	/**
	 * Takes the chosen row's title; notifyDataSetChanged redraws the rows so the highlight moves.
	 */
	public void setSelectItem(String selectItemName) {

		this.selectItemName = selectItemName;
		Log.d(TAG, "selectItemName " + this.selectItemName);

		notifyDataSetChanged();
	}


	private void startImageLoader() {
		Log.d(TAG, "startImageLoader");

		//for image loader
		executor = Executors.newFixedThreadPool(3);
		imgOption = new BitmapFactory.Options();
		imgOption.inPurgeable = true;
		imgOption.inInputShareable = true;
		imgOption.inSampleSize = 1;
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		// On devices whose memory class is under 50 MB, images decode at half width and height, a
		// quarter of the pixels: a 400x300 image becomes 200x150.
		if(am.getMemoryClass() < 50) {
			imgOption.inSampleSize = 2;
		}

	}



}
