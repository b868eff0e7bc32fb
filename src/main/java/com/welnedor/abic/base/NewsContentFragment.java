/*
 * Shows one news item: a title, a brief, an HTML description in a WebView, and an optional linked
 * post card. The item either arrives as a JSON string in the arguments or is fetched by id from
 * the news API. onCreate decides which case applies. onViewCreated then starts the fetch and, when
 * data was passed in, draws it at once. The fetched JSON replaces item and redraws the same views,
 * so item, needGetData and the AQuery bound in onCreateView are shared across the lifecycle. A
 * share action in the options menu builds a text message from item.
 */
package com.welnedor.abic.base;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.welnedor.abic.R;
import com.welnedor.abic.reader.ReaderPagerActivity;
import com.welnedor.abic.util.HttpHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.util.Task;

public class NewsContentFragment extends Fragment {
	static final String TAG = NewsContentFragment.class.getSimpleName();
	private AQuery aq;		
	private JSONObject item;
	/**
	 * The id of the item is appended to this base when a link is shared, so an id of 42 ends the
	 * shared link in "id/42".
	 */
	static Uri APP_URI = Uri.parse("android-app://com.welnedor.abic/http/www.kidtrip.example/news/view/id");
    static Uri WEB_URL = Uri.parse("https://www.kidtrip.example/news/view/id/");
	/**
	 * Comes from the "news_id" argument, or from the "id" field of the passed JSON, and is empty
	 * if that JSON could not be parsed.
	 */
	private String news_id;
	/**
	 * Only true when the arguments carried "news_id"; onViewCreated reads it to decide whether to
	 * draw before the fetch returns.
	 */
	private boolean needGetData;
	/**
	 * Callers pass either "news_id" or a JSON string under "data"; onCreate reads the bundle
	 * without a null check, so it must not be null.
	 */
	public static NewsContentFragment newInstance(Bundle b) {
        NewsContentFragment f = new NewsContentFragment();        
        f.setArguments(b);        
        return f;
    }
	
	/**
	 * Serves both as the title of the menu item and as the key that onOptionsItemSelected matches
	 * to recognise that item.
	 */
	private static String SHARE = "分享最新消息";
	
