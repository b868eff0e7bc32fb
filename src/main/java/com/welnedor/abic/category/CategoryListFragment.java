/*
 * Shows a paged list of places loaded as JSON from the URL passed in the "categoryApi" argument.
 * fetchSearchList reloads from page 1 on a background Task and swaps in a new adapter on the UI
 * thread. When a scroll stops at the end of the list, fetchMore appends the next page to
 * dataArray. Both build their request with constructQueryUrl, which joins categoryApi, the API
 * token, the sort path and page_num. The reloads counter and the fetchingMore flag keep page
 * requests from overlapping or landing on a replaced list, and the menu opens the sort dialog or
 * passes the loaded rows to MapActivity.
 */
package com.welnedor.abic.category;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.location.MapActivity;
import com.welnedor.abic.reader.ReaderPagerActivity;
import com.welnedor.abic.search.SearchAreaAdapter;
import com.welnedor.abic.search.SearchFilterAdvancedActivity;
import com.welnedor.abic.search.SearchListAdapter;
import com.welnedor.abic.util.HttpHelper;
import com.welnedor.abic.util.LoadError;
import com.welnedor.abic.util.MainMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welnedor.util.Task;

public class CategoryListFragment extends ListFragment {

	final String TAG = CategoryListFragment.class.getSimpleName();
	protected SearchListAdapter adapter;
	private JSONArray dataArray;
	private View moreView;
	private View headerView;

	/**
	 * Set before a next-page request and cleared when that request is appended, dropped or fails,
	 * so the scroll check does not start a second one meanwhile.
	 */
	private AtomicBoolean fetchingMore = new AtomicBoolean(false);
	/**
	 * Counts fetchSearchList() calls, so that a next page asked for before a reload (e.g. a new
	 * sort) is dropped instead of appended to the reloaded list.
	 */
	private int reloads;
	private ListView listView;
	private String categoryApi;
	/**
	 * Next page to request: a reload leaves it at 2 and each appended page adds one.
	 */
	private int page_num = 1;
	/**
	 * Last page number from "page_information"; the footer and further fetches are decided against
	 * it.
	 */
	private int page_num_total = 1;
	private int totalItems;
	private String title;
	/**
	 * URL of the last reload; applyAdvancedSearch compares a freshly built URL with it to decide
	 * whether to reload.
	 */
	private String search_url;
	private String paramString = "";
	private String lat = "";
	private String lng = "";
	private AlertDialog dialogSort;
	private String tag;
	private String area = "1";
	private SearchAreaAdapter areaAdapter;
	private Spinner spinnerArea;
	private EditText edit_query;
    private View view_search_basic;
    private View view_search_advanced;
	private Button btn_toggle_tag;
	private boolean isTagOpen;
	/**
	 * One slot per tag box chk_tag_0 to chk_tag_99; every loop over it skips null slots.
	 */
	private CheckBox[] chk_tag = new CheckBox[100];
	/**
	 * One of the values in sortArray_value; "distance" also puts the stored lat and lng into the
	 * URL.
	 */
	private String sortMethod;
	private ProgressBar progress;

	public static CategoryListFragment newInstance() {
		return new CategoryListFragment();
	}

    private OnItemSelectedListener spinner_area_OnItemSelectedListener = new OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "@@OnItemSelectedListener()");
            getResources().getTextArray(R.array.area_value);
            Log.d(TAG, "Spinner1: position=" + position + " id=" + id + " area_value=" + MainMenu.getAreaArray().optJSONObject(position));
            // The chosen area's "value" string is stored, then the list is reloaded from page 1.
            area = areaAdapter.getItem(position).optString("value");

            fetchSearchList();
        }

        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG, "Spinner1: unselected");
        }
    };

	private OnClickListener btn_chk_all_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            Log.d(TAG, "onclick btn_chk_all_OnClickListener");

            // Unchecks every tag box before applying, so the search runs with no tags.
            for (int i = 0; i < chk_tag.length; i++) {
                if (chk_tag[i] != null) {
                    chk_tag[i].setChecked(false);
                }

            }
            applyAdvancedSearch();
		}
	};

	private OnClickListener btn_apply_OnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
            Log.d(TAG, "onclick btn_chk_all_OnClickListener");
            applyAdvancedSearch();
		}
	};

    private OnClickListener btn_toggle_tag_OnClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.d(TAG, "onclick layout_tag_OnClickListener");
            Intent intent = new Intent();
            intent.setClass(getActivity(), SearchFilterAdvancedActivity.class);
            // Passes the full current query URL, including token, sort and page, as the next
            // screen's "categoryApi".
            intent.putExtra("categoryApi", constructQueryUrl());
            intent.putExtra("title", title);
            // The result comes back to the hosting activity's onActivityResult with this request
            // code, not to this fragment.
            getActivity().startActivityForResult(intent, MainMenu.searchfragment_requestCode);
            getActivity().overridePendingTransition( R.anim.slide_in_2, R.anim.slide_in_1);
        }
    };


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();

        if(bundle.containsKey("categoryApi")) {
            categoryApi = bundle.getString("categoryApi");
        }else{
			// With no argument the URL starts directly with the token.
			categoryApi = "";
		}
		setHasOptionsMenu(true);
