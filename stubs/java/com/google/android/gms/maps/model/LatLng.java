/* Stand-in for Google Maps (Play services), written from the app's calls: a map that keeps its markers and camera, drawing nothing. */
package com.google.android.gms.maps.model;

/**
 * A point on the map in degrees.
 */
public class LatLng {
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
