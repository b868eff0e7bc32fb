/*
 * Shows a paged list of places fetched for the latitude and longitude passed in the fragment
 * arguments. onCreate reads the coordinates, and onViewCreated starts fetchLocationList, which
 * loads page 1 on a background task and installs a new adapter on the UI thread. onActivityCreated
 * adds a scroll listener that calls fetchMore whenever the list comes to rest at its end, and
 * fetchMore appends later pages to the same dataArray. page_num, page_num_total and fetchingMore
 * are shared between the background tasks and the UI thread; together they decide whether another
 * page is requested and whether the footer stays. After each page, dataArray is also handed to the
 * application object, and the map menu item sends a trimmed copy of it to MapActivity.
 */
package com.welnedor.abic.location;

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

import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.base.BaseListFragment;
import com.welnedor.abic.reader.ReaderPagerLocationActivity;
import com.welnedor.abic.util.HttpHelper;
import com.welnedor.abic.util.LoadError;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welnedor.util.Task;

/**
 * A paged list of nearby locations for the given coordinates. Selecting an item
 * opens it in {@link ReaderPagerLocationActivity}.
 */
public class LocationListFragment extends BaseListFragment {
    final String TAG = "LocationListFragment";
    private ListView listView;
    /**
     * Guards against overlapping page loads; fetchMore sets it, and every exit path of its task
     * clears it.
     */
    private AtomicBoolean fetchingMore = new AtomicBoolean(false);
    /**
     * Null until the first page has been shown; the scroll listener reads its count.
     */
    protected LocationListAdapter adapter;
    /**
     * Footer row added in onActivityCreated and removed by updateMoreFooter once the last page is
     * in.
     */
    private View moreView;

    private int totalItems;
    /**
     * Next page to request; constructQueryUrl reads it, so it moves forward only after a page has
     * arrived.
     */
    private int page_num = 1;
    /**
     * Last page number from the response's page_information.paginator_last_page; it stays 1 until
     * the first response arrives.
     */
    private int page_num_total = 1;

    private String paramString = "";
    /**
     * Every loaded item in server order; fetchMore appends to it in place and then notifies the
     * adapter built over it.
     */
    private JSONArray dataArray;

