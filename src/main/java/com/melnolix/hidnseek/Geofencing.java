/*
 * Shows a device's geofence rules as circles and polygons on a Google Map and lets the user
 * create, drag, pinch-resize, rename, flag and delete them. Each rule is wrapped in an Interactor
 * subclass that owns its map overlay, and all wrappers sit in the interactors list. One touch
 * listener on the bottom view turns pointer events into selection, creation and dragging, driven
 * by the State value, while the scale listener resizes the selected shape. Changes stay in the
 * rule objects and the wrappers until onStop asks whether to save; updateRules then applies queued
 * deletions and persists new or modified rules.
 */
package com.melnolix.hidnseek;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.core.view.MotionEventCompat;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.Rule;
import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.AeraRule;
import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.CircleRule;
import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.PolyRule;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;

public class Geofencing extends Fragment implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {


    private static final String TAG = "GEOFENCING";
    private GestureDetector mGestureDetector;
    private static final String MAP_FRAGMENT_TAG = "map";

    private GoogleMap map;
    private MapFragment mMapFragment;
    private ScaleGestureDetector scaleGestureDetector;
    private double mCurrentScale = 1.0;

    /**
     * Modes of the touch handler: NONE selects shapes, MOVE means a shape is being dragged, and
     * the two creation modes turn the next taps into a new circle or polygon.
     */
    public enum  State {
        NONE,
        MOVE,
        CIRCLE_CREATION,
        POLY_CREATION
    }
    private State currentState = State.NONE;
    /**
     * Holds the creation buttons; setState shows it only in NONE mode.
     */
    private View mViewCreation;

    /**
     * Edit panel with the name field and the alert checkbox, shown by enableEdit for the selected
     * shape.
     */
    private View mEditArea;
    private EditText mEditName;

    private CheckBox mAlertOnEnter;

    /**
     * A null argument hides the edit panel; any other argument shows it, but the fields are filled
     * from currentInteractor, so callers pass currentInteractor itself.
     */
    private void enableEdit(final Interactor inter) {
        if (inter != null) {
            mAlertOnEnter.setChecked(currentInteractor.getRule().isDangerZone);
            mEditName.setText(currentInteractor.getRule().name);
            mEditArea.setVisibility(View.VISIBLE);
        }
        else
            mEditArea.setVisibility(View.INVISIBLE);
    }

    /**
     * Called by the touch handler, the creation buttons and onCreateView; it also toggles the
     * delete target (visible only in MOVE) and the creation buttons (visible only in NONE).
     */
    private void setState(State state) {
        currentState = state;
        mDeleteArea.setVisibility((state == State.MOVE) ? View.VISIBLE : View.INVISIBLE);
        // currentState already holds the new value here, so the selection is dropped only when
        // entering CIRCLE_CREATION or POLY_CREATION; entering MOVE or NONE keeps it.
        if (state != State.MOVE && currentState != State.NONE)
            currentInteractor = null;
        mViewCreation.setVisibility(((state == State.NONE) ? View.VISIBLE : View.INVISIBLE));
    }

    /**
     * One wrapper per rule drawn on the map, filled by addRule; the touch handler, the map click
     * listener and recomputeMarkers all search or walk this list.
     */
    ArrayList<Interactor> interactors = new ArrayList<>();
    /**
     * Rules whose shapes were dropped on the delete target; they are removed from the device only
     * when updateRules runs.
     */
    ArrayList<Rule> toDelete = new ArrayList<>();

