/*
 * Edits an existing area search. The categoryApi URL passed in the arguments is parsed to prefill
 * the query text from the "/q/" segment, tick tag checkboxes from the "/tag/" segment, and keep
 * the area from the "/area/" segment. The IME search key, the options menu item, the Apply button
 * and the clear-all button all call applyAdvancedSearch. That method rebuilds the URL from the
 * form with constructQueryUrl, passes it back to the calling activity as RESULT_OK only when it
 * differs before "/page", and then finishes the activity.
 */
package com.welnedor.abic.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.welnedor.abic.R;
import com.welnedor.abic.abic;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/*
 * This fragment executes search query with
 * area, choosing tag etc.
 */

public class SearchFilterAdvancedFragment extends Fragment {

    private static final String TAG="SearchFilterAdvancedFragment";
    private static final String APPLY="套用";
    private int page_num;
    private EditText edit_query;
	/**
	 * Slot i holds the checkbox whose id is chk_tag_i, so an array index equals the tag number
	 * used in URLs. Slots whose id does not exist in the layout stay null.
	 */
	private CheckBox[] chk_tag = new CheckBox[100];

    private String search_url;
    private String  categoryApi;
    private String area;



	/**
	 * The bundle is expected to carry "categoryApi", because onViewCreated calls
	 * categoryApi.contains without a null check.
	 */
	public static SearchFilterAdvancedFragment newInstance( Bundle bundle )
	{
		SearchFilterAdvancedFragment frag = new SearchFilterAdvancedFragment();
		frag.setArguments( bundle );
		return frag;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
        if( bundle.containsKey("categoryApi")) {
            categoryApi = bundle.getString("categoryApi");
        }
		setHasOptionsMenu(true); //套用 button
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate( R.layout.search_filter_fragment_advanced, container, false );

		return view;
	}


	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated (view, savedInstanceState);

