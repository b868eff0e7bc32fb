/*
 * Shows the comment thread for one item passed in as a JSON string, and lets a logged-in user post
 * a new comment to it. Pages of comments come from an HTTP API through the fetchComment task. Each
 * page is appended to one shared JSONArray that the list adapter reads, and a scroll to the bottom
 * asks for the next page until the last page reported by the server. Posting runs on a background
 * task. A successful post resets paging and reloads the thread from page 1. Two atomic flags stop
 * overlapping fetches and overlapping posts.
 */
package com.welnedor.abic.reader;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicBoolean;

import org.welnedor.util.Task;

public class ReaderDiscussFragment extends Fragment {

    //log tag
    private static final String TAG = ReaderDiscussFragment.class.getSimpleName();

    //Views
    private TextView text_no_comment;

    private ListView list_comment;
    private ProgressBar pb_comment;
    private EditText edit_comment;
    private ImageButton btn_comment;
    private Button btn_more_comment;

    /**
     * Footer row under the list. It is shown while the server reports pages beyond the one just
     * loaded and hidden after the last page.
     */
    private View moreView;

    //widgets
    private ReaderCommentListAdapter adapter_comment;

    //action var
    private AtomicBoolean fetchingMoreComment = new AtomicBoolean(false);
    /**
     * True from the moment a post starts until its response is handled, so a second tap is refused
     * with a toast instead of sending a duplicate.
     */
    private AtomicBoolean commentSubmit = new AtomicBoolean(false);

    private int comment_page;
    /**
     * Last page number taken from the server's page_information. It is written by the background
     * fetch and read by the scroll listener and onPostExecute.
     */
    private int comment_page_total;

    //data objects
    private JSONObject item;
    /**
     * Holds every comment loaded so far. The adapter made for page 1 reads this array, so later
     * pages only need put() plus notifyDataSetChanged.
     */
    private JSONArray commentArray;

    public ReaderDiscussFragment() {
    }

    /**
     * The arguments bundle must carry the item under the key "data" as a JSON string, because
     * onCreate parses it from there.
     */
    public static ReaderDiscussFragment newInstance(Bundle args) {

        ReaderDiscussFragment fragment = new ReaderDiscussFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        try {
            // If the string is not valid JSON, an empty object is used instead, so later
            // optString("id") lookups find no id rather than throwing.
            item = new JSONObject(args.getString("data"));
        } catch (JSONException e) {
            Log.e(TAG, e.getLocalizedMessage());
            item = new JSONObject();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.reader_comment_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.d(TAG,"onViewCreated");

        //text_no_comment
        text_no_comment = (TextView)view.findViewById(R.id.text_no_comment);
        text_no_comment.setVisibility(View.GONE);

        //btn_comment
        btn_comment = (ImageButton)view.findViewById(R.id.btn_comment);
        btn_comment.setOnClickListener(btn_comment_OnClickListener);


        //edit_comment
        edit_comment = (EditText)view.findViewById(R.id.edit_comment);
        // Layout params are reapplied on each text change while the box has fewer than five lines.
        // From the fifth line on, setEditHeight is no longer called.
        edit_comment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (edit_comment.getLineCount() < 5)
                    setEditHeight();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //list_comment
        pb_comment = (ProgressBar)view.findViewById(R.id.pb_comment);
        pb_comment.setVisibility(View.GONE);

        // Inflated with no parent because ListView owns the footer's layout. It is added here,
        // before onPostExecute sets the adapter.
        moreView = LayoutInflater.from(getActivity()).inflate(R.layout.more, null);

        list_comment = (ListView)view.findViewById(R.id.list_comment);
        list_comment.addFooterView(moreView);

        commentArray = new JSONArray();
        // Pages are 1-based, and comment_page always holds the next page to request. Each loaded
        // page increments it.
        comment_page = 1;

        pb_comment.setVisibility(View.VISIBLE);

        // The first page is requested here. Its result creates the adapter, so adapter_comment
        // stays null until it returns, and a scroll before then asks for nothing.
        new fetchComment().execute();

        list_comment.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d(TAG, "fetchmore scrollState = " + scrollState);
                if (scrollState == SCROLL_STATE_IDLE) {
                    // For example, with 10 comments loaded and the list stopped at first=5 with 6
                    // children (rows 5 to 9 plus the footer), 5+6=11 >= 10, so the next page is
                    // fetched if comment_page <= comment_page_total.
                    int first = view.getFirstVisiblePosition();
                    int count = view.getChildCount();
                    Log.d(TAG, "first:" + first);
                    Log.d(TAG, "count:" + count);
                    Log.d(TAG, "comment_page_total:" + comment_page_total + " comment_page:" + comment_page);
                    // comment_page already points at the next page to load
                    if (adapter_comment != null && first + count >= adapter_comment.getCount() && comment_page < comment_page_total + 1) {
                        if (!fetchingMoreComment.get()) {
                            new fetchComment().execute();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        ImageView img_title = (ImageView)view.findViewById(R.id.img_title);
        // Loads the user's profile picture from a URL built from their fbid. The image is hidden
        // when no one is logged in or the account has no fbid.
        if (((abic)getActivity().getApplication()).getMe() != null) {
            String fbid = ((abic)getActivity().getApplication()).getMe().optString("fbid");

            if (fbid.length() > 0) {
                //img_title
                String img_title_url;
                img_title_url = "https://graph.facebook.com/" + fbid + "/picture?type=large";
                Log.d(TAG, "img_title_url " + img_title_url);
                Glide.with(getActivity()).load(img_title_url).centerCrop().placeholder(R.drawable.bg_image_default).crossFade().into(img_title);
            }
            else
                img_title.setVisibility(View.GONE);
        }
        else
            img_title.setVisibility(View.GONE);
    }

    //event handler
    private View.OnClickListener btn_comment_OnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.d(TAG, "onclick btn_comment_OnClickListener");

            // Empty text sends nothing, but the keyboard is hidden in both cases.
            if (edit_comment.getText().toString().length() > 0)
                postComment();

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edit_comment.getWindowToken(), 0);
        }
    };

    //private asynctask
    private class fetchComment extends AsyncTask<String, Void, JSONArray> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Set here on the UI thread before the request starts, so a scroll that stops during
            // the request does not start a second fetch of the same page.
            fetchingMoreComment.set(true);
        }

