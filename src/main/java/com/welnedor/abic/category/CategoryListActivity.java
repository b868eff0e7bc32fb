package com.welnedor.abic.category;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.welnedor.abic.R;
import com.welnedor.abic.base.DrawerNavigationBaseActivity;
import com.welnedor.abic.search.SearchAreaAdapter;
import com.welnedor.abic.util.MainMenu;

import org.json.JSONArray;

public class CategoryListActivity extends DrawerNavigationBaseActivity {

    private static final String TAG = CategoryListActivity.class.getSimpleName();
    private Spinner spinner;
    private Spinner spinner_area;
    /**
     * Area value appended after "area/" in the fragment URL; stays "1" until the area spinner
     * reports a selection.
     */
    private String area = "1";
    private JSONArray categoryArray;
    private CategorySpinnerAdapter categoryAdapter;
    private SearchAreaAdapter areaAdapter;

    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.category_activity);
        mTitle = "主題分類";
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(mTitle);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        setCheckItem(R.id.category);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        // The category listener reads each entry's "categoryApi" string by spinner position.
        categoryArray = MainMenu.getCategoryArray();
        spinner = (Spinner) findViewById(R.id.spinner);
        categoryAdapter = new CategorySpinnerAdapter(this, categoryArray);
        spinner.setAdapter(categoryAdapter);
        spinner.setOnItemSelectedListener(spinner_OnItemSelectedListener);
        spinner_area = (Spinner) findViewById(R.id.spinner_area);
        areaAdapter = new SearchAreaAdapter(this, MainMenu.getAreaArray());
        spinner_area.setAdapter(areaAdapter);
        spinner_area.setOnItemSelectedListener(spinner_area_OnItemSelectedListener);



    }

    private void setFragment()
    {
        Bundle bundle = new Bundle();
        Log.d(TAG, "categoryApi:" + categoryApi);
        // Skips empty or non-https values, including the "" that optString gives for an entry
        // without "categoryApi".
        if(categoryApi.contains("https://"))
        {
            // No separator is added, so categoryApi is expected to end with "/": a value ending
            // "/cat/" with area "1" gives ".../cat/area/1", which the fragment later splits on
            // "/area/".
            bundle.putString("categoryApi", categoryApi + "area/" + area);
            CategoryListFragment fragment = new CategoryListFragment();
            fragment.setArguments(bundle);
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Allows the commit after the state is saved instead of throwing; such a replacement
            // can be lost if the activity is recreated.
            fragmentTransaction.replace(R.id.simple_fragment, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * Holds the last chosen category URL; empty until the category spinner reports a selection.
     */
    private String categoryApi = "";
    private OnItemSelectedListener spinner_OnItemSelectedListener = new OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG,"@@OnItemSelectedListener()");
            categoryApi = categoryAdapter.getItem(position).optString("categoryApi");

             setFragment();


        }

        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG,"Spinner1: unselected");
        }
    };

    private OnItemSelectedListener spinner_area_OnItemSelectedListener = new OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            Log.d(TAG, "@@OnItemSelectedListener()");
            getResources().getTextArray(R.array.area_value);
            Log.d(TAG, "Spinner1: position=" + position + " id=" + id + " area_value=" + MainMenu.getAreaArray().optJSONObject(position));
            area = areaAdapter.getItem(position).optString("value");
            setFragment();
        }

        public void onNothingSelected(AdapterView<?> parent) {
            Log.d(TAG, "Spinner1: unselected");
        }
    };

    @Override
    public void finish() {
        super.finish();
        // Zero animation ids turn off the closing transition.
        overridePendingTransition(0, 0);
    }
}
