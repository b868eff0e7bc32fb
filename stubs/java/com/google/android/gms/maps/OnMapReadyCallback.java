/* Stand-in for Google Maps (Play services), written from the app's calls: a map that keeps its markers and camera, drawing nothing. */
package com.google.android.gms.maps;

/**
 * Told when a map is ready.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap map);
}
