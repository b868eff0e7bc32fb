/* Stand-in for Google Maps (Play services), written from the app's calls: a map that keeps its markers and camera, drawing nothing. */
package com.google.android.gms.maps.model;

/**
 * What a new marker shows: its position, title and snippet.
 */
public class MarkerOptions {
	LatLng position;
	String title;
	String snippet;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		this.snippet = snippet;
		return this;
	}
}
