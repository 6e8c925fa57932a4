/* Stand-in for Google Maps (see MapFragment): Web Mercator, for the camera and view size it was made with. */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class Projection {
    private final double worldSize;
    private final double[] centre;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.worldSize = 256 * Math.pow(2, camera.zoom);
        this.width = width;
        this.height = height;
        this.centre = toWorld(camera.target);
    }

    /** World pixel coordinates of a point at this zoom. */
    double[] toWorld(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double x = (latLng.longitude + 180) / 360 * worldSize;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
        return new double[]{x, y};
    }

    LatLng fromWorld(double x, double y) {
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - y / worldSize) * 2 * Math.PI)) - Math.PI / 2);
        return new LatLng(latitude, longitude);
    }

    public Point toScreenLocation(LatLng location) {
        double[] world = toWorld(location);
        // Bearing and tilt play no part here, unlike the library, where a rotated or tilted camera
        // moves these points.
        return new Point((int) Math.round(width / 2.0 + world[0] - centre[0]),
                (int) Math.round(height / 2.0 + world[1] - centre[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(centre[0] + point.x - width / 2.0, centre[1] + point.y - height / 2.0);
    }
}
