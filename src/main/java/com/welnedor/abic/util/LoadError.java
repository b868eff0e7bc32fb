package com.welnedor.abic.util;

import android.app.Activity;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welnedor.abic.R;

/**
 * Ends a list screen's first load that failed: callable from a worker thread.
 */
public class LoadError {

	/**
	 * On the UI thread, while the fragment still has its view, hides its progressBar1 spinner and
	 * shows the app's generic error message.
	 */
	public static void show(final Fragment fragment) {
		Activity activity = fragment.getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (fragment.getView() == null) {
					return;
				}
				fragment.getView().findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
				Toast.makeText(fragment.getActivity().getApplicationContext(), "發生錯誤，請稍後再試試看喔～", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
