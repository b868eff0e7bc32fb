/*
 * Shows the blog links for one place, whose JSON arrives as the "data" argument. onCreate parses
 * that argument into item. onViewCreated sets up the list with a search footer and starts a
 * fetchLink task, which downloads a JSON array for the place's id off the UI thread and then
 * copies it into linkArray and binds a ReaderLinkListAdapter. Tapping a row opens its link in a
 * browser and reports the tap to the server by the row's id; tapping the footer opens a web search
 * built from the place title.
 */
package com.welnedor.abic.reader;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.welnedor.abic.R;
import com.welnedor.abic.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class ReaderLinkFragment extends Fragment 
{
	/**
	 * Parsed from the "data" argument. It falls back to an empty object on malformed JSON, so
	 * optString("id") and optString("title") then give empty strings.
	 */
	private JSONObject item = null;
	/**
	 * Rows shown by the list; onPostExecute fills it before the adapter is built over it.
	 */
	private JSONArray linkArray;
	private ListView list_link;
	private TextView text_no_link;
	private ProgressBar pb_link;
	private ReaderLinkListAdapter adapter_link;
	/**
	 * The click listener tells this footer apart from link rows by view identity, not by position.
	 */
	private View googleView;
	private static final String TAG = ReaderLinkFragment.class.getSimpleName();
	
	/**
	 * Set true in onPreExecute. It goes back to false only when onPostExecute runs while the
	 * fragment is visible and binding raises no JSONException.
	 */
	private AtomicBoolean fetchingMoreLink = new AtomicBoolean(false);
	
	/**
	 * The bundle must carry a "data" string, which onCreate reads.
	 */
	public static ReaderLinkFragment newInstance(Bundle b) {
		ReaderLinkFragment fragment = new ReaderLinkFragment();
		fragment.setArguments(b);
		return fragment;
    }
	
	@Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        try {
			item = new JSONObject(args.getString("data"));
		} catch (JSONException e) {
			Log.e(TAG,e.getLocalizedMessage());
			item = new JSONObject();
		}
    }
    
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        return inflater.inflate(R.layout.reader_link_list_fragment, container, false);
    }
    
	@Override
    public void onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        Log.d(TAG, "onViewCreated");
        
        // Inflated without a parent and added with addFooterView before any adapter is set, which
        // older ListView versions require.
        googleView = LayoutInflater.from(getActivity()).inflate(R.layout.google_view, null);
        
        list_link = ((ListView) view.findViewById(R.id.list_link));
        list_link.addFooterView(googleView);
        
        text_no_link = ((TextView) view.findViewById(R.id.text_no_link));
        text_no_link.setVisibility(View.GONE);
        pb_link = ((ProgressBar)view.findViewById(R.id.pb_link));
        pb_link.setVisibility(View.GONE);
        list_link= ((ListView) view.findViewById(R.id.list_link));
        // Starts empty on each view creation, so a recreated view refills it from a fresh fetch.
        linkArray = new JSONArray();
        list_link.setOnItemClickListener(list_link_OnItemClickListener);
        
        // Runs once per view creation; because the task can outlive the view, onPostExecute checks
        // isVisible() before touching it.
        new fetchLink().execute();
    }

	/**
	 * onPreExecute shows the spinner on the UI thread, doInBackground makes the blocking request,
	 * and onPostExecute binds the result back on the UI thread.
	 */
	private class fetchLink extends AsyncTask<String, Void, JSONArray> {
    	@Override
    	protected void onPreExecute() {
    		pb_link.setVisibility(View.VISIBLE);
    		fetchingMoreLink.set(true);
    	}

		@Override
		protected JSONArray doInBackground(String... params) {
			JSONObject dataObject = new JSONObject();
	    	JSONArray dataArray = new JSONArray();
	    	
	    	try {
	    		// HttpHelper.get blocks, so it stays in doInBackground. On a network or parse
	    		// error, the empty array created above is returned, and an empty array shows the
	    		// no-link text.
	    		dataArray = new JSONArray(HttpHelper.get("https://api.travelguide.example/api/getBlogs/id/"+item.optString("id")));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	
	    	return dataArray;
		}

    	@Override
    	protected void onPostExecute(JSONArray dataArray) {
    		Log.d(TAG, "onPostExecute dataArray = "+dataArray);
    		// Results that arrive after the fragment is hidden or detached are dropped, and the
    		// spinner and flag are left as they were.
    		if (!isVisible()) return;
    		
    		try {
    			// Copies by index, so reply entry i becomes row i; for example, a three-entry
    			// reply fills indexes 0 to 2.
    			for (int i=0;i<dataArray.length();i++) {
            		linkArray.put(i, dataArray.optJSONObject(i));
            	}
    			
    			// A new adapter is made for each fetch. The footer stays because it belongs to the
    			// ListView, not to the adapter.
    			adapter_link = new ReaderLinkListAdapter(getActivity(), linkArray);
                list_link.setAdapter(adapter_link);
                pb_link.setVisibility(View.GONE);
                fetchingMoreLink.set(false);
                
                // An empty reply, including one from a failed request, shows the no-link text.
                if (linkArray.length() == 0) {
                	text_no_link.setVisibility(View.VISIBLE);
                }
			} catch (JSONException e) {
				text_no_link.setVisibility(View.VISIBLE);
				e.printStackTrace();
			}
    	}
    }
	
	/**
	 * Link rows come first in the list, so for them position equals the adapter index; the footer
	 * follows them and is matched by view identity instead.
	 */
	private ListView.OnItemClickListener list_link_OnItemClickListener = new ListView.OnItemClickListener() {
		@Override
	    public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id) {
	        Log.i("FragmentList", "list_link_OnItemClickListener " + position);
	        String link = null;
	        
	        if (view == googleView) {
	        	// For a footer tap, the search query is "blog " followed by the place title.
	        	link = "https://www.google.com/search?q=blog+" + item.optString("title");
	        } else {
	        	link = adapter_link.getItem(position).optString("link");
		        String title = adapter_link.getItem(position).optString("title");
		        
		        // Reports the tap by the row's numeric id; optInt gives 0 when the row has no
		        // "id".
		        addPlaceLinkClickCount(adapter_link.getItem(position).optInt("id"));
	        }

	        Log.d(TAG, "list_link_OnItemClickListener link:"+link);
	        
	        if(!link.contains("http")) link = "http://" + link;
            Uri uri = Uri.parse(link);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
            // Must follow startActivity for the transition to apply to that launch.
            getActivity().overridePendingTransition(R.anim.slide_in_2, R.anim.slide_in_1);	
	    }
	};
	
	/**
	 * Sends the id as a form parameter through AQuery, which posts when given params. The callback
	 * only logs the reply, so the tap flow never waits on it.
	 */
	private void addPlaceLinkClickCount(int id) {
    	AQuery ajax = new AQuery(getActivity());
    	Map<String, Object> params = new HashMap<String, Object>();
    	params.put("id", id);
    	
    	Log.d(TAG, "addPlaceLinkClickCount params:"  + "https://api.travelguide.example/api/addPlaceLinkClickCount " + params);
    	ajax.ajax("https://api.travelguide.example/api/addPlaceLinkClickCount", params, JSONObject.class, new AjaxCallback<JSONObject>() {  
            @Override  
            public void callback(String url, JSONObject json, AjaxStatus status)
            { 
            	Log.d(TAG, "addPlaceLinkClickCount result:"  + json);
          	}
    	});
    }
}
