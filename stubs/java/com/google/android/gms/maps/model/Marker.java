/* Stand-in for Google Maps (Play services), written from the app's calls: a map that keeps its markers and camera, drawing nothing. */
package com.google.android.gms.maps.model;

/**
 * A marker on the map; its info window shows its title and snippet.
 */
public class Marker {
	private final LatLng position;
	private final String title;
	private final String snippet;
	private boolean infoWindowShown;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options) {
		position = options.position;
		title = options.title;
		snippet = options.snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
