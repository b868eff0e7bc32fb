/* Stand-in for Google Play services, written from the app's calls: always available, location from LocationManager. */
package com.google.android.gms.tasks;

/**
 * Told a task's result.
 */
public interface OnSuccessListener<TResult> {
	void onSuccess(TResult result);
}
