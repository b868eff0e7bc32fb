/*
 * An in-app browser that loads the "url" argument, with back, forward, reload and share buttons
 * wired to one WebView. The WebView client intercepts every navigation. Place-detail links on the
 * site open ReaderPagerActivity, site search links open SearchFilterResultActivity with the parsed
 * query values, and any other link loads in this same WebView. The action bar title is taken from
 * the "title" argument when the activity has a bar.
 */
package com.welnedor.abic.base;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.reader.ReaderPagerActivity;
import com.welnedor.abic.search.SearchFilterResultActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewFragment extends Fragment {
    static final String TAG = WebViewFragment.class.getSimpleName();	
    private String url;
    private boolean showAd;
    /**
     * Assigned in onViewCreated; the button listeners below use it, so they only work once the
     * view exists, which holds because they are attached at the end of that method.
     */
    private WebView wv;
	public  WebViewFragment(){
		super();
	}
	
  private View.OnClickListener btn_back_Listener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			Log.d(TAG,"click back"  );							
  			wv.goBack();
  		}
  };
  
  private View.OnClickListener btn_forward_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG,"click forward"  );			
			wv.goForward();
		}
  };
  
  private View.OnClickListener btn_reload_Listener = new View.OnClickListener() {
  	@Override
  	public void onClick(View v) {
  		Log.d(TAG,"click reload"  );							
		wv.reload();
  	}
  };
  
  /**
   * Shares the original URL of the current page, meaning the one requested before any redirects.
   */
  private	View.OnClickListener btn_share_Listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Log.d(TAG,"click share ="+ wv.getOriginalUrl());			
			
			new Runnable() {					
				@Override
				public void run() {						
					Intent shareIntent = new Intent(Intent.ACTION_SEND);			
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, wv.getOriginalUrl());   	
					WebViewFragment.this.startActivity(Intent.createChooser(shareIntent, "分享此網頁"));				
				}
			}.run();    		
			
		}
	};
  @Override
  public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);      
	  Log.d(TAG,"onCreate");
	  
	  Bundle b = getArguments();
      Log.d(TAG,"extras = "+ b);      
      
      url= b.getString("url");
      // Defaults to true when the key is absent.
      showAd = b.getBoolean("showAd",true);
      String title = b.getString("title");
      
      // Assumes the host activity is an AppCompatActivity; with no action bar the title is not
      // shown.
      if(((AppCompatActivity)getActivity()).getSupportActionBar() != null)
    	  ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(title);
      Log.d(TAG,"url = "+ url );
  }
  public static WebViewFragment newInstance(Bundle b) {
      WebViewFragment fragment = new WebViewFragment();
      fragment.setArguments(b);
      return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.webview_fragment, container, false);
      Log.d(TAG,"view v  = "+ view.toString());
      return view;
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
	  final ProgressBar progressBar = (ProgressBar)v.findViewById(R.id.progressBar1);
	  wv = (WebView)v.findViewById(R.id.wv);
	  wv.getSettings();
	  // Overview mode together with a wide viewport makes the page start zoomed out to fit the
	  // screen width.
	  wv.getSettings().setLoadWithOverviewMode(true);
	  wv.getSettings().setUseWideViewPort(true);
	  wv.getSettings().setJavaScriptEnabled(true);
	  wv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	  wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);	 
	  wv.loadUrl(url);

	  wv.setWebViewClient(new WebViewClient() {	
		  @Override
		  public void onPageFinished(WebView view, String url) {
	          Log.i(TAG, "Finished loading URL: " +url);    
	          progressBar.setVisibility(View.INVISIBLE);
          
		  }
		  @Override
		  public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          		Log.e(TAG, "Error: " + description);
          		// After the fragment has detached, no toast is shown and the progress bar keeps
          		// its last state.
          		if(getActivity() !=null){
          			Toast.makeText(WebViewFragment.this.getActivity().getApplicationContext(),description, Toast.LENGTH_SHORT).show();		         					
          			if(progressBar != null)
		            progressBar.setVisibility(View.INVISIBLE);
          		}
		  }
          @Override
          public boolean shouldOverrideUrlLoading(WebView view, String urlString){    	
        	 
        	  // This check comes before the search check, so a place link is never treated as a
        	  // search link.
        	  if(urlString.contains("www.kidtrip.example/place/")){

        		  // The id is the text after "/place/" up to the first "&", e.g. "place/123&x=1"
        		  // gives "123". Other paths that start with "place", such as a listing path, stay
        		  // in this WebView.
        		  String id = urlString.split("/place/")[1].split("&")[0];
              		try {
              			// The title is left empty because only the id is known here; needFetchData
              			// tells ReaderPagerActivity to load the rest.
              			JSONObject o = new JSONObject().put("id", id).put("title", "");
              			Intent intent = new Intent()
              					.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
              					.setClass(getActivity(), ReaderPagerActivity.class)
              					.putExtra("needFetchData", true)
              					.putExtra("data",o.toString());            	  		    			            	  		    			
              			WebViewFragment.this.startActivity(intent);
              		} catch (JSONException e) {
              			e.printStackTrace();
              		}           		
        	  }else if(urlString.contains("www.kidtrip.example/?")){
        		  String area="0";
        		  String tag="";      
        		  String q="";
        		  String filter="";
      		      String sort = "p.updateComments";


        		  // The limit -1 keeps an empty value at the end of the link, such as "&q=".
        		  if(urlString.contains("area="))area= urlString.split("area=", -1)[1].split("&")[0];		          				 
        		  if(urlString.contains("tag="))tag=urlString.split("tag=", -1)[1].split("&")[0];
        		  if(urlString.contains("q="))q=urlString.split("q=", -1)[1].split("&")[0];
        		  if(urlString.contains("sort="))sort=urlString.split("sort=", -1)[1].split("&")[0];      		  
        		  if(urlString.contains("filter="))filter=urlString.split("filter=", -1)[1].split("&")[0];      		  
        		  
        		  WebViewFragment.this.startActivity(
  				     new Intent()
						         .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
						     .setClass(WebViewFragment.this.getActivity(), SearchFilterResultActivity.class)
						     .putExtra("query",q)
						     .putExtra("area",area)
						     .putExtra("tag",tag)
						     .putExtra("sort",sort)
					     .putExtra("filter",filter)
						     .putExtra("title","景點列表"));
        		  
        		  // Together with FLAG_ACTIVITY_NO_ANIMATION, this makes the search screen appear
        		  // without a transition.
        		  WebViewFragment.this.getActivity().overridePendingTransition(0, 0);
        	  }else{
        		  // Other links are loaded by hand, because the method returns true below and so
        		  // the WebView does not navigate by itself.
        		  wv.loadUrl(urlString);
        	  }		 
          		// Returning true in every case means this client handles all navigation.
          		return true;
          }
		});		 		  

	  ((ImageButton)v.findViewById(R.id.btn_back)).setOnClickListener(btn_back_Listener);
	  ((ImageButton)v.findViewById(R.id.btn_forward)).setOnClickListener(btn_forward_Listener);
	  ((ImageButton)v.findViewById(R.id.btn_reload)).setOnClickListener(btn_reload_Listener);
	  ((ImageButton)v.findViewById(R.id.btn_share)).setOnClickListener(btn_share_Listener);

  }  
}
