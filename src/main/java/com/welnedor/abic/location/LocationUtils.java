package com.welnedor.abic.location;

import android.content.Context;
import android.location.Location;

import java.util.Locale;

/**
 * Location text helpers.
 */
public class LocationUtils {

	/**
	 * Returns "lat, lng" with a dot as decimal separator, or an empty string when there is no
	 * location.
	 */
	public static String getLatLng(Context context, Location location) {
		if (location == null) return "";
		return String.format(Locale.US, "%.6f, %.6f", location.getLatitude(), location.getLongitude());
	}

}
