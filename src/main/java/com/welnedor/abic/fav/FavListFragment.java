/*
 * Shows the user's favorite locations as a paged list fetched from the server. fetchFavList loads
 * page 1 on a background task. On the UI thread it then installs a new SearchListAdapter over the
 * reply's data array and publishes that array to the application object. An idle scroll that
 * reaches the end of the rows calls fetchMore, which appends the next page to the same array;
 * page_num, page_num_total, dataArray and the fetchingMore flag are shared between these
 * background tasks and the UI thread. A reply reporting an unknown user logs out and opens the
 * login screen, and the options menu opens a map of the loaded rows.
 */
package com.welnedor.abic.fav;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.location.MapActivity;
import com.welnedor.abic.reader.ReaderPagerActivity;
import com.welnedor.abic.search.SearchListAdapter;
import com.welnedor.abic.util.ErrorCode;
import com.welnedor.abic.util.HttpHelper;
import com.welnedor.abic.util.LoadError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welnedor.util.Task;

/**
 * A paged list of the user's favorite locations.
 */
public class FavListFragment extends ListFragment {

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public FavListFragment() {
	}
	
	public static FavListFragment newInstance()
	{
		FavListFragment frag = new FavListFragment();
		return frag;
	}
	protected SearchListAdapter adapter;
	private ListView listView;
	private View moreView;
	/**
	 * True while a fetchMore request is in flight, so scrolling to the end again does not start a
	 * second one; each exit path of fetchMore clears it.
	 */
	private AtomicBoolean fetchingMore = new AtomicBoolean(false);

	final String TAG = "FavListFragment";
	/**
	 * Number of the next page to request: reset to 1 for each full reload and advanced past each
	 * page that is loaded, so after page 1 it is 2.
	 */
	private int page_num = 1;
	/**
	 * Last page number reported in page_information; 0 shows the empty hint.
	 */
	private int page_num_total = 1;
	private String paramString = "";
	/**
	 * Rows loaded so far: fetchFavList replaces it with page 1's data, fetchMore appends later
	 * pages, and the map menu sends all of it.
	 */
	private JSONArray dataArray;
	/**
	 * Reply of the last full reload, written on the background task and read by the UI-thread
	 * runnable that task posts.
	 */
	private JSONObject doc ;
	private AlertDialog dialogSort; 
	private String sortMethod;
	private int totalItems;
	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Starts empty so the map menu has an array to send before the first reply arrives.
		dataArray = new JSONArray();
		// Needed for onCreateOptionsMenu to be called, which adds the map item.
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The casts require the host to be an AppCompatActivity; the title is set only when it has
		// a support action bar.
		if (((AppCompatActivity) getActivity()).getSupportActionBar()!=null) {
			(((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle("我的收藏");
		}
		
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fav_list_fragment,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Log.d(TAG,"onViewCreated");

		// The two arrays are parallel: the label at index i in the dialog selects the value at
		// index i, and index 0 is the default.
		String[] sortArray = { "收藏時間", "最近距離", "即時熱門" , "最多留言", "新增日期", "最多瀏覽", "最多收藏","最多去過" };
		final String[] sortArray_value = { "add", "distance", "p.updateComments" , "p.comments_count", "p.createtime", "p.count", "like_count","have_been" };
		sortMethod = sortArray_value[0];
		
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("請選擇景點排序方式")
        		.setSingleChoiceItems(sortArray, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int selected) {
                        // A new sort order stores its value and reloads from page 1.
                        page_num = 1;
                        sortMethod = sortArray_value[selected];
                        fetchFavList();
                        dialog.dismiss();
                    }
                });
        dialogSort = builder.create();

		// fetchFavList touches getView(), so it can only run once the view exists, as it does
		// here.
		fetchFavList();
       
	}

