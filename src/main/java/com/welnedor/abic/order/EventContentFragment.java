/*
 * Shows one deal in detail and lets the user share it or buy it. onCreate reads the arguments in
 * one of two ways: an "events_id" means the fragment was opened from an order, and otherwise a
 * "data" JSON string holds the deal itself in item. On each resume, getEventData fetches the event
 * from the API on a background task. The reply goes into dataObj on the UI thread, and setEventUI
 * then chooses how the buy button looks. setContentUI fills the name, the title and two WebViews
 * whose links always open outside the app. For order launches, item is known only after setEventUI
 * takes it from the reply's "ticket" object, so setContentUI runs there and not in onResume.
 */
package com.welnedor.abic.order;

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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.util.HttpHelper;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.welnedor.util.Task;

public class EventContentFragment extends Fragment {
    final static String TAG = EventContentFragment.class.getSimpleName();

    /**
     * item is the deal shown and shared, from the arguments or from the reply's "ticket"; dataObj
     * is the API reply's "data" object and stays null until the first load succeeds.
     */
    private JSONObject item, dataObj;
    private String events_id;
    private AQuery aq;

    /**
     * These exact String objects are given to menu.add, and onOptionsItemSelected matches the
     * chosen item's title against them.
     */
    private static String INFO = "優惠券說明";
    private static String SHARE = "分享優惠";

    /**
     * sold_out and expiry are recomputed from dataObj in setEventUI; fromOrder records which kind
     * of argument the fragment was created with.
     */
    private boolean sold_out,
                    expiry,
                    fromOrder;

    static Uri
            APP_URI = Uri.parse("android-app://com.welnedor.abic/http/www.familyfun.example/event/view/id"),
            WEB_URL = Uri.parse("https://www.familyfun.example/event/view/id/");

    /**
     * The extras must hold either "events_id" or "data", because onCreate reads one of the two
     * without checking for a null bundle.
     */
    public static EventContentFragment newInstance(Bundle extras) {
        EventContentFragment fragment = new EventContentFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        Bundle extras = getArguments();

        // An order launch gives only an id, so item stays null until setEventUI fills it from the
        // reply.
        if (extras.containsKey("events_id")) {
            events_id = extras.getString("events_id");
            fromOrder = true;
        } else {
            try {
                // A missing or malformed "data" string leaves an empty item, so events_id becomes
                // "" and the API call asks for a blank id.
                item = new JSONObject(extras.getString("data"));
            } catch (JSONException e) {
                item = new JSONObject();
            }

            events_id = item.optString("id");
            fromOrder = false;
        }

        expiry = false;
        sold_out = false;
        // Without this the share and info entries from onCreateOptionsMenu would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_content_fragment, container, false);

        // aq is bound to this view and is used by all later UI updates, including callbacks from
        // the background load.
        aq = new AQuery(view);

        // Hide text fields
        aq.id(R.id.text_name).invisible();
        aq.id(R.id.text_title).invisible();
        aq.id(R.id.text_attention).invisible();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    /**
     * On a resume after a load has succeeded, the stored reply is reused instead of fetched again.
     * On the first resume, the fetch finishes later and calls setEventUI itself.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Update ActionBar title
        if (((AppCompatActivity)getActivity()).getSupportActionBar() != null)
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("好康優惠");

        //Get event data from api
        if (dataObj == null)    getEventData();
        else                    setEventUI();

        //Set event content UI
        if (!fromOrder) setContentUI();
    }

    /**
     * item must be non-null here. For order launches that only holds after setEventUI has assigned
     * the "ticket" object.
     */
    private void setContentUI() {
        //Set event text fields
        aq.id(R.id.text_name)
                .text(item.optString("name"))
                .visible();

        aq.id(R.id.text_title)
                .text(item.optString("title"))
                .visible();

        // The attention block stays hidden until the description page reports onPageFinished.
        aq.id(R.id.text_attention).invisible();

        //Set Ticket description
        WebView wvDes = aq.id(R.id.wv).getWebView();

        WebSettings desSettings = wvDes.getSettings();
        desSettings.setJavaScriptEnabled(true);
        desSettings.setPluginState(WebSettings.PluginState.ON);
        desSettings.setAllowFileAccess(false);
        desSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        String description = item.optString("description");
        // The description HTML is loaded with the site as its base URL, so relative links and
        // images resolve against that host.
        wvDes.loadDataWithBaseURL("https://www.familyfun.example", description, "text/html", "UTF-8", null);

        wvDes.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Hides the spinner and shows the description and the attention block once the
                // page has loaded.
                aq.id(R.id.progressBar).gone();
                aq.id(R.id.wv).visible();
                aq.id(R.id.text_attention).visible();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                aq.id(R.id.progressBar).visible();
            }

            // The String overload serves older platforms and the WebResourceRequest overload
            // serves newer ones; both go through the same handler.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                return handleUri(uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();

                return handleUri(uri);
            }

