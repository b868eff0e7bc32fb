/*
 * Shows paged search results from a remote API in a list, reloading from page one when the sort
 * changes and appending later pages as the user scrolls to the end. onViewCreated starts
 * fetchSearchList, which downloads the first page on a background task, records the server's last
 * page number and installs a new SearchListAdapter on the UI thread. The scroll listener calls
 * fetchMore once scrolling stops at the bottom; fetchMore appends rows to the shared dataArray and
 * updateMoreFooter drops the footer when no pages remain. constructQueryUrl builds every request
 * from the arguments, sortMethod and page_num, so page_num must hold the wanted page before it
 * runs. The menu opens the sort dialog or sends the loaded rows' titles and coordinates to the map
 * screen.
 */
package com.welnedor.abic.search;

import android.app.AlertDialog;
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
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.location.MapActivity;
import com.welnedor.abic.reader.ReaderPagerActivity;
import com.welnedor.abic.util.HttpHelper;
import com.welnedor.abic.util.LoadError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welnedor.util.Task;

public class SearchFilterResultFragment extends ListFragment {

	final String TAG = "SearchFilterResultFragment";

    /**
     * Rebuilt on each first-page load around the new dataArray, so rows that fetchMore appends
     * reach the list through this adapter's notifyDataSetChanged.
     */
    protected SearchListAdapter adapter;
    
    /**
     * Rows on screen: each reload replaces it with the response's data array, each later page is
     * appended to it, and the map menu item reads it.
     */
    private JSONArray dataArray;  
    
    private View headerView, moreView;
    private ListView listView;
    private ProgressBar progress;
    
    /**
     * Lets only one next-page request run at a time. It is set before fetchMore starts its request
     * and cleared on the UI thread after the page's rows are appended, or when the page fails or
     * is dropped.
     */
    private AtomicBoolean fetchingMore = new AtomicBoolean(false);

    /**
     * Counts fetchSearchList calls, so that a next page asked for before a reload (a new sort) is
     * dropped instead of appended to the reloaded list.
     */
    private int reloads;

    /**
     * page_num is the next page to request. Page N, once appended, leaves it at N+1. page_num_total
     * is the server's last page number.
     */
    private int page_num = 1, page_num_total = 1;
	
	/**
	 * area, tag, filter, query and sortMethod are read in onCreate and turned into URL segments by
	 * constructQueryUrl.
	 */
	private String tag, title, area, area_name, sortMethod;
	private String mTitle, query, categoryApi, filter;
	
    /**
     * Track the first visible row between idle scroll states; mIsScrollingUp becomes true when it
     * moved toward the top.
     */
    private int mLastFirstVisibleItem;
    private boolean mIsScrollingUp;
    
    private AlertDialog dialogSort;
	
