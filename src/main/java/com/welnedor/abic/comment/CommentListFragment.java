/*
 * Shows a paged list of comments. onViewCreated starts the first load, which fetches page 1 on a
 * background task, reads the last page number and, on the UI thread, builds a new adapter and
 * restores the footer. When scrolling stops at the end, fetchMore requests the next page and
 * appends its items to the same array. page_num holds the next page to request and page_num_total
 * the last one, and the footer is removed once page_num passes it. Two atomic flags stop the menu
 * or the scroll listener from starting a load while one of the same kind runs.
 */
package com.welnedor.abic.comment;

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
import com.welnedor.abic.reader.ReaderPagerActivity;
import com.welnedor.abic.util.HttpHelper;
import com.welnedor.abic.util.LoadError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welnedor.util.Task;

public class CommentListFragment extends ListFragment {

	final String TAG = "CommentListFragment";
	private int totalItems;
	private JSONArray dataArray;
	protected CommentListAdapter adapter;
	
	/**
	 * Set when a page load starts and cleared on success, when the fragment is not visible and on
	 * an exception, so the scroll listener can start the next load.
	 */
	private AtomicBoolean fetchingMore = new AtomicBoolean(false);
	private View moreView;
	private ListView listView;	
	/**
	 * Next page to request: 1 during the first load, 2 after it, then one more per appended page.
	 */
	private int page_num = 1;
	private int page_num_total=1;
	private String paramString = "";
	private AtomicBoolean fetchingRefresh = new AtomicBoolean(false);
	
	
	
	public static CommentListFragment newInstance() {
		CommentListFragment f = new CommentListFragment();

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = this.getArguments();
		dataArray = new JSONArray();
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {	
		super.onResume();
		if(((AppCompatActivity) getActivity()).getSupportActionBar() !=null)
			((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("最新留言");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.location_list_fragment, container, false);
	}



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");
		fetchCommentList();
	}

	private void fetchCommentList(){
		getView().findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
		fetchingRefresh.set(true);
		Task.async(new Runnable() {
			
			@Override
			public void run() {
				try {
						// Restarting at 1 makes a refresh reload from the top; the increment below
						// leaves page_num at 2, the page the first scroll load asks for.
						page_num = 1;
						final JSONObject doc = new JSONObject(HttpHelper.post(constructQueryUrl()));
						page_num_total = doc.optJSONObject("page_information").optInt("paginator_last_page");
						page_num +=1;
						
						Log.d(TAG, "page_num_total = " + page_num_total);
						if(getActivity()!=null)
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Cleared before the visibility check, so a refresh whose result
								// is dropped still lets the menu start another.
								fetchingRefresh.set(false);								
								
								if(!isVisible()) return;
								
								// The adapter is rebuilt on the new array, and fetchMore appends
								// into dataArray, so later pages land in the array this adapter
								// reads; the array is also stored on the application object.
								dataArray = doc.optJSONArray("data");
								((abic)getActivity().getApplicationContext()).setLocationArray(dataArray);
								adapter = new CommentListAdapter(getActivity(),dataArray,false);
								getView().findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
								getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
								
								setListAdapter(adapter);
								adapter.notifyDataSetChanged();	
								// A refresh can bring back pages after the footer was removed.
								if (listView.getFooterViewsCount() == 0)
									listView.addFooterView(moreView);
								updateMoreFooter();
							}
						});				
				} catch (JSONException e) {
					// The flag is cleared so the menu can retry; the UI-thread block never ran, so
					// the list stays hidden behind the progress bar.
					e.printStackTrace();
					fetchingRefresh.set(false);
					LoadError.show(CommentListFragment.this);
				} catch (IOException e) {
					e.printStackTrace();
					fetchingRefresh.set(false);
					LoadError.show(CommentListFragment.this);
				}
			}
		});
	}
	
	private String constructQueryUrl(){
		
		// page_num is read at call time, so callers set it before building the address; page 2
		// yields a path ending in /page/2.
		String queryUrl = "https://api.comments-service.example/api/getComments/page/" + page_num;
		
		 
		Log.d(TAG, "queryUrl:" + queryUrl);
		return queryUrl;
		
	}
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = getListView();
		listView.setCacheColorHint(Color.TRANSPARENT);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.d(TAG, "fetchmore scrollState = " + scrollState);
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					int first = view.getFirstVisiblePosition();
					int count = view.getChildCount();
					Log.d(TAG, "first:" + first);
					Log.d(TAG, "count:" + count);
					// The last child is on screen once the first position plus the child count
					// reaches the item count, for example 15 + 6 ≥ 20, and the child count can
					// include the footer; page_num < page_num_total+1 means the next page is at
					// most the last one.
					if (first + count >= adapter.getCount() && page_num < page_num_total+1) {
						if (!fetchingMore.get()) {
							fetchMore();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// The footer is added before any adapter is set; the refresh callback adds it again if an
		// earlier run removed it.
		moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
		listView.addFooterView(moreView);

	}

	private void fetchMore() {

		Log.d(TAG, "fetchMore");
		fetchingMore.set(true);
		Task.async(new Runnable() {

			@Override
			public void run() {

				try {
					final JSONObject doc = new JSONObject(HttpHelper.get(constructQueryUrl()));

					// post to main thread
					if (isVisible()) {
						getView().post(new Runnable() {

							@Override
							public void run() {

								// Advanced only once the page is appended, so a failed or dropped
								// request is retried for the same page.
								page_num += 1;
								for (int i = 0; i < doc.optJSONArray("data").length(); i++) {
									dataArray.put(doc.optJSONArray("data").opt(i));
								}
								((abic)getActivity().getApplicationContext()).setLocationArray(dataArray);
								adapter.notifyDataSetChanged();
								updateMoreFooter();
								fetchingMore.set(false);
							}
						});
					} else {
						fetchingMore.set(false);
					}

				} catch (Exception e) {
					e.printStackTrace();
					fetchingMore.set(false);
				}
			}
		});
	}

	private void updateMoreFooter() {
			// With page_num_total 3, the first load leaves page_num at 2, and two scroll loads
			// bring it to 3 and then 4; at 4 the footer goes and the scroll check stops fetching.
			// A last page of 1 removes the footer right after the first load.
			if (page_num > page_num_total)
			listView.removeFooterView(moreView);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		Log.i("FragmentList", "Item clicked: " + id);

		// A tap on the footer arrives as a list click; returning here keeps it from being treated
		// as a comment.
		if (v == moreView)
			return;

		try {
			JSONObject data = adapter.getItem(position);
			// The reader receives the comment's post_id as id along with its title, packed as a
			// JSON string, plus needFetchData set to true.
			JSONObject param = new JSONObject().put("id", data.optString("post_id")).put("title", data.optString("title"));
			Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION).setClass(getActivity(), ReaderPagerActivity.class)
					.putExtra("needFetchData", true).putExtra("data", param.toString());
			getActivity().startActivity(intent);
		} catch (JSONException e) {
			e.printStackTrace();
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
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// onOptionsItemSelected matches this item by its title, so both strings must stay equal.
		menu.add("重新整理").setIcon(R.drawable.ic_refresh_white)
				.setTitle("重新整理").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getTitle().equals("重新整理")) {
			if(!fetchingRefresh.get())
				fetchCommentList();
		} 	
		return super.onOptionsItemSelected(item);
	}
	

}
