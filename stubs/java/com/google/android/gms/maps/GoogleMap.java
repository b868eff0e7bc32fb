/* Stand-in for Google Maps (Play services), written from the app's calls: a map that keeps its markers and camera, drawing nothing. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * A map that keeps its markers, its camera position and its info-window listener.
 */
public class GoogleMap {
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition cameraPosition;
	private OnInfoWindowClickListener infoWindowClickListener;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options);
		markers.add(marker);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		cameraPosition = update.position;
	}

	/** No my-location layer is drawn here. */
	public void setMyLocationEnabled(boolean enabled) {
	}

	/** Nothing draws or taps markers here, so the listener is never told. */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/** The markers added so far, for a run or test to read. */
	public List<Marker> getMarkers() {
		return markers;
	}

	/** The camera's position, for a run or test to read. */
	public CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	/** A tap on the marker's info window, for a run or test to make. */
	public void performInfoWindowClick(Marker marker) {
		infoWindowClickListener.onInfoWindowClick(marker);
	}

	/** Told of a tap on a marker; true means the tap was handled. */
	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	/** Told of a tap on a marker's info window. */
	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}
}
