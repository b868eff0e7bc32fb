/*
 * Shows the service and privacy terms from a bundled HTML asset in a WebView, inside the drawer
 * base but with the drawer toggle, the toolbar panel and the progress bar turned off. Both the
 * action bar's home button and the back key simply close the screen.
 */
package com.welnedor.abic.account;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;

public class PrivacyActivity extends DrawerNavigationBaseActivity {
	private ActionBar actionBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_fragment);
		// With the drawer indicator off, the home button no longer opens the drawer, and
		// onOptionsItemSelected treats it as close.
		mDrawerToggle.setDrawerIndicatorEnabled(false);

		actionBar = getSupportActionBar();	
		actionBar.setTitle("服務與隱私權條款");
		mDrawerToggle.setDrawerIndicatorEnabled(false);
		
		findViewById(R.id.toolbar_panel).setVisibility(View.GONE);
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar1);
		pb.setVisibility(View.GONE);
		

        WebView wv = (WebView) findViewById(R.id.wv);
        // Text in the asset is decoded as UTF-8 when the page declares no charset of its own.
        wv.getSettings().setDefaultTextEncodingName("utf-8");  
        
        wv.loadUrl("file:///android_asset/privacy.html");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}   
	
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        switch(keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	finish();
            return true;
        }
        return super.onKeyDown(keyCode,event);
    }	
    
    
}