        @Override
        protected JSONArray doInBackground(String... params) {
            JSONObject result = new JSONObject();
            JSONArray dataArray = null;

            try {
                result = new JSONObject(HttpHelper.get("https://api.placeapp.example/api/getCommentsByPlace/id/" + item.optString("id") + "/page/" + comment_page));
                // Runs on the background thread. Paging stops once comment_page passes this
                // last-page value. A reply without it (an error reply) is a failed fetch.
                if (result.optJSONObject("page_information") != null) {
                    comment_page_total = result.optJSONObject("page_information").optInt("paginator_last_page");
                    dataArray = result.optJSONArray("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // After a network or parse error this is still null, so the page counts as not loaded.
            return dataArray;
        }

        @Override
        protected void onPostExecute(JSONArray dataArray) {
            super.onPostExecute(dataArray);

            Log.d(TAG, "onPostExecute dataArray = " + dataArray);

            // A result that arrives after the fragment stops being visible is dropped, and the
            // views, the array and the page counter are left unchanged.
            if (!isVisible())
                return;

            // A failed fetch leaves comment_page as it was, so the next scroll asks for the same
            // page again; a failed first page says so.
            if (dataArray == null) {
                pb_comment.setVisibility(View.GONE);
                fetchingMoreComment.set(false);
                if (comment_page == 1)
                    Toast.makeText(getActivity().getApplicationContext(), "發生錯誤，請稍後再試試看喔～", Toast.LENGTH_SHORT).show();
                return;
            }

            // optJSONObject returns null for an entry that is not an object, and that null is
            // appended as it stands.
            for (int i = 0; i < dataArray.length(); i++) {
                commentArray.put(dataArray.optJSONObject(i));
            }

            //set comment adapter
            if (comment_page == 1) {//create comment adapter
                // Only page 1 builds the adapter and sets the empty-thread label. Later pages
                // reuse this adapter over the same array.
                adapter_comment = new ReaderCommentListAdapter(getActivity(), commentArray);
                list_comment.setAdapter(adapter_comment);
                text_no_comment.setVisibility(commentArray.length() == 0 ? View.VISIBLE : View.GONE);
            }

            adapter_comment.notifyDataSetChanged();

            pb_comment.setVisibility(View.GONE);
            fetchingMoreComment.set(false);

            // For example, with 3 pages in total, loading page 1 or 2 leaves the footer visible (3
            // > 1, 3 > 2). Loading page 3 hides it (3 > 3 is false).
            if (comment_page_total > comment_page)
                moreView.setVisibility(View.VISIBLE);
            else
                moreView.setVisibility(View.GONE);

            // Incremented only after a page loads, so a failed fetch leaves the counter pointing
            // at that same page.
            comment_page++;
        }
    }

    //functions
    private void postComment() {
        // A post needs the logged-in user's token, so without a user the login screen opens and
        // nothing is sent.
        if (((abic)getActivity().getApplication()).getMe() == null) {
            startActivity(new Intent().setClass(getActivity(), LoginActivity.class));
            return;
        }

        // Allows only one post in flight. The flag is cleared on the UI thread once a response
        // arrives, or at once when the request fails.
        if (commentSubmit.get()) {
            Toast.makeText(getActivity().getApplicationContext(), "留言傳送中..", Toast.LENGTH_SHORT).show();
            return;
        }

        commentSubmit.set(true);
        // Read here on the UI thread, so what is sent is the text as submitted.
        final String comment = edit_comment.getText().toString();

        // The request runs off the UI thread, and any view changes are posted back through
        // runOnUiThread.
        Task.async(new Runnable() {
            String result;

            @Override
            public void run() {
                try {
                    // The token, item id and URL-encoded comment all go into the URL path.
                    // Encoding keeps spaces and slashes in the text from breaking the path
                    // segments.
                    result = HttpHelper.post("https://api.placeapp.example/api/addComment/token/"
                            + ((abic)getActivity().getApplication()).getMe().optString("abic_token")
                            + "/id/"
                            + item.optString("id")
                            + "/comment/"
                            + URLEncoder.encode(comment, "UTF-8")
                    );

                    Log.d(TAG, "result = " + result);

                    if (getActivity() == null)
                        return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before the visibility check, so a response that arrives
                            // while the fragment is hidden still lets later posts go.
                            commentSubmit.set(false);

                            if (!isVisible())
                                return;

                            // Only the exact reply "Success" counts as posted. Paging is reset and
                            // a fresh array replaces the old one, so the reload from page 1 builds
                            // a new adapter that includes the new comment.
                            if (result.equals("Success")) {
                                Toast.makeText(getActivity().getApplicationContext(), "留言成功", Toast.LENGTH_SHORT).show();
                                comment_page = 1;
                                commentArray = new JSONArray();
                                new ReaderDiscussFragment.fetchComment().execute();
                                edit_comment.setText("");
                                setEditHeight();
                                edit_comment.clearFocus();
                            } else
                                Toast.makeText(getActivity().getApplicationContext(), "留言失敗", Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing was sent, so the next post may go.
                    commentSubmit.set(false);
                }

            }
        });
    }

    /**
     * Resets the comment box to a fixed width of 258dp, a height that wraps its content, and 3dp
     * padding on every side. It stays left of the send button and aligned to the parent's left
     * edge.
     */
    private void setEditHeight() {
        Resources r = getResources();
        // Converts dp to pixels for this screen. For example, at a density of 2.0, 258dp becomes
        // 516px and 3dp becomes 6px.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 258, r.getDisplayMetrics());
        int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, r.getDisplayMetrics());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.LEFT_OF, R.id.btn_comment);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        edit_comment.setPadding(padding,padding,padding,padding);
        edit_comment.setLayoutParams(lp);
    }

    /**
     * Returns a new ARGB_8888 bitmap the same size as the input, with corners of radius roundPx
     * made transparent. The input bitmap is not modified.
     */
    public static Bitmap getRoundCornerBitmap(Bitmap bitmap, float roundPx) {

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);

        paint.setColor(color);
        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        // The opaque rounded rectangle serves as the mask. Only its colour's alpha matters, since
        // SRC_IN below replaces its colour.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // With SRC_IN, the source bitmap is kept only where the mask is opaque, so pixels outside
        // the rounded corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

}