        edit_query = (EditText) view.findViewById(R.id.edit_query);
        edit_query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG,"actionId:"+actionId);
                // Returning true consumes the search key. Any other action returns false so the
                // default handling still runs.
                if (actionId==EditorInfo.IME_ACTION_SEARCH)  {
                    applyAdvancedSearch();
                    return true;
                }
                return false;
            }
        });

        /* 進階搜尋 */
        final View view_search_advanced =  view.findViewById(R.id.view_search_advanced);
        {
            int index = 0;
            String resourceName;
            int resID;
            for (int i = 0; i < 100; i++) {
                resourceName = "chk_tag_" + i;
                // getIdentifier returns 0 for an unknown name. findViewById then yields null,
                // which is why every later loop checks for null.
                resID = getResources().getIdentifier(resourceName,"id","com.welnedor.abic");
                chk_tag[index++] = (CheckBox) view.findViewById(resID);
            }
            Log.d(TAG,"chk_tag length "+chk_tag.length);
        }

        // Example: ".../q/cafe/page/1" yields "cafe". The text is decoded from the path, which
        // constructQueryUrl encodes, so "%E5%85%AC%E5%9C%92" shows "公園" and "+" a space.
        if (categoryApi.contains("/q/")) {
            String query = categoryApi.split("/q/")[1].split("/")[0];
            try {
                query = URLDecoder.decode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            edit_query.setText(query);
        }


        // 選取tag選單數字, 用逗號分隔, 比方說  /tag/10,11,13
        if (categoryApi.contains("/tag/")) {
            String tagList = categoryApi.split("/tag/")[1].split("/")[0];
            Log.d(TAG,"tagList = "+tagList);
            if (tagList.contains(",")) {
                // The trailing "/" lets the last number match the ",i/" pattern. Example:
                // "10,11,13" becomes "10,11,13/". Tag 10 is ticked as the first entry, 11 matches
                // ",11," and 13 matches ",13/".
                tagList +="/";
                // 先勾選第一個tag
                int index_first = Integer.valueOf(tagList.split(",")[0]);
                Log.d(TAG,"tagList index_first= "+index_first);
                if (chk_tag[index_first] != null) {
                    chk_tag[index_first].setChecked(true);
                }
                for (int i = 0; i < chk_tag.length; i++) {
                    if (chk_tag[i] != null) {
                        if (tagList.contains("," + i + ",") || tagList.contains("," + i + "/")) {
                            chk_tag[i].setChecked(true);
                        }
                    }
                }
            } else {
                // A single tag must parse as an integer below 100. Non-numeric text throws
                // NumberFormatException and a larger number falls outside chk_tag.
                int index = Integer.valueOf(tagList);
                if (chk_tag[index] != null) {
                    chk_tag[index].setChecked(true);
                }
            }
            for (int i = 0; i < chk_tag.length; i++) {
                if (chk_tag[i] != null) {
                    String tag = categoryApi.split("/tag/")[1].split("page")[0];
                    if (tag.matches(i + ",") && tag.matches(i + "/")) {
                        chk_tag[i].setChecked(true);
                    }
                }
            }
        }

        // The number must end after i, so "/tag/13" ticks 13 and not 1.
        for (int i = 0; i<chk_tag.length; i++) {
            if (chk_tag[i]!=null && categoryApi.matches(".*/tag/" + i + "\\b.*")) {
                chk_tag[i].setChecked(true);
            }
        }

        // area id follows /area/ in the api path
        if (categoryApi.contains("/area/")) {
            area = categoryApi.split("/area/")[1].split("/")[0];
        }

        /*
        Clear all tags and search
         */
        final Button 	btn_chk_all = (Button) view.findViewById( R.id.btn_chk_all );
        btn_chk_all.setOnClickListener( btn_chk_all_OnClickListener );

        /*
        套用(Apply) tag
         */
        final Button 	btn_apply = (Button) view.findViewById( R.id.btn_apply );
        btn_apply.setOnClickListener(btn_apply_OnClickListener);



    }

    /**
     * Checked boxes are joined in ascending order. Example: boxes 10 and 3 give "/tag/3,10". With
     * nothing checked the result is "", so the URL has no tag segment at all.
     */
    private String getSearchTag() {
        String tag = "";
        for (int i=0; i<chk_tag.length; i++) {
            if ( chk_tag[i]!=null ) {
                if (chk_tag[i].isChecked()) {
                    if (tag.length()==0)
                        tag += i;
                    else
                        tag += ","+i;
                }
            }
        }
        if ( tag.length()>0 )
            tag = "/tag/"+tag;
        Log.d(TAG,"getSearchTag tag = " + tag);
        return tag;
    }


    /**
     * Example with area "5", tags 3 and 10, query "cafe" and an empty token:
     * ".../search/area/5/tag/3,10/q/cafe/page/0". The token is appended raw, and page_num is 0
     * until applyAdvancedSearch sets it.
     */
    private String constructQueryUrl() {
        String queryUrl = "";
        String token = "";
        String query_encode="";
        // The length check uses the untrimmed text, so text made only of spaces still adds "/q/"
        // followed by an empty encoded query.
        if (edit_query.getText().toString().length()>0) {
            query_encode = edit_query.getText().toString();
            try {
                query_encode = URLEncoder.encode(query_encode.trim(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            query_encode = "/q/"+query_encode;
        }
        // When the fragment is detached, the token stays "" and the URL is built without it.
        if(getActivity()!=null) {
            token = ( (abic)getActivity().getApplication()).getApiToken();
        }
        queryUrl = "https://api.travel-guide.example/api/search/area/"+area+getSearchTag()+query_encode+token+"/page/"+page_num;

        Log.d(TAG,"queryUrl:"+queryUrl);
        return queryUrl;
    }

    private View.OnClickListener btn_chk_all_OnClickListener = new  View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG,"onclick btn_chk_all_OnClickListener");
            for (int i=0; i<chk_tag.length; i++) {
                if (chk_tag[i]!=null) {
                    chk_tag[i].setChecked(false);
                }
            }
            // With every box unchecked, the rebuilt URL has no "/tag/" segment.
            applyAdvancedSearch();
        }
    };

    private View.OnClickListener btn_apply_OnClickListener = new  View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG,"onclick btn_chk_all_OnClickListener");
            applyAdvancedSearch();
        }
    };


    /**
     * Runs on every apply trigger. It always ends by finishing the host activity, so the caller
     * gets either the new URL or a cancel.
     */
    private void applyAdvancedSearch() {
        String queryUrl;

        queryUrl = constructQueryUrl();

        Log.d(TAG, "constructQueryUrl() " + queryUrl);
        Log.d(TAG, "categoryApi " + categoryApi);

        // Only the part before the first "/page" is compared, so a page-number change alone counts
        // as unchanged. Example: ".../area/5/tag/3/page/4" against ".../area/5/tag/3/page/1" gives
        // RESULT_CANCELED.
        if (!queryUrl.split("/page")[0].equals(categoryApi.split("/page")[0])) {
            categoryApi = constructQueryUrl();
            // Set before the bundle's constructQueryUrl call, so the URL handed back requests page
            // 1.
            page_num = 1;
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("categoryApi", constructQueryUrl());
            // This value keeps its "/tag/" prefix, for example "/tag/3,10", or "" when no tag is
            // checked.
            bundle.putString("tag", getSearchTag() );
            bundle.putString("area", area );
            intent.putExtras(bundle);
            getActivity().setResult(Activity.RESULT_OK, intent);
        } else {
            getActivity().setResult(Activity.RESULT_CANCELED);
        }
        getActivity().finish();

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The title doubles as the item's identity, because onOptionsItemSelected matches on this
        // same string.
        menu.add(APPLY).setTitle(APPLY).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getTitle().equals(APPLY)) {

            applyAdvancedSearch();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setHasOptionMenu(){}

}
