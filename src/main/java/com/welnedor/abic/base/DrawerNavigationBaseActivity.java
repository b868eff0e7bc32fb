/*
 * Base activity for screens with a navigation drawer, toolbar, rotating ad banner and a location
 * lookup. onCreate builds the layout, a location client, the toolbar and drawer toggle, opens the
 * drawer on the first run, and starts a background banner request. onStart and onStop connect and
 * disconnect the client, and its onConnected callback fills lat and lng through getLocation.
 * Drawer items and options-menu items are both routed by their title through
 * startActivity(String). The banner chain runs getAdData, then setBannerAdView, then a handler
 * post of mRunnableBanner every 5 seconds, which calls setBannerAdView again and so schedules
 * itself.
 */
package com.welnedor.abic.base;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.androidquery.AQuery;
import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.navigation.NavigationView;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.account.AboutsActivity;
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.category.CategoryListActivity;
import com.welnedor.abic.comment.CommentListActivity;
import com.welnedor.abic.fav.CheckPlaceActivity;
import com.welnedor.abic.fav.FavListActivity;
import com.welnedor.abic.location.LocationListActivity;
import com.welnedor.abic.location.LocationListFragment;
import com.welnedor.abic.location.LocationUtils;
import com.welnedor.abic.order.OrderPagerActivity;
import com.welnedor.abic.search.SearchFilterActivity;
import com.welnedor.abic.util.HttpHelper;
import com.welnedor.abic.util.MainMenu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import org.welnedor.util.Task;

/**
 * Subclasses inherit the drawer, banner and location behaviour. The class handles its own
 * NavigationView item selections, which setDrawerHeaderView registers.
 */
