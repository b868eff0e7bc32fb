/*
 * Holds menu titles as constants and adds five items to the options menu, each with an icon, set
 * to show in the action bar with its text when there is room. Items get no ids, so they can only
 * be told apart by title, which the public constants make comparable.
 */
package com.welnedor.abic.reader;

import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.welnedor.abic.R;

public class ReaderMenu {
	public static final String share = "分享景點";
	public static final String score = "景點評分";
	public static final String checked = "到此一遊";
	public static final String report = "意見反映";
	public static SubMenu mainMenu;
	
	/**
	 * menu.add(title) assigns no item id or group, so the title is the only thing that identifies
	 * the item.
	 */
	public static void addItem(SubMenu menu, String title, int iconId) {
		menu.add(title).setIcon(iconId);
    }
	
	/**
	 * Each setTitle repeats the title already given to add. The flags place an item in the action
	 * bar with its text when space allows, and otherwise in the overflow.
	 */
	public static void addMainMenu(Menu menu) {
		menu.add("收藏")
        .setIcon(R.drawable.ic_favorite_border_white)
        .setTitle("收藏")
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		menu.add("取消收藏")
        .setIcon(R.drawable.ic_favorite_white)
        .setTitle("取消收藏")
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		menu.add(share)
		.setIcon(R.drawable.btn_share)
		.setTitle(share)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		menu.add(score)
		.setIcon(R.drawable.ic_star_border_white)
		.setTitle(score)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		menu.add(checked)
		.setIcon(R.drawable.ic_person_pin_circle_white)
		.setTitle(checked)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}
}
