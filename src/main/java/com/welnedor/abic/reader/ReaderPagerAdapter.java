/*
 * Supplies the reader pager's tabs: info, discussion, link and others pages, or only the first
 * three when nearby is set. Page titles and the page count both depend on nearby, and every
 * fragment is created from the same bundle.
 */
package com.welnedor.abic.reader;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import org.json.JSONObject;

public class ReaderPagerAdapter extends FragmentStatePagerAdapter {

    private Bundle bundle;
    private int mCount = 2;
    private JSONObject item;
    /**
     * Replaced in the constructor when nearby is set, so the number of titles always matches
     * getCount.
     */
    private String TITLES[] = {"基本資料", "留言討論", "網友介紹","附近景點"};
    private boolean nearby;

    public ReaderPagerAdapter(FragmentManager fm, Bundle bundle, JSONObject item, boolean nearby)
    {
        super(fm);
        this.bundle = bundle;
        this.item = item;
        this.nearby = nearby;
        if (nearby)
             TITLES = new String[]{"基本資料", "留言討論", "網友介紹"};

    }

    @Override
    public CharSequence getPageTitle(int position) {
        return TITLES[position];
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment = new Fragment();
        if (position == 0) {
            fragment = ReaderInfoFragment.newInstance(bundle);
        }

        if (position == 1) {
            return ReaderDiscussFragment.newInstance(bundle);
        }

        if (position == 2) {
            fragment = ReaderLinkFragment.newInstance(bundle);
        }

        if (position == 3) {
            return ReaderOthersFragment.newInstance(bundle);
        }



        return fragment;
    }

    @Override
    public int getCount() {
        if (nearby)
            return 3;
        else
            return 4;
    }

    // methods to change count

    public void setCount(int count) {
        if (count > 0 && count <= 10) {
            mCount = count;
            notifyDataSetChanged();
        }
    }

}