    /**
     * Coordinates kept as strings and placed into the query URL unchanged.
     */
    private String lat = "";
    private String lng = "";
    /**
     * Stores the coordinates in the argument bundle under "lat" and "lng", so they survive the
     * fragment being recreated; onCreate reads them back.
     */
    public static LocationListFragment newInstance(String lat,String lng) {
        LocationListFragment fragment = new LocationListFragment();
        Bundle args = new Bundle();
        args.putString("lat", lat);
        args.putString("lng", lng);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public LocationListFragment() {
    }

    /**
     * The fragment must be created through newInstance, because this method reads its arguments
     * without a null check; setHasOptionsMenu(true) is what makes onCreateOptionsMenu run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=this.getArguments();//得到从Activity传来的数据
        lat = bundle.getString("lat");
        lng = bundle.getString("lng");
        Log.d(TAG, "lat " +lat+ " lng " +lng);
        // Starts empty, so the map menu item has an array to walk even before the first page
        // arrives.
        dataArray = new JSONArray();
        setHasOptionsMenu(true);
    }
    @Override
    public void onResume() {
        super.onResume();
        // The title is set again on each resume; the cast requires an AppCompatActivity host, and
        // the null check skips hosts with no support action bar.
        if(((AppCompatActivity)getActivity()).getSupportActionBar()!=null) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("附近景點");
        }

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentContainer = inflater.inflate(R.layout.location_list_fragment,
                container, false);

        return fragmentContainer;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG, "onViewCreated");

        // Loading starts only once the view exists, because fetchLocationList toggles the list and
        // the progress bar inside it.
        fetchLocationList();
    }

    /**
     * Loads page 1 off the UI thread. On the UI thread it then replaces dataArray with the
     * response's data array, builds a new adapter and swaps the progress bar for the list. On an
     * out-of-memory, JSON or IO failure it calls LoadError.show instead of touching the list.
     */
    private void fetchLocationList() {
        //show loading progress
        getView().findViewById(android.R.id.list).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.progressBar1).setVisibility(View.VISIBLE);

        Task.async(new Runnable() {

            @Override
            public void run() {
                try {
                    // Reset to the first page, so a repeated call starts the list over.
                    page_num = 1;
                    final JSONObject doc = new JSONObject(HttpHelper.get(constructQueryUrl()));
                    Log.d(TAG, "@@doc:"+doc);
                    Log.d(TAG,"@@doc.optJSONObject(\"page_information\"):"+doc.optJSONObject("page_information"));
                    // optInt gives 0 when the field is absent; that leaves no further pages and
                    // removes the footer.
                    page_num_total = doc.optJSONObject("page_information").optInt("paginator_last_page");
                    // Page 1 is in hand, so the next request is for page 2. Example: with
                    // paginator_last_page 3, page_num becomes 2, and fetchMore may run while
                    // page_num < 4, which loads pages 2 and 3.
                    page_num++;
                    Log.d(TAG, "page_num_total = " +page_num_total);
                    // update UI
                    if (getActivity() == null) {
                        return;
                    }
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the result if the fragment is no longer shown by the time the
                            // callback runs.
                            if (!isVisible()) {
                                return;
                            }
                            dataArray = doc.optJSONArray("data");
                            ((abic)getActivity().getApplicationContext()).setLocationArray(dataArray);
                            adapter = new LocationListAdapter(getActivity(), dataArray, false);
                            //hide loading progress
                            getView().findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
                            getView().findViewById(android.R.id.list).setVisibility(View.VISIBLE);
                            setListAdapter(adapter);
                            adapter.notifyDataSetChanged();
                            // Removes the footer right away when the first page is also the last.
                            updateMoreFooter();
                        }
                    });
                } catch (OutOfMemoryError e) {
                    LoadError.show(LocationListFragment.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                    LoadError.show(LocationListFragment.this);
                } catch (IOException e) {
                    e.printStackTrace();
                    LoadError.show(LocationListFragment.this);
                }

            }

        });

    }
    /**
     * Builds the request path from lat, lng, the application's API token and page_num, in that
     * order. Example: lat 25.0, lng 121.5 and page 2 give /lat/25.0/lng/121.5, then the token,
     * then /page/2. The token is empty when no activity is attached. Both fetch tasks call this
     * from a background thread.
     */
    private String constructQueryUrl() {
        String param = "";
        String api_token = "";
        if (getActivity() != null)
            api_token = ((abic) getActivity().getApplication()).getApiToken();
        param = "/lat/" + lat + "/lng/" + lng + api_token + "/page/" + page_num;

        String queryUrl = "https://api.travel.example/api/location" + param;

        Log.d(TAG, "queryUrl:" + queryUrl);
        return queryUrl;

    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getListView works only once the view exists, so the listener and the footer are set up
        // here.
        listView = getListView();
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d(TAG, "fetchmore scrollState = " + scrollState);

                // Acts only when scrolling stops, so one fling triggers at most one check.
                if (scrollState == SCROLL_STATE_IDLE) {
                    //firstVisibleItem参数表示屏幕显示的第一项
                    int first = view.getFirstVisiblePosition();
                    //当前屏幕可见项(包括头布局)
                    int count = view.getChildCount();
                    // The end is reached when first + count is at least the adapter's count, e.g.
                    // first 14 with 6 children against 20 items gives 20 >= 20. page_num <
                    // page_num_total + 1 means page_num is at most the last page.
                    Log.d(TAG, "first:" + first);
                    Log.d(TAG, "count:" + count);
                    // load the next page once the end of the list is reached,
                    // more pages remain and no load is in progress
                    if (first + count >= adapter.getCount()
                            && page_num < page_num_total + 1
                            && fetchingMore.get() == false)
                        fetchMore();
                }
            }

            // Left empty; loading is triggered only from onScrollStateChanged.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }
        });

        // footer shown while more pages can be loaded
        moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);
        // The footer stays until updateMoreFooter sees the last page loaded; onListItemClick
        // ignores taps on it.
        listView.addFooterView(moreView);
    }
    /**
     * Requests page page_num off the UI thread and appends its data items to dataArray through a
     * post to the view. Unlike the first load, failures are only printed and never shown to the
     * user.
     */
    private void fetchMore() {
        Log.d(TAG, "fetchMore");
        // Set before the request starts so the next idle event does not start a second one. It is
        // cleared in the UI callback after a page has been appended, or when the page fails or is
        // dropped.
        fetchingMore.set(true);
        Task.async(new Runnable() {

            public void run() {
                try {
                    // The URL uses the current page_num, which the previous append has already
                    // advanced.
                    final JSONObject doc = new JSONObject(HttpHelper.get(constructQueryUrl()));

                    // isVisible is checked on the background thread; when it is false the page is
                    // dropped.
                    if (isVisible()) {
                        getView().post(new Runnable() {
                            public void run() {

                                // Advanced only once the page is appended, so a failed or dropped
                                // request leaves page_num on the same page.
                                page_num++;
                                // Each item is copied onto the end of dataArray, so rows appear in
                                // page order, e.g. 20 items on page 1 and 20 on page 2 give 40
                                // rows.
                                for (int i = 0; i < doc.optJSONArray("data").length(); i++) {
                                    dataArray.put(doc.optJSONArray("data").opt(i));
                                }
                                ((abic) getActivity().getApplicationContext()).setLocationArray(dataArray);
                                // The existing adapter is notified instead of being replaced, so
                                // the list keeps its scroll position.
                                adapter.notifyDataSetChanged();

                                // Runs after page_num++, so appending the last page removes the
                                // footer: with 3 pages, page_num is 4 after page 3, and 4 > 3.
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
     * Removes the footer once page_num has passed page_num_total, meaning every page has been
     * appended. It changes the list, so it runs on the UI thread.
     */
    private void updateMoreFooter() {
        if (page_num > page_num_total) {
            listView.removeFooterView(moreView);
        }
    }
    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        Log.i("FragmentList", "Item clicked: " + id);
        // The footer is a list row too, so a tap on it arrives here and must not open the reader.
        if (view == moreView) {
            return;
        }

        // The reader receives the tapped item as a JSON string under "data", with "nearby" set to
        // true.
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The item is created by title and recognized by that same title in onOptionsItemSelected,
        // so the two strings must match.
        menu.add("地圖模式")
                .setIcon(R.drawable.ic_map_white)
                .setTitle("地圖模式")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getTitle().equals("地圖模式")){
            // Each loaded item contributes only its title, map_lng, map_lat and id; pages not yet
            // fetched by fetchMore do not appear on the map.
            JSONArray locationArray = new JSONArray();
            try {
                for(int i=0;i<dataArray.length();i++) {
                    JSONObject obj = dataArray.optJSONObject(i);
                    locationArray.put(new JSONObject()
                            .put("title", obj.optString("title"))
                            .put("map_lng", obj.optString("map_lng"))
                            .put("map_lat", obj.optString("map_lat"))
                            .put("id", obj.optString("id"))
                    );

                }

                Intent intent = new Intent();
                // The type "location" makes MapActivity center on the lat and lng sent here rather
                // than on the first item.
                intent.putExtra("type","location");
                intent.putExtra("lat",lat);
                intent.putExtra("lng",lng);
                intent.putExtra("data", locationArray.toString());
                intent.setClass(getActivity(), MapActivity.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_2,
                        R.anim.slide_in_1);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // Other items, and this one after the map has been started, still go to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
