/*
 * Lists places near one place, whose JSON arrives as the "data" argument, loading a paged
 * nearby-places query one page at a time. fetchLocationList loads and binds the first page.
 * fetchMore appends later pages when scrolling stops at the list end; page_num and page_num_total
 * decide what remains, and fetchingMore lets only one request run at a time. Loaded rows are also
 * handed to the application object. A map button opens MapActivity with the current place put
 * first, and tapping a row opens ReaderPagerLocationActivity for it.
 */
package com.welnedor.abic.reader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.location.LocationListAdapter;
import com.welnedor.abic.location.MapActivity;
import com.welnedor.abic.util.HttpHelper;
import com.welnedor.abic.util.LoadError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welnedor.util.Task;

public class ReaderOthersFragment extends ListFragment {

	/**
	 * This fragment's own place, set in onCreate from its "data" argument.
	 */
	private JSONObject item = null;
    /**
     * Created in fetchLocationList and null until the first page binds; the scroll listener checks
     * this before fetching more.
     */
    protected LocationListAdapter adapter;
    /**
     * Starts empty in onCreate. It is replaced by the first page's "data" array, and fetchMore
     * then appends to it in place before notifyDataSetChanged.
     */
    private JSONArray dataArray;
    private View moreView;
    private ListView listView;
    private int totalItems;
    private AtomicBoolean fetchingMore = new AtomicBoolean(false);
    /**
     * Next page to request, counting from 1.
     */
    private int page_num = 1;
    /**
     * Last page number from the server's paginator. Fetching stops once page_num passes it.
     */
    private int page_num_total = 1;
    
    private String paramString = "";
    
    private String lat = "";
    private String lng = "";
    final String TAG = ReaderOthersFragment.class.getSimpleName();
    
    public static ReaderOthersFragment newInstance(Bundle b) {
		ReaderOthersFragment fragment = new ReaderOthersFragment();
		fragment.setArguments(b);
		return fragment;
    }
    
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        try {
	        item = new JSONObject(args.getString("data"));
        } catch (JSONException e) {
        	Log.e(TAG, e.getLocalizedMessage());
        	item = new JSONObject();
		}
        
        // Empty until the first page arrives, so the map button always has an array to copy.
        dataArray = new JSONArray();
        
