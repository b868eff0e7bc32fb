/*
 * Exercises the my-coupons pager reached from the drawer: four OrderListFragment pages, each told
 * its coupon type through the "type" argument in TYPES order. tab moves the ViewPager to a
 * position and waits until page finds that type's fragment with a view and a GONE progress bar,
 * meaning its load has ended. text reads a TextView from either an Activity or a View and is also
 * used by EventBuyTest. Tests that stop the server restart it in finally.
 */
package com.welnedor.abic.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My coupons (drawer 待兌優惠券): the four tabs, their rows and empty texts, opening a deal, cancelling. */
public class OrderPagerTest extends AppRun {

	/**
	 * Index i is the type given to the page at pager position i; tab and page depend on this
	 * order.
	 */
	private static final String[] TYPES = { "not_exchanged", "exchanged", "expired", "canceled" };

	@Test
	public void tabsListTheCouponsAndARowOpensItsDeal() throws Exception {
		login();
		Activity orders = drawer(R.id.order);
		// The fragment's list has the platform's list id.
		ListView open = tab(orders, 0).findViewById(android.R.id.list);
		assertEquals(1, open.getCount());
		View row = open.getAdapter().getView(0, null, open);
		assertEquals("TK100001", text(row, R.id.text_code));
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_code).getVisibility());
		// The row's QR picture, as the server sends it, encodes the row's code; an unknown code has none.
		String qr = ((JSONObject) open.getItemAtPosition(0)).optString("qrcode");
		// The picture address points at the test server, which ImageIO fetches directly.
		BufferedImage img = ImageIO.read(new URL(qr));
		// getRGB fills packed ARGB ints row by row, with the image width as scan size, which is
		// the layout RGBLuminanceSource expects.
		int[] pixels = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		assertEquals("TK100001", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(img.getWidth(), img.getHeight(), pixels)))).getText());
		assertEquals(404, ((HttpURLConnection) new URL(qr.replace("TK100001", "TK999999")).openConnection()).getResponseCode());
		assertEquals("摩天輪單次券", text(((ViewGroup) row.findViewById(R.id.layout_addOns_holder)).getChildAt(0), R.id.text_name));
		ListView used = tab(orders, 1).findViewById(android.R.id.list);
		// On the used tab the code field shows the exchange date in place of the code.
		assertEquals("已於 2025-03-02 兌換", text(used.getAdapter().getView(0, null, used), R.id.text_code));

		// The unused tab is shown again before its row is clicked.
		tab(orders, 0);
		open.performItemClick(row, 0, 0);
		// The deal opens inside the coupons activity itself, so its button is looked up on orders
		// and the wait covers its view appearing and becoming visible.
		assertTrue(idleUntil(() -> orders.findViewById(R.id.btn_buy) != null && orders.findViewById(R.id.btn_buy).getVisibility() == View.VISIBLE));
		assertEquals("優惠價 $150 馬上購買", text(orders, R.id.btn_buy));
	}

	@Test
	public void emptyTabsTellSo() throws Exception {
		bob();
		Activity orders = drawer(R.id.order);
		// Each empty tab has its own text; the test's user has no used or expired coupons, so both
		// pages show it.
		assertEquals("您還沒使用過任何優惠券喔～\n請到好康優惠領取", text(tab(orders, 1), R.id.text_empty));
		assertEquals("您還沒有領取優惠券喔～\n請到好康優惠領取", text(tab(orders, 2), R.id.text_empty));
	}

	@Test
	public void cancellingMovesTheCouponToCanceled() throws Exception {
		bob();
		Activity orders = drawer(R.id.order);
		ListView open = tab(orders, 0).findViewById(android.R.id.list);
		assertEquals(2, open.getCount());
		open.getAdapter().getView(0, null, open).findViewById(R.id.btn_cancel).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The page reloads after the cancel; the open list dropping to one row and the page's
		// progress bar going away mark the reload as done.
		assertTrue(idleUntil(() -> open.getCount() == 1 && page(orders, TYPES[0]) != null));
		ListView canceled = tab(orders, 3).findViewById(android.R.id.list);
		assertEquals(1, canceled.getCount());
		// A cancelled row's code text ends with the cancelled marker.
		assertTrue(text(canceled.getAdapter().getView(0, null, canceled), R.id.text_code).endsWith("取消"));
	}

	/** With the server down, a deal opened from a coupon ignores share, and a tab that fails says so. */
	@Test
	public void serverDownLeavesShareAloneAndTellsTheTabFailed() throws Exception {
		login();
		Activity orders = drawer(R.id.order);
		ListView open = tab(orders, 0).findViewById(android.R.id.list);
		stopServer();
		try {
			// The server is already down when the deal opens from the coupon, so the page has no
			// data from it.
			open.performItemClick(open.getAdapter().getView(0, null, open), 0, 0);
			assertTrue(idleUntil(() -> orders.findViewById(R.id.btn_buy) != null));
			menu(orders, "分享優惠");
			// Without the deal's data, share starts nothing, so no intent is queued.
			assertNull(shadowOf(orders).getNextStartedActivity());
			// Cleared so the asserted toast can only come from the expired tab's load.
			ShadowToast.reset();
			tab(orders, 2);
			assertEquals("發生錯誤，請稍後再試試看喔～", ShadowToast.getTextOfLatestToast());
		} finally {
			startServer();
		}
	}

	/** Logs in as bob (two unused coupons, none used or expired). */
	private static void bob() throws Exception {
		// Same global-property pattern as in EventBuyTest: set only around login and cleared in
		// finally.
		System.setProperty("abic.fb.token", "fbtoken-bob-0002");
		try {
			login();
		} finally {
			System.clearProperty("abic.fb.token");
		}
	}

	/** Shows tab i and returns its page once its coupons are loaded. */
	private static View tab(Activity orders, int i) throws Exception {
		((ViewPager) orders.findViewById(R.id.pager)).setCurrentItem(i);
		// The lookup runs again after the wait because idleUntil's condition returns only a
		// boolean.
		assertTrue(idleUntil(() -> page(orders, TYPES[i]) != null));
		return page(orders, TYPES[i]);
	}

	private static View page(Activity orders, String type) {
		// The fragment manager also holds pages for neighbouring positions, so the page is matched
		// by its type argument rather than by being current.
		for (Fragment f : ((FragmentActivity) orders).getSupportFragmentManager().getFragments())
			if (f instanceof OrderListFragment && f.getView() != null && type.equals(f.getArguments().getString("type"))
					&& f.getView().findViewById(R.id.progressBar1).getVisibility() == View.GONE)
				return f.getView();
		return null;
	}

	static String text(Object in, int id) {
		// Anything other than an Activity is cast to View, so other objects fail with
		// ClassCastException.
		View view = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
