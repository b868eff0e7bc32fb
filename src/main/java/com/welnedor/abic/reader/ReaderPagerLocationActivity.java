/*
 * Shows one place record in a tabbed pager and lets the user share it, favorite or unfavorite it,
 * record a visit, score and comment on it, and email feedback, all from the options menu. onCreate
 * parses the "data" extra into item and starts fetchDetailInformation in both branches. When
 * needFetchData is false the pager is built at once from the passed data. Otherwise it is built
 * when the fetch returns. The favorite, visit, score and comment requests post on a background
 * task and then return to the UI thread, where each one returns early once the activity is
 * finishing. item and the inherited is_like flag are shared by the menu, the fetch and these
 * requests, and supportInvalidateOptionsMenu makes onPrepareOptionsMenu run again after they
 * change.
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
import java.net.URLEncoder;

import org.welnedor.util.Task;

public class ReaderPagerLocationActivity extends DrawerNavigationBaseActivity
        implements ReaderInfoFragment.OnRatingClickListener, ScoreDialogFragment.OnScoreSelectListener, CheckPlaceDialogFragment.OnCheckPlaceSelectListener {
    private static final String TAG = ReaderPagerLocationActivity.class.getSimpleName();
    private static final String SHARE = "Share";

    /**
     * Application object cast in onCreate. It supplies the token suffix for the detail fetch and
     * the logged-in user whose "abic_token" goes into every post URL.
     */
    private abic abic;
    /**
     * The place being shown. Its "id" goes into every request URL, and its "title" fills the share
     * text and the feedback mail. onPostExecute replaces it with the fetched record.
     */
    private JSONObject item;
    /**
     * While true, onPrepareOptionsMenu hides every item when the drawer is closed, and
     * onOptionsItemSelected ignores everything except home. onCreate or onPostExecute clears it.
     */
    private boolean needFetchData;
    private boolean nearby;

    /**
     * Stays null until initReaderData runs, and onPostExecute relies on that to build the pager
     * only once.
     */
    private ReaderPagerAdapter adapter;
    private ViewPager pager;
    private PagerSlidingTabStrip tabs;
    private ProgressBar pb_reader;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader_tab_pager);

        mTitle = "景點介紹 ";
        //Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        getSupportActionBar().setTitle(mTitle);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mDrawerToggle.setDrawerIndicatorEnabled(false);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        mDrawerLayout.addDrawerListener(mDrawerToggle);

        abic = (abic) getApplication();

        pb_reader = (ProgressBar) findViewById(R.id.pb_reader);

        Bundle extras = getIntent().getExtras();

        // If "data" fails to parse, item becomes an empty object, so later optString calls on "id"
        // and "title" return empty strings.
        try {
            item = new JSONObject(extras.getString("data"));
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
            item = new JSONObject();
        }
        // When true, the pager and the menu wait for the fetch. When false, they use the passed
        // data at once, and the fetch still runs to refresh item and is_like.
        needFetchData = extras.getBoolean("needFetchData", false);
        nearby = extras.getBoolean("nearby", false);
        nearby = true;
        // The "fav" extra seeds is_like, and the record's own "is_like" value or the fetch result
        // may override it afterwards.
        is_like = extras.getBoolean("fav", false);
        if (needFetchData) {
            new fetchDetailInformation().execute();
        } else {
            // init
            initReaderData(extras);
            needFetchData = false;
            Log.d(TAG, "is_like:" + item.optString("is_like"));
            // Only the exact string "yes" sets the flag. Any other value, or a missing key, keeps
            // whatever the "fav" extra gave.
            if (item.optString("is_like").equals("yes")) {
                is_like = true;
            }
            supportInvalidateOptionsMenu();
            new fetchDetailInformation().execute();
        }
    }

    /**
     * Hides the progress bar and builds the pager and tab strip from extras and item.
     * onPostExecute calls it only while adapter is still null.
     */
    private void initReaderData(Bundle extras) {
        pb_reader.setVisibility(View.INVISIBLE);

        adapter = new ReaderPagerAdapter(getSupportFragmentManager(), extras, item, nearby);

        pager = (ViewPager) findViewById(R.id.pager);
        // Keeps up to three pages on each side of the current page alive, so swiping between tabs
        // does not tear down their fragments.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setViewPager(pager);

        final float scale = this.getResources().getDisplayMetrics().scaledDensity;
        tabs.setTypeface(null, Typeface.NORMAL);

        tabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    /**
     * With the drawer open, every item is shown. With it closed, items are shown only after
     * needFetchData is false. If mDrawerLayout is null, the items keep their current visibility.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Log.d(TAG, "onPrepareOptionsMenu");
        Log.d(TAG, "onPrepareOptionsMenu is_like" + is_like);
        if (menu != null) {
            if (mDrawerLayout != null) {
                boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);
                Log.d(TAG, "menu.size() " + menu.size());
                for (int i = 0; i < menu.size(); i++) {
                    MenuItem menuItem = menu.getItem(i);
                    menuItem.setVisible(drawerOpen);
                    if (!drawerOpen) {
                        if (needFetchData)
                            menu.getItem(i).setVisible(false);
                        else
                            menu.getItem(i).setVisible(true);
                    }
                }
            }
        } else {
            Log.d(TAG, "menu = null");
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // ReaderMenu.addMainMenu adds the items whose titles onOptionsItemSelected matches below.
        ReaderMenu.addMainMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();
        // Home finishes the activity at any time. Every other item is swallowed and reported as
        // handled while needFetchData is set.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (needFetchData) {
            return true;
        }

        // Titles are compared by reference against the literals used when the menu was built
        CharSequence title = item.getTitle();

        if (title == "分享景點") {
            // The Runnable is run at once on the current UI thread. It opens a chooser with the
            // place title as the subject and, as the text, the title, a place link ending in
            // item's "id" and a fixed closing line.
            new Runnable() {

                @Override
                public void run() {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, ReaderPagerLocationActivity.this.item.optString("title"));
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, ReaderPagerLocationActivity.this.item.optString("title") + "\n" +
                            "https://www.tripkids.example/place/view/id/" + ReaderPagerLocationActivity.this.item.optString("id") + "\n" +
                            "tripkids親子遊");
                    startActivity(Intent.createChooser(sharingIntent, "分享此景點"));
                }
            }.run();

        }
        // The title checks run in sequence without else, but the literals differ, so at most one
        // branch runs for a given title.
        if (title == "收藏") {
            favItem();
        }

        if (title == "取消收藏") {
            unfavItem();
        }

        if (title == "到此一遊") {
            showCheckPlaceDialog();
        }

        if (title == "景點評分") {
            showScoreDialog();
        }

        if (title == "意見反映") {
            String placeName = ReaderPagerLocationActivity.this.item.optString("title");
            // Opens a mail compose screen whose subject and body, which holds the place title, go
            // through Uri.encode, so spaces and non-ASCII text survive inside the mailto query.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@tripkids.example?subject=" + Uri.encode("tripkids Android app 意見反映") + "&body=" + Uri.encode("\n景點：" + placeName + "\n")));
            startActivity(emailIntent);
        }

        // Each handled title still falls through to the base class handler.
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Back is consumed here and finishes the activity. Every other key goes to the base class.
     */
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, ev);
    }

    /**
     * Loads the full place record. Any IO or parse failure yields null, and onPostExecute then
     * keeps the place and its like state as they were.
     */
    private class fetchDetailInformation extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject data = null;
            try {
                // The URL is the place path with item's "id", followed by whatever string
                // abic.getApiToken() returns. item is read here on the worker thread.
                String json = HttpHelper.get("https://api.tripkids.example/api/place" + "/id/" + item.optString("id") + abic.getApiToken());
                data = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            // item is replaced wholesale by a fetched record; after a failed fetch it stays.
            if (result != null) {
                item = result;
            }
            // The pager gets a new Bundle holding only "data", so other extras from the starting
            // intent do not reach the adapter on this path.
            Bundle arg = new Bundle();
            arg.putString("data", item.toString());

            // A non-null adapter means onCreate already built the pager, so a refresh updates only
            // item, the flag and the menu without rebuilding the pages.
            if (adapter == null) {
                initReaderData(arg);
            }

            // Clearing this makes the menu items visible and active again once
            // supportInvalidateOptionsMenu below runs.
            needFetchData = false;
            Log.d(TAG, "is_like:" + item.optString("is_like"));
            // After a failed fetch item is still the passed place, and only its "yes" changes the
            // state.
            if (item.optString("is_like").equals("yes")) {
                is_like = true;
            } else if (result != null) {
                is_like = false;
            }
            supportInvalidateOptionsMenu();

        }

    }

    /**
     * Without a logged-in user this opens login and sends nothing. Otherwise the star is set
     * before the request and reverted on the failure replies handled below, or when the request
     * fails.
     */
    private void favItem() {
        if (((abic) getApplication()).getMe() == null) {
            Intent intent = new Intent().setClass(this, LoginActivity.class);
            startActivity(intent);
        } else {
            is_like = true;
            supportInvalidateOptionsMenu();

            Task.async(new Runnable() {
                public void run() {

                    // The token and id are read on the worker thread when the request is sent, not
                    // when the menu item was tapped.
                    String token = abic.getMe().optString("abic_token");
                    String id = item.optString("id");
                    String reply;
                    try {
                        reply = HttpHelper.post("https://api.tripkids.example/api" + "/addFavorite" + "/token/" + token + "/id/" + id);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Nothing reached the server: the empty reply takes the failure branch below.
                        reply = "";
                    }
                    final String result = reply;
                    Log.d(TAG, "result = " + result);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // A finishing activity gets no toast and no login screen, and is_like
                            // is left as set before the request.
                            if (isFinishing()) {
                                return;
                            }

                            if (result.equals("Success")) {
                                Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_SHORT).show();
                            } else if (result.equals(ErrorCode.User_Not_Found)) {
                                startLogout();
                                Intent intent = new Intent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.setClass(ReaderPagerLocationActivity.this, LoginActivity.class);
                                startActivity(intent);
                                is_like = false;
                            } else if (result.equals(ErrorCode.DB_Duplicate_Data)) {
                                Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "收藏失敗", Toast.LENGTH_SHORT).show();
                                is_like = false;
                            }
                            // Runs in every branch, so a reverted is_like is reflected in the
                            // menu.
                            supportInvalidateOptionsMenu();
                        }
                    });

                }
            });
        }

    }

    /**
     * The reverse of favItem. The menu was refreshed before the request, so it is refreshed again
     * only when the removal or its request fails and is_like goes back to true.
     */
    private void unfavItem() {

        if (((abic) getApplication()).getMe() == null) {
            Intent intent = new Intent().setClass(this, LoginActivity.class);
            startActivity(intent);
        } else {
            is_like = false;
            supportInvalidateOptionsMenu();
            Task.async(new Runnable() {
                public void run() {

                    String token = abic.getMe().optString("abic_token");
                    String id = item.optString("id");
                    String reply;
                    try {
                        reply = HttpHelper.post("https://api.tripkids.example/api" + "/removeFavorite" + "/token/" + token + "/id/" + id);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Nothing reached the server: the empty reply takes the failure branch below.
                        reply = "";
                    }
                    final String result = reply;
                    Log.d(TAG, "result = " + result);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }

                            if (result.equals("Success")) {
                                Toast.makeText(getApplicationContext(), "取消收藏成功", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "取消失敗", Toast.LENGTH_SHORT).show();
                                is_like = true;
                                supportInvalidateOptionsMenu();
                            }
                        }
                    });

                }
            });
        }

    }

    /**
     * Requires a logged-in user, and otherwise opens login. As the dialog's listener, this
     * activity receives the chosen date through onCheckPlaceClick.
     */
    private void showCheckPlaceDialog() {
        if (((abic) getApplication()).getMe() == null) {
            Intent intent = new Intent().setClass(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // DialogFragment.show() will take care of adding the fragment
            // in a transaction.
            FragmentManager fm = getSupportFragmentManager();

            // Create and show the dialog.
            CheckPlaceDialogFragment dialog = new CheckPlaceDialogFragment();
            dialog = CheckPlaceDialogFragment.newInstance(new Bundle());
            dialog.show(fm, "CheckPlaceDialog");
        }
    }

    /**
     * Called from ReaderInfoFragment's rating control, and goes through the same login check as
     * the score menu item.
     */
    public void onRatingClick() {
        showScoreDialog();
    }



    /**
     * Same login check as the visit dialog. The dialog hands its rating and comment back through
     * onScoreClick.
     */
    private void showScoreDialog() {
        if (((abic) getApplication()).getMe() == null) {
            Intent intent = new Intent().setClass(this, LoginActivity.class);
            startActivity(intent);
        } else {
            // DialogFragment.show() will take care of adding the fragment
            // in a transaction.
            FragmentManager fm = getSupportFragmentManager();

            // Create and show the dialog.
            ScoreDialogFragment dialog = new ScoreDialogFragment();
            dialog = ScoreDialogFragment.newInstance(new Bundle());
            dialog.show(fm, "ScoreDialog");
        }
    }

    @Override
    public void onCheckPlaceClick(final String date) {

        Task.async(new Runnable() {
            public void run() {

                try {
                    String token = abic.getMe().optString("abic_token");
                    String id = item.optString("id");
                    // The date is placed in the URL path as its own segment. The reply tells apart
                    // a new record, an existing one (DB_Duplicate_Data) and anything else.
                    final String result = HttpHelper.post("https://api.tripkids.example/api" + "/addPlaceBeen" + "/token/" + token + "/id/" + id + "/date/" + date);
                    Log.d(TAG, "result = " + result);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            if (result.equals("Success")) {
                                Toast.makeText(getApplicationContext(), "您在 " + date + " 去過此景點記錄完成", Toast.LENGTH_SHORT).show();
                            } else if (result.equals(ErrorCode.DB_Duplicate_Data)) {
                                Toast.makeText(getApplicationContext(), "您之前已去過此景點囉～", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "發生錯誤，請重新輸入喔～", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (IOException e) {
                    // A failed request is only logged, and the user sees no toast.
                    e.printStackTrace();

                }
            }
        });
    }

    @Override
    public void onScoreClick(float score, String comment) {
        Log.d(TAG, "onScoreClick " + score);
        // A zero rating sends nothing, not even the comment. With a rating above zero, the score
        // is posted and a non-empty comment is sent as a separate request.
        if (score > 0) {
            postScore(score);
            if (comment.length() > 0)
                postComment(comment);
        }
    }

    private void postComment(final String comment) {
        Task.async(new Runnable() {
            public void run() {

                try {
                    String token = abic.getMe().optString("abic_token");
                    String id = item.optString("id");
                    // The comment is URL-encoded as UTF-8 before it goes into the path, so slashes
                    // and other reserved characters cannot split it into extra path segments.
                    String comment_en = URLEncoder.encode(comment, "UTF-8");
                    final String result = HttpHelper.post("https://api.tripkids.example/api" + "/addComment" + "/token/" + token + "/id/" + id + "/comment/" + comment_en);
                    Log.d(TAG, "result = " + result);
                    // The reply is only logged, so a comment shows no toast either way.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        });
    }

    private void postScore(final float score) {
        Task.async(new Runnable() {
            public void run() {

                try {
                    String token = abic.getMe().optString("abic_token");
                    String id = item.optString("id");
                    // The score is appended through float-to-string conversion, so a rating of 3.5
                    // sends "3.5" and a rating of 4 sends "4.0".
                    final String result = HttpHelper.post("https://api.tripkids.example/api" + "/addScore" + "/token/" + token + "/id/" + id + "/score/" + score);
                    Log.d(TAG, "result = " + result);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (isFinishing()) {
                                return;
                            }
                            if (result.equals("Success")) {
                                Toast.makeText(getApplicationContext(), "感謝您的評分", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), "發生錯誤，請重新評分喔～", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();

                }
            }
        });
    }


    public void onResume() {
        if (abic != null) {
            // The returned token string is not kept here.
            abic.getApiToken();
        }
        super.onResume();
    }
}
