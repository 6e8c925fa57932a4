/*
 * Robolectric tests of the first tracker's geofencing editor. Its map shows the tracker's rules as
 * shapes, and touches on bottomView place circles, draw polygons, and select, drag, scale and
 * delete shapes. Each shape in the editor is an interactor that holds a rule. The tests check the
 * map's shapes, the interactor list, the toDelete list and, after a save, the rules the stub
 * server stores. Gestures are built by hand as MotionEvents, and each is followed by idle() so the
 * UI has handled it before the next assertion.
 */
package com.melnolix.hidnseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.maps.android.SphericalUtil;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class GeofencingTest extends ServerTestBase {
    private Geofencing geofencing;
    private GoogleMap map;
    private long downTime;

    /** From the list: Rex's detail, its settings, then the Geofencing button. */
    private void openGeofencing() throws Exception {
        startSignedIn();
        ListView devices = (ListView) view(android.R.id.list);
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        idle();
        screen().getView().findViewById(R.id.buttonSettings).performClick();
        idle();
        view(R.id.buttonGeofencing).performClick();
        idle();
        geofencing = (Geofencing) screen();
        AtomicReference<GoogleMap> ready = new AtomicReference<>();
        ((MapFragment) geofencing.getChildFragmentManager().findFragmentByTag("map")).getMapAsync(ready::set);
        // The editor is ready once the map exists and both stored rules, a circle and a polygon,
        // have their interactors.
        waitFor(() -> ready.get() != null && geofencing.interactors.size() == 2);
        map = ready.get();
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            // Later events of a gesture reuse the down time of its ACTION_DOWN, as the events of a
            // real gesture do.
            downTime = now;
        }
        // Events go to bottomView, the view that receives the editor's touches.
        view(R.id.bottomView).dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
        idle();
    }

    private void tap(Point p) {
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
    }

    private Point onScreen(LatLng latLng) {
        // Converts a map position to a pixel point of the map view, so that taps can aim at
        // shapes.
        return map.getProjection().toScreenLocation(latLng);
    }

    private Circle home() {
        // The tracker's stored circle, named Home, comes first among the circles.
        return map.getShapes(Circle.class).get(0);
    }

    @Test
    public void theTrackersAreasShowAndTheCameraFitsThem() throws Exception {
        openGeofencing();
        assertEquals(1, map.getShapes(Circle.class).size());
        assertEquals(1, map.getShapes(Polygon.class).size());
        View mapView = view(R.id.mapGeofencing);
        // Every corner of the polygon projects inside the map view, which shows that the camera
        // was fitted to the shapes.
        for (LatLng corner : map.getShapes(Polygon.class).get(0).getPoints()) {
            Point p = onScreen(corner);
            assertTrue(p.x >= 0 && p.x <= mapView.getWidth() && p.y >= 0 && p.y <= mapView.getHeight());
        }
        // The polygon is filled with translucent red.
        assertEquals(Color.argb(50, 255, 0, 0), map.getShapes(Polygon.class).get(0).getFillColor());
    }

    @Test
    public void aCircleIsPlacedAtTheTapWithARadiusFromTheViewsSize() throws Exception {
        openGeofencing();
        view(R.id.buttonCreateCircle).performClick();
        Point at = new Point(60, 60);
        tap(at);
        assertEquals(2, map.getShapes(Circle.class).size());
        Circle circle = map.getShapes(Circle.class).get(1);
        Point centre = onScreen(circle.getCenter());
        // The centre lands within one pixel of the tap.
        assertTrue(Math.abs(centre.x - at.x) <= 1 && Math.abs(centre.y - at.y) <= 1);
        View bottom = view(R.id.bottomView);
        // The radius comes from half the smaller side of bottomView: with 200 by 300 px, min is
        // 100.
        int min = Math.min(bottom.getWidth() / 2, bottom.getHeight() / 2);
        Point edge = onScreen(SphericalUtil.computeOffset(circle.getCenter(), circle.getRadius(), 90));
        // A point one radius due east projects min times √2 over 2 px right of the centre, about
        // 70.7 px for a min of 100, within 3 percent.
        assertEquals(min * Math.sqrt(2) / 2, edge.x - centre.x, min * 0.03);
        // it joins the tracker's rules when it is saved
        assertFalse(geofencing.device.getRules().contains(geofencing.interactors.get(2).getRule()));
    }

    @Test
    public void tapsMakeAPolygonThatATapNearItsFirstPointCloses() throws Exception {
        openGeofencing();
        view(R.id.buttonCreatePoly).performClick();
        tap(new Point(30, 40));
        tap(new Point(110, 40));
        tap(new Point(110, 110));
        tap(new Point(75, 110));
        assertEquals(1, map.getShapes(Polygon.class).size());
        // The fifth tap is 4 px right of and below the first point, near enough to close the
        // polygon, which becomes the second one on the map.
        tap(new Point(34, 44));
        assertEquals(2, map.getShapes(Polygon.class).size());
        // The closed polygon holds five points, and the creation panel stays shown.
        assertEquals(5, map.getShapes(Polygon.class).get(1).getPoints().size());
        assertEquals(View.VISIBLE, view(R.id.viewCreation).getVisibility());
    }

    @Test
    public void onlyADraggedShapeGoesOnTheHiddenDeleteTextAndAPinchWhileDrawingKeepsTheDrawing() throws Exception {
        openGeofencing();
        View delete = view(R.id.deleteText);
        // This is the centre of the delete text, which is hidden while nothing is being dragged.
        Point under = new Point(delete.getLeft() + delete.getWidth() / 2, delete.getTop() + delete.getHeight() / 2);
        view(R.id.buttonCreateCircle).performClick();
        tap(under);
        tap(under);
        // The two taps there add one circle and delete nothing.
        assertEquals(3, geofencing.interactors.size());
        assertTrue(geofencing.toDelete.isEmpty());

        view(R.id.buttonCreatePoly).performClick();
        tap(under);
        // A pinch during the polygon drawing keeps the drawing as a fourth interactor and hides
        // the creation panel.
        pinch(new Point(30, 40), 200, 400);
        assertEquals(4, geofencing.interactors.size());
        assertEquals(View.INVISIBLE, view(R.id.viewCreation).getVisibility());
    }

    @Test
    public void aTappedShapeShowsItsFieldsWhichEditItsRule() throws Exception {
        openGeofencing();
        // A tap on Home's centre selects it and opens the edit panel with its fields.
        tap(onScreen(home().getCenter()));
        assertEquals(View.VISIBLE, view(R.id.viewEdit).getVisibility());
        EditText name = (EditText) view(R.id.editName);
        assertEquals("Home", name.getText().toString());
        // Edits reach the selected rule at once: the name changes, and the alert-on-enter box sets
        // isDangerZone.
        name.setText("House");
        ((CheckBox) view(R.id.checkAlertOnEnter)).setChecked(true);
        Geofencing.Interactor selected = geofencing.interactors.get(0);
        assertEquals("House", selected.getRule().name);
        assertTrue(selected.getRule().isDangerZone);
        // A danger zone is filled with the same translucent red as the polygon.
        assertEquals(Color.argb(50, 255, 0, 0), home().getFillColor());
    }

    @Test
    public void aShapeFollowsTheFingerGoesOnTheDeleteTextAndScalesUnderAPinch() throws Exception {
        openGeofencing();
        Point start = onScreen(home().getCenter());
        touch(MotionEvent.ACTION_DOWN, start.x, start.y);
        // Dragging shows the delete text; after release the centre has moved by the finger's 20 by
        // 10 px, within one pixel.
        touch(MotionEvent.ACTION_MOVE, start.x + 20, start.y + 10);
        assertEquals(View.VISIBLE, view(R.id.deleteText).getVisibility());
        touch(MotionEvent.ACTION_UP, start.x + 20, start.y + 10);
        Point moved = onScreen(home().getCenter());
        assertTrue(Math.abs(moved.x - start.x - 20) <= 1 && Math.abs(moved.y - start.y - 10) <= 1);

        double radius = home().getRadius();
        // The span ratio of 2 is the upper bound on the growth, and the test accepts anything
        // above 1.5.
        pinch(moved, 200, 400);
        // the fingers went from 200 to 400 px apart; the detector starts past its slop
        double growth = home().getRadius() / radius;
        assertTrue(String.valueOf(growth), growth > 1.5 && growth <= 2.0);
        // The rule's range follows the circle's new radius.
        assertEquals(home().getRadius(), ((com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.CircleRule)
                geofencing.interactors.get(0).getRule()).range, 0.001);

        // Dragging the polygon from its interactor position onto the delete text removes it from
        // the map and queues its rule in toDelete.
        Polygon river = map.getShapes(Polygon.class).get(0);
        Point inside = onScreen(geofencing.interactors.get(1).getPosition());
        View delete = view(R.id.deleteText);
        touch(MotionEvent.ACTION_DOWN, inside.x, inside.y);
        touch(MotionEvent.ACTION_MOVE, delete.getLeft() + delete.getWidth() / 2f, delete.getTop() + delete.getHeight() / 2f);
        touch(MotionEvent.ACTION_UP, delete.getLeft() + delete.getWidth() / 2f, delete.getTop() + delete.getHeight() / 2f);
        assertFalse(map.getShapes(Polygon.class).contains(river));
        assertEquals(1, geofencing.interactors.size());
        assertEquals(1, geofencing.toDelete.size());
    }

    /** One finger on the point, a second one moving away from it, from one span to the other. */
    private void pinch(Point p, int from, int to) {
        View bottom = view(R.id.bottomView);
        long down = SystemClock.uptimeMillis();
        bottom.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        // ACTION_POINTER_DOWN with pointer index 1 in the action's index bits, for the second
        // finger.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        for (int step = 0; step <= 10; step++) {
            // Integer steps of a tenth: from 200 to 400 the spans are 200, 220 and so on up to
            // 400, sent 20 ms apart.
            int span = from + (to - from) * step / 10;
            bottom.dispatchTouchEvent(twoFingers(down, down + 20 * (step + 1), step == 0 ? second : MotionEvent.ACTION_MOVE, p, span));
        }
        // The second finger lifts at the final span, then the first finger ends the gesture.
        int up = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        bottom.dispatchTouchEvent(twoFingers(down, down + 300, up, p, to));
        bottom.dispatchTouchEvent(MotionEvent.obtain(down, down + 320, MotionEvent.ACTION_UP, p.x, p.y, 0));
        idle();
    }

    /**
     * Builds a two-pointer event: pointer 0 on p and pointer 1 span px to its right on the same
     * row, both fingers with pressure and size 1.
     */
    private static MotionEvent twoFingers(long down, long time, int action, Point p, int span) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = p.x + i * span;
            coords[i].y = p.y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Two pointers, precision 1 in x and y, and zeros for meta state, buttons, device, edge
        // flags, source and flags.
        return MotionEvent.obtain(down, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private JSONObject stored(String type) throws Exception {
        // Returns the first rule of that type stored for tracker A1B2C3 on the stub server.
        return TrackerServer.find(server.tracker("A1B2C3").getJSONArray("rules"), "type", type);
    }

    /** Renames Home, drops River on the delete text, adds a circle, then leaves the screen. */
    private AlertDialog changeAndLeave() throws Exception {
        openGeofencing();
        tap(onScreen(home().getCenter()));
        ((EditText) view(R.id.editName)).setText("House");
        Point inside = onScreen(geofencing.interactors.get(1).getPosition());
        View delete = view(R.id.deleteText);
        touch(MotionEvent.ACTION_DOWN, inside.x, inside.y);
        touch(MotionEvent.ACTION_MOVE, delete.getLeft() + 10, delete.getTop() + 10);
        touch(MotionEvent.ACTION_UP, delete.getLeft() + 10, delete.getTop() + 10);
        view(R.id.buttonCreateCircle).performClick();
        tap(new Point(40, 120));
        // Reset so that the latest dialog is the one the back step opens.
        ShadowAlertDialog.reset();
        // Leaving the screen with changes pending asks whether to save them.
        controller.get().getFragmentManager().popBackStackImmediate();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to save your modifications?", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void savingSendsTheChangesAndTheNextLoadBringsThemBack() throws Exception {
        changeAndLeave().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // With River removed, index 1 now holds the new circle, whose rule joins the tracker's two
        // rules.
        Geofencing.Interactor circle = geofencing.interactors.get(1);
        assertEquals(2, geofencing.device.getRules().size());
        assertTrue(geofencing.device.getRules().contains(circle.getRule()));
        // The server loses the polygon and gets the renamed circle; the wait ends when it holds
        // four rules in all.
        waitFor(() -> stored("PolyRule") == null && server.tracker("A1B2C3").getJSONArray("rules").length() == 4
                && "House".equals(stored("CircleRule").getString("name")));
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        // Reloading the tracker brings back two rules: the renamed Home first, and the new circle,
        // now with an id.
        geofencing.device.update(deviceHandler(loaded));
        waitFor(() -> loaded.get() != null);
        assertEquals(2, geofencing.device.getRules().size());
        assertEquals("House", geofencing.device.getRules().get(0).name);
        assertNotNull(geofencing.device.getRules().get(1).id);
    }

    @Test
    public void decliningTheSaveSendsNothing() throws Exception {
        String before = server.tracker("A1B2C3").getJSONArray("rules").toString();
        changeAndLeave().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The pause gives any request time to reach the stub before the server's rules are
        // compared as unchanged.
        Thread.sleep(300);
        idle();
        // Declining leaves the new circle out of the tracker's rules.
        assertFalse(geofencing.device.getRules().contains(geofencing.interactors.get(1).getRule()));
        assertEquals(before, server.tracker("A1B2C3").getJSONArray("rules").toString());
    }
}
