/*
 * Shows one tracked device: its battery, alert count, address, last-seen time, photo, and a map of
 * its recent positions. onCreate looks the device up in the application by the ID argument.
 * onCreateView adds a child MapFragment and asks the device for fresh data, and each callback
 * calls updateScreen to refresh the text fields. The map arrives asynchronously through
 * setupMapIfNeeded. recomputeMarkers draws onto it when the map first becomes ready, or when
 * updateScreen sees a new latest position through the shared fields last and needRecompute. The
 * settings and alert buttons replace the activity's content frame and push the change onto the
 * back stack.
 */
package com.melnolix.hidnseek;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.melnolix.hidnseek.data.CompletionHandler;
import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.DeviceUpdatedEvent;
import com.melnolix.hidnseek.data.Position;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;
import com.squareup.picasso.Picasso;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A fragment representing a single Device detail screen.
 */
public class DeviceDetail extends Fragment {
    private static final String TAG = "DETAIL";
    /**
     * The fragment argument representing the item ID that this fragment
     * represents.
     */
    private static final String ARG_DEVICEID = "deviceID";

    /**
     * Tag of the child MapFragment, so openMap can find one kept from an earlier view instead of
     * adding a second.
     */
    private static final String MAP_FRAGMENT_TAG = "map";

    /**
     * Result of the lookup in onCreate; it can be null, and every method that draws the screen
     * returns early in that case.
     */
    public Device device;
    /**
     * Set by updateScreen when the latest position object changes, and cleared only by
     * recomputeMarkers once a map exists.
     */
    private boolean needRecompute = false;

    private String deviceId;
    private OnFragmentInteractionListener mListener;

    private MapFragment mMapFragment;
    /**
     * Null until the getMapAsync callback delivers the map; recomputeMarkers does nothing while it
     * is null.
     */
    private GoogleMap map;
    private TextView mNameDevice;

