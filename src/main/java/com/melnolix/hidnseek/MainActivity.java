/*
 * On create, the device list goes into content_frame and a map fragment into mainMap. Once the map
 * is ready the pins are drawn, and EventBus events about the user or a device redraw them. The
 * pins come from GlobalContext.devices(), so a signed-out app shows none. When the device has
 * Bluetooth LE, GlobalContext.isBluetooth is set and BTDiscovery is started with the list
 * fragment. onStop saves the user so that the same list returns at the next start.
 */
package com.melnolix.hidnseek;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.DeviceUpdatedEvent;
import com.melnolix.hidnseek.data.UserChangedEvent;
import com.melnolix.hidnseek.data.UserUpdatedEvent;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

/**
 * The launcher: the device list in content_frame, where every other screen replaces it, and below
 * it a map with a pin for each of the user's devices.
 */
public class MainActivity extends Activity implements DeviceListFragment.OnFragmentInteractionListener,
        AddDeviceFragment.OnFragmentInteractionListener, DeviceDetail.OnFragmentInteractionListener,
        EditDevice.OnFragmentInteractionListener, AlertFragment.OnFragmentInteractionListener,
        ProfileLogin.OnFragmentInteractionListener, ProfileCreation.OnFragmentInteractionListener,
        ProfileDetail.OnFragmentInteractionListener, Geofencing.OnFragmentInteractionListener {

    private GoogleMap map;
    /** Picasso holds its targets weakly: the markers are kept here while they load. */
    final ArrayList<DeviceMarker> markers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        DeviceListFragment list = DeviceListFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.content_frame, list).commit();
        MapFragment mapFragment = MapFragment.newInstance();
        getFragmentManager().beginTransaction().replace(R.id.mainMap, mapFragment).commit();
        // Runs the commits now so the map fragment is attached before getMapAsync asks it for its
        // map.
        getFragmentManager().executePendingTransactions();
        mapFragment.getMapAsync(googleMap -> {
            map = googleMap;
            recomputeMarkers();
        });
        // Registering after the map request loses nothing: recomputeMarkers ignores events that
        // come before the map exists, and the map callback draws everything anyway.
        EventBus.getDefault().register(this);

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ((GlobalContext) getApplication()).isBluetooth = true;
            new BTDiscovery(this, list);
        }
    }

    /** The user's devices as they are now come back at the next start. */
    @Override
    protected void onStop() {
        super.onStop();
        ((GlobalContext) getApplication()).savePref();
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so that events stop reaching this activity before it
        // is torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Draws one pin per device of the user, anew.
     */
    public void recomputeMarkers() {
        // Before the map is ready there is nothing to draw on; the getMapAsync callback calls this
        // again once the map exists.
        if (map == null) {
            return;
        }
        map.clear();
        markers.clear();
        for (Device device : ((GlobalContext) getApplication()).devices()) {
            // A device with no known position gets no pin, so markers can hold fewer entries than
            // there are devices.
            if (device.latitude != null) {
                DeviceMarker marker = new DeviceMarker(this, device);
                markers.add(marker);
                marker.addToMap(map);
            }
        }
    }

    /**
     * EventBus finds these handlers by their onEvent name and event type; each one just redraws
     * the pins.
     */
    public void onEvent(UserUpdatedEvent event) {
        recomputeMarkers();
    }

    public void onEvent(UserChangedEvent event) {
        recomputeMarkers();
    }

    public void onEvent(DeviceUpdatedEvent event) {
        recomputeMarkers();
    }

    @Override
    public void onFragmentInteraction(String id) {
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }
}
