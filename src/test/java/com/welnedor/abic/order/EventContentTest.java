/*
 * Checks the deals list and a deal's page, both shown through EventActivity. deal and button are
 * shared with EventBuyTest. deal waits for the list fragment, the first child of content_frame, to
 * hold its three rows, then clicks row n and starts the intent that click queued. It returns only
 * once the buy button is visible, since the button's label depends on the deal's loaded data.
 */
package com.welnedor.abic.order;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.base.EventActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deals (drawer 好康優惠): the list, a deal's page, its button state, sharing and the coupon instructions. */
public class EventContentTest extends AppRun {

	@Test
	public void dealRowOpensTheDealItsShareAndCouponInfo() throws Exception {
		Activity deal = deal(drawer(R.id.event), 0);
		assertEquals("兒童新樂園", ((TextView) deal.findViewById(R.id.text_name)).getText().toString());
		// Logged out, the button offers the login price, and tapping it only starts LoginActivity.
		assertEquals("登入享優惠價 $180", button(deal));
		deal.findViewById(R.id.btn_buy).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(deal).getNextStartedActivity().getComponent().getClassName());

		menu(deal, "分享優惠");
		// The share item starts a chooser; the send intent with the text travels inside it as
		// EXTRA_INTENT.
		Intent share = shadowOf(deal).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("暢遊券 平日假日皆可用\nhttps://www.familyfun.example/event/ticket/id/1"));
		menu(deal, "優惠券說明");
		// The info dialog is added as a fragment asynchronously, under the tag "dialog", so the
		// test polls for it.
		assertTrue(idleUntil(() -> ((FragmentActivity) deal).getSupportFragmentManager().findFragmentByTag("dialog") instanceof CouponInfoFragment));
	}

	@Test
	public void buttonTellsSoldOutEndedAndThePriceOnceLoggedIn() throws Exception {
		Activity list = start(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class));
		// Rows 1 and 2 show their state whatever the login, while row 0's label only changes after
		// login, from the login price of 180 to the member price of 150.
		assertEquals("已售完", button(deal(list, 1)));
		assertEquals("活動結束", button(deal(list, 2)));
		login();
		assertEquals("優惠價 $150 馬上購買", button(deal(list, 0)));
	}

	@Test
	public void rowsShowTheDiscountToOneDecimal() throws Exception {
		Activity list = start(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class));
		// The list fragment's view is the first child of content_frame.
		ListView rows = (ListView) ((ViewGroup) list.findViewById(R.id.content_frame)).getChildAt(0);
		assertTrue(idleUntil(() -> rows.getCount() == 3));
		String[] discounts = {"7.5 折", "7.2 折", "6.7 折"};
		for (int i = 0; i < 3; i++)
			assertEquals(discounts[i], ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.text_commission)).getText().toString());
	}

	/** Taps row n of the deals list and returns the deal's screen once its button shows. */
	static Activity deal(Activity list, int n) throws Exception {
		ListView rows = (ListView) ((ViewGroup) list.findViewById(R.id.content_frame)).getChildAt(0);
		assertTrue(idleUntil(() -> rows.getCount() == 3));
		// No row view is passed; the position and id are both n, which is all the click listener
		// is given.
		rows.performItemClick(null, n, n);
		// Robolectric only records the started intent, so start is needed to create the deal's
		// activity.
		Activity deal = start(shadowOf(list).getNextStartedActivity());
		assertTrue(idleUntil(() -> deal.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE));
		return deal;
	}

	static String button(Activity deal) {
		return ((TextView) deal.findViewById(R.id.btn_buy)).getText().toString();
	}

}
