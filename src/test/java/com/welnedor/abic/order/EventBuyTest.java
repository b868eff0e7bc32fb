/*
 * Drives the coupon purchase flow: each test logs in, opens the first deal from the deals list and
 * taps its button to show the buy controls. It then works the spinners, the phone dialog or the
 * buy button, and checks the toasts, the started intents and the stored profile. buyScreen returns
 * once the group spinner has an adapter, which is when the limit has arrived; phone fills the
 * dialog's EditText, located by find's walk of the view tree. Tests run in name order, so the
 * first purchase happens before the over-the-limit test, and any test that stops the server
 * restarts it in finally.
 */
package com.welnedor.abic.order;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.welnedor.abic.AppRun;
import com.welnedor.abic.R;
import com.welnedor.abic.abic;
import com.welnedor.abic.account.LoginActivity;
import com.welnedor.abic.base.EventActivity;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.welnedor.abic.order.OrderPagerTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying a coupon: limit, quantity and add-on totals, the phone number, the order, and its refusals. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // alice's coupon limit: buying first, over the limit later
public class EventBuyTest extends AppRun {

	@Test
	public void buyingWithAnAddOnOrdersItAndOpensMyCoupons() throws Exception {
		login();
		Activity deal = buyScreen();
		// The group spinner's entry count comes from the server's limit for this user; it holds a
		// single entry here, while with the server down it holds 10.
		assertEquals(1, ((Spinner) deal.findViewById(R.id.spinner)).getAdapter().getCount());
		ViewGroup addOns = deal.findViewById(R.id.layout_addOns_holder);
		assertEquals(2, addOns.getChildCount());
		Spinner wheel = addOns.getChildAt(0).findViewById(R.id.spinner_count);
		// The add-on's count spinner has four entries; if they start at zero, selection 2 means
		// two of this add-on.
		assertEquals(4, wheel.getAdapter().getCount());
		wheel.setSelection(2);
		// Totals update after the selection is handled, so this polls; reading 2 × 30 = 60 here
		// fits the grand total of 150 for the one group plus 60, which is 210 for 1 + 2 = 3 items.
		assertTrue(idleUntil(() -> text(addOns.getChildAt(0), R.id.text_amount).equals("$ 60")));
		assertEquals("共1組，3件，商品金額總計:210元", text(deal, R.id.text_amount_total));

		deal.findViewById(R.id.btn_buy).performClick();
		// A queued activity is the sign that the order request has finished, so the toast is only
		// checked after this.
		assertTrue(idleUntil(() -> shadowOf(deal).peekNextStartedActivity() != null));
		assertEquals("兒童新樂園 購買成功～", ShadowToast.getTextOfLatestToast());
		Intent orders = shadowOf(deal).getNextStartedActivity();
		assertEquals(OrderPagerActivity.class.getName(), orders.getComponent().getClassName());
		// Starting the queued intent shows my coupons, whose first row must carry the same 210
		// total just ordered.
		Activity coupons = start(orders);
		// The price view exists only once the coupon list has loaded.
		assertTrue(idleUntil(() -> coupons.findViewById(R.id.text_price) != null));
		assertEquals("210", text(coupons, R.id.text_price));
	}