    /**
     * A save is offered when a deletion is queued or any wrapper is modified or holds a rule with
     * an empty id; answering no leaves the pending changes in memory and untouched on the device.
     */
    @Override
    public void onStop() {
        super.onStop();

        boolean isSaveNeeded = false;
        if (toDelete.size() != 0)
            isSaveNeeded = true;
        for (Interactor inter : interactors) {
            if (inter.modified || inter.getRule().id.isEmpty()) {
                isSaveNeeded = true;
            }
        }
        if (isSaveNeeded) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.WARNING))
                    .setMessage(R.string.doYouWantToSaveModification)
                    .setCancelable(true)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateRules();
                        }
                    })
                    .create()
                    .show();
        }
    }

    private static final String ARG_DEVICEID = "deviceID";

    private String deviceId;
    public Device device;

    /**
     * Stores the device id in the arguments bundle so onCreate can read it back when the fragment
     * is recreated.
     */
    public static Geofencing newInstance(String deviceId) {
        Geofencing fragment = new Geofencing();
        Bundle args = new Bundle();
        args.putString(ARG_DEVICEID, deviceId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deviceId = getArguments().getString(ARG_DEVICEID);
        }
        // Looks up the device through the application object; the rest of the fragment uses this
        // Device for its rules and the analytics id.
        device = ((GlobalContext)this.getActivity().getApplication()).getDeviceById(deviceId);
    }

    /**
     * Wraps a LatLng in an android Location so distanceTo can give the distance in meters; the
     * provider name is left empty because only the coordinates are used.
     */
    public Location location(LatLng latLng)
    {
        Location loc = new Location("");
        loc.setLatitude(latLng.latitude);
        loc.setLongitude(latLng.longitude);
        return loc;
    }

    /**
     * Shape currently selected or being drawn; set by taps, the map click listener and polygon
     * creation, and read by the drag, scale and edit-panel code.
     */
    private Interactor currentInteractor;
    /**
     * Position of the selected shape at ACTION_DOWN; drags are applied as offsets from this fixed
     * point.
     */
    private LatLng currentCenter;
    /**
     * Touch position recorded at ACTION_DOWN only, so each ACTION_MOVE delta is the total movement
     * since the finger went down, not since the last move.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Id of the pointer that started the gesture; INVALID_POINTER_ID after up or cancel makes
     * later moves fall out at the pointerIndex check.
     */
    private int mActivePointerId;
    static final int INVALID_POINTER_ID = -1;

    private View mDeleteArea;

    /**
     * Builds the layout, starts loading the map and wires every listener; the gesture detectors
     * are created before the method returns, so they exist before any touch reaches the listeners
     * below.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_geofencing, container, false);

        // The map fragment is added here and the map arrives later through onMapReady, which also
        // loads the rules.
        openMap();
        setupMapIfNeeded();

        mDeleteArea = v.findViewById(R.id.deleteText);

        final View view = v.findViewById(R.id.bottomView);
        // All editing gestures go through this listener: the scale detector first, then the plain
        // gesture detector, then the state machine on the masked action.
        view.setOnTouchListener(new View.OnTouchListener(
        ) {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean ret = false;



                Log.i(TAG, "Action:" + event.getAction() + " " +event.getActionMasked() + " count:" + event.getPointerCount());

                // Let the ScaleGestureDetector inspect all events.
                    if (scaleGestureDetector.onTouchEvent(event) && currentInteractor != null) {
                        Log.i(TAG, "Code Ret:" + true + " Progress:" + scaleGestureDetector.isInProgress() + " inter:" + currentInteractor);
                        // While a two-finger pinch resizes a selected shape, the event is consumed
                        // here so the single-finger drag logic below does not move the shape at
                        // the same time.
                        if (event.getPointerCount() > 1)
                            return true;
                        ret = true;
                    }
                Log.i(TAG, "Code Ret:" + ret + " Progress:" + scaleGestureDetector.isInProgress() + " inter:" + currentInteractor);

                // Fed for logging only; every callback of this fragment returns false and changes
                // nothing.
                mGestureDetector.onTouchEvent(event);


                final int action = MotionEventCompat.getActionMasked(event);
                final int actionIdx = MotionEventCompat.getActionIndex(event);
                Log.i(TAG, "Action:" + action);

                switch (action) {
                    // Each new press first hides the edit panel; it is shown again on ACTION_UP if
                    // the press ends as a plain tap on a shape.
                    case MotionEvent.ACTION_DOWN: {
                        enableEdit(null);

                        // Converts the touch pixel to map coordinates so it can be compared with
                        // the shapes' positions.
                        LatLng ll = map.getProjection().fromScreenLocation(new Point((int)event.getX(), (int)event.getY()));

                        if (currentState == State.CIRCLE_CREATION) {
                            CircleRule circle = new CircleRule(device);

                            // The default circle size follows the view: for an 800 by 1200 view
                            // min is 400, the second point lies 400 pixels right and down, about
                            // 566 pixels away, and the radius is half that distance in meters.
                            int halfHeight = view.getHeight() / 2;
                            int halfWidth = view.getWidth() / 2;
                            int min = Math.min(halfHeight, halfWidth);

                            Point p = new Point((int) event.getX() + min, (int) event.getY() + min);
                            LatLng ll2 = map.getProjection().fromScreenLocation(p);
                            circle.range = (double) (location(ll2).distanceTo(location(ll)) / 2);
                            circle.lat = ll.latitude;
                            circle.lon = ll.longitude;
                            // Creation mode ends after one tap, so the next press selects shapes
                            // again.
                            setState(State.NONE);

                            addRule(circle);

                            return ret;
                        }
                        else if (currentState == State.POLY_CREATION) {
                            // The first tap starts a polygon with one coordinate; addRule draws it
                            // as a polyline with a marker because it has too few points for a
                            // polygon.
                            if (currentInteractor == null) {
                                PolyRule poly = new PolyRule(device);
                                poly.coordinates.add(ll);
                                currentInteractor = addRule(poly);
                            }
                            else {
                                // Further taps extend the outline; addPoint returns true when the
                                // tap closes the shape near the first point, which ends creation.
                                if (((PolyInteractor)currentInteractor).addPoint(ll)) {
                                    setState(State.NONE);
                                    currentInteractor = null;
                                }
                            }
                            // Consumed so the map does not react to taps that build the polygon.
                            return true;
                        }
                        else {
                            // Keeps the current selection while a pinch is running; otherwise the
                            // selection is rebuilt from scratch for this press.
                            if (!scaleGestureDetector.isInProgress())
                                currentInteractor = null;
                            // The loop does not stop at the first hit, so when shapes overlap the
                            // one added last to the list wins.
                            for (Interactor rule : interactors) {
                                if (rule.isInside(ll)) {
                                    Log.i(TAG, "is inside");
                                    currentCenter = rule.getPosition();
                                    currentInteractor = rule;
                                }
                            }

                            // Records where the drag starts and which pointer to follow in
                            // ACTION_MOVE.
                            final float x = MotionEventCompat.getX(event, actionIdx);
                            final float y = MotionEventCompat.getY(event, actionIdx);

                            mLastTouchX = x;
                            mLastTouchY = y;


                            mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                            Log.i(TAG, "Afer press, currentInteractor:" + currentInteractor);

                        }
                        break;
                    }

                    case MotionEvent.ACTION_MOVE: {
                        // Find the index of the active pointer and fetch its position
                        final int pointerIndex =
                                MotionEventCompat.findPointerIndex(event, mActivePointerId);
                        // Happens after up or cancel set the id to INVALID_POINTER_ID, or when
                        // that pointer is no longer in the event; the move is consumed and
                        // ignored.
                        if (pointerIndex == -1)
                            return true;
                        Log.i(TAG, "Pointerd idx:" + pointerIndex + " active:" + mActivePointerId);

                        final float x = MotionEventCompat.getX(event, pointerIndex);
                        final float y = MotionEventCompat.getY(event, pointerIndex);
                        final float dx = x - mLastTouchX;
                        final float dy = y - mLastTouchY;

                        Log.i(TAG, "dx:" + dx + " dy:" + dy);


                        // currentCenter stays null until a press lands inside a shape, so dragging
                        // over empty map moves nothing.
                        if (currentInteractor != null && currentCenter != null) {
                            // Entering MOVE shows the delete target and hides the creation
                            // buttons.
                            setState(State.MOVE);

                            // The shape's original center is projected to pixels, shifted by the
                            // total finger offset and projected back, so the shape follows the
                            // finger without drift from repeated small deltas.
                            Point e = map.getProjection().toScreenLocation(currentCenter);
                            LatLng dest = map.getProjection().fromScreenLocation(new Point((int)(e.x + dx), (int)(e.y + dy)));

                            currentInteractor.setPosition(dest);

                            Rect r = new Rect();
                            mDeleteArea.getHitRect(r);
                            // Turns the delete target red while the finger is over it, as a hint
                            // that releasing there deletes the shape.
                            mDeleteArea.setBackgroundColor((r.contains((int)event.getX(), (int)event.getY()) ? Color.RED : Color.WHITE));
                        }

                        break;

                    }

                    case MotionEvent.ACTION_UP: {
                        // Clearing the pointer id stops any further moves from this gesture.
                        mActivePointerId = INVALID_POINTER_ID;

                        if (currentInteractor != null) {
                            Rect r = new Rect();
                            mDeleteArea.getHitRect(r);
                            // Dropping a dragged shape on the delete target removes the overlay and
                            // the interactor at once. Deleting the stored rule waits until the user
                            // saves.
                            if (currentState == State.MOVE && r.contains((int)event.getX(), (int)event.getY())) {
                                Log.i(TAG,"Inside");
                                currentInteractor.remove();
                                interactors.remove(currentInteractor);
                                toDelete.add(currentInteractor.getRule());
                                currentInteractor = null;
                            } else if (currentState == State.NONE) {
                                // Reached in NONE only when the press ended without a drag, so a
                                // tap on a shape opens the edit panel; update copies the overlay
                                // geometry into the rule.
                                enableEdit(currentInteractor);
                                currentInteractor.update();
                            }
                        }

                        // Reset happens after the delete check, which needs the MOVE state to tell
                        // a drop from a plain tap.
                        if (currentState == State.MOVE)
                            setState(State.NONE);

                        break;
                    }

                    // A cancelled gesture drops the selection so no drag continues.
                    case MotionEvent.ACTION_CANCEL: {
                        mActivePointerId = INVALID_POINTER_ID;
                        currentInteractor = null;
                        break;
                    }
                }

                // Consumes the event whenever a shape is selected or a creation mode is active;
                // otherwise the scale detector's result is returned.
                if (currentInteractor != null || currentState != State.NONE)
                    ret = true;
                return ret;
            }
        });

        // Refuses every drag-and-drop event by returning false; it only logs.
        view.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent dragEvent) {
                Log.i(TAG, "On drag event");
                return false;
            }
        });

        mViewCreation = v.findViewById(R.id.viewCreation);
        mEditArea = v.findViewById(R.id.viewEdit);
        mEditName = (EditText)v.findViewById(R.id.editName);
        mAlertOnEnter = (CheckBox)v.findViewById(R.id.checkAlertOnEnter);
        // Changing the checkbox sets the alert flag on the selected shape, which also recolors its
        // overlay and marks it modified.
        mAlertOnEnter.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (currentInteractor != null)
                    currentInteractor.setIsDangerZone(isChecked);
            }
        });
        mEditName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // setName marks the shape modified only when the text differs, so the setText done
                // by enableEdit on selection does not flag an unchanged rule.
                if (currentInteractor != null)
                    currentInteractor.setName(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Each creation button only switches the mode; the shape itself is made by the next press
        // on the bottom view.
        ImageButton circleCreateButton = (ImageButton)v.findViewById(R.id.buttonCreateCircle);
        ImageButton polyCreateButton = (ImageButton)v.findViewById(R.id.buttonCreatePoly);
        circleCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Add circle");
                setState(State.CIRCLE_CREATION);
            }
        });
        polyCreateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i(TAG, "Add poly");
                setState(State.POLY_CREATION);
            }
        });

        // Returns false so the click listener still runs after the gesture detector has seen the
        // event.
        polyCreateButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mGestureDetector.onTouchEvent(motionEvent);
                return false;
            }
        });

        // The map container consumes all its touches after passing them to the gesture detector.
        v.findViewById(R.id.mapGeofencing).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mGestureDetector.onTouchEvent(motionEvent);
                return true;
            }
        });

        // Both listener interfaces are implemented by the fragment itself, whose callbacks only
        // log.
        mGestureDetector = new GestureDetector(this.getActivity().getBaseContext(), this);
        mGestureDetector.setOnDoubleTapListener(this);

        // ScaleListener resizes currentInteractor during a pinch and commits the size in
        // onScaleEnd.
        scaleGestureDetector = new ScaleGestureDetector(this.getActivity().getBaseContext(), new ScaleListener());

        // Starts with the edit panel hidden and the creation buttons visible.
        enableEdit(null);
        setState(State.NONE);

        // Reports the screen view to Crashlytics Answers with the device id, so device must be
        // loaded by onCreate before this line.
        Answers.getInstance().logContentView(new ContentViewEvent()
                .putContentName("Geofencing")
                .putContentId(device.id));

        return v;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    private OnFragmentInteractionListener mListener;

    public Geofencing() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);


    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the listener reference when the fragment leaves its activity.
        mListener = null;
    }


    /**
     * Base of the wrappers linking one stored rule to its map overlay; subclasses supply geometry,
     * and the base handles the dirty flag, colors and bounds.
     */
    abstract class Interactor {

        /**
         * Dirty flag read by onStop and updateRules; cleared only after a successful save.
         */
        public boolean modified = false;
        /**
         * Always marks the rule modified, even when the flag does not change.
         */
        public void setIsDangerZone(boolean isDangerZone) {
            getRule().isDangerZone = isDangerZone;
            modified = true;
        }


        public void setName(String name) {
            if (!getRule().name.equals(name)) {
                getRule().name = name;
                modified = true;
            }
        }


        /**
         * Default hit test finds nothing, so a wrapper without its own test can never be selected
         * by a tap.
         */
        public boolean isInside(LatLng latLng) {
            return false;
        }


        /**
         * Danger zones draw red, others green; the stroke is opaque and the fill uses alpha 50 out
         * of 255, about 20 percent.
         */
        public int getStrokeColor() {
            return getRule().isDangerZone ?  Color.argb(255, 255, 0, 0) : Color.argb(255, 0, 255, 0);
        }

        public int getFillColor() {
            return getRule().isDangerZone ?  Color.argb(50, 255, 0, 0) : Color.argb(50, 0, 255, 0);
        }

        abstract void remove();

        abstract AeraRule getRule();

        /**
         * Adds the shape to the camera bounds built by recomputeMarkers; the default adds only its
         * center point.
         */
        public void includeInto(LatLngBounds.Builder builder) {
            builder.include(getPosition());
        }

        /**
         * Checked by updateRules before saving; the default accepts every shape.
         */
        public boolean isOk()
        {
            return true;
        }

        public abstract LatLng getPosition();
        public abstract void scale(double scale);
        public abstract void addToMap(GoogleMap map);
        public abstract void update();
        abstract void setPosition(LatLng latLng);
    }

    /**
     * Wraps a CircleRule whose lat and lon are the center and whose range is the radius in meters.
     */
    class CircleInteractor extends Interactor {

        /**
         * A point counts as inside when its distance to the center in meters is strictly less than
         * the radius.
         */
        @Override
        public boolean isInside(LatLng ll) {
            if (location(ll).distanceTo(location(new LatLng(circleRule.lat, circleRule.lon))) < circleRule.range) {
                Log.i(TAG, "in range of circle");
                return true;
            }
            return false;
        }

        @Override
        public LatLng getPosition() {
            return new LatLng(circleRule.lat , circleRule.lon);
        }

        /**
         * Moves both the drawn circle and the stored center, so a drag is saved without a later
         * update call.
         */
        @Override
        public void setPosition(LatLng latLng) {
            circle.setCenter(latLng);
            circleRule.lon = latLng.longitude;
            circleRule.lat = latLng.latitude;
            this.modified = true;
        }


        /**
         * Changes only the drawn radius, always from the stored range; the range itself changes
         * when update reads the radius back at the end of the pinch.
         */
        public void scale(double scaleFactor)
        {
            circle.setRadius(circleRule.range * scaleFactor);
        }

        public CircleInteractor(CircleRule rule) {
            circleRule = rule;
        }

        public CircleRule circleRule;


        @Override
        public AeraRule getRule() {
            return circleRule;
        }


        public Circle circle;

        public void addToMap(GoogleMap map)
        {
            circle = map.addCircle(new CircleOptions()
                    .center(new LatLng(circleRule.lat, circleRule.lon))
                    .fillColor(getFillColor())
                    .strokeColor(getStrokeColor())
                    .strokeWidth(4)
                    .radius(circleRule.range));
        }

        /**
         * Copies the drawn radius and center into the rule; with a pinch of factors 1.1 then 1.2
         * the radius is 1.32 times the old range and that becomes the new range.
         */
        public void update() {
            circleRule.range = circle.getRadius();
            circleRule.lat = circle.getCenter().latitude;
            circleRule.lon = circle.getCenter().longitude;
        }

        public void remove() {
            circle.remove();
        }

        public void setIsDangerZone(boolean isDangerZone) {
            super.setIsDangerZone(isDangerZone);
            this.circle.setFillColor(getFillColor());
            this.circle.setStrokeColor(getStrokeColor());
        }

        /**
         * Adds two points 1.5 radii away at headings 45 and 225 degrees, northeast and southwest,
         * so the fitted camera shows the whole circle with a margin.
         */
        @Override
        public void includeInto(LatLngBounds.Builder builder) {
            builder.include(SphericalUtil.computeOffset(getPosition(), circleRule.range * 1.5, 45));
            builder.include(SphericalUtil.computeOffset(getPosition(), circleRule.range * 1.5, 225));
        }
    }

    /**
     * Wraps a PolyRule; while being drawn it is shown as a polyline with markers, and once closed
     * as a polygon.
     */
    class PolyInteractor extends Interactor {

        /**
         * Ray casting with latitude as x and longitude as y, treated as flat coordinates; each
         * edge crossed by the ray flips the result, and starting from the last point closes the
         * ring.
         */
        @Override
        public boolean isInside(LatLng ll) {
            if (polygon == null)
                return false;
            boolean inside = false;
            List<LatLng> loc = polygon.getPoints();
            // Starts with the edge from the last vertex to the first.
            LatLng oldPoint = loc.get(loc.size() - 1);
            double y = ll.longitude;
            double x = ll.latitude;
            // Ray casting: toggle on each edge crossing
            for (LatLng newPoint : loc)
            {
                double newPoint_x = newPoint.latitude;
                double newPoint_y = newPoint.longitude;

                double old_x = oldPoint.latitude;
                double old_y = oldPoint.longitude;

                // The edge must straddle the point's longitude, and its crossing at that longitude
                // must lie at a smaller latitude than the point.
                if ((old_y < y && newPoint_y >= y || old_y >= y && newPoint_y < y) &&
                        (newPoint_x + (y-newPoint_y)/(old_y - newPoint_y) * (old_x - newPoint_x) < x))
                    inside = !inside;
                oldPoint = newPoint;
            }
            return inside;
        }

        /**
         * Returns the plain average of the vertices, not the area centroid; null while the shape
         * is still a polyline, which the drag and scale code treats as nothing to move.
         */
        @Override
        public LatLng getPosition() {
            if (polygon != null) {
                double latitude = 0;
                double longitude = 0;
                for (LatLng point : polygon.getPoints()) {
                    latitude += point.latitude;
                    longitude += point.longitude;
                }
                return new LatLng(latitude / polygon.getPoints().size(), longitude / polygon.getPoints().size());
            }
            return null;
        }

        /**
         * Marks the rule modified even when there is no polygon yet and nothing moves.
         */
        @Override
        public void setPosition(LatLng ll) {
            modified = true;

            // Translates every vertex by the same offset so the vertex average lands on the new
            // position; with center (10, 20) and target (11, 19) each point moves +1 in latitude
            // and -1 in longitude.
            LatLng center = getPosition();
            if (center != null) {
                ArrayList<LatLng> array = new ArrayList<>();
                for (LatLng point : polygon.getPoints()) {
                    array.add(new LatLng(point.latitude + ll.latitude - center.latitude, point.longitude + ll.longitude - center.longitude));
                }
                polyRule.coordinates = array;
                polygon.setPoints(array);
            }
        }


        public PolyInteractor(PolyRule rule) {
            polyRule = rule;
        }

        /**
         * Scales the stored, unscaled coordinates about the vertex average, so the factor is
         * relative to the pinch start; only the drawing changes until update copies the points
         * back.
         */
        @Override
        public void scale(double scaleFactor) {
            LatLng center = getPosition();
            if (center == null)
                return;

            ArrayList<LatLng> array = new ArrayList<>();
            for (LatLng point : polyRule.coordinates) {
                double dLat = (point.latitude - center.latitude) * scaleFactor;
                double dLon = (point.longitude - center.longitude) * scaleFactor;
                array.add(new LatLng(center.latitude + dLat, center.longitude + dLon));
            }
            polygon.setPoints(array);
        }

        private ArrayList<Marker> markers = new ArrayList<>();

        /**
         * The tapped point goes into the rule before the closing test, so a closing tap stays in
         * the rule as a last vertex near the first.
         */
        public boolean addPoint(LatLng ll) {
            polyRule.coordinates.add(ll);
            // The closing test compares screen pixels with the first polyline point, so the 40
            // pixel tolerance covers more ground at low zoom.
            List<LatLng> list = polyline.getPoints();
            Point p1 = map.getProjection().toScreenLocation(ll);
            Point p2 = map.getProjection().toScreenLocation(list.get(0));

            Log.i(TAG, "dx:" + Math.abs(p1.x - p2.x) + " dy:" + Math.abs(p1.y - p2.y));
            // Closing the shape when the new point lands near the first one
            if (Math.abs(p1.x - p2.x) < 40 && Math.abs(p1.y - p2.y) < 40) {
                // Taps A, B, C and then one near A leave four coordinates, so addToMap draws a
                // polygon; with only two coordinates it would draw a polyline again.
                Log.i(TAG, "End!");
                for (Marker marker : markers)
                    marker.remove();
                markers.clear();
                polyline.remove();
                addToMap(map);
                return true;
            }
            else {
                // The extended point list is written back with setPoints to redraw the line, and a
                // marker shows the new vertex.
                list.add(ll);
                polyline.setPoints(list);
                markers.add(map.addMarker(new MarkerOptions().position(ll)));
            }
            return false;
        }

        private GoogleMap map;
        public PolyRule polyRule;
        /**
         * Keeps the map for addPoint's screen projection; also used by addRule for stored rules
         * and to redraw once the shape is closed.
         */
        public void addToMap(GoogleMap gMap) {
            map = gMap;
            // With two points or fewer a polyline and a marker on the first point are drawn
            // instead of a polygon; polygon stays null, so the hit test, position and isOk treat
            // the shape as unfinished.
            if (polyRule.coordinates.size() <= 2) {
                polyline = map.addPolyline(new PolylineOptions()
                        .addAll(polyRule.coordinates)
                        .color(Color.argb(255, 0, 0, 255))
                        .geodesic(true));

                LatLng ll = polyRule.coordinates.get(0);
                markers.add(map.addMarker(new MarkerOptions().position(ll)));
            }
            else {
                polygon = map.addPolygon(new PolygonOptions()
                        .addAll(polyRule.coordinates)
                        .fillColor(getFillColor())
                        .strokeColor(getStrokeColor())
                        .strokeWidth(4)
                        .geodesic(true));
            }
        }

        /**
         * Recolors the polygon so the red or green style matches the new flag at once.
         */
        public void setIsDangerZone(boolean isDangerZone) {
            super.setIsDangerZone(isDangerZone);
            polygon.setFillColor(getFillColor());
            polygon.setStrokeColor(getStrokeColor());
        }

        public Polygon polygon;
        public Polyline polyline;


        @Override
        public AeraRule getRule() {
            return polyRule;
        }

        /**
         * Removes the polygon overlay from the map.
         */
        @Override
        public void remove() {
            polygon.remove();
        }

        /**
         * Copies the drawn points into the rule, which commits a pinch resize.
         */
        @Override
        public void update() {
            // A shape still being drawn has no polygon yet.
            if (polygon != null)
                polyRule.coordinates = polygon.getPoints();
        }

        /**
         * Only a finished polygon with at least three points is saved; a shape still being drawn
         * stays modified and is skipped by updateRules.
         */
        @Override
        public boolean isOk() {
            return (polygon != null && polygon.getPoints().size() >= 3);
        }

        /**
         * Includes every stored vertex so the fitted camera shows the whole outline.
         */
        public void includeInto(LatLngBounds.Builder builder) {
            for (LatLng ll : polyRule.coordinates)
                builder.include(ll);
        }
    }

    /**
     * Picks the wrapper from the rule's runtime type and draws it; a rule of any other type gets
     * no wrapper, is not tracked and yields null. The map must already be loaded.
     */
    Interactor addRule(Rule rule) {
        Interactor inter = null;
        if (rule instanceof CircleRule)
            inter = new CircleInteractor((CircleRule)rule);
        else if (rule instanceof PolyRule)
            inter = new PolyInteractor((PolyRule)rule);
        if (inter != null) {
            inter.addToMap(map);
            interactors.add(inter);
        }
        return inter;
    }



    /**
     * Creates one wrapper per stored rule of the device; runs from setupMap once the map is ready.
     */
    void initRules() {
        for (Rule rule : device.getRules()) {
            addRule(rule);
        }
    }


    /**
     * Every gesture callback from here to onFling only logs; those returning a value return false,
     * so no gesture is consumed or acted on.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Log.i(TAG, "Single tap");
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        Log.i(TAG, "Double tap");
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        Log.i(TAG, "Double tap event");
        return false;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        Log.i(TAG, "on down");
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {
        Log.i(TAG, "show press");


    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        Log.i(TAG, "single tap");
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        Log.i(TAG, "scroll");
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {
        Log.i(TAG, "long press");

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
        Log.i(TAG, "fling");
        return false;
    }


    /**
     * Resizes the selected shape during a pinch; the cumulative factor lives in mCurrentScale so
     * each frame scales from the shape's size at pinch start.
     */
    private class ScaleListener
            extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Resets the cumulative factor so a new pinch starts from the current size.
            mCurrentScale = 1;
            Log.i(TAG, "Onsclae begin 2");
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            Log.i("scale", detector.getScaleFactor() + " Current:" + mCurrentScale);

            if (currentInteractor != null) {
                // The detector reports the change since the last handled frame, so multiplying
                // gives the total: 1.1 then 1.2 makes 1.32.
                mCurrentScale *= detector.getScaleFactor();
                currentInteractor.scale(mCurrentScale);
                return true;
            }

            // Returning false without a selection makes the detector keep accumulating movement
            // instead of resetting its reference span.
            return false;
        }

        /**
         * Commits the drawn size into the rule through update once the fingers lift.
         */
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (currentInteractor != null) {
                currentInteractor.update();
            }
        }
    }

    /**
     * Creates a normal map fragment and places it in the map container through the child fragment
     * manager; the map object itself arrives later through getMapAsync.
     */
    private void openMap() {

        mMapFragment = MapFragment.newInstance(new GoogleMapOptions().mapType(GoogleMap.MAP_TYPE_NORMAL));

        FragmentTransaction fragmentTransaction =
                getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.mapGeofencing, mMapFragment, MAP_FRAGMENT_TAG);
        fragmentTransaction.commit();
    }

    /**
     * Requests the map asynchronously; the rules are drawn and the camera fitted only inside
     * onMapReady, since addRule needs the map.
     */
    private void setupMapIfNeeded() {

        if (map == null) {
            if (mMapFragment != null) {

                // Try to obtain the map from the MapFragment.
                Toast.makeText(getActivity(), "Let's go!!", Toast.LENGTH_SHORT).show();
                mMapFragment.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                        // Sets a starting view at zoom 5; setupMap then refits the camera to the
                        // rules when there are any.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(42.100000, 2.100000), 5);
                        map.moveCamera(cameraUpdate);
                        setupMap();

                        // A map click selects the shape under it, the last one in the list on
                        // overlap, without starting a drag.
                        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                            @Override
                            public void onMapClick(LatLng latLng) {
                                Log.i(TAG, "Map clicked..." + latLng);
                                for (Interactor rule : interactors) {
                                    if (rule.isInside(latLng)) {
                                        Log.i(TAG,"is inside");
                                        currentInteractor = rule;
                                    }
                                }
                            }
                        });
                    }
                });
            } else {
                Toast.makeText(getActivity(), "SMF is null...", Toast.LENGTH_SHORT).show();
            }
            if (map != null) {
                setupMap();
            }
        }
    }

    /**
     * Order matters: rules must be drawn into interactors before recomputeMarkers builds the
     * bounds from them.
     */
    private GoogleMap setupMap() {
        this.initRules();
        this.recomputeMarkers();

        return null;
    }

    /**
     * Fits the camera to all shapes with 80 pixels of padding; returns early on an empty list
     * because LatLngBounds.Builder cannot build bounds from no points.
     */
    public void recomputeMarkers() {
        if (interactors.size() == 0)
            return;

        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (Interactor i : interactors) {
            i.includeInto(builder);
        }

        LatLngBounds bounds = builder.build();

        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 80);
        map.moveCamera(cu);
    }

    /**
     * Persists pending edits: queued deletions first, then new and modified rules; runs only when
     * the user accepts the save dialog in onStop.
     */
    private void updateRules()
    {
        // Each deleted rule leaves the device's list and is deleted through its own delete call.
        for (Rule rule : toDelete) {
            device.getRules().remove(rule);
            rule.delete();
        }
        // The same condition onStop uses to decide whether a save is needed.
        for (Interactor inter : interactors) {
            if (inter.modified || inter.getRule().id.isEmpty())
            {
                if (inter.isOk()) {
                    Rule rule = inter.getRule();

                    // A rule with an empty id is treated as new and is added to the device's list
                    // before it is saved.
                    if (rule.id.isEmpty()) {
                        device.getRules().add(rule);
                    }

                    rule.update();
                    // Cleared only after update, so a rule rejected by isOk stays modified and
                    // onStop asks again next time.
                    inter.modified = false;
                }
            }
        }
        // The queue is emptied so the same deletions are not applied twice.
        toDelete.clear();
    }
}
