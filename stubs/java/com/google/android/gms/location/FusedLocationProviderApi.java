/* Stand-in for Google Play services, written from the app's calls: always available, location from LocationManager. */
package com.google.android.gms.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The fused location provider: the newest last known fix among Android's LocationManager providers,
 * none while the app may not know its location.
 */
public class FusedLocationProviderApi {
	FusedLocationProviderApi() {
	}

	public Location getLastLocation(GoogleApiClient client) {
		Context context = client.getContext();
		if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null;
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : lm.getAllProviders()) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) newest = location;
		}
		return newest;
	}

	/** No updates are ever requested here, so there is nothing to remove. */
	public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
	}
}