	@Test
	public void overTheLimitIsRefusedWithItsToast() throws Exception {
		login();
		Activity deal = buyScreen();
		String limit = "您已超過購買上限，請先優先使用已領取的優惠券喔～";
		// Clicks buy up to six times until the limit toast appears; each round waits for a new
		// toast, so the loop counts server answers rather than taps, and the bound stops it
		// spinning if the limit never comes.
		for (int i = 0; i < 6 && !limit.equals(ShadowToast.getTextOfLatestToast()); i++) {
			int shown = ShadowToast.shownToastCount();
			deal.findViewById(R.id.btn_buy).performClick();
			idleUntil(() -> ShadowToast.shownToastCount() > shown);
		}
		assertEquals(limit, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void phoneNeedsTenDigitsAndIsKeptInTheProfile() throws Exception {
		// System properties are global to the JVM, so the token is set only around login and
		// cleared in finally, leaving later logins with their usual user.
		System.setProperty("abic.fb.token", "fbtoken-bob-0002");
		try {
			login();
		} finally {
			System.clearProperty("abic.fb.token");
		}
		Activity deal = buyScreen();
		// Nine digits: the dialog refuses it with a toast and nothing is saved.
		phone(deal, "091234567");
		assertEquals("請輸入完整手機號碼", ShadowToast.getTextOfLatestToast());
		// optString gives "" for a missing key, so this checks that no phone number was stored.
		assertEquals("", ((abic) RuntimeEnvironment.getApplication()).getUserData().optString("mobile_phone"));
		// The refused number leaves no phone stored, so tapping buy opens the dialog again for the
		// ten-digit number.
		phone(deal, "0987654321");
		// A started activity shows that the accepted number let the order go through.
		assertTrue(idleUntil(() -> shadowOf(deal).peekNextStartedActivity() != null));
		assertEquals("0987654321", ((abic) RuntimeEnvironment.getApplication()).getUserData().optString("mobile_phone"));
	}

	@Test
	public void loggedOutBuyGoesToLoginWithItsToast() throws Exception {
		login();
		// The deal is opened without buyScreen, so the button still has its first, pre-buy role
		// when tapped after logout.
		Activity deal = EventContentTest.deal(start(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class)), 0);
		((NavigationView) deal.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
		// Logout finishes asynchronously; the current user being null marks its end.
		assertTrue(idleUntil(() -> ((abic) RuntimeEnvironment.getApplication()).getMe() == null));
		deal.findViewById(R.id.btn_buy).performClick();
		assertEquals("購買優惠券，請先登入 ^^", ShadowToast.getTextOfLatestToast());
		assertEquals(LoginActivity.class.getName(), shadowOf(deal).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loggedOutOnTheBuyScreenGoesToLogin() throws Exception {
		// Here the buy controls are already shown before logging out, and the tap must still send
		// the user to login.
		login();
		Activity deal = buyScreen();
		((NavigationView) deal.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.logout, 0);
		assertTrue(idleUntil(() -> ((abic) RuntimeEnvironment.getApplication()).getMe() == null));
		deal.findViewById(R.id.btn_buy).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(deal).getNextStartedActivity().getComponent().getClassName());
	}

	/** With the server down the limit falls back to 10, and a failed order closes its dialog with a toast. */
	@Test
	public void serverDownKeepsTheDefaultLimitAndTellsTheOrderFailed() throws Exception {
		login();
		// The deal is opened while the server is up, because deal waits for the list's three rows.
		Activity deal = EventContentTest.deal(start(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class)), 0);
		stopServer();
		try {
			buyScreen(deal);
			// With no limit from the server the spinner keeps its default of 10 entries.
			assertEquals(10, ((Spinner) deal.findViewById(R.id.spinner)).getAdapter().getCount());
			deal.findViewById(R.id.btn_buy).performClick();
			// The order's progress dialog must close after the failed request, and only then is
			// the error toast checked.
			assertTrue(idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
			assertEquals("發生錯誤，請稍後再試試看喔～", ShadowToast.getTextOfLatestToast());
		} finally {
			// Restarted in finally so a failing assertion doesn't leave later tests without a
			// server.
			startServer();
		}
	}

	/** Opens deal 1 from the deals list and taps its price button; returns once the limit has come. */
	private static Activity buyScreen() throws Exception {
		return buyScreen(EventContentTest.deal(start(new Intent(RuntimeEnvironment.getApplication(), EventActivity.class)), 0));
	}

	private static Activity buyScreen(Activity deal) throws Exception {
		// The first tap on the deal's button shows the purchase controls rather than ordering.
		deal.findViewById(R.id.btn_buy).performClick();
		// The spinner's adapter is set only once the limit request has finished, so waiting on it
		// means the limit has come.
		assertTrue(idleUntil(() -> deal.findViewById(R.id.spinner) != null && ((Spinner) deal.findViewById(R.id.spinner)).getAdapter() != null));
		return deal;
	}

	/** Taps 購買 and types the number into the phone dialog. */
	private static void phone(Activity deal, String number) throws Exception {
		deal.findViewById(R.id.btn_buy).performClick();
		// The buy tap opens the phone dialog while no phone number is stored; the latest dialog is
		// taken to be that one.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) find(dialog.getWindow().getDecorView())).setText(number);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait isn't asserted; callers check the outcome through the toast or the started
		// activity.
		idleUntil(() -> !dialog.isShowing());
	}

	/**
	 * Depth-first search in child order returning the first EditText under the view, or null when
	 * there is none.
	 */
	private static View find(View view) {
		if (view instanceof EditText) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (find(((ViewGroup) view).getChildAt(i)) != null) return find(((ViewGroup) view).getChildAt(i));
		return null;
	}
}