            // Open every link outside the web view
            private boolean handleUri(final Uri uri) {
                Log.i(TAG, "Uri =" + uri);

                final String host = uri.getHost();
                final String scheme = uri.getScheme();

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);

                return true;
            }
        });

        //Set Ticket attention
        WebView wvAttn = aq.id(R.id.wv_attention).getWebView();

        WebSettings attnSettings = wvAttn.getSettings();
        attnSettings.setJavaScriptEnabled(true);
        attnSettings.setPluginState(WebSettings.PluginState.ON);
        attnSettings.setAllowFileAccess(false);
        attnSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // The attention HTML comes from item's "attention" field, and its links go through the
        // same external-open handling as the description.
        String attention = item.optString("attention");
        wvAttn.loadDataWithBaseURL("file:///android_asset/", attention, "text/html", "UTF-8", null);
        wvAttn.loadDataWithBaseURL("https://www.familyfun.example", attention, "text/html", "UTF-8", null);

        wvAttn.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);

                return handleUri(uri);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();

                return handleUri(uri);
            }

            // Open every link outside the web view
            private boolean handleUri(final Uri uri) {
                Log.i(TAG, "Uri =" + uri);

                final String host = uri.getHost();
                final String scheme = uri.getScheme();

                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                startActivity(intent);

                return true;
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Both entries are shown as actions when there is room, with their text.
        menu.add(INFO)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .setTitle(INFO)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        menu.add(SHARE)
                .setIcon(R.drawable.btn_share)
                .setTitle(SHARE)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CharSequence title = item.getTitle();

        // The info dialog belongs to the host activity. The host is chosen by its simple class
        // name, and any host other than EventContentActivity is cast to OrderPagerActivity.
        if (title == INFO) {
            if (getActivity().getClass().getSimpleName().equals("EventContentActivity"))
                ((EventContentActivity)getActivity()).showDialog();
            else
                ((OrderPagerActivity)getActivity()).showDialog();
        }

        // Opened from an order, the deal is known only once its data has loaded.
        if (title == SHARE && this.item != null) {
            // The share text is the name and title, a ticket link ending in item's "id", and a
            // closing site line. It is built with the current item when the menu entry is tapped.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT,   EventContentFragment.this.item.optString("name"));
                    sendIntent.putExtra(Intent.EXTRA_TEXT,
                            EventContentFragment.this.item.optString("name") + "  " +
                                    EventContentFragment.this.item.optString("title") + "\n" +
                                    "https://www.familyfun.example/event/ticket/id/" + EventContentFragment.this.item.optString("id") + "\n\nFamilyFun 家庭樂園\n" +
                                    "https://www.familyfun.example"
                    );
                    EventContentFragment.this.startActivity(Intent.createChooser(sendIntent, "分享此優惠"));
                }
            };

            // The runnable runs at once on the calling thread and is not posted anywhere.
            runnable.run();
        }

        return super.onOptionsItemSelected(item); // call the superclass method last
    }

    /**
     * Shows the spinner and hides the buy button until the reply decides the button's state. The
     * network call runs on Task.async, away from the UI thread.
     */
    private void getEventData() {
        aq.id(R.id.progressBar).visible();
        aq.id(R.id.btn_buy).invisible();

        Task.async(new Runnable() {
            @Override
            public void run() {

                try {
                    String api = "https://api.familyfun.example/api/eventView/id/" + events_id;
                    Log.d(TAG, "getEventData api:" + api);
                    final JSONObject doc = new JSONObject(HttpHelper.get(api));
                    // An error reply carries no event data; it is told as a failed load.
                    if (doc.optJSONObject("data") == null) {
                        showLoadError();
                        return;
                    }

                    // A detached fragment has no activity to post to, so the result is simply
                    // dropped.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //Ignore the result once the fragment is no longer visible
                                if (!isVisible())
                                    return;

                                // dataObj is set only on this success path, so onResume keeps
                                // fetching until one load has succeeded.
                                dataObj = doc.optJSONObject("data");
                                setEventUI();
                            }
                        });
                    }
                } catch (OutOfMemoryError e) {
                    showLoadError();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showLoadError();
                } catch (IOException e) {
                    e.printStackTrace();
                    showLoadError();
                }

            }
        });
    }

    /**
     * Hides the progress bar and shows the error toast, while the fragment still has its activity
     * and view. The buy button stays hidden.
     */
    private void showLoadError() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, because the fragment can lose its activity
                    // or view between posting and running.
                    if (getActivity() != null && getView() != null) {
                        aq.id(R.id.progressBar).gone();
                        Toast.makeText(getActivity().getApplicationContext(), "發生錯誤，請稍後再試試看喔～", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    /**
     * Both sold_out and expiry count as true unless the field is exactly "no", so a missing field
     * gives true. The button's state is chosen in this order: a non-empty event_link, then expiry,
     * then sold_out, then price. For example, a reply with sold_out "yes" and an empty event_link
     * shows the sold-out label.
     */
    private void setEventUI() {
        if (fromOrder) {
            item = dataObj.optJSONObject("ticket");
            setContentUI();
        }

        if (dataObj.optString("sold_out").equals("no"))     sold_out = false;
        else                                                sold_out = true;

        if (dataObj.optString("expiry").equals("no"))       expiry = false;
        else                                                expiry = true;

        final String event_link = dataObj.optJSONObject("ticket").optString("event_link");
        Log.d(TAG, "event_link:" + event_link);
        // The literal text "null" is treated the same as an empty link.
        if (event_link.length() > 0 && !event_link.equals("null")) {
            // The purchase happens on the outside page; its link is opened with a plain
            // ACTION_VIEW intent.
            aq.id(R.id.btn_buy)
                    .visible()
                    .text("馬上購買")
                    .clicked(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = Uri.parse(event_link);
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(intent);
                        }
                    });
        } else if (expiry) {
            aq.id(R.id.btn_buy)
                    .text("活動結束")
                    .visible();
        } else if (sold_out) {
            aq.id(R.id.btn_buy)
                    .text("已售完")
                    .visible();
        } else if (item.isNull("display_price")) {
            setPrice();
        } else {
            if  (((abic)getActivity().getApplication()).getMe() == null) {
                setDisplayPrice();
            } else {
                setPrice();
            }
        }
    }

    /**
     * The label depends on the login state when the button is set up. The click handler checks the
     * login state again, because the user may log in or out in between.
     */
    private void setPrice() {
        String text;

        if (((abic)getActivity().getApplication()).getMe() == null) {
            text = "登入享優惠價 $" + item.optString("price") + " 馬上購買";
        } else {
            text = "優惠價 $" + item.optString("price") + " 馬上購買";
        }

        aq.id(R.id.btn_buy)
                .visible()
                .text(text)
                .clicked(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (((abic)getActivity().getApplication()).getMe() == null) {
                            Toast.makeText(getActivity().getApplicationContext(), "購買優惠券，請先登入 ^^", Toast.LENGTH_SHORT).show();

                            Intent intent = new Intent();
                            intent.setClass(getActivity(), LoginActivity.class);
                            startActivity(intent);
                        } else {
                            // The buy fragment receives both the ticket and the whole reply as
                            // JSON strings. It is shown by the same host-class choice used for the
                            // info dialog.
                            Bundle extras = new Bundle();
                            extras.putString("ticket", item.toString());
                            extras.putString("data", dataObj.toString());

                            if (getActivity().getClass().getSimpleName().equals("EventContentActivity"))
                                ((EventContentActivity)getActivity()).showFragment(EventBuyFragment.newInstance(extras));
                            else
                                ((OrderPagerActivity)getActivity()).showFragment(EventBuyFragment.newInstance(extras));
                        }
                    }
                });
    }

    /**
     * The price shown is display_price, and any tap only opens the login screen.
     */
    private void setDisplayPrice() {
        String text = "登入享優惠價 $" + item.optString("display_price");

        aq.id(R.id.btn_buy)
            .visible()
            .text(text)
            .clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    abic application = (abic) getActivity().getApplication();
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), LoginActivity.class);
                    startActivity(intent);
                }
            });
    }

    /**
     * Returns true only for all-digit strings at least three characters long. For example "123"
     * gives true, while "12" and "12a" give false.
     */
    private boolean isDigit(String s) {
        if (!s.matches("[0-9]+") || (s.length() <= 2)) {
            Log.d(TAG, "not digit id");
            return false;
        } else {
            Log.d(TAG, "is digit id:" + s);
            return true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
