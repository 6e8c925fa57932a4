/* Stand-in for Google Maps (see MapFragment): the settings are kept, no control is drawn. */
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * The flags are stored with no isXxxEnabled getters, unlike the Maps SDK's UiSettings, which
     * has them.
     */
    boolean compass, rotateGestures, tiltGestures, zoomControls, myLocationButton, mapToolbar;

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
