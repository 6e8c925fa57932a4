/*
 * Stand-in for Google Maps (see MapFragment). It keeps the markers, circles, polygons and polylines
 * that the app adds (clear() drops them) and a camera; getProjection() maps screen points to LatLng
 * and back in Web Mercator at the camera's zoom, centred on the camera's target, in the view's size.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Object> shapes = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapClickListener onMapClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        return add(new Marker(this, options));
    }

    public Circle addCircle(CircleOptions options) {
        return add(new Circle(this, options));
    }

    public Polygon addPolygon(PolygonOptions options) {
        return add(new Polygon(this, options));
    }

    public Polyline addPolyline(PolylineOptions options) {
        return add(new Polyline(this, options));
    }

    private <T> T add(T shape) {
        shapes.add(shape);
        view.invalidate();
        return shape;
    }

    /** Called by a shape's remove(). */
    public void remove(Object shape) {
        shapes.remove(shape);
        view.invalidate();
    }

    public void clear() {
        shapes.clear();
        view.invalidate();
    }

    /** What the map shows of one kind: Marker, Circle, Polygon or Polyline. */
    public <T> List<T> getShapes(Class<T> kind) {
        List<T> found = new ArrayList<>();
        for (Object shape : shapes) {
            if (kind.isInstance(shape)) {
                found.add(kind.cast(shape));
            }
        }
        return found;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds != null) {
            Projection world = new Projection(new CameraPosition(new LatLng(0, 0), 0f), 0, 0);
            double[] sw = world.toWorld(update.bounds.southwest);
            double[] ne = world.toWorld(update.bounds.northeast);
            double width = ne[0] - sw[0];
            double height = sw[1] - ne[1];
            // The library throws IllegalStateException when bounds are applied before the map's
            // view has a size; this stub clamps the room to one pixel and goes on.
            double roomX = Math.max(1, view.getWidth() - 2 * update.padding);
            double roomY = Math.max(1, view.getHeight() - 2 * update.padding);
            double zoom = MAX_ZOOM;
            if (width > 0) {
                zoom = Math.min(zoom, Math.log(roomX / width) / Math.log(2));
            }
            if (height > 0) {
                zoom = Math.min(zoom, Math.log(roomY / height) / Math.log(2));
            }
            LatLng centre = world.fromWorld((sw[0] + ne[0]) / 2, (sw[1] + ne[1]) / 2);
            camera = new CameraPosition(centre, (float) Math.max(0, zoom));
        } else {
            camera = new CameraPosition(update.target, update.zoom != null ? update.zoom : camera.zoom);
        }
        view.invalidate();
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }
}