//		1.最近距離	2.即時熱門 	3.最多留言		 	4.新增日期	5.最多瀏覽	6.最多收藏	 7.最多去過
		String[] sortArray_label = { "最近距離", "即時熱門", "最多留言", "新增日期","最多瀏覽","最多收藏","最多去過" };
		// Labels and values match by index: choosing row 3 ("新增日期") sets sortMethod to
		// "p.createtime".
		final String[] sortArray_value = { "distance", "p.updateComments", "p.comments_count", "p.createtime", "p.count", "like_count", "have_been" };
		// Matches the dialog's initially checked row 0.
		sortMethod = sortArray_value[0];
		AlertDialog.Builder buildSort = new AlertDialog.Builder(getActivity());
		buildSort.setTitle("請選擇景點排序方式").setSingleChoiceItems(sortArray_label, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				page_num = 1;
				sortMethod = sortArray_value[which];
				fetchSearchList();
				dialog.dismiss();
			}
		});
		dialogSort = buildSort.create();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	      return inflater.inflate(R.layout.location_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");
		listView = getListView();
		dataArray = new JSONArray();
		moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more,null);
		// The footer is added before setListAdapter because older ListView versions accept footers
		// only before an adapter is set.
		getListView().addFooterView(moreView);
		progress = (ProgressBar) moreView.findViewById(R.id.progress);
		progress.setVisibility(View.GONE);
		adapter = new SearchListAdapter(getActivity(), dataArray, false);
		getView().findViewById(R.id.progressBar1).setVisibility(View.GONE);
		getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
		setListAdapter(adapter);
		fetchSearchList();
	}

	private void setSearchHeader()
	{
		// Clears the adapter so the header can be added; older ListView versions reject headers
		// once an adapter is set.
		setListAdapter(null);
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.search_filter_header, null);
        getListView().addHeaderView(headerView);
		edit_query = (EditText) headerView.findViewById(R.id.edit_query);
        view_search_basic = (View) headerView.findViewById(R.id.view_search_basic);
        view_search_advanced = (View) headerView.findViewById(R.id.view_search_advanced);
        view_search_advanced.setVisibility(View.GONE);
		spinnerArea = (Spinner) headerView.findViewById(R.id.spinner_area);
		areaAdapter = new SearchAreaAdapter(getActivity(), MainMenu.getAreaArray());
		spinnerArea.setAdapter(areaAdapter);
		spinnerArea.setOnItemSelectedListener(spinner_area_OnItemSelectedListener);

        boolean isContainArea = categoryApi.contains("/area/");
        if(isContainArea) {
            // Takes the text between "/area/" and the next "/": ".../area/5/..." gives "5". The
            // spinner is then moved to the entry with that value; with duplicate values the last
            // match wins.
            area = categoryApi.split("/area/")[1].split("/")[0];
            for (int i = 0; i < MainMenu.getAreaArray().length(); i++) {
                if (MainMenu.getAreaArray().optJSONObject(i).optString("value").equals(area)) {
                    Log.d(TAG, "area = " + area + " index = " + i);
                    spinnerArea.setSelection(i);
                }
            }
        }
        for(int i = 0; i < 100; i++) {
            String resourceName = "chk_tag_" + i;
            // Looks each box up by resource name in the app package, so a slot's index is the tag
            // number getSearchTag sends.
            int resId = getResources().getIdentifier(resourceName, "id", "com.welnedor.abic");
            chk_tag[i] = ((CheckBox) headerView.findViewById(resId));
        }
        Log.d(TAG, "chk_tag length "+chk_tag.length);

		((Button) headerView.findViewById(R.id.btn_chk_all)).setOnClickListener(btn_chk_all_OnClickListener);
		((Button) headerView.findViewById(R.id.btn_apply)).setOnClickListener(btn_apply_OnClickListener);

	}

	private String getSearchTag()
	{
		String tag = "";

		// Adds one "/tag/i" per checked box in index order: boxes 2 and 5 give "/tag/2/tag/5", and
		// no checked box gives "".
		for(int i = 0; i < chk_tag.length; i++)
		{
			if(chk_tag[i] != null && chk_tag[i].isChecked())
				tag += "/tag/" + i;
		}
		Log.d(TAG, "getSearchTag tag = " + tag);
		return tag;
	}

	private void fetchSearchList()
	{
		Log.d(TAG, "fetchSearchList");
		// Bumped on the UI thread before the request, so any fetchMore still in flight sees a
		// different count and drops its page.
		reloads++;
		getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		Task.async(new Runnable() {
			@Override
			public void run() {
				try {
					// Reset inside the task so constructQueryUrl asks for page 1; set to 2 once
					// the reply parses, ready for fetchMore.
					page_num = 1;
                    search_url = constructQueryUrl();
					final JSONObject doc = new JSONObject(HttpHelper.get(search_url));
					JSONObject pageInfo = doc.optJSONObject("page_information");

					page_num_total = pageInfo.optInt("paginator_last_page");
					page_num++;
					Log.d(TAG, "page_num_total = " + page_num_total);
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Skips the update if the fragment is no longer shown, since its
								// views may be gone.
								if (!isVisible()) {
									return;
								}

								// A new array and adapter replace the old ones; later fetchMore
								// calls append to this dataArray.
								dataArray = doc.optJSONArray("data");
								adapter = new SearchListAdapter(getActivity(), dataArray, false);
								getView().findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
								getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
								setListAdapter(adapter);
								if(page_num_total > 1) { // only show footerview if there is more than one page
									progress.setVisibility(View.VISIBLE);
									moreView.setVisibility(View.VISIBLE);
									// Re-adds the footer if updateMoreFooter removed it after an
									// earlier list ran out of pages.
									if (listView.getFooterViewsCount() == 0)
										listView.addFooterView(moreView);
								} else {
                                    progress.setVisibility(View.GONE);
                                    moreView.setVisibility(View.GONE);
                                }
								adapter.notifyDataSetChanged();
							}
						});
					}
				} catch (OutOfMemoryError e) {
					// Out-of-memory, JSON and network failures are all reported through LoadError.
					LoadError.show(CategoryListFragment.this);
				} catch (JSONException e) {
					e.printStackTrace();
					LoadError.show(CategoryListFragment.this);
				} catch (IOException e) {
					e.printStackTrace();
					LoadError.show(CategoryListFragment.this);
				}
			}
		});
	}

    private String constructQueryUrl() {
        String access_token = "";
        String orderApi = "";
        if(getActivity() != null) {
            access_token = ((abic) getActivity().getApplication()).getApiToken();
        }
		// Without an activity, both the token and the sort path are left out.
		if(getActivity() != null && sortMethod.length() > 0){
			if(sortMethod.equals("distance") ) {
                // Reads coordinates from shared preferences; a missing value leaves an empty
                // segment, as in "/lat//lng/".
                SharedPreferences myPrefs = getActivity().getSharedPreferences("com.example.android.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);
                String strLat = myPrefs.getString("lat", "");
                String strLng = myPrefs.getString("lng", "");
                orderApi = "/sort/" + sortMethod + "/lat/" + strLat + "/lng/" + strLng;
            } else {
                orderApi = "/sort/" + sortMethod;
            }
        }

        // Parts are joined with no separators: with sort "p.count" and page 2 the result is
        // categoryApi, then the token, then "/sort/p.count/page/2".
        String queryUrl = categoryApi +
                access_token +
                orderApi +
                "/page/" + page_num;
        Log.d(TAG, "queryUrl:" + queryUrl);
        return queryUrl;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d(TAG, "fetchmore scrollState = " + scrollState);
				// The check runs once scrolling stops.
				if (scrollState == SCROLL_STATE_IDLE) {
					// on scroll end
					int first = view.getFirstVisiblePosition();
					int count = view.getChildCount();
					Log.d(TAG, "first:" + first);
					Log.d(TAG, "count:" + count);
					// first + count counts visible rows, footer included, so it reaches
					// adapter.getCount() once the last rows are on screen: with 20 rows, first 14
					// and 7 children gives 21.
					if (first + count >= adapter.getCount()) {
						// Allows page_num up to page_num_total: with 3 pages, pages 2 and 3 are
						// fetched and page_num ends at 4.
						if (page_num < page_num_total + 1) {
							if (!fetchingMore.get()) {
								fetchMore();
							}
						}
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	private void fetchMore() {
		Log.d(TAG, "fetchMore");
		fetchingMore.set(true);
		// Snapshot of the reload count, compared when the reply is applied.
		final int reload = reloads;
		Task.async(new Runnable() {

			@Override
			public void run() {
				try {
					// Built on the background thread from the current page_num, which only the UI
					// thread advances.
					final JSONObject doc = new JSONObject(HttpHelper.get(constructQueryUrl()));
					// The reply is applied on the UI thread through the view; if the fragment is
					// not shown, the flag is cleared and the page is dropped.
					if (isVisible()) {
						getView().post(new Runnable() {
							@Override
							public void run() {
								// A reload since this request started has replaced the list and
								// page_num.
								if (reload != reloads) {
									fetchingMore.set(false);
									return;
								}
								// The URL above was built with the old page_num. It advances only
								// once the page is appended, so a dropped or failed page is asked
								// for again on the next scroll to the end.
								page_num++;
								// Appends each item of the reply's "data" in order to the array
								// the adapter shows.
								for (int i=0;i<doc.optJSONArray("data").length();i++){
									dataArray.put(doc.optJSONArray("data").opt(i));
								}
								adapter.notifyDataSetChanged();

								// Runs after page_num++, so the footer goes once page_num passes
								// page_num_total.
								updateMoreFooter();
								fetchingMore.set(false);
							}
						});
					} else {
						fetchingMore.set(false);
					}
				} catch (OutOfMemoryError e) {
					fetchingMore.set(false);
				} catch (Exception e) {
					e.printStackTrace();
					fetchingMore.set(false);
				}
			}
		});
	}

	private void updateMoreFooter() {
		if (page_num > page_num_total) {
			listView.removeFooterView(moreView);
		}

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("FragmentList", "Item clicked: " + id);
		// Taps on the footer row open nothing.
		if (v != moreView) {
			if (adapter != null){
				// Opens the tapped item's JSON, as a string, in ReaderPagerActivity with "nearby"
				// set to false.
				getActivity().startActivity(new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
						.setClass(getActivity(), ReaderPagerActivity.class)
						.putExtra("nearby", false)
						.putExtra("data",
                                adapter.getItem(position).toString()));
			}
		}
	}

	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView");
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}

	private void applyAdvancedSearch()
	{
		// Reloads only if the URL before "/page" differs from the last reload's. An unchanged
		// query only closes the panel and scrolls to the top.
		if (!constructQueryUrl().split("/page")[0].equals(search_url.split("/page")[0])) {
			Log.d(TAG, "constructQueryUrl() " + constructQueryUrl());
			Log.d(TAG, "search_url " + search_url);
			fetchSearchList();
		}
		if(isTagOpen) {
			view_search_advanced.setVisibility(View.GONE);
            btn_toggle_tag.setText("進階");
		}
		isTagOpen = false;
			// scroll to top
		if(getListView() != null) {
			getListView().setSelection(0);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, "menu.size() = " + menu.size());
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.add("排序方式").setIcon(R.drawable.ic_reorder_white).setTitle("排序方式").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add("地圖模式").setIcon(R.drawable.ic_map_white).setTitle("地圖模式").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items are matched by title text, the same strings added in onCreateOptionsMenu.
		if (item.getTitle().equals("排序方式")) {
			dialogSort.show();
		}
		if (item.getTitle().equals("地圖模式")) {
            String mapType = "";
		    // Area "0" opens the map in "all" mode; other areas send an empty type.
		    if(area.equals("0"))
			    mapType = "all";

			Intent intent = new Intent();
			intent.putExtra("type", mapType);
			// Sends every row loaded so far, across all fetched pages, as one JSON string.
			intent.putExtra("data", dataArray.toString());
			intent.setClass(getActivity(), MapActivity.class);
			getActivity().startActivity(intent);
            getActivity().overridePendingTransition( R.anim.slide_in_2, R.anim.slide_in_1);
        }
		return super.onOptionsItemSelected(item);
	}

}
