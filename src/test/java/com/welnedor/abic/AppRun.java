package com.welnedor.abic;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.navigation.NavigationView;

import com.welnedor.abic.account.LoginActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests and the start: runs the replacement server (stubs/server) for the
 * test class unless one is already listening, starts activities as Android does, and lets
 * their network answers arrive.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

	private static Process server;

	@BeforeClass
	public static void startServer() throws Exception {
		if (listening()) {
			return;
		}
		server = new ProcessBuilder("java", "-cp", "target/server/classes:target/server/zxing-core.jar", "Server",
				"target/server/server.p12", "stubs/server/seed.json")
				.redirectErrorStream(true).redirectOutput(new File("target/server/server.log")).start();
		for (int i = 0; i < 200 && !listening(); i++) {
			Thread.sleep(50);
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
			server = null;
		}
	}

	private static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 443)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The manifest's launcher activity, started as Android starts it. Its permission request opens
	 * the system's dialog, not a screen of the app, so it is not left as the next started activity.
	 */
	protected static Activity launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = start(intent);
		Intent next = shadowOf(activity).peekNextStartedActivity();
		if (next != null && next.getComponent() == null)
			shadowOf(activity).getNextStartedActivity();
		return activity;
	}

	/**
	 * Starts the activity an intent names. Its window is added before its fragments' views are
	 * made, as on a phone where the first layout comes before any network answer: the lists drop
	 * an answer that comes back while their view is not yet in a window.
	 */
	@SuppressWarnings("unchecked")
	protected static Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).create().visible().start().postCreate(null).resume().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Logs in as the Facebook stand-in's account through the login screen; returns that screen. */
	protected static Activity login() throws Exception {
		Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		activity.findViewById(R.id.btn_login).performClick();
		idleUntil(activity::isFinishing);
		return activity;
	}

	/** Taps a drawer item of the screen and returns the intent of the screen it starts. */
	protected static Intent tap(Activity activity, int item) throws Exception {
		((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Opens the screen of a drawer item from the home screen. */
	protected static Activity drawer(int item) throws Exception {
		return start(tap(launch(), item));
	}

	/** Picks the toolbar's menu item of that title, as a tap does. */
	protected static void menu(Activity activity, String title) {
		Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(title)) {
				activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(i));
			}
		}
	}

	/** Shows the list's last row and reports that scrolling stopped. */
	protected static void scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Runs the main looper, with real time for the worker threads, until done or ten seconds pass. */
	protected static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}
}
