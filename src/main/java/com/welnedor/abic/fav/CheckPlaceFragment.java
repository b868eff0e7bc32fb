/*
 * Lists the places the user has been, loading them one page at a time from a web API into a list
 * backed by CheckPlaceAdapter. fetchLocationList runs once the view exists: it requests page 1 on
 * a background task, then on the UI thread replaces dataArray, builds a new adapter and shares the
 * array with the application object. Scrolling to the bottom calls fetchMore, which appends later
 * pages to the same dataArray and drops the "more" footer after the last page. page_num,
 * page_num_total and fetchingMore are shared between the background tasks and the UI thread. A row
 * click opens the reader for that item, and the menu opens a map showing every loaded row.
 */
package com.welnedor.abic.fav;

import android.content.Intent;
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
import java.util.concurrent.atomic.AtomicBoolean;

import org.welnedor.util.Task;

public class CheckPlaceFragment extends ListFragment {
    final String TAG = "CheckPlaceFragment";

	/**
	 * Replaced on every full load, so callbacks always reach the adapter that wraps the current
	 * dataArray.
	 */
	protected CheckPlaceAdapter adapter;
	private JSONArray dataArray;
    private ListView listView;
    private View moreView;

	/**
	 * Set on the UI thread before a request starts and cleared from either the background task or
	 * the UI thread, so it is atomic.
	 */
	private AtomicBoolean fetchingMore = new AtomicBoolean(false);

	private int totalItems;
	/**
	 * The next page to request; 1-based, matching the page number placed in the URL.
	 */
	private int page_num = 1;
	/**
	 * Last page number from the server; 0 means no rows at all.
	 */
	private int page_num_total = 1;
    private String paramString = "";