    private View mapView;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DeviceDetail.
     */
    public static DeviceDetail newInstance(String deviceId) {
        // The ID goes into the arguments bundle, which Android keeps when it re-creates the
        // fragment, so onCreate can read it back.
        DeviceDetail fragment = new DeviceDetail();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICEID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework re-creates fragments through this no-argument constructor.
     */
    public DeviceDetail() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, deviceId stays null and the lookup below is made with null.
        if (getArguments() != null) {
            deviceId = getArguments().getString(ARG_DEVICEID);
        }

        device = ((GlobalContext)  getActivity().getApplication()).getDeviceById(deviceId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_device_detail, container, false);

        View mButtonSettings = view.findViewById(R.id.buttonSettings);

        // A new view gets a new map from the map fragment below, so any map from an earlier view
        // must not be reused.
        map = null;

        // Set action on button
        mButtonSettings.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                openDeviceSettings();
            }
        });

        // get fields
        mNameDevice = (TextView) view.findViewById(R.id.nameText);

        // Adds a MapFragment to the child manager unless it already holds one from an earlier
        // view; the map itself arrives later through getMapAsync.
        openMap();
        view.findViewById(R.id.textAlertes).setOnClickListener((View v) ->
                openAlerts());
        mapView = view.findViewById(R.id.mapFragment);

        // Records a screen view with Answers, using the device ID as the content ID.
        Answers.getInstance().logContentView(new ContentViewEvent().putContentName("Device detail")
                .putContentId(this.deviceId));

        // The requests start before the view is returned. Any callback that runs before then finds
        // getView() null in updateScreen and does nothing; onViewCreated fills the screen
        // afterwards.
        updateDevice();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // getView() is non-null from here on, so updateScreen can find its widgets.
        setupMapIfNeeded();
        updateScreen();
    }

    /**
     * Sends three independent requests with no order among their callbacks, and each error
     * callback ignores the failure. A full update also resets cameraUpdated, so the next marker
     * redraw moves the camera again. Only alert updates are broadcast on the EventBus.
     */
    protected void updateDevice() {
        if (device != null) {

            // ask server for device update
            device.update(new CompletionHandler() {
                @Override
                public void handle(Device device) {
                    Log.i(TAG, "Recu");
                    cameraUpdated = false;

                    updateScreen();
                }

                @Override
                public void error(Device device, JSONObject result) {

                }
            });

            device.get(new CompletionHandler() {
                @Override
                public void handle(Device device) {
                    updateScreen();
                }

                @Override
                public void error(Device device, JSONObject result) {

                }
            });

            device.updateAlerts(new CompletionHandler() {
                @Override
                public void handle(Device device) {

                    // The posted event reaches other subscribers; this fragment's own onEvent
                    // handler is empty.
                    EventBus.getDefault().post(new DeviceUpdatedEvent(device));
                }

                @Override
                public void error(Device device, JSONObject result) {

                }
            });

        }

    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

    /**
     * Uses the activity's fragment manager, not the child manager, so EditDevice replaces this
     * whole screen in content_frame and Back returns here.
     */
    private void openDeviceSettings() {
        if (device == null) {
            return;
        }
        EditDevice fragment = EditDevice.newInstance(device.id);

        FragmentManager fm = getFragmentManager();

        fm.beginTransaction().replace(R.id.content_frame, fragment, "Edit Device")
                .addToBackStack(null).commit();
    }

    private void openAlerts() {
        if (device == null) {
            return;
        }
        AlertFragment fragment = AlertFragment.newInstance(device.id);

        FragmentManager fm = getFragmentManager();

        fm.beginTransaction()
                .replace(R.id.content_frame, fragment, "Alert")
                .addToBackStack(null)
                .commit();
    }

    /**
     * Requires both a device and an attached view. For example, with zero alerts the count shows
     * in black with the plain icon, and with three alerts it turns red with the active icon. If
     * last_time is null, the last-seen text is left unchanged. Picasso shows empty_face while the
     * image loads and when loading fails.
     */
    private void updateScreen() {

        if (device == null) {
            return;
        }

        View view = getView();

        if (view == null) {
            return;
        }
        TextView battery_value = (TextView) view.findViewById(R.id.batteryView);
        battery_value.setText(device.battery + " %");

        TextView alerte = (TextView) view.findViewById(R.id.textAlertes);
        alerte.setText(String.format(getResources().getString(R.string.alertCount), device.alertsCount()));
        String color = "#FF0000";
        if (device.alertsCount() == 0) {
            color = "#000000";
        }
        alerte.setTextColor(Color.parseColor(color));

        ImageButton alerteIcon = (ImageButton) view.findViewById(R.id.imageDeviceAlert);
        int iconId = R.drawable.picto_alertes;
        if (device.alertsCount() != 0) {
            iconId = R.drawable.picto_alertes_active;
        }
        alerteIcon.setImageResource(iconId);

        // name
        mNameDevice.setText(device.name);


        TextView adresse = (TextView) view.findViewById(R.id.textAdress);

        // The reverse geocoding inside getLocation runs synchronously on this thread.
        adresse.setText(getLocation());



        TextView tvLastSeen = (TextView) view.findViewById(R.id.textLastSeen);
        Position current = null;

        DateFormat df = DateFormat.getDateTimeInstance(); // date and time, default format

        if (device.last_time != null) {
            tvLastSeen.setText(df.format(device.last_time));
        }

        if (device.getPositions().size() > 0) {
            current = device.getLast();
        }
        // The check compares references, so a new Position object with the same coordinates still
        // triggers a redraw. With no positions, current is null.
        if (last != current) {
            needRecompute = true;
            last = current;
        }

        ImageView profile_pic = (ImageView) view.findViewById(R.id.imageDeviceDetail);
        Picasso.with(this.getActivity().getBaseContext())
                .load(device.imageUrl())
                .placeholder(this.getActivity().getBaseContext().getResources().getDrawable(R.drawable.empty_face))
                .error(this.getActivity().getBaseContext().getResources().getDrawable(R.drawable.empty_face))
                .into(profile_pic);


        if (needRecompute) {
            recomputeMarkers();
        }

    }

    /**
     * Latest position seen by updateScreen; compared by reference to detect a change.
     */
    Position last = null;

    /**
     * Adds the map fragment only when the child manager has none under MAP_FRAGMENT_TAG; otherwise
     * it reuses the existing one.
     */
    private void openMap() {
        mMapFragment = (MapFragment) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);
        if (mMapFragment != null) {
            return;
        }
        GoogleMapOptions options = new GoogleMapOptions();
        options.mapType(GoogleMap.MAP_TYPE_NORMAL);


        mMapFragment = MapFragment.newInstance(options);
        FragmentTransaction fragmentTransaction =
                getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.mapFrameLayout, mMapFragment, MAP_FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    /**
     * Returns "No loc" when the latitude is exactly 0.0, and "Error" when the geocoder throws
     * IOException. Otherwise it returns "street, locality", or only the locality when the address
     * has no thoroughfare. If no address is found, the result is the empty string.
     */
    private String getLocation() {

        String ret = "";
        Geocoder gcd = new Geocoder(getActivity());

        if (device.latitude.doubleValue() != 0.0) {
            List<Address> addresses;
            try {
                addresses = gcd.getFromLocation(device.latitude.doubleValue(), device.longitude.doubleValue(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address a = addresses.get(0);
                    ret = (a.getThoroughfare() == null ? "" : a.getThoroughfare() + ", ") + a.getLocality();
                }
            } catch (IOException e) {
                e.printStackTrace();
                ret = "Error";
            }
        } else {
            ret = "No loc";
        }

        return ret;
    }

    /**
     * If a map is already held, it only reapplies the settings. Otherwise it requests one from the
     * map fragment and configures it inside the callback, and it shows a toast when there is no
     * fragment to ask.
     */
    private void setupMapIfNeeded() {
        if  (this.map == null) {
            if (mMapFragment != null) {
                mMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        DeviceDetail.this.map = googleMap;

                        setupMap();
                    }
                });
            } else {
                Toast.makeText(getActivity(), "SMF is null...", Toast.LENGTH_SHORT).show();
            }
        } else {
            setupMap();
        }
    }

    /**
     * Expects map to be non-null. It always returns null, and callers ignore the result.
     */
    private GoogleMap setupMap() {
        // params :
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(false);
        map.getUiSettings().setTiltGesturesEnabled(true);

        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);

        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        recomputeMarkers();

        return null;
    }

    /**
     * Draws a triangle with its base on the left edge and its tip at the middle of the right edge,
     * so the bitmap points east. For example, with sizePx 30 the bitmap is 60x60 and the tip is at
     * (60,30). Marker rotation is clockwise from north, so adding 90 to the heading turns the
     * arrow opposite to the heading. The centre anchor keeps the arrow on the midpoint.
     */
    public Marker addMarkerArrow(LatLng latLng, double angle, int color) {
        int sizePx = (int) GraphicsTools.dpToPx(getActivity().getBaseContext(), 10);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(2 * sizePx, 2 * sizePx, conf); // this creates a MUTABLE bitmap

        Canvas canvas = new Canvas(bmp);

        // paint used to fill the arrow
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(color);


        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(0, 0);
        path.lineTo(0, 2 * sizePx);
        path.lineTo(2 * sizePx, sizePx);
        path.close();

        canvas.drawPath(path, paint);


        MarkerOptions m = new MarkerOptions().position(latLng)
                .icon(BitmapDescriptorFactory.fromBitmap(bmp))
                .rotation((float) (angle + 90.0));
        m.anchor(0.5f, 0.5f);

        return map.addMarker(m);
    }


    /**
     * The position index p is passed on as the marker intensity.
     */
    public Marker addMarker(Position position, int p) {
        return map.addMarker(getMarker(position,p));
    }

    public void onEvent(DeviceUpdatedEvent ev) {

    }

    /**
     * Makes the camera move only on the first redraw after a reset, so later redraws keep the
     * user's pan and zoom.
     */
    private boolean cameraUpdated = false;

    /**
     * Clears needRecompute and the map before checking the device, so with no device the map stays
     * blank. Either the fake position or the real positions are included in the bounds, which
     * guarantees that build() has at least one point.
     */
    public void recomputeMarkers() {
        if (map == null) {
            return;
        }

        needRecompute = false;

        map.clear();


        // invalid
        if (device == null) {
            return;
        }

        LatLngBounds.Builder b = new LatLngBounds.Builder();
        PolylineOptions l = new PolylineOptions();

        LatLng last = null;

        int i = 0;



        ArrayList<Position> positions =device.getPositions();

        // With no real positions, one marker at the device's fake position gives the bounds their
        // only point.
        if ( device.getPositions().size() == 0) {
            // add one for fake
            b.include(addMarker(device.getFakePos(),0).getPosition());
        }
        for (Position p : positions) {
            LatLng current = new LatLng(p.latitude, p.longitude);


            // Each pair of consecutive positions gets an arrow at their midpoint. Positions are
            // newest first, so the heading runs from the newer point to the older one; with the
            // +90 in addMarkerArrow, the arrow points from the older point to the newer one.
            if (last != null ) {
                // Midpoint along the great circle between the two positions.
                LatLng m = SphericalUtil.interpolate(last, current, 0.5);

                addMarkerArrow(m, SphericalUtil.computeHeading(last,current),0x700000FF);
            }

            last = current;

            l.add(current);
            // Index 0, the newest position, gets intensity 0 and is the only marker drawn with a
            // red centre.
            Marker marker = addMarker(p,i);
            i++;

            b.include(marker.getPosition());
        }

        // Same colour as the arrows: blue with alpha 0x70 out of 0xFF, so the map stays visible
        // through the line.
        l.color(0x700000FF);
        map.addPolyline(l);

        LatLngBounds bounds = b.build();

        // first time: portrait shows all positions, landscape centers on them
        if (!cameraUpdated) {

            CameraUpdate mapPos;

            if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_PORTRAIT) {
                // Fits every position on screen with 80 pixels of padding; the landscape branch
                // only recentres and keeps the current zoom.
                mapPos = CameraUpdateFactory.newLatLngBounds(bounds, 80);
            } else {
                mapPos = CameraUpdateFactory.newLatLng(bounds.getCenter());
            }

            map.moveCamera(mapPos);
            cameraUpdated = true;
        }
    }

    /**
     * Fills the bitmap with a blue circle. A red inner circle is drawn only when intensity is 0,
     * so only the newest position is marked that way. The default icon set first is replaced by
     * the bitmap later in the chain. The title joins the device name and ID, and the snippet gives
     * the time and battery.
     */
    MarkerOptions getMarker(Position positionable,double intensity) {
        int sizePx = (int) GraphicsTools.dpToPx(getActivity().getBaseContext(), 10);
        Bitmap.Config conf = Bitmap.Config.ARGB_8888; // see other conf types
        Bitmap bmp = Bitmap.createBitmap(2 * sizePx, 2 * sizePx, conf); // this creates a MUTABLE bitmap

        Canvas canvas = new Canvas(bmp);

        // paint used to fill the circles
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.BLUE);

        // modify canvas
        canvas.drawCircle(sizePx, sizePx,
                sizePx, paint);

        paint.setColor(Color.RED);

        // inner circle radius from intensity
        int radius = (int) ((90.0 - (intensity * 10.0)) * sizePx / 100.0);

        if (intensity == 0) {
            canvas.drawCircle(sizePx, sizePx,
                    radius, paint);
        }



        MarkerOptions m = new MarkerOptions().position(new LatLng(positionable.latitude, positionable.longitude)).
                icon(BitmapDescriptorFactory.defaultMarker());
        m.title(positionable.device.name + ' ' + positionable.device.id).
                snippet(positionable.time + " Bat:" + positionable.battery + "%").
                icon(BitmapDescriptorFactory.fromBitmap(bmp));

        m.anchor(0.5f, 0.5f);


        return  m;
    }
}