	/**
	 * Only reads the arguments; the UI is drawn later, once the views exist.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	Log.d(TAG, "onCreate");
    	Bundle b = getArguments();
    	if(b.containsKey("news_id")){
    		news_id = b.getString("news_id");
    		needGetData = true;
    	}else{		
			// Malformed JSON falls back to an empty object, so later optString calls return ""
			// rather than throwing.
			try{
				item = new JSONObject(b.getString("data"));
			}catch(JSONException e){
				item = new JSONObject();
			}
			news_id = item.optString("id");
			needGetData = false;
    	}
    	// Without this call, Android would not invoke onCreateOptionsMenu and the share item would
    	// not appear.
    	setHasOptionsMenu(true);
    }
 
    @Override
    public void onStart() {
          super.onStart();
    }      
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.news_content_fragment, container, false);
    	aq = new AQuery(v);
    	// The title, the brief and the post card stay hidden until setContentUI fills them, which
    	// avoids showing empty placeholders while the fetch runs.
    	aq.id(R.id.text_brief).invisible();
    	aq.id(R.id.text_title_news).invisible();
    	aq.id(R.id.layout_post).gone();
    	return v;	
    }
    
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
    	// The fetch runs on both paths; when data was passed in, that data is drawn first and then
    	// replaced when the API reply arrives.
    	getNewsData();    	
    	if(!needGetData) setContentUI();
    }
     
    @Override
    public void onResume() {      
    	 super.onResume();
    }
    
    /**
     * Needs item to be non-null and aq to be bound; it is called from onViewCreated and from the
     * fetch callback on the UI thread.
     */
    private void setContentUI(){
    	
    	aq.id(R.id.text_brief).text(item.optString("brief")).visible();
    	aq.id(R.id.text_title_news).text(item.optString("title")).visible();
    	aq.id(R.id.layout_post).gone();
    	aq.id(R.id.layout_post_divider).gone();
    	
		WebView webview = aq.id(R.id.wv).getWebView();
		WebSettings webSettings = webview.getSettings();
        webSettings.setJavaScriptEnabled(true);
    	webSettings.setPluginState(WebSettings.PluginState.ON);
    	webSettings.setAllowFileAccess(true);
    	webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    
    	
    	// The base URL lets relative links and images in the description HTML resolve against the
    	// site, and every link the user then taps is handled by handleUri below.
    	webview.loadDataWithBaseURL("https://www.kidtrip.example",item.optString("description"), "text/html", "UTF-8", null);
    	webview.setWebViewClient(new WebViewClient(){

    		  @Override
    	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
    	            return handleUri(Uri.parse(url));
    	        }

    	        @Override
    	        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    	            return handleUri(request.getUrl());
    	        }

    	        // Every navigation, including same-site links, goes to an external ACTION_VIEW
    	        // activity; a link no installed app opens does nothing. Returning true keeps the
    	        // WebView on the loaded description.
    	        private boolean handleUri(final Uri uri) {
    	            Log.i(TAG, "Uri =" + uri);
    	            final String host = uri.getHost();
    	            final String scheme = uri.getScheme();
    	            			
    	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	            try {
    	                startActivity(intent);
    	            } catch (ActivityNotFoundException e) {
    	            }
    	            // Links are always opened outside the WebView.
    	            return true;
    	        }
    	        @Override
    	    	public void onPageFinished(WebView view, String url) {
    	    		super.onPageFinished(view, url);
    	  			aq.id(R.id.progressBar).gone();    		  			
    	  			aq.id(R.id.wv).visible();  		
    	  			
    	  			aq.id(R.id.text_attention).visible();
    	    	}
        	  @Override
          	public void onPageStarted(WebView view, String url, Bitmap favicon) {
          		super.onPageStarted(view, url, favicon);		
          		aq.id(R.id.progressBar).visible();    		  		
          	}
    	});
    		
		// The post card is shown only when the item includes a "Posts" object; otherwise it stays
		// gone, as set just above.
		if(item.has("Posts")){
			final JSONObject o = item.optJSONObject("Posts");
			setPostUI(o);
		} 
    }
    
    /**
     * The parameter shadows the field item, so everything here reads the nested post, not the news
     * item.
     */
    private void setPostUI(final JSONObject item){
    	Log.d(TAG,"setPostUI:"+item.toString());
    	
    	aq.id(R.id.text_title).text(item.optString("title").trim());
    	
    	if(item.has("Area")){    		
    		aq.id(R.id.text_area_name).text(item.optJSONObject("Area").optString("name").trim()).visible();    		
    	}else{    	
    		aq.id(R.id.text_area_name).gone();
    	}
    	
    	int likes=0;
    	
    	// The current and old like counts are added, and a blank or literal "null" value counts as
    	// zero: "12" and "3" give 15, while "12" and "null" give 12. Text that is not numeric
    	// throws NumberFormatException.
    	if(!(item.optString("fb_likes").equals("null")) && item.optString("fb_likes").trim().length() > 0 ){
    		likes = Integer.valueOf(item.optString("fb_likes").trim());			    		
    	}
    	
    	if(!(item.optString("fb_likes_old").equals("null"))  && item.optString("fb_likes_old").trim().length() > 0 ){    		
    		 likes += Integer.valueOf(item.optString("fb_likes_old").trim());
    	}   		    		
    	
		aq.id(R.id.text_likes).text(String.valueOf(likes));
    	aq.id(R.id.text_comments).text(item.optString("comments_count").trim());
    	item.optString("imgUrl").trim();
	    String imgUrl = item.optString("imgUrl").trim();
		// A relative path such as "photoDB/a.jpg" gets the image host put in front; values that
		// already contain "http" are used as they are.
		if (!imgUrl.contains("http") && imgUrl.contains("photoDB/")) {
			imgUrl = "https://www-image-cdn.kidtrip.example/" + imgUrl;
	    }
		Glide.with(getActivity()).load(imgUrl).centerCrop().placeholder(R.drawable.bg_image_default).crossFade().into(aq.id(R.id.img_title).getImageView());   		    	
    	
		aq.id(R.id.text_distance).invisible();
		aq.id(R.id.img_distance).invisible();
		aq.id(R.id.rating_score).invisible();

		aq.id(R.id.layout_post_divider).visible();
		// Tapping the card opens the post in ReaderPagerActivity, passing only its id and title
		// and asking that screen to fetch the rest.
		aq.id(R.id.layout_post).visible().clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				JSONObject o;
				try {						
					o = new JSONObject().put("id", item.optString("id")).put("title", item.optString("title"));
					startActivity(
							new Intent()
							.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
							.setClass(getActivity(), ReaderPagerActivity.class)
							.putExtra("needFetchData", true)
							.putExtra("data",o.toString()));

				} catch (JSONException e) {
					e.printStackTrace();
				}													
			}    					
		});
    }
    
    
    /**
     * Adds the share entry by title alone, with no id, which is why the handler matches on the
     * title.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){      
    	menu.add(SHARE)
    	.setIcon(R.drawable.btn_share)
        	.setTitle(SHARE)
        	.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM 
        					| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    	super.onCreateOptionsMenu(menu, inflater);    
    }    

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	// Before the item has arrived on the news_id path there is nothing to share.
    	if (item.getTitle() == SHARE && this.item != null){
    		// The Runnable is run directly on the calling thread, so the chooser opens
    		// synchronously.
    		new Runnable() {    					
				@Override
				public void run() {
			    	Intent shareIntent = new Intent(Intent.ACTION_SEND);			
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, NewsContentFragment.this.item.optString("name"));
					// The message is made of the name and title, then the web link built from
					// WEB_URL plus the id, then a fixed brand line.
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
										NewsContentFragment.this.item.optString("name")+"  "
												+ NewsContentFragment.this.item.optString("title") + "\n"
												+ NewsContentFragment.WEB_URL
												+NewsContentFragment.this.item.optString("id")+ "\n\n"
												+ "KidTrip 親子遊\n"+ "https://www.kidtrip.example");   	
					NewsContentFragment.this.startActivity(Intent.createChooser(shareIntent, "分享此消息"));				
				}
			}.run();    		
    	}
    	
    	// The superclass result is returned even after sharing, so the item is not reported as
    	// consumed.
    	return super.onOptionsItemSelected(item);       
    } 
     
    /**
     * The progress bar is shown first, and it stays visible if the request or the parsing fails,
     * because only onPageFinished hides it.
     */
    private void getNewsData(){
    	aq.id(R.id.progressBar).visible();

    	Task.async(new Runnable() {   			
			@Override
			public void run() {
		    	 try{
		    		 String api= "https://api.kidtrip.example"+"/api/newsView/id/"+news_id;			    
			    	 Log.d(TAG,"getEventData api:"+api);
			    	 // The response text must be a JSON object; an IOException or JSONException is
			    	 // only printed, and item is left unchanged.
			    	 final JSONObject doc = new JSONObject(HttpHelper.get(api));		    	
			    	 
						// Once the fragment is detached there is no activity to post to, so the
						// result is dropped.
						if(NewsContentFragment.this.getActivity()!=null){
							
								getActivity().runOnUiThread(new Runnable() {
	
										@Override
										public void run() {									
											
											// A reply that arrives while the fragment is not
											// visible is dropped, and item keeps its earlier
											// value.
											if(!isVisible())return;
											item = doc;
											setContentUI();
										}
								});
						}
		    	
				}catch(OutOfMemoryError e){
					
				}catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		});
    }

    /**
     * Accepts only strings of digits longer than two characters: "123" gives true, while "12" and
     * "12a" give false.
     */
    private boolean isDigit(String s){
    	if(s.matches("[0-9]+") && s.length() > 2) {
  			Log.d(TAG,"is digit id:"+s);	
  			return true;
  		}else{
  			Log.d(TAG,"not digit id");
	        return false;
  		}		
    }
    
    @Override
    public void onStop() {
          super.onStop();     
    }
}