	public static CheckPlaceFragment newInstance() {
		return new CheckPlaceFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getArguments();

        dataArray = new JSONArray();

        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (((AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("去過哪裡");
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fav_list_fragment, container, false);

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        // The first page is requested as soon as the view exists; the list stays hidden behind the
        // progress bar until the reply is shown.
        fetchLocationList();
	}
	
	private void fetchLocationList() {
        getListView().setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

        Task.async(new Runnable() {
			@Override
			public void run() {
				try {
                    // Reset to 1 so every full load starts from the first page; after a good reply
                    // it becomes 2, the page fetchMore asks for next.
                    page_num = 1;
					String queryUrl = constructQueryUrl();
					// The first page is sent as a POST, while fetchMore uses GET for later pages.
					String resultString = HttpHelper.post(queryUrl);
					final JSONObject doc = new JSONObject(resultString);
					// An error reply carries no page information; it is told as a failed load.
					if (doc.optJSONObject("page_information") == null) {
						LoadError.show(CheckPlaceFragment.this);
						return;
					}

					page_num_total = doc.optJSONObject("page_information").optInt("paginator_last_page");
					page_num++;

                    Log.d(TAG, "page_num_total = "+ page_num_total);

					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
                                // The reply is dropped if the fragment is no longer visible, so
                                // views and the adapter are only touched while it is shown.
                                if (isVisible()) {
                                    // optJSONArray yields null when the reply has no "data" array,
                                    // and that null is what is stored and passed to the adapter.
                                    dataArray = doc.optJSONArray("data");

                                    ((abic)getActivity().getApplicationContext()).setLocationArray(dataArray);

                                    adapter = new CheckPlaceAdapter(getActivity(), dataArray);
                                    getView().findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
                                    getListView().setVisibility(View.VISIBLE);
                                    setListAdapter(adapter);
                                    adapter.notifyDataSetChanged();
                                    // With fewer than two pages there is nothing more to fetch, so
                                    // the footer goes at once; a total of 0 also shows the
                                    // empty-list hint.
                                    if (page_num_total < 2) {
                                        listView.removeFooterView(moreView);
                                        if (page_num_total == 0) {
                                            getView().findViewById(R.id.text_hint).setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
							}
						});
					}
				} catch (JSONException e) {
					// Parse errors and network errors are both reported through the same LoadError
					// path, and the list remains hidden.
					e.printStackTrace();
					LoadError.show(CheckPlaceFragment.this);
				} catch (IOException e) {
					e.printStackTrace();
					LoadError.show(CheckPlaceFragment.this);
				}
			}
		});
	}

    /**
     * The API token is appended straight after the page number; without an attached activity it is
     * an empty string.
     */
    private String constructQueryUrl() {
        String apiToken = "";
        if (getActivity() != null)
            apiToken = ((abic)getActivity().getApplication()).getApiToken();
        String queryUrl= "https://api.example/api/haveBeenPlaceList/page/"+page_num;
        Log.d(TAG, "queryUrl:"+queryUrl);

        return queryUrl + apiToken;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The list and footer are set up here, which is after onViewCreated has started the first
		// load.
		listView = getListView();
    	listView.setCacheColorHint(Color.TRANSPARENT);
    	listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d(TAG, "fetchmore scrollState = "+ scrollState);
				// The check runs once scrolling stops. first + count includes the footer
				// row, so reaching the footer satisfies the test. For example, with 10 items,
				// first 8 and count 3 gives 11 >= 10.
				if (scrollState == SCROLL_STATE_IDLE) {
					int first = view.getFirstVisiblePosition();
					int count = view.getChildCount();
					Log.d(TAG, "first:" + first);
					Log.d(TAG, "count:" + count);
					if (first + count >= adapter.getCount()) {
						// Same as page_num <= page_num_total; with a total of 3, pages 2 and 3 are
						// fetched, after which page_num is 4 and the test fails.
						if (page_num < page_num_total + 1) {
							// While this flag is set, a second request is not started. It is
							// cleared on the UI thread after the merge, or when the request fails
							// or its reply is dropped.
							if (!fetchingMore.get()){
								fetchMore();
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

        // The footer is added as a list row, so clicks on it reach onListItemClick and are
        // filtered there.
        moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
        listView.addFooterView(moreView);
	}

	/**
	 * Requests page page_num on a background task and appends its rows; callers must check
	 * fetchingMore first, since this sets it without testing it.
	 */
	private void fetchMore() {
		Log.d(TAG, "fetchMore");
		fetchingMore.set(true);

		Task.async(new Runnable() {
			@Override
			public void run() {
				try {
					String queryUrl = constructQueryUrl();
					String response = HttpHelper.get(queryUrl);
					final JSONObject doc = new JSONObject(response);
                    if (isVisible() && doc.optJSONArray("data") != null) {
                        // Advanced only when the rows are to be appended, so a failed or dropped
                        // reply leaves the same page to be requested again.
                        page_num++;
                        getView().post(new Runnable() {
                            @Override
                            public void run() {
                                // The new rows are appended to the existing dataArray on the UI
                                // thread, so the adapter already holding that array only needs a
                                // change notification.
                                for (int i = 0; i < doc.optJSONArray("data").length(); i++) {
                                    dataArray.put(doc.optJSONArray("data").opt(i));
                                }

                                ((abic)getActivity().getApplicationContext()).setLocationArray(dataArray);

                                adapter.notifyDataSetChanged();
                                // Called after page_num was advanced, so the footer is removed as
                                // soon as the last page has been merged.
                                updateMoreFooter();

                                fetchingMore.set(false);
                            }
                        });
                    } else {
                        // An error reply (no rows) or one that comes while the list is hidden is
                        // dropped, so the next idle scroll at the bottom asks for the page again.
                        fetchingMore.set(false);
                    }
				} catch (Exception e) {
					e.printStackTrace();
					fetchingMore.set(false);
				}
			}
		});
	}

	/**
	 * The footer stays while pages remain and is removed once page_num is past the last page, for
	 * example 4 with a total of 3.
	 */
	private void updateMoreFooter() {
		if (page_num <= page_num_total) {
		} else {
			listView.removeFooterView(moreView);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("FragmentList", "Item clicked: " + id);

		// A tap on the footer row opens nothing.
		if (v == moreView)
            return;

        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setClass(getActivity(), ReaderPagerActivity.class);
        intent.putExtra("nearby", false);
        intent.putExtra("fav", true);
        // The clicked row is sent to the reader as a JSON string; with no header rows, the list
        // position matches the adapter position.
        intent.putExtra("data", adapter.getItem(position).toString());
        getActivity().startActivity(intent);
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

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The single menu item's label doubles as its key: onOptionsItemSelected finds it by
		// comparing titles.
		menu.add("地圖模式").setIcon(android.R.drawable.ic_menu_mapmode).setTitle("地圖模式").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getTitle().equals("地圖模式")) {
            // The map opens only when rows are loaded, and it gets every page loaded so far as one
            // JSON array string.
            if (dataArray.length() > 0) {
                Intent intent = new Intent();
                intent.putExtra("type", "all");
                intent.putExtra("data", dataArray.toString());
                intent.setClass(getActivity(), MapActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_2, R.anim.slide_in_1);
            }
        }

		return super.onOptionsItemSelected(item);
	}
}