public class DrawerNavigationBaseActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = DrawerNavigationBaseActivity.class.getSimpleName();

    public Toolbar mToolbar;
    public String mTitle;
    public CharSequence mDrawerTitle;
    public DrawerLayout mDrawerLayout;
    public ListView mDrawerList;

    public ActionBarDrawerToggle mDrawerToggle;
    public MenuNavigationAdapter MenuNavigationAdapter;

    private abic abic;
    private GoogleApiClient mGoogleApiClient;
    private FusedLocationProviderApi fusedLocationProviderApi = LocationServices.FusedLocationApi;
    private Location mLocation;
    /**
     * Hold the two text halves of the string from LocationUtils.getLatLng, split at ", ". Both
     * stay null until getLocation succeeds, and the "附近景點" entry passes them as extras even while
     * they are null.
     */
    private String lat, lng;

    /**
     * A private preferences file, separate from the default preferences that hold isFirstDrawer.
     * mEditor is one editor reused by getLocation and onResume, and each of their writes ends with
     * commit.
     */
    SharedPreferences mPrefs;
    SharedPreferences.Editor mEditor;
    /**
     * Only onResume assigns this, from the stored updates-requested key.
     */
    boolean mUpdatesRequested = false;
    boolean hasLastLocation = false;
    /**
     * Read by onPrepareOptionsMenu: true shows the "取消收藏" item and false shows "收藏", but only
     * while the drawer is closed.
     */
    public boolean is_like = false;

    /**
     * index_banner is the next array index to show. index_banner_current is the one just shown by
     * the rotation runnable.
     */
    public int index_banner = 1;
    public int index_banner_current = 0;
    /**
     * Stays null until a fetch returns a non-empty "data" array. The rotation is only posted from
     * setBannerAdView, which first runs after this is assigned.
     */
    public JSONArray adBannerArray;
    public ImageView img_ad_banner;
    private AQuery aq;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The layout must be set before any aq or findViewById lookup below, because they search
        // this content.
        setContentView(R.layout.category_tab);

        aq = new AQuery(this);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        // Below Android O (API 26) the screen is locked to portrait. On newer versions no
        // orientation is requested here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The cast requires that the manifest's application class is abic. A different class
        // throws ClassCastException.
        abic = (abic) getApplication();
        // The client is only built here. It connects in onStart, and onConnected then runs
        // asynchronously. Suspension and failure are only logged.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(@Nullable Bundle bundle) {
                        Log.d(TAG, "onConnected");
                        // Only the first connection fetches a location. Reconnects from onStart
                        // keep the earlier value. Without a last known location, the listener
                        // waits for the first fix (onStop removes it, the next onStart asks again).
                        if (mLocation == null) {
                            // getLocation also stores lat and lng and may replace the content
                            // fragment. A null return means no last known location.
                            mLocation = getLocation();
                            if (mLocation == null)
                                fusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, LocationRequest.create().setInterval(5000), mLocationListener);
                        }
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        Log.d(TAG, "onConnectionSuspended:" + cause);
                    }
                })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.d(TAG, "onConnectionFailed");
                    }
                })
                .build();

        // Open Shared Preferences
        mPrefs = getSharedPreferences("com.example.android.location.SHARED_PREFERENCES", Context.MODE_PRIVATE);

        // Get an editor
        mEditor = mPrefs.edit();

        // setSupportActionBar must run before the getSupportActionBar calls below, or those calls
        // would return null.
        mToolbar = (Toolbar) aq.id(R.id.toolbar).getView();
        setSupportActionBar(mToolbar);

        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mTitle = getString(R.string.app_name);
        mDrawerTitle = getString(R.string.app_name);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // 设置阴影背景
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // Passing the toolbar lets the toggle draw and handle the hamburger icon itself. The same
        // string is used for both the open and the close accessibility description.
        mDrawerToggle = new ActionBarDrawerToggle(this,
                mDrawerLayout,
                mToolbar,
                R.string.app_name,
                // OPEN DESCRIPTION
                R.string.app_name
                // CLOSE DESCRIPTION
        );

        // As a drawer listener, the toggle animates its icon as the drawer slides.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Each back-stack change re-runs syncActionBarArrowState, so the icon follows the fragment
        // depth.
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        // 从SharedPreferences检索启动标记
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The flag defaults to true, so the drawer opens on the first create of any subclass after
        // install. It is then written false with a synchronous commit, and later creates skip this
        // block.
        Boolean isFirstDrawer = settings.getBoolean("isFirstDrawer", true);
        if(isFirstDrawer){
            mDrawerLayout.openDrawer(aq.id(R.id.nav_view).getView());
            // 关闭启动标记，以便下次进入时不提示
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
            editor.putBoolean("isFirstDrawer",false);
            editor.commit();
        }

        // Handler() binds to the calling thread's looper, which is the main thread in onCreate.
        // The banner runnable therefore touches views on the UI thread.
        mAdBannerHandler = new Handler();
        img_ad_banner = aq.id(R.id.img_ad_banner).getImageView();
        // The no-argument overload starts the network fetch. The views are updated later, from the
        // UI thread.
        getAdData();

    }

    @Override
    protected void onDestroy() {
        // Removes the listener added in onCreate so the fragment manager no longer holds this
        // activity, and the pending banner rotation so it no longer runs on it.
        getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
        stopAdBanner();
        super.onDestroy();
    }

    public FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        public void onBackStackChanged() {
            syncActionBarArrowState();
        }
    };

    /**
     * With a back stack depth above zero, the drawer indicator is turned off and a toolbar tap
     * calls onBackPressed. At depth zero, the indicator returns and a tap toggles the drawer.
     * Example: after openFragment(f) the depth is 1 and the arrow pops f. After back the depth is
     * 0 and the hamburger shows again.
     */
    public void syncActionBarArrowState() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        mDrawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);

        if (backStackEntryCount != 0) {
            mDrawerToggle.setToolbarNavigationClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }else {
            mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    } else {
                        mDrawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            });
        }

    }

    /**
     * Fills header view 0 from abic.getUserData(). With data, it shows the avatar, name, email and
     * the logout item. Without data, it shows a default icon and "尚未登入", hides the email, hides
     * logout, and a header tap opens LoginActivity. onResume and startLogout call it, so the
     * header follows login changes.
     */
    private void setDrawerHeaderView(){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        AQuery aq = new AQuery(navigationView.getHeaderView(0));
        if(abic.getUserData() != null) {
            // 已登入
            JSONObject userData = abic.getUserData();
            String imageUrl = userData.optString("avatar");
            aq.id(R.id.img_user).image(imageUrl);
            aq.id(R.id.text_name).text(userData.optString("name"));
            aq.id(R.id.text_email).text(userData.optString("email")).visible();
            aq.id(R.id.root).clicked(this, "");
            navigationView.getMenu().findItem(R.id.logout).setVisible(true);
        }else{
            // 未登入
            aq.id(R.id.img_user).image(R.drawable.ic_account_circle_white_48dp);
            aq.id(R.id.text_name).text("尚未登入");
            aq.id(R.id.text_email).invisible();
            aq.id(R.id.root).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent= new Intent();
                    intent.setClass(DrawerNavigationBaseActivity.this, LoginActivity.class);
                    startActivity(intent);
                }
            });
            navigationView.getMenu().findItem(R.id.logout).setVisible(false);
        }
    }

    /**
     * Tapping the item already named in the toolbar only closes the drawer. Otherwise the drawer
     * closes at once and startActivity(title) runs 200 ms later. Returning true marks the tapped
     * item as selected.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        int id = item.getItemId();
        final String title = item.getTitle().toString();
        if(!mToolbar.getTitle().equals(title)){
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(title);
                }
            }, 200);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Routes by exact title text, which must match the menu titles from MainMenu and the drawer
     * menu. It returns early when the action bar already shows that title. Entries that need an
     * account open LoginActivity while abic.getMe() is null. The final
     * overridePendingTransition(0,0) removes the animation of whichever activity was started.
     */
    public void startActivity(String title){
        if( (getSupportActionBar().getTitle() != null)
                && getSupportActionBar().getTitle().equals(title)) return;

        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        if(title.equals("首頁")){
            intent.setClass(this,HomeDashboardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        if(title.equals("尋找景點")){
            intent.setClass(this,SearchFilterActivity.class).putExtra("title","搜尋景點").addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        if(title.equals("附近景點")){
            intent.setClass(this,LocationListActivity.class);
            intent.putExtra("lat", lat);
            intent.putExtra("lng", lng);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }

        if(title.equals("我的收藏")){
            if (abic.getMe() == null){
                intent.setClass(this,LoginActivity.class);
                startActivity(intent);
            }else {
                intent.setClass(this,FavListActivity.class);
                startActivity(intent);
            }
        }

        if (title.equals("去過哪裡")) {
            if (abic.getMe() == null){
                intent.setClass(this,LoginActivity.class);
                startActivity(intent);
            }else {
                intent.setClass(this,CheckPlaceActivity.class);
                startActivity(intent);
            }
        }

        if(title.equals("主題分類")){
            intent.setClass(this,CategoryListActivity.class);
            startActivity(intent);
        }

        // Acts as a toggle: if a user is present, a "登入" title logs out instead.
        // onPrepareOptionsMenu normally renames the item to "登出" in that state.
        if(title.equalsIgnoreCase("登入")){
            if (((abic)getApplication()).getMe() == null){
                intent.setClass(this,LoginActivity.class);
                startActivity(intent);
            }else {
                startLogout();
            }
        }

        if(title.equalsIgnoreCase("登出")){
            startLogout();
        }

        if(title.equals("最新留言")){
            intent.setClass(this,CommentListActivity.class);
            startActivity(intent);
        }

        // A new ACTION_VIEW intent replaces the prepared one, so the no-animation flag set above
        // does not apply to this launch.
        if(title.equals("粉絲頁")){
            Uri uri = Uri.parse("https://www.facebook.com/examplepage");
            // 指定action為ACTION_VIEW 建立 Intent
            intent = new Intent(Intent.ACTION_VIEW, uri);
            // 透過 Intent 連到指定的 URI
            startActivity(intent);
        }

        if(title.equals("關於")){
            intent.setClass(this,AboutsActivity.class);
            startActivity(intent);
        }

        if(title.equals("好康優惠")){
            intent.setClass(this,EventActivity.class);
            startActivity(intent);
        }

        if(title.equals("最新消息")){
            intent.setClass(this,NewsActivity.class);
            startActivity(intent);
        }

        if(title.equals("待兌優惠券")){
            if (abic.getMe() == null){
                intent.setClass(this,LoginActivity.class);
                startActivity(intent);
                // The toast appears together with the login screen that was just started.
                Toast.makeText(getApplicationContext(), "使用優惠券請先登入範例商店～", Toast.LENGTH_SHORT).show();
            } else {
                intent.setClass(this,OrderPagerActivity.class);
                startActivity(intent);
            }

        }

        overridePendingTransition(0,0);

    }

    /**
     * Replaces content_frame and adds a back-stack entry, so back returns to the previous fragment
     * and the toolbar switches to the arrow. commitAllowingStateLoss lets this run after the state
     * has been saved, but the change can be lost if the activity is later restored.
     */
    public void openFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
    }

    /**
     * The addToBackStack flag decides whether the replacement joins the back stack. The transition is
     * set either way. Without the back stack entry, back does not return to the previous fragment.
     */
    public void openFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, fragment);
        if(addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Clears the exit animation for every subclass that calls finish.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    private void setActionBarTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Connects on every start, and each successful connect calls onConnected. onConnected fetches
     * again only while mLocation is still null.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * Location updates can only be removed through a connected client, hence the isConnected check
     * before the disconnect.
     */
    @Override
    protected void onStop() {
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
            }
            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }

    /**
     * When abic.checkPlayServices passes, reads the last known location and formats it with
     * LocationUtils.getLatLng. When the text contains ", ", it saves lat and lng to mPrefs. If
     * MenuNavigationAdapter is set, it also shows a LocationListFragment with them as arguments.
     * Returns the location, which may be null, and onConnected uses a null to request updates.
     */
    public Location getLocation() {

        Location location = null;

        if (((abic)this.getApplication()).checkPlayServices(this)) {
            location = fusedLocationProviderApi.getLastLocation(mGoogleApiClient);
            Log.d(TAG, LocationUtils.getLatLng(this, location));
            String latlng = LocationUtils.getLatLng(this, location);
            // Example: "1.5, 2.5" gives lat "1.5" and lng "2.5". Text without ", " is only logged,
            // and lat and lng keep their earlier values.
            if (latlng.contains(", ")) {
                lat = latlng.split(", ")[0];
                lng = latlng.split(", ")[1];

                // Set the values  lat/lng
                mEditor.putString("lat", lat);
                mEditor.putString("lng", lng);

                mEditor.commit();

                Bundle args = new Bundle();
                args.putString("lat", lat);
                args.putString("lng", lng);

                if( MenuNavigationAdapter != null ) {
                    Fragment fragment = new LocationListFragment();
                    fragment.setArguments(args);

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // popBackStack(null, 0) pops only the topmost entry, and it does so
                    // asynchronously.
                    if (fragmentManager.getBackStackEntryCount() > 0) {
                        fragmentManager.popBackStack(null, 0);
                    }
                    fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commitAllowingStateLoss();
                }
            }
            else {
                Log.d(TAG, "getLocation latlng = " + latlng);
            }
        }

        return location;
    }

    /**
     * A one-shot listener: the first non-null fix is stored, getLocation runs again to refresh lat
     * and lng, and the listener unregisters. A null location keeps it registered.
     */
    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            mLocation = location;
            if( mLocation != null )
            {
                getLocation();
                fusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);

            }
        }
    };

    /**
     * Returns false before onCreate has assigned the drawer layout.
     */
    public boolean isDrawerOpen(){
        if(mDrawerLayout != null) {
            boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);
            return drawerOpen;
        }
        return false;
    }

    /**
     * While the drawer is open, every item is hidden except the login item, which is shown. While
     * the drawer is closed, the login item is hidden, the others are shown, and is_like picks
     * between "收藏" and "取消收藏". The login item's title is also swapped to match abic.getMe().
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        if(mDrawerLayout != null) {
            boolean drawerOpen = mDrawerLayout.isDrawerOpen(GravityCompat.START);
            if (menu != null && abic != null) {
                Log.d(TAG, "menu.size() " + menu.size());
                for (int i = 0; i < menu.size(); i++) {
                    // This sets the default visibility. The title checks below override it for the
                    // login, logout and favourite items.
                    menu.getItem(i).setVisible(!drawerOpen);

                    if (menu.getItem(i).getTitle().equals("登入")) {
                        menu.getItem(i).setVisible(drawerOpen);
                        if( abic.getMe() != null ) menu.getItem(i).setTitle("登出");
                    }

                    // An item just renamed at the line above to "登出" also matches here, with the
                    // same visibility result.
                    if (menu.getItem(i).getTitle().equals("登出")) {
                        menu.getItem(i).setVisible(drawerOpen);
                        if( abic.getMe() == null ) menu.getItem(i).setTitle("登入");
                    }

                    if(!drawerOpen) {
                        if (menu.getItem(i).getTitle().equals("收藏")) {
                            Log.d(TAG, "onPrepareOptionsMenu " + menu.getItem(i).getTitle() + is_like);
                            menu.getItem(i).setVisible(!is_like);
                        }

                        if (menu.getItem(i).getTitle().equals("取消收藏")) {
                            Log.d(TAG, "onPrepareOptionsMenu " + menu.getItem(i).getTitle() + is_like);
                            menu.getItem(i).setVisible(is_like);
                        }
                    }

                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // MainMenu adds the items. Their titles must equal the strings tested in
        // onPrepareOptionsMenu and startActivity(String).
        MainMenu.addMainMenu(menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG, "@item:" + item.getTitle());

        // The home button goes through onBackPressed, so it closes an open drawer before anything
        // else.
        if(item.getItemId() == android.R.id.home){
            Log.d(TAG, "@home");
            onBackPressed();
            return true;
        }

        // Any other item is routed by its title, the same way as drawer items.
        String title = item.getTitle().toString();
        startActivity(title);

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears the user on the abic application object and calls unBindDevice. It then rebuilds the
     * header, which hides the logout item, and invalidates the menu so the login item is renamed
     * back to "登入".
     */
    public void startLogout() {
        abic.setMe(null);
        abic.setUserData(null);
        abic.unBindDevice();
        setDrawerHeaderView();
        Toast.makeText(getApplicationContext(), "您已登出", Toast.LENGTH_SHORT).show();
        supportInvalidateOptionsMenu();
    }

    /**
     * Runs on every return to the screen. It loads the updates-requested flag, or stores false the
     * first time, then refreshes the header and the menu. It reapplies the drawer check set
     * through setCheckItem unless that value is 0.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Load updates status saved in the Shared Preferences
        if (mPrefs.contains("com.example.android.location.KEY_UPDATES_REQUESTED")) {
            mUpdatesRequested = mPrefs.getBoolean("com.example.android.location.KEY_UPDATES_REQUESTED", false);
        } else {
            mEditor.putBoolean("com.example.android.location.KEY_UPDATES_REQUESTED", false);
            mEditor.commit();
        }

        setDrawerHeaderView();
        if(checkItem != 0) setCheckedItem(checkItem);
        supportInvalidateOptionsMenu();
    }

    /**
     * Makes no network call. It swaps in the given banner view, then hides adView when
     * abic.hasAd() is true and the image otherwise. hasAd reads the flag the fetch sets through
     * setAd.
     */
    public void getAdData(ImageView imageView, View adView){
        img_ad_banner = imageView;
        if(abic.hasAd()){
            adView.setVisibility(View.GONE);
        }else{
            imageView.setVisibility(View.GONE);
        }
    }

    /**
     * The HTTP GET and JSON parse run on Task.async. Only the view changes are posted to the UI
     * thread. An IOException or JSONException is only printed, so the banner and the ad flag keep
     * their earlier state.
     */
    private void getAdData() {
        final String banner_url = "https://api.shop.example/api/getLinks/position/5";

        Task.async(new Runnable() {
            @Override
            public void run() {
                try {
                    String doc = HttpHelper.get(banner_url);
                    JSONObject res = new JSONObject(doc);

                    Log.d(TAG, "getAdData doc " + res);
                    final JSONArray dataArray = res.optJSONArray("data");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The network result can arrive after the activity started finishing
                            // or was destroyed. In that case the views are left untouched.
                            if( isFinishing() || isDestroyed() ) return;

                            // An empty or missing "data" array marks the app as having no ad and
                            // hides the adWv view. A non-empty one shows entry 0 first.
                            if(dataArray != null && dataArray.length() > 0){
                                abic.setAd(true);

                                adBannerArray = dataArray;
                                setBannerAdView( adBannerArray.optJSONObject(0));
                            }else{
                                abic.setAd(false);

                                aq.id(R.id.adWv).gone();
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * The banner height keeps a 1280 by 200 ratio to the screen width. Example: a width of 1080
     * gives 1080 / 1280 × 200 = 168.75, cut to 168 px. The image loads with Glide, and a tap opens
     * the item's "url" with ACTION_VIEW.
     */
    private void setBannerAdView(JSONObject item){
        Log.d(TAG, "@setBannerAdView item:" + item);

        WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenHeight = size.y;
        double width = size.x;
        int height = (int) ((width / (double) 1280) * 200);
        aq.id(img_ad_banner).height(height,false).visible();

        String imgUrl = item.optString("imgUrl");
        // A ".gif" substring anywhere in the URL selects the animated-GIF load.
        if(imgUrl.contains(".gif")){
            Glide.with(this).load(imgUrl).asGif().centerCrop().crossFade().into(img_ad_banner);
        }else{
            Glide.with(this).load(imgUrl).centerCrop().crossFade().into(img_ad_banner);
        }
        // 业务链接
        aq.id(img_ad_banner).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse(item.optString("url"));
                // 指定action為ACTION_VIEW 建立 Intent
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // 透過 Intent 連到指定的 URI
                startActivity(intent);
            }
        });

        // Stopping before starting leaves exactly one pending rotation, so each shown banner gets
        // a full interval.
        stopAdBanner();
        startAdBanner();
    }

    /**
     * The rotation delay in milliseconds, used by startAdBanner.
     */
    private long mInterval = 5000; // 5 seconds
    public Handler mAdBannerHandler;
    /**
     * Posts nothing itself. setBannerAdView schedules the next run, so an early return here ends
     * the rotation chain.
     */
    Runnable mRunnableBanner = new Runnable() {
        @Override
        public void run() {
            // With one banner or none there is nothing to rotate, and the chain stops.
            if( adBannerArray.length() <= 1 ) return;
            if( DrawerNavigationBaseActivity.this.isFinishing() ) return;

            index_banner_current = index_banner;
            setBannerAdView(adBannerArray.optJSONObject(index_banner_current));

            // index_banner starts at 1, since entry 0 is shown first, and wraps to 0 after the
            // last entry. With 3 banners the shown indexes run 0, 1, 2, 0, and so on.
            index_banner++;
            if(index_banner == adBannerArray.length()) index_banner = 0;
        }
    };

    public void stopAdBanner(){
        if( mAdBannerHandler != null && mRunnableBanner != null ) mAdBannerHandler.removeCallbacks(mRunnableBanner);
    }

    /**
     * Removing before posting keeps a single pending runnable, even if this is called twice in a
     * row.
     */
    public void startAdBanner(){
        if( mAdBannerHandler != null && mRunnableBanner != null ) {
            mAdBannerHandler.removeCallbacks(mRunnableBanner);
            mAdBannerHandler.postDelayed(mRunnableBanner, mInterval);
        }

    }

    /**
     * Does nothing when the layout has no nav_view.
     */
    public void setCheckedItem(int checkedItemId){
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if( navigationView != null ){
            navigationView.setCheckedItem(checkedItemId);
        }
    }

    /**
     * An open drawer absorbs the first back press, and only a closed drawer lets back pop
     * fragments or finish.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * 0 means no item is set. onResume applies any other value through setCheckedItem.
     */
    private int checkItem = 0;
    public void setCheckItem(int checkedItemId){
        checkItem = checkedItemId;
    }
}