        getOverflowMenu();
        // Lets this fragment add items to the host activity's options menu.
        setHasOptionsMenu(true);  
    }
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_location_list_fragment, container, false);
    }
    
    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        Log.d(TAG, "onViewCreated");
        // getView() is non-null from here on, which fetchLocationList needs for its spinner and
        // list lookups.
        fetchLocationList();

        ImageButton imgbtn_map = (ImageButton) view.findViewById(R.id.imgbtn_map);
        imgbtn_map.setOnClickListener(imgbtn_map_OnClickListener);
    }
    
    private View.OnClickListener imgbtn_map_OnClickListener = new View.OnClickListener()
    {
        public void onClick(View v) 
        {
        	Log.d(TAG, "onclick imgbtn_map_OnClickListener");
			try {
				// A copy, so the list's own rows stay as they are.
				JSONArray mapArray = new JSONArray(dataArray.toString());
				JSONObject oldFirst = mapArray.optJSONObject(0);
	        	// The current item is placed first and the old first entry is appended.
	        	mapArray.put(0, item);
	        	// For rows [A, B, C], the map receives [item, B, C, A].
	        	mapArray.put(oldFirst);

	        	Intent intent = new Intent();
	            intent.putExtra("type", "nearby");
	            intent.putExtra("data", mapArray.toString());
	            intent.setClass(getActivity(), MapActivity.class);
	            getActivity().startActivity(intent);
	            getActivity().overridePendingTransition(R.anim.slide_in_2, R.anim.slide_in_1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
    };
    
    private void fetchLocationList()
    {
    	// The list stays hidden and the spinner shown until the first page binds on the UI thread.
    	getView().findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
    	getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);
    	
    	Task.async(new Runnable() {
			@Override
			public void run() {
		    	try {
		    		
					// Reset so that a reload always starts from page one; constructQueryUrl reads
					// this field.
					page_num = 1;
		    		final JSONObject doc = new JSONObject(HttpHelper.get(constructQueryUrl()));
		    		// A reply without paging information (an error reply) fails like an unreadable one.
		    		if (doc.optJSONObject("page_information") == null) {
		    			LoadError.show(ReaderOthersFragment.this);
		    			return;
		    		}
		    		// optInt gives 0 when the field is missing. In that case page_num 2 already
		    		// exceeds it, and no further pages are fetched.
		    		page_num_total = doc.optJSONObject("page_information").optInt("paginator_last_page");
		    		// Moves past the page just loaded; for a three-page result, page_num becomes
		    		// 2, so fetchMore asks for page 2 next.
		    		page_num++;
			    	Log.d(TAG, "page_num_total = " + page_num_total);
			    	
			    	// The fragment may have been detached while the request ran; getActivity() is
			    	// then null and the result is dropped.
			    	if (getActivity() == null) return;
			    	
			    	getActivity().runOnUiThread(new Runnable() {
			    		@Override
			    		public void run() {
			    			// Dropped if the fragment is no longer shown by the time the post
			    			// runs.
			    			if (!isVisible()) return;
			    			
			    			// optJSONArray returns null when "data" is missing or is not an array.
			    			dataArray = doc.optJSONArray("data");
			    			((abic) getActivity().getApplicationContext()).setLocationArray(dataArray);
			    			
			    			adapter = new LocationListAdapter(getActivity(), dataArray, false);
					    	getView().findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
					    	getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
					    	setListAdapter(adapter);
					    	adapter.notifyDataSetChanged();
					    	// Removes the footer at once when the first page is also the last.
					    	updateMoreFooter();
			    		}
			    	});
		    	} catch (OutOfMemoryError e) {
		    		
		    	} catch (JSONException e) {
					e.printStackTrace();
					// Parse and network failures are both reported through LoadError for this
					// fragment.
					LoadError.show(ReaderOthersFragment.this);
				} catch (IOException e) {
					e.printStackTrace();
					LoadError.show(ReaderOthersFragment.this);
				}
				
			}
		});
    }

    /**
     * Joins the place id, the app's API token text and page_num into the query URL. The token is
     * inserted as it is, between the id and "/page/".
     */
    private String constructQueryUrl() {
    	abic app = (abic) getActivity().getApplication();
		String queryURL = "https://api.travelguide.example/api/getNearbyPlaces/id/"+item.optString("id")+
				          app.getApiToken()+"/page/"+page_num;
		Log.d(TAG, "queryUrl:"+queryURL );
		
		return queryURL;
	}
    
    @Override 
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListView needs the view made in onCreateView, which exists by onActivityCreated.
        listView = getListView();
        listView.setCacheColorHint(Color.TRANSPARENT); 

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            	Log.d(TAG, "fetchmore scrollState = " + scrollState);
            	
                // The end-of-list check runs only when scrolling settles, not on each onScroll
                // frame.
                if (scrollState == SCROLL_STATE_IDLE) {
                	// For example, with 20 rows plus the footer, a first visible position of 12
                	// and 9 child views give 21 >= 20, which starts a fetch.
                	int first = view.getFirstVisiblePosition();
                	int count = view.getChildCount();
                	Log.d(TAG, "first:" + first);
                	Log.d(TAG, "count:" + count);
                	
                	// A fetch starts only once the first page is shown, when the last visible row,
                	// which counts the footer, reaches the adapter end, more pages remain, and no
                	// fetch is running.
                	if (adapter != null && first+count >= adapter.getCount() && page_num < page_num_total+1 && !fetchingMore.get()) {
                		fetchMore();	
                	}
                }
            }
            
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                //Ignore
            }
        });
        
        moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
        // updateMoreFooter removes this footer once the last page is loaded, and onListItemClick
        // ignores taps on it.
        listView.addFooterView(moreView);
    }
    
    private void fetchMore() {
    	Log.d(TAG, "fetchMore");
    	
    	// The flag is set before the task starts so another idle scroll cannot begin a second
    	// request. The UI post clears it, or a failed or dropped fetch does.
    	fetchingMore.set(true);

    	Task.async(new Runnable() {
			@Override
			public void run() {
				try {
					// Requests the page that page_num names now; the field advances only in the
					// post below.
					final JSONObject doc = new JSONObject(HttpHelper.get(constructQueryUrl()));
					
		            // isVisible is read on the background thread. When it is false, the page is
		            // dropped and the flag cleared so that a later scroll can retry.
		            if (isVisible()) {
		            	getView().post(new Runnable() {
							@Override
							public void run() {
								// Appends in reply order, so page 2's rows follow page 1's in the
								// same array.
								for (int i = 0; i < doc.optJSONArray("data").length(); i++) {
									dataArray.put(doc.optJSONArray("data").opt(i));
				            	}
								// The count moves on only once a page is shown, so a failed or
								// dropped page is asked for again by the next scroll.
								page_num++;
								
				            	((abic) getActivity().getApplicationContext()).setLocationArray(dataArray);
								adapter.notifyDataSetChanged();
								// With page_num_total 3, loading page 3 leaves page_num at 4,
								// which exceeds 3 and removes the footer.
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
    
	/**
	 * Runs after each page binds and keeps the footer while pages remain.
	 */
	private void updateMoreFooter() {
		if (page_num > page_num_total) {
			listView.removeFooterView(moreView);
		}
    }
    
	@Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("FragmentList", "Item clicked: " + id);
        // The footer opens nothing; no header is added here, so other positions match adapter
        // indexes.
        if (v == moreView) return;
		Intent intent = new Intent()
			.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
			.setClass(getActivity(), ReaderPagerLocationActivity.class)
			.putExtra("nearby", true)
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
    
    // Forces the overflow menu to show even on devices with a hardware menu key.
    private void getOverflowMenu() {
        try {
            ViewConfiguration config = ViewConfiguration.get(getActivity());
            // When the field is absent, getDeclaredField throws; the catch logs it and leaves the
            // menu behaviour unchanged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        	Log.d(TAG, ex.getLocalizedMessage());
        }
    }
}
