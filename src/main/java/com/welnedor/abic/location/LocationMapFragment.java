/*
 * Shows a map in a child SupportMapFragment placed in R.id.content_frame of this fragment's own
 * layout. The map centers on a fixed point and shows one marker whose info window opens at once.
 * onViewCreated adds the child and asks it for the map, and onMapReady then sets the camera and
 * the marker.
 */
package com.welnedor.abic.location;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welnedor.abic.R;

import org.json.JSONObject;

public class LocationMapFragment extends SupportMapFragment implements OnMapReadyCallback {
    private final static String TAG = "LocationMapFragment";
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    private JSONObject item;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.map_fragment, container, false);
        return view;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The null check keeps a second view creation from adding another child map.
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.content_frame, mMapFragment);
            fragmentTransaction.commit();
            // getMapAsync calls onMapReady on this fragment once the child's map is ready.
            mMapFragment.getMapAsync(this);
        }
    }
    @Override
    public void onMapReady(GoogleMap map) {
        Log.d(TAG, "onMapReady");
        if(map!= null){
            Log.d(TAG, "mMap = " + map);

            // The camera and the marker use the same fixed point, so the marker sits at the center
            // at zoom 14.
            LatLng position = new LatLng(24.480231, 120.794753);
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                    .target(position).zoom(14)
                    .build()));
            // showInfoWindow opens the marker's title and snippet without waiting for a tap.
            map.addMarker(new MarkerOptions().position(position).title("大補內彈珠汽水觀光工廠").snippet("Population: 4,137,400")).showInfoWindow();
        }
    }

}
