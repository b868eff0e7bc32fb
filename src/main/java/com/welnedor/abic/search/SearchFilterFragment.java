/*
 * Shows the basic search form: a query box with history suggestions, an area spinner fed by
 * SearchAreaAdapter, and tag checkboxes chk_tag_0 to chk_tag_99. Search history is a JSONArray
 * read from the "searchHistory" file in onCreate, appended by applySearch, and written back in
 * onPause. The IME search key, the options menu item and the clear-all button all call
 * applySearch. applySearch starts SearchFilterResultActivity with the query, area and tags as
 * extras rather than returning a result.
 */
package com.welnedor.abic.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;
import com.welnedor.abic.util.MainMenu;

import org.json.JSONArray;

import org.welnedor.jsonstore.JSONObjDir;

/*
    Filter
   一般搜尋執行
 */

public class SearchFilterFragment extends Fragment {

    private Spinner spinnerArea;
    private static final String TAG="SearchFilterFragment";
	

    /**
     * Holds the "value" field of the selected spinner item. It stays null until the spinner
     * reports a selection.
     */
    private String area;
    private SearchAreaAdapter areaAdapter;
    private int page_num;
    private AutoCompleteTextView edit_query;
	/**
	 * Index i holds the checkbox with id chk_tag_i. A slot stays null when the layout has no such
	 * id.
	 */
	private CheckBox[] chk_tag = new CheckBox[100];
    /**
     * Stored oldest first. initAutoComplete reverses it for display.
     */
    private JSONArray saveArray;
    private String search_url;
    private String  categoryApi;


    private static final String APPLY="套用";


	public static SearchFilterFragment newInstance( Bundle bundle )
	{
		SearchFilterFragment frag = new SearchFilterFragment();
		frag.setArguments( bundle );
		return frag;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		setHasOptionsMenu(true); //套用 button
        // get() may return null. initAutoComplete, which runs later in onViewCreated, replaces
        // null with an empty array before anything appends to it.
        saveArray = new JSONObjDir(getActivity().getFilesDir()).getJSONArryFile("searchHistory").get();
	}

	@Override
	public void onResume(){
        super.onResume();
        if (( (AppCompatActivity)getActivity()).getSupportActionBar()!=null) {
            ( (AppCompatActivity)getActivity()).getSupportActionBar().setTitle("尋找景點");
            ( (AppCompatActivity)getActivity()).getSupportActionBar().setTitle("搜尋結果");
        }
	}

    @Override
    public void onPause() {
        // Starting the result activity pauses this screen, so a query saved by applySearch reaches
        // the file here.
        JSONObjDir f=new JSONObjDir(getActivity().getFilesDir());
        f.getJSONArryFile("searchHistory").set(saveArray);
        super.onPause();
    }

    @Override
    public void  onStart() {
        super.onStart();
    }

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate( R.layout.search_filter_fragment, container, false );
		