	private void fetchFavList() {
		// The list stays hidden and the spinner shown until the reply is bound on the UI thread.
		getView().findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

		
		Task.async(new Runnable() {
			
			@Override
			public void run() {
				try {	
					// Reset on the background thread as well, so the URL built next asks for page
					// 1.
					page_num = 1;
					String result = HttpHelper.post(constructQueryUrl());
					// A reply equal to the unknown-user code is not parsed as JSON; it is wrapped
					// in an object with an error key so the UI step can detect it.
					if (result.equals(ErrorCode.User_Not_Found)) {
						doc = new JSONObject().put("error", ErrorCode.User_Not_Found);
					}
					else {
						doc = new JSONObject(result);
						// An error reply carries no page information; it is told as a failed load.
						if (doc.optJSONObject("page_information") == null) {
							LoadError.show(FavListFragment.this);
							return;
						}
						// optInt yields 0 when paginator_last_page is absent.
						page_num_total = doc.optJSONObject("page_information").optInt("paginator_last_page");
						// Page 1 is loaded, so the next request made by fetchMore is for page 2.
						page_num++;
					}
					
					Log.d(TAG,"page_num_total = " + page_num_total);
					// The activity may be gone once the request returns; then nothing is shown.
					if (getActivity()!=null) {
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {				
								// A reply that arrives while the fragment is not visible is
								// dropped.
								if (isVisible()) {
									getView().findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
									
									if (doc.has("error")) {
										// The session is no longer valid: log out and go back to the login screen
										if (doc.optString("error").equals(ErrorCode.User_Not_Found)) {
											((FavListActivity) getActivity()).startLogout();
											// The login screen opens without an animation and this
											// activity finishes, so going back does not return to
											// the list.
											Intent intent = new Intent();
										    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
											intent.setClass(getActivity(), LoginActivity.class);
											startActivity(intent);
	
											getActivity().finish();
										}
									}
									else {
										// dataArray is replaced, not appended to; it is the array
										// the new adapter reads and fetchMore later grows.
										dataArray = doc.optJSONArray("data"); 									
										((abic) getActivity().getApplicationContext()).setLocationArray(dataArray);												
										adapter = new SearchListAdapter(getActivity(), dataArray, false);
										getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
										setListAdapter(adapter);
										adapter.notifyDataSetChanged();
										// With fewer than two pages there is nothing more to
										// fetch, so the loading footer is removed.
										if (page_num_total <2)
										{
											listView.removeFooterView(moreView);
											if (page_num_total == 0) {
												getView().findViewById(R.id.text_hint).setVisibility(View.VISIBLE);
											}
										}
									}
								}
							}
						});						
					}
				} catch (OutOfMemoryError om) {
					// Each failure path reports through LoadError.show and leaves the list hidden.
					Log.d(TAG, "OutOfMemoryError");
					LoadError.show(FavListFragment.this);
				}					
				catch (JSONException e) {
					e.printStackTrace();
					LoadError.show(FavListFragment.this);
				} catch (IOException e) {
					e.printStackTrace();
					LoadError.show(FavListFragment.this);
				}
			
			}
		});
	
	}
	
	/**
	 * Builds the request URL from page_num, so callers set page_num first; for page_num 3 the path
	 * ends in /page/3 followed by the token.
	 */
	private String constructQueryUrl() {
		// The token is appended directly after the page number, with no separator added here.
		String apiToken = (getActivity()!=null ? ((abic) getActivity().getApplication()).getApiToken() : "");
		String url = "https://api.app.example/api/getFavorites/page/" + page_num + apiToken ;
		Log.d(TAG, "queryUrl:" + url);
		return url;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// listView and the footer are set up here, after onViewCreated has already started the
		// first load.
		listView = getListView();
		listView.setCacheColorHint(Color.TRANSPARENT);
		// Load the next page once the list has been scrolled to its end
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d(TAG, "fetchmore scrollState = " + scrollState);
				// Only an idle scroll is checked, so one fling leads to at most one check.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					int count = view.getChildCount();
					int index = view.getFirstVisiblePosition();

					Log.d(TAG, "first:" + index);
					Log.d(TAG, "count:" + count);

					// index + count covers the visible children, the footer among them, so the
					// test holds once the last row or the footer is on screen.
					if ((index + count) >= adapter.getCount()) {
						// With 3 pages, page_num 2 and 3 pass the test; after page 3 it is 4, 4 <
						// 4 fails, and no more fetches start.
						if (page_num < page_num_total + 1 && !fetchingMore.get()) {
							fetchMore();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

		});

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Inflated with no parent; the footer stays in the list until updateMoreFooter or a
		// one-page result removes it.
		moreView = inflater.inflate(R.layout.more, null);

		listView.addFooterView(moreView);
	}
	private void fetchMore() {
		Log.d(TAG, "fetchMore");
		// Set before the task starts so an idle scroll during the request is ignored.
		fetchingMore.set(true);
		
		Task.async(new Runnable() {
			
			@Override
			public void run() {
				try{
					// The URL is built on the background thread from the current page_num.
					String result = HttpHelper.get(constructQueryUrl());
					final JSONObject doc = new JSONObject(result);
					
					if (isVisible() && doc.optJSONArray("data") != null) {
						// Advanced only when the rows are to be appended, so a failed or dropped
						// reply leaves the same page to be requested again.
						page_num++;
						// Rows are appended on the UI thread, where the adapter reads dataArray.
						getView().post(new Runnable() {
							
							@Override
							public void run() {
								for (int i = 0 ;i<doc.optJSONArray("data").length(); i++)
								{
									// dataArray is the array handed to the adapter in
									// fetchFavList, so notifyDataSetChanged shows the new rows
									// without a new adapter.
									dataArray.put(doc.optJSONArray("data").opt(i));
								}
								
								((abic) getActivity().getApplicationContext()).setLocationArray(dataArray);
								adapter.notifyDataSetChanged();
								
								updateMoreFooter();
								// Cleared only after the rows are in, so no fetch starts while an
								// append is pending.
								fetchingMore.set(false);
							}
						});
					} else {
						// An error reply (no rows) or one that comes while the list is hidden is
						// dropped, so the next idle scroll at the bottom asks for the page again.
						fetchingMore.set(false);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					// Any failure, such as a reply that is not JSON, only clears the flag so a
					// later scroll can try again.
					fetchingMore.set(false);
				}
				
			}
		});

		
	}

	private void updateMoreFooter() {
		// With 3 pages, page_num becomes 4 after page 3 is appended, 4 > 3, and the footer is
		// removed.
		if (page_num > page_num_total) {
			listView.removeFooterView(moreView);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("FragmentList", "Item clicked: " + id);
		
		// The footer row is clickable too but opens nothing.
		if (v == moreView) {
			return;
		}

		// The footer comes after the data rows, so a data row's position is also its adapter
		// index; the row is passed on as JSON text.
		Intent intent = new Intent()
		.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
		.setClass(getActivity(), ReaderPagerActivity.class)
		.putExtra("nearby", false)
		.putExtra("fav", true)
		.putExtra("data", adapter.getItem(position).toString());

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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)  {  
		// onOptionsItemSelected identifies the item by this title, so the two strings must match.
		MenuItem menuItem  = menu.add("地圖模式");
		menuItem.setIcon(R.drawable.ic_map_white);
		menuItem.setTitle("地圖模式");
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals("排序方式")) {
			dialogSort.show();
		}
		if (item.getTitle().equals("地圖模式")) {
			Intent intent = new Intent();
			intent.putExtra("type", "all");
			// The map receives the loaded rows as one JSON string.
			intent.putExtra("data", dataArray.toString());
			intent.setClass(getActivity(), MapActivity.class);
			getActivity().startActivity(intent);
			getActivity().overridePendingTransition(R.anim.slide_in_2, R.anim.slide_in_1);
		}
		return super.onOptionsItemSelected(item);
	}
}
