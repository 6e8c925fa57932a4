/* Stand-in for Google Maps (see MapFragment). */
package com.google.android.gms.maps;

public class GoogleMapOptions {
    int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public GoogleMapOptions mapType(int mapType) {
        this.mapType = mapType;
        return this;
    }
}
