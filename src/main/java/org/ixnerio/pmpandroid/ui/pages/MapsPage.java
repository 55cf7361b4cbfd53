package org.ixnerio.pmpandroid.ui.pages;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ixnerio.pmpandroid.R;
import org.ixnerio.pmpandroid.util.SharedPrefUtil;
import org.ixnerio.pmpandroid.util.Util;

/**
 * MapsPage Activity class is a map activity to select the location that needs to be set as the fake location
 */

public class MapsPage extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap map;
    private static final Logger logger = LoggerFactory.getLogger(MapsPage.class);

    // Set the default location to New York, NY
    private static double fakeLat = 40.7127;
    private static double fakeLng = -74.0059;

    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Toolbar actionBar = (Toolbar) findViewById(R.id.action_bar);
        setSupportActionBar(actionBar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * It manipulates the published instance of Googlemap to set the initial position
     *
     * @param googleMap - Google map instance
     */
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // All markers are cleared before one is added, so after a click the map shows
                // exactly one marker.
                map.clear();
                map.addMarker(new MarkerOptions().position(latLng).title("Fake location")
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                setData(latLng);
                logger.debug("The location clicked by the user is {}", latLng.toString());
                Toast.makeText(getApplicationContext(), "The location has been changed " + getNameFromLatLng(latLng),
                        Toast.LENGTH_LONG).show();
            }
        });
        // These reads replace the class defaults, so the New York values hold only until the map
        // is ready. The map opens on the saved pair.
        fakeLat = SharedPrefUtil.getDouble(getApplicationContext(), "FakeLat");
        fakeLng = SharedPrefUtil.getDouble(getApplicationContext(), "FakeLng");
        //Set the initial location on the map
        LatLng DEFAULT_LOCATION = new LatLng(fakeLat, fakeLng);
        map.addMarker(new MarkerOptions().position(DEFAULT_LOCATION).title("Marker in NY"));
        map.moveCamera(CameraUpdateFactory.newLatLng(DEFAULT_LOCATION));
        map.animateCamera(CameraUpdateFactory.zoomIn());
        // Zoom in, animating the camera.
        map.animateCamera(CameraUpdateFactory.zoomTo(8), 1600, null);
    }

    /**
     * Once you get the fake location on the map. Here the latitude and longitude are stored in both Shared preference and
     * Util class.
     *
     * @param latLng - Latitude and longitude value
     */
    public void setData(LatLng latLng) {
        // Util's static fields pass the choice to the rest of the app in this process. The shared
        // preferences keep it across restarts, and onMapReady reads it back from them.
        Util.fakeLat = fakeLat = latLng.latitude;
        Util.fakeLng = fakeLng = latLng.longitude;
        SharedPrefUtil.setDouble(getApplicationContext(), "FakeLat", fakeLat);
        SharedPrefUtil.setDouble(getApplicationContext(), "FakeLng", fakeLng);
        logger.info("Sending the data to Util coordinates. ({}, {}) ", fakeLat, fakeLng);
    }

    /**
     * To get the name of the location based on the latitude and longitude. This is for showing the toast message to
     * user that the user selected location is set as a fake location
     *
     * @param latLng - Latitude and longitude value
     * @return - String: Returns the city name and country name
     */
    public String getNameFromLatLng(LatLng latLng) {
        // This stays empty on any failure, so the toast then ends with no place name.
        String s = "";
        try {
            Geocoder gcd = new Geocoder(this, Locale.getDefault());
            List<Address> addresses = gcd.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses.size() > 0)
                if (addresses.get(0).getLocality() != null) {
                    // When the geocoder has no locality it is left out, giving e.g. "to France"
                    // instead of "to Paris, France".
                    s = "to " + addresses.get(0).getLocality() + ", " + addresses.get(0).getCountryName();
                } else {
                    s = "to " + addresses.get(0).getCountryName();
                }
            else {
                // This is thrown only to reach the catch below and log the empty result. The
                // caller then gets an empty string.
                throw new IllegalArgumentException();
            }
        } catch (Exception e) {
            logger.error("Can't get city name: ", e);
        }
        return s;
    }
}
