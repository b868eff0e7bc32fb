/* Stand-in for Google Play services, written from the app's calls: always available, location from LocationManager. */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Told of location updates.
 */
public interface LocationListener {
	void onLocationChanged(Location location);
}