	public static SearchFilterResultFragment newInstance() {
		SearchFilterResultFragment f = new SearchFilterResultFragment();
        return f;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The arguments must carry tag, filter and query, since constructQueryUrl calls length()
		// on each.
		final Bundle args = getArguments();
		
		if (args.containsKey("categoryApi")) {
        	
			categoryApi = args.getString("categoryApi");
			
			
        } else {
        	
        	categoryApi = "";
        }
		
		if (args.containsKey("title")) {
        	
			mTitle = args.getString("title");
        }
		
		area = args.getString("area");
		tag = args.getString("tag");
		filter = args.getString("filter");		
		query = args.getString("query");
		
		// The two arrays are parallel: the index picked in the sort dialog selects the API value
		// at the same index, so which = 2 sends p.comments_count.
		final String sortTitle[] = {"最近距離", "即時熱門", "最多留言","新增日期","最多瀏覽", "最多收藏", "最多去過"};
		final String sortArray_value[] = {"distance", "p.updateComments", "p.comments_count", "p.createtime","p.count", "like_count", "have_been"};
		
		// Without a sort argument the list starts by distance, which matches the dialog's
		// preselected index 0.
		if (args.containsKey("sort")) {
			sortMethod = args.getString("sort");
        } else {
        	sortMethod = sortArray_value[0];
        }
		
		
		// Starts empty so the map item finds no rows before the first page loads.
		dataArray = new JSONArray();
		
		
		setHasOptionsMenu(true);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// Sort dialog: picking an option reloads the list from the first page.
		builder.setTitle("請選擇景點排序方式")
				.setSingleChoiceItems(sortTitle, 0, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// Starts over from page one; constructQueryUrl reads the new sortMethod
						// when fetchSearchList builds the request.
						page_num = 1;
						sortMethod = sortArray_value[which];
						
						fetchSearchList();
						
						dialog.dismiss();
					}
				});
		// Create the dialog from this builder.
		dialogSort = builder.create();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		if (((AppCompatActivity)getActivity()).getSupportActionBar() != null){
			// use the given title if there is one
			if (mTitle!=null) {

				((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(mTitle);

			}
			else {
				((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("搜尋結果");
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The layout must hold android.R.id.list and progressBar1, which onViewCreated and
		// fetchSearchList look up.
		return inflater.inflate(R.layout.location_list_fragment, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		Log.d(TAG, "onViewCreated");
		
		listView = getListView();
		dataArray = new JSONArray();
		
		
		moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
		// Added before setListAdapter, since older ListView versions accept footers only before an
		// adapter is set.
		getListView().addFooterView(moreView);
		
		progress = (ProgressBar) moreView.findViewById(R.id.progress);
		
		// Kept hidden until fetchSearchList learns there is more than one page.
		progress.setVisibility(View.GONE);

		adapter = new SearchListAdapter(getActivity(), dataArray, false);

        View loadingView = getView().findViewById(R.id.progressBar1);
        loadingView.setVisibility(View.GONE);

        View listview = getView().findViewById(android.R.id.list);
        listview.setVisibility(View.VISIBLE);
        
		setListAdapter(adapter);
		
		fetchSearchList();
	}
	
	/**
	 * Reloads from page one: bumps reloads so pending next pages are dropped, shows the spinner,
	 * and downloads on a background task. On success page_num ends at 2 and page_num_total holds
	 * the last page; load errors go to LoadError.show.
	 */
	private void fetchSearchList() {

		reloads++;

        // Hide the list and show the loading indicator
        View listview = getView().findViewById(android.R.id.list);
        listview.setVisibility(View.INVISIBLE);

        View loadingView = getView().findViewById(R.id.progressBar1);
        loadingView.setVisibility(View.VISIBLE);

		// Async: download json data
    	Task.async(new Runnable() {

    		// Written on the background thread and read by the UI runnable posted after it.
    		JSONObject doc;
    		
			@Override
			public void run() {
				try {
					// Set before constructQueryUrl so the request asks for page 1.
					page_num = 1;
					
					doc = new JSONObject(
							HttpHelper.get(constructQueryUrl())
							);
					
					// A response with last page 5 leaves page_num_total 5 and page_num 2; a
					// missing paginator_last_page gives 0.
					page_num_total = doc.optJSONObject("page_information").optInt("paginator_last_page");
					page_num = page_num + 1;


					Log.d(TAG, "page_num_total = " + page_num_total);
					// Async: updating UI
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {

							@Override
							public void run() {
									
                                // The fragment may have left the screen during the download;
                                // returning here keeps getView and the list untouched.
                                if (!isVisible()) {
                                    return;
                                }
								
								dataArray = doc.optJSONArray("data");


								adapter = new SearchListAdapter(getActivity(), dataArray, false);
								
								View loadingView = getView().findViewById(R.id.progressBar1);
				                loadingView.setVisibility(View.INVISIBLE);
				                
				                View listview = getView().findViewById(android.R.id.list);
				                listview.setVisibility(View.VISIBLE);
								
								setListAdapter(adapter);

								// The footer may have been removed by updateMoreFooter on an
								// earlier sort, so it is added back when this result has more
								// pages.
								if (page_num_total > 1) {
									progress.setVisibility(View.VISIBLE);
									moreView.setVisibility(View.VISIBLE);
									if (listView.getFooterViewsCount() == 0) {
										listView.addFooterView(moreView);
									}
								} else {
									progress.setVisibility(View.GONE);
									moreView.setVisibility(View.GONE);
								}


								adapter.notifyDataSetChanged();
							}
						});
					}
				} catch(OutOfMemoryError e) {
					Log.d(TAG, "OutOfMemoryError");
					LoadError.show(SearchFilterResultFragment.this);
				}
				 catch (JSONException e) {

						e.printStackTrace();
						LoadError.show(SearchFilterResultFragment.this);

				} catch (IOException e) {

					e.printStackTrace();
					LoadError.show(SearchFilterResultFragment.this);
				}
			}
		});
    }
	
	
	/**
	 * Builds the request path from area, then optional tag, query and sort segments, the app's API
	 * token, an optional filter and page_num; an empty argument leaves its segment out. Example:
	 * tag empty, query "tea", sort p.count, filter empty, page_num 2 appends /q/tea/sort/p.count,
	 * the token, then /page/2.
	 */
	private String constructQueryUrl() {

		String query_combine_tmp = "", tag_tmp = "", filter_tmp = "";
		String queryUrl = "https://api.travel-guide.example/api/search/area/" + area;
		String applicationToken = "";
		String suffixQuery = "";

		if (query.length() > 0) {
			try {
				// Only the query is trimmed and URL-encoded as UTF-8; tag and filter go into the
				// path as given.
				query_combine_tmp = "/q/" + URLEncoder.encode(query.trim(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if (tag.length() > 0) {
			tag_tmp = "/tag/" + tag;
		}
		
		if (filter.length() > 0) {
			filter_tmp = "/filter/" + filter;
		}

		if (getActivity() != null) {
			applicationToken = ((abic)getActivity().getApplication()).getApiToken();
		}
		
		if (getActivity() != null && sortMethod.length() > 0) {
			
			// Distance sort also sends the last coordinates saved in shared preferences, or empty
			// segments when none were saved.
			if (sortMethod.equals("distance")) {
				
				SharedPreferences sharedPreferences = getActivity().getSharedPreferences(
						"com.example.android.location.SHARED_PREFERENCES",
						Context.MODE_PRIVATE);
				
				String lat = sharedPreferences.getString("lat", "");
				String lng = sharedPreferences.getString("lng", "");
				
				suffixQuery = "/sort/" + sortMethod + "/lat/" + lat + "/lng/" + lng;
				
			}
			else {
				suffixQuery = "/sort/" + sortMethod;

			}

		}
		
		queryUrl += tag_tmp + query_combine_tmp + suffixQuery + applicationToken + filter_tmp + "/page/" + page_num;

        Log.d(TAG, "@queryUrl:" + queryUrl);

		return queryUrl;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		listView.setCacheColorHint(Color.TRANSPARENT);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d(TAG, "fetchmore scrollState = " + scrollState);
				// The end-of-list check runs only once scrolling stops.
				if (scrollState == SCROLL_STATE_IDLE) {
				
					int first = view.getFirstVisiblePosition();
					int count = view.getChildCount();
					
					Log.d(TAG, "first:" + first);
					Log.d(TAG, "count:" + count);
					
					// Loads the next page when the visible rows reach the adapter's row count,
					// page_num has not passed page_num_total and no page is loading. With
					// page_num_total 3 and page_num 3, page 3 is fetched; after it lands page_num
					// is 4 and no more are requested.
					if (first + count >= adapter.getCount() && page_num < page_num_total + 1 && !fetchingMore.get()) {
						fetchMore();
					}
					
	                final ListView lw = getListView();
	
	                if(view.getId() == lw.getId()) {
	
	                    final int currentFirstVisibleItem = lw.getFirstVisiblePosition();
	
	                    // Equal positions leave mIsScrollingUp as it was.
	                    if(currentFirstVisibleItem > mLastFirstVisibleItem) {
	
	                        mIsScrollingUp = false;
	
	                    } else if(currentFirstVisibleItem < mLastFirstVisibleItem) {
	
	                        mIsScrollingUp = true;
	
	                    }


	                    mLastFirstVisibleItem = currentFirstVisibleItem;
	                }
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

			}
			
			

		});
	}
	
	/**
	 * Requests page page_num with the current sort in the background and appends its rows through
	 * getView().post. The captured reload count is compared on the UI thread, so a page requested
	 * before a new sort is discarded without touching page_num.
	 */
	private void fetchMore(){
    	Log.d(TAG, "fetchMore");
    	fetchingMore.set(true);
    	final int reload = reloads;
    	
    	Task.async(new Runnable() {

    		private JSONObject doc;
			@Override
			public void run() {
				try {
					doc = new JSONObject(
										HttpHelper.get(constructQueryUrl())
										);

					// Releases the flag when the fragment is off screen, so a later scroll can
					// request the page again.
					if (!isVisible()) {
                        fetchingMore.set(false);
                        return;
                    }

                    getView().post(new Runnable() {
						@Override
						public void run() {

							// A reload since this request started has replaced the list and
							// page_num.
							if (reload != reloads) {
								fetchingMore.set(false);
								return;
							}

							// Incremented on the UI thread once the page arrives, before
							// updateMoreFooter compares it with the total. A failed or dropped
							// page leaves it, so the next scroll asks for the same page.
							page_num = page_num + 1;

							// Rows are appended in response order after the rows already shown.
							int rowCount = doc.optJSONArray("data").length();

							for (int i = 0; i < rowCount; i++) {
								dataArray.put(doc.optJSONArray("data").opt(i));
							}

                            adapter.notifyDataSetChanged();

                            // Runs after the increment: appending page 3 of 3 leaves page_num 4,
                            // which is past the total, so the footer goes.
                            updateMoreFooter();
                            
                            fetchingMore.set(false);
                		
						}
					});
					
				} catch(OutOfMemoryError e) {

					// Both failure paths clear the flag and leave page_num, so the next idle
					// scroll at the bottom retries the same page.
					fetchingMore.set(false);
				}
				 catch (Exception e) {
					 e.printStackTrace();
					 fetchingMore.set(false);
				}
			}
		});
    }
	
    /**
     * fetchSearchList adds the footer back when a later sort has more than one page.
     */
    private void updateMoreFooter() {
		// remove the "more" footer view once there are no more pages
		if(page_num > page_num_total){
			listView.removeFooterView(moreView);
		}
	}
    
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
	  Log.i("FragmentList", "Item clicked: " + id + "position :" + position);
	  
	  // Taps on the footer are skipped; other positions index the adapter's rows, and the whole
	  // row JSON goes to the reader screen as a string.
	  if (!(v == moreView || v == headerView) && adapter != null) {

		    Intent intent = new Intent()
				.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
				.setClass(this.getActivity(), ReaderPagerActivity.class)
				.putExtra("nearby", false)
				.putExtra("data", adapter.getItem(position).toString());

			this.getActivity().startActivity(intent);
	  }
	}
    
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        
    	// onOptionsItemSelected matches items by these titles, so the strings must stay identical
    	// in both places.
    	menu.add("排序方式")
    		.setIcon(R.drawable.ic_reorder_white)
    		.setTitle("排序方式")
    		.setShowAsAction(
    				MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	
    	menu.add("地圖模式")
		.setIcon(R.drawable.ic_map_white)
		.setTitle("地圖模式")
		.setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	

		super.onCreateOptionsMenu(menu, menuInflater);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
																	// Handle presses on the action bar items
		

		if (item.getTitle().equals("排序方式")) {

			dialogSort.show();
		}
		

		if (item.getTitle().equals("地圖模式")) {

			// With no rows the press is reported unhandled and no map opens.
			if (dataArray.length() == 0) return false;
			
			String mapType = "";
			
			// Area "0" opens the map with type all; any other area sends an empty type.
			if (getArguments().getString("area").equals("0")) mapType = "all";
			
			JSONArray dataList = new JSONArray();
			try {

				
				// Each row is cut down to title, coordinates and id, all as strings, for the map
				// screen.
				for (int i = 0; i < dataArray.length(); i++) {
					
					JSONObject data_sub = dataArray.optJSONObject(i);
					
					dataList.put(
						new JSONObject()
							.put("title", data_sub.optString("title"))
							.put("map_lng", data_sub.optString("map_lng"))
							.put("map_lat", data_sub.optString("map_lat"))
							.put("id", data_sub.optString("id"))
							);
				}

				Intent i = new Intent();
				i.putExtra("type", mapType);
				i.putExtra("data", dataList.toString());
				i.setClass(getActivity(), MapActivity.class);

				getActivity().startActivity(i);

				// set animation
				getActivity().overridePendingTransition(R.anim.slide_in_2, R.anim.slide_in_1);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return super.onOptionsItemSelected(item);
	}
}