		return view;
	}

	@Override
	public void onViewCreated (View view, Bundle savedInstanceState) {
		super.onViewCreated (view, savedInstanceState);

        edit_query = (AutoCompleteTextView) view.findViewById(R.id.edit_query);
        edit_query.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                Log.d(TAG,"actionId:"+actionId);
                if (actionId==EditorInfo.IME_ACTION_SEARCH)  {
                    applySearch();
                    return true;
                }
                return false;
            }
        });

        spinnerArea = (Spinner) view.findViewById(R.id.spinner_area);
        // The spinner's collapsed view and its drop-down rows come from the two different layouts
        // inside SearchAreaAdapter.
        areaAdapter = new SearchAreaAdapter(getActivity(), MainMenu.getAreaArray());
        spinnerArea.setAdapter(areaAdapter);
        spinnerArea.setOnItemSelectedListener(spinner_area_OnItemSelectedListener);


        /* 進階搜尋 */
        {
            int index = 0;
            String resourceName;
            int resID;
            for (int i = 0; i < 100; i++) {
                resourceName = "chk_tag_" + i;
                resID = getResources().getIdentifier(resourceName,"id","com.welnedor.abic");
                chk_tag[index++] = (CheckBox) view.findViewById(resID);
            }
            Log.d(TAG,"chk_tag length "+chk_tag.length);
        }

        /*
        Clear all tags and search
         */
        final Button 	btn_chk_all = (Button) view.findViewById( R.id.btn_chk_all );
        btn_chk_all.setOnClickListener( btn_chk_all_OnClickListener );



        initAutoComplete();




    }


    private void initAutoComplete (){

        if (saveArray==null) {
            saveArray = new JSONArray();
        }
        // The list is copied in reverse so the newest query is suggested first. Example:
        // ["a","b","c"] becomes ["c","b","a"]. The copy is made once, so queries saved afterwards
        // appear only when the view is created again.
        int sz = saveArray.length();
        String[] result = new String[sz];
        for (int i=0; i<sz; i++) {
            result[i] = saveArray.optString(sz-i-1);
        }

        ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, result);
        edit_query.setAdapter(adapter);

        edit_query.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final AutoCompleteTextView queryView = (AutoCompleteTextView) v;
                if (hasFocus) {
                    // The 100 ms delay lets the focus change settle before the list opens. The
                    // check inside skips showDropDown if the fragment has gone by then.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (isVisible()  &&  getActivity() != null ) {  //畫面仍顯示中
                                queryView.showDropDown();  //显示下拉列表
                            }
                        };
                    }, 100);
                }
            }
        });

        edit_query.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                event.getAction();
                // Returning false leaves the touch to the view's normal handling.
                return false;
            }
        });
    }

    /**
     * The text is read from the view, not from the query argument. Only the oldest entry is
     * dropped, and only when there are more than 10. Example: 11 entries drop to 10 and go back to
     * 11 after the put, so the list tops out at 11. Duplicate queries are stored again.
     */
    private void saveHistory(String query, AutoCompleteTextView textview) {
        String s = textview.getText().toString();
        if (saveArray.length()>10) {
            saveArray.remove(0);
        }
        saveArray.put(s);
    }


    private AdapterView.OnItemSelectedListener spinner_area_OnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
            Log.d(TAG, "@@OnItemSelectedListener()");
            getResources().getTextArray(R.array.area_value);
            Log.d(TAG,"Spinner1: position=" + position + " id="+ id + " area_value=" +MainMenu.getAreaArray().optJSONObject(position));
            // getItem returns the JSON object for this position, and its "value" becomes the area
            // extra sent by applySearch.
            area = areaAdapter.getItem(position).optString("value");
        }
        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG,"Spinner1: unselected");
        }
    };



    private View.OnClickListener btn_chk_all_OnClickListener = new  View.OnClickListener() {
        public void onClick(View v) {
            Log.d(TAG,"onclick btn_chk_all_OnClickListener");
            for (int i=0; i<chk_tag.length; i++) {
                if (chk_tag[i]!=null) {
                    chk_tag[i].setChecked(false);
                }
            }
            applySearch();
        }
    };



    /**
     * Unlike the advanced form, there is no "/tag/" prefix. Boxes 3 and 10 give "3,10", and no box
     * gives "".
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
        Log.d(TAG,"getSearchTag tag = " + tag);
        return tag;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.add(APPLY).setTitle(APPLY).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |
                MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The item is recognised by its title string, which must match the one added in
        // onCreateOptionsMenu.
        if(item.getTitle().equals(APPLY)) {

            applySearch();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * An empty query is not saved to history, but the result activity is still started with an
     * empty "query" extra.
     */
    private void  applySearch() {

        String query = edit_query.getText().toString();
        if (query.length()>0) {
            saveHistory(query, edit_query);
        }

        Intent intent = new Intent()
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                .setClass(getActivity(), SearchFilterResultActivity.class)
                .putExtra("query", edit_query.getText().toString())
                .putExtra("area", area)
                .putExtra("tag", getSearchTag())
                .putExtra("sort", "distance")
                .putExtra("filter", "")
                .putExtra("area",area)
                .putExtra("title","景點列表");
        getActivity().startActivity(intent);
        // This must run right after startActivity for the slide animations to apply to this
        // transition.
        getActivity().overridePendingTransition(R.anim.slide_in_2, R.anim.slide_in_1);
    }

}
