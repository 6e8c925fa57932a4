/* Stand-in for Google Maps (see com.google.android.gms.maps.MapFragment). */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Works without any prior map initialization, which the Maps SDK's factory requires.
 */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap.copy(bitmap.getConfig(), false));
    }
}
