/*
 * Shows one place's details in a tabbed pager built from the JSON passed in the "data" extra, and
 * also offers share, favourite, visit, rating and feedback actions from the options menu. onCreate
 * parses the extras and always starts fetchDetailInformation; when needFetchData is set, the pager
 * is built only after that fetch returns, otherwise it is built at once and the fetch just
 * refreshes item and is_like. needFetchData hides the menu items and blocks their actions until
 * the fetch finishes. Favourite, visit, score and comment requests run through Task.async, read
 * the place "id" from the shared item, and post their outcome back with runOnUiThread, where
 * is_like and the menu are updated.
 */
package com.welnedor.abic.reader;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.PagerSlidingTabStrip;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;
import com.welnedor.abic.util.ErrorCode;
import com.welnedor.abic.util.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.welnedor.util.Task;

/**
 * Implements the three listener interfaces so that taps on the info fragment's rating and
 * selections in the score and visit dialogs are delivered to this activity.
 */
public class ReaderPagerActivity extends DrawerNavigationBaseActivity
        implements ReaderInfoFragment.OnRatingClickListener, ScoreDialogFragment.OnScoreSelectListener, CheckPlaceDialogFragment.OnCheckPlaceSelectListener {
    private static final String TAG = ReaderPagerActivity.class.getSimpleName();
    private static final String SHARE = "Share";
    private ProgressBar pb_reader;
    private ReaderPagerAdapter adapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    /**
     * Place JSON whose "id" goes into every request URL; onPostExecute replaces it with the server
     * copy when the fetch succeeds.
     */
    private JSONObject item;
    /**
     * Passed to the adapter, where true drops the fourth tab.
     */
    private boolean nearby;
    /**
     * True while the pager still waits for the first fetch; onPrepareOptionsMenu hides items and
     * onOptionsItemSelected ignores everything but home while it is set.
     */
    private boolean needFetchData;
    private abic abic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_tab_pager);
        mTitle="景點介紹 ";

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // With the drawer indicator off and home-as-up enabled, the home button acts as an up
        // arrow, which onOptionsItemSelected answers by finishing.
        mDrawerToggle.setDrawerIndicatorEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        // The drawer listener lets mDrawerToggle track the drawer state that onPrepareOptionsMenu
        // reads through isDrawerOpen.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        abic = (abic) this.getApplication();


        pb_reader = (ProgressBar) findViewById(R.id.pb_reader);
        Bundle bundle = getIntent().getExtras();
        try {
            // Unparseable data falls back to an empty object, so later optString reads return
            // empty strings instead of throwing.
            item = new JSONObject(bundle.getString("data"));

        } catch (JSONException e) {
            Log.e(TAG,e.getLocalizedMessage());
            item = new JSONObject();
        }
        needFetchData = bundle.getBoolean("needFetchData",false);
        nearby = bundle.getBoolean("nearby", false);
        // Initial favourite state from the caller; the item's own "is_like" and the fetched copy
        // may change it later.
        is_like = bundle.getBoolean("fav",false);

        if (needFetchData){
            // The pager is not built here; onPostExecute finds adapter null and builds it from the
            // fetched or unchanged item.
            new  fetchDetailInformation().execute();

        }else{
            initReaderData(bundle);
            needFetchData = false;

            Log.d(TAG,"is_like:"+item.optString("is_like"));
            // This check can only turn is_like on; an "is_like" other than "yes" leaves the
            // extra's value in place.
            if (item.optString("is_like").equals("yes"))
                is_like = true;

            // The fetch still runs to refresh the favourite state; because adapter already exists,
            // onPostExecute does not rebuild the pager.
            new  fetchDetailInformation().execute();

            supportInvalidateOptionsMenu();
        }

        getOverflowMenu();
    }

    /**
     * Hides the progress bar and builds the adapter, tabs and pager; each tab's fragment receives
     * the given bundle, and both callers guard it so it runs once.
     */
    private void initReaderData(Bundle bundle){
        pb_reader.setVisibility(View.INVISIBLE);
        adapter = new ReaderPagerAdapter(getSupportFragmentManager(), bundle, item, nearby);

        pager = (ViewPager) findViewById(R.id.pager);
        // Keeps one page on each side of the current tab alive.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(adapter);

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);

        final float scale = this.getResources().getDisplayMetrics().scaledDensity;
        tabs.setTypeface(null, Typeface.NORMAL);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }
        });



    }



    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Instance state is deliberately not saved.
    }

    /**
     * Visibility rule: with the drawer open every item is shown; with it closed items show only
     * when needFetchData is false. For example, drawer closed and fetch pending hides all items. A
     * null drawer layout leaves the menu untouched.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG,"onPrepareOptionsMenu");
        Log.d(TAG,"onPrepareOptionsMenu is_like"+is_like);
        if (menu!=null) {

            if (mDrawerLayout!=null) {
                boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);

                Log.d(TAG, "menu.size() " + menu.size());
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(drawerOpen);

                    if (!drawerOpen) {
                        if (needFetchData)
                            menu.getItem(i).setVisible(false);
                        else
                            menu.getItem(i).setVisible(true);
                    }
                }



            }
        }else{
            Log.d(TAG,"menu = null");
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items added by ReaderMenu.addMainMenu are dispatched by title in onOptionsItemSelected.
        ReaderMenu.addMainMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            finish();
            return true;
        }

        // Consumes the tap without acting while the first fetch is pending.
        if (needFetchData)
            return true;

        // Each branch below compares this title with one fixed menu title.
        CharSequence menuName = item.getTitle();

        if (menuName == "分享景點"){
            // The Runnable is run directly on the UI thread, so the share chooser opens at once.
            new Runnable() {
                @Override
                public void run() {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, ReaderPagerActivity.this.item.optString("title"));
                    // The shared text holds the place title and a web link ending in the place id.
                    sendIntent.putExtra(Intent.EXTRA_TEXT, ReaderPagerActivity.this.item.optString("title") + "\n" +
                            "https://www.placeguide.example/place/view/id/" + ReaderPagerActivity.this.item.optString("id") + "\n" +
                            "PlaceGuide親子遊");
                    startActivity(Intent.createChooser(sendIntent,"分享此景點"));
                }
            }.run();
        }

        if (menuName=="收藏"){
            favItem();
        }

        if (menuName=="取消收藏"){
            unfavItem();
        }

        if (menuName=="到此一遊"){
            showCheckPlaceDialog();
        }

        if (menuName=="景點評分"){
            showScoreDialog();
        }

        if (menuName == "意見反映"){
            final String placeTitle = this.item.optString("title");
            // The subject and body are passed through Uri.encode so the non-ASCII text survives in
            // the mailto URI; the body names the place.
            startActivity(new Intent(Intent.ACTION_SENDTO,
                    Uri.parse("mailto:feedback@placeguide.example?subject=" + Uri.encode("PlaceGuide Android app 意見反映") + "&body=" + Uri.encode("\n景點："+placeTitle+"\n"))));
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the activity at once, even with the drawer open.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            finish();
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Updates the UI ahead of the request and then reconciles it: "Success" and DB_Duplicate_Data
     * both count as favourited, User_Not_Found logs out, opens login and reverts, and any other
     * reply, including the empty one after an IOException, reverts with a failure toast.
     */
    private void favItem(){
        // Without a logged-in user only the login screen opens; no state changes and no request is
        // sent.
        if (((abic)getApplication()).getMe()==null){
            startActivity(new Intent().setClass(this, LoginActivity.class));
            return;
        }

        is_like = true;
        supportInvalidateOptionsMenu();

        Task.async(new Runnable() {
            @Override
            public void run() {

                String token = abic.getMe().optString("abic_token");
                final String id = ReaderPagerActivity.this.item.optString("id");
                String reply;
                try{
                    reply = HttpHelper.post("https://api.placeguide.example/api/addFavorite/token/" + token + "/id/" + id);
                }
                catch (IOException e){
                    e.printStackTrace();
                    // Nothing reached the server: the empty reply takes the failure branch below.
                    reply = "";
                }
                final String result = reply;

                Log.d(TAG,"result = " +result);
                ReaderPagerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the activity is finishing, the reply changes neither is_like nor
                        // the menu.
                        if (!isFinishing()) {
                            if (result.equals("Success"))
                            {
                                Toast.makeText(ReaderPagerActivity.this.getApplicationContext(),"收藏成功",Toast.LENGTH_SHORT).show();
                            }else if (result.equals(ErrorCode.User_Not_Found)){
                                startLogout();
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.setClass(ReaderPagerActivity.this, LoginActivity.class);
                                ReaderPagerActivity.this.startActivity(intent);
                                is_like =false;

                            }else if (result.equals(ErrorCode.DB_Duplicate_Data)){
                                Toast.makeText(ReaderPagerActivity.this.getApplicationContext(),"收藏成功",Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(ReaderPagerActivity.this.getApplicationContext(),"收藏失敗",Toast.LENGTH_SHORT).show();
                                is_like =false;
                            }

                            // Refreshes the menu after every branch so its items match the final
                            // is_like.
                            supportInvalidateOptionsMenu();

                        }

                    }
                });
            }
        });
    }

    /**
     * Needs a logged-in user as favItem does; only "Success" keeps the removal, and this reply
     * handling has no separate User_Not_Found branch.
     */
    private void unfavItem(){
        if (((abic)getApplication()).getMe()==null){
            startActivity(new Intent().setClass(this, LoginActivity.class));
            return;
        }

        // This update is also made ahead of the request; a non-"Success" result or a failed
        // request restores true.
        is_like =false;
        supportInvalidateOptionsMenu();


        Task.async(new Runnable() {
            @Override
            public void run() {

                String token = abic.getMe().optString("abic_token");
                final String id = ReaderPagerActivity.this.item.optString("id");
                String reply;
                try{
                    reply = HttpHelper.post("https://api.placeguide.example/api/removeFavorite/token/" + token + "/id/" + id);
                }
                catch (IOException e){
                    e.printStackTrace();
                    // Nothing reached the server: the empty reply takes the failure branch below.
                    reply = "";
                }
                final String result = reply;

                Log.d(TAG,"result = " +result);
                ReaderPagerActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            if (result.equals("Success"))
                            {
                                Toast.makeText(ReaderPagerActivity.this.getApplicationContext(),"取消收藏成功",Toast.LENGTH_SHORT).show();
                            }else{
                                Toast.makeText(ReaderPagerActivity.this.getApplicationContext(),"取消失敗",Toast.LENGTH_SHORT).show();
                                is_like =true;
                                supportInvalidateOptionsMenu();
                            }

                        }

                    }
                });
            }
        });
    }


    /**
     * Loads the place's full record by its id; the API token from the application is appended
     * directly after the id in the URL.
     */
    private class fetchDetailInformation extends AsyncTask<String, Void, JSONObject>
    {
        @Override
        protected JSONObject doInBackground(String... strings) {
            // On any failure null is returned, and onPostExecute then keeps item as it was.
            JSONObject json = null;
            try {
                String apiToken = ReaderPagerActivity.this.abic.getApiToken();
                String response = HttpHelper.get("https://api.placeguide.example/api/place/id/" +
                        ReaderPagerActivity.this.item.optString("id") +apiToken);
                json = new JSONObject(response);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return json;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (json != null)
                item = json;
            // Bundles the fetched item, or the original one if the fetch failed, in the same
            // "data" form the fragments read.
            Bundle bundle = new Bundle();
            bundle.putString("data", item.toString());

            // An adapter built earlier keeps the bundle it was given when it was created.
            if (adapter==null)
                initReaderData(bundle);

            // Clearing the flag lets onPrepareOptionsMenu show the items after the invalidate
            // below.
            needFetchData = false;

            Log.d(TAG,"onPostExecute is_like:"+item.optString("is_like"));
            // The server value decides the favourite state, overriding the intent extras. A failed
            // fetch leaves the state as it was.
            if (json != null)
                is_like = item.optString("is_like").equals("yes");

            supportInvalidateOptionsMenu();
        }
    }



    // Forces the overflow menu to show even on devices with a hardware menu key.
    private void getOverflowMenu() {

        // An exception from the reflective access, such as a missing field, is only logged and
        // leaves the menu key setting as it was.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }

        } catch (Exception e) {
            Log.d(TAG,e.getLocalizedMessage());
        }
    }

    /**
     * Requires login first; the chosen date comes back through onCheckPlaceClick, the callback of
     * the listener interface this class implements.
     */
    private void showCheckPlaceDialog(){
        if (((abic)getApplication()).getMe()==null){
            startActivity(new Intent().setClass(this, LoginActivity.class));
            return;
        }
        FragmentManager fm = getSupportFragmentManager();
        CheckPlaceDialogFragment checkPlaceDialog = new CheckPlaceDialogFragment();
        checkPlaceDialog = checkPlaceDialog.newInstance(new Bundle());
        checkPlaceDialog.show(fm,"CheckPlaceDialog");
    }



    @Override
    public void onRatingClick() {
        // Reuses the menu's login-checked score dialog.
        showScoreDialog();
    }

    private void showScoreDialog(){
        if (((abic)getApplication()).getMe()==null){
            startActivity(new Intent().setClass(this, LoginActivity.class));
            return;
        }

        FragmentManager fm = getSupportFragmentManager();
        ScoreDialogFragment scoreDialog = new ScoreDialogFragment();
        scoreDialog = scoreDialog.newInstance(new Bundle());
        scoreDialog.show(fm,"ScoreDialog");
    }

    @Override
    public void onCheckPlaceClick(final String stamp) {
        Task.async(new Runnable() {
            @Override
            public void run() {

                try{
                    String token = abic.getMe().optString("abic_token");
                    final String id = ReaderPagerActivity.this.item.optString("id");
                    String queryUrl = "https://api.placeguide.example/api/addPlaceBeen/token/" + token+ "/id/" + id+"/date/"+stamp;
                    Log.d(TAG,"onCheckPlaceClick id "+id+" date "+stamp);
                    final String result = HttpHelper.post(queryUrl);

                    Log.d(TAG,"result = " +result);
                    ReaderPagerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                if (result.equals("Success"))
                                    Toast.makeText(ReaderPagerActivity.this.getApplicationContext(),"您在 "+stamp+" 去過此景點記錄完成",Toast.LENGTH_SHORT).show();
                                else if (result.equals(ErrorCode.DB_Duplicate_Data))
                                    Toast.makeText(ReaderPagerActivity.this.getApplicationContext(),"您之前已去過此景點囉～",Toast.LENGTH_SHORT).show();
                                else
                                {
                                    Log.d(TAG,"onCheckPlaceClick error:"+result);
                                    Toast.makeText(ReaderPagerActivity.this.getApplicationContext(),"發生錯誤，請重新輸入喔～",Toast.LENGTH_SHORT).show();
                                }

                            }

                        }
                    });
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onScoreClick(float rating, String comment) {
        Log.d(TAG,"onScoreClick "+ rating);
        if (rating>0){
            postScore(rating);
            if (comment.length()>0)
                postComment(comment);

        }

    }

    /**
     * The comment is URL-encoded as UTF-8 before it goes into the path; the reply is only logged.
     */
    private void postComment(final String comment){
        Task.async(new Runnable() {
            @Override
            public void run() {

                try{
                    String token = abic.getMe().optString("abic_token");
                    final String id = ReaderPagerActivity.this.item.optString("id");
                    String encodedComment = URLEncoder.encode(comment, "UTF-8");
                    final String result = HttpHelper.post("https://api.placeguide.example/api/addComment/token/" + token + "/id/" + id+"/comment/"+encodedComment);

                    Log.d(TAG,"result = " +result);
                    ReaderPagerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isFinishing();
                        }
                    });
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The float is turned into text by string concatenation, so 3.5 goes out as "3.5" and 4 as
     * "4.0".
     */
    private void postScore(float rating){
        Task.async(new Runnable() {
            @Override
            public void run() {

                try{
                    String token = abic.getMe().optString("abic_token");
                    final String id = ReaderPagerActivity.this.item.optString("id");
                    final String result = HttpHelper.post("https://api.placeguide.example/api/addScore/token/" + token+ "/id/" + id+"/score/"+rating);

                    Log.d(TAG,"result = " +result);
                    ReaderPagerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) {
                                if (result.equals("Success"))
                                    Toast.makeText(ReaderPagerActivity.this.getApplicationContext(),"感謝您的評分",Toast.LENGTH_SHORT).show();
                                else
                                    Toast.makeText(ReaderPagerActivity.this.getApplicationContext(),"發生錯誤，請重新評分喔～",Toast.LENGTH_SHORT).show();

                            }

                        }
                    });
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        if (abic!=null)
            abic.getApiToken();

        super.onResume();
    }
}
