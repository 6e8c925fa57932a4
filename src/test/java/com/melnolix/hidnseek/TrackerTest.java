/*
 * Drives the signed-in app against the TrackerServer that ServerTestBase starts. Each test signs
 * in as Alice, acts through views, fragments and dialogs as a user would, and then checks the
 * screen, the app's objects or the server's JSON. Small helpers find a list row by adapter
 * position, read a label, tap a row and look up a tracker rule by its type. Requests answer
 * asynchronously, so each check that depends on the server goes through waitFor, which idles the
 * main looper until the condition holds. The last tests call the data classes directly to check
 * how users, devices, alerts and the answers to handlers fit together.
 */
package com.melnolix.hidnseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.DeviceUpdatedEvent;
import com.melnolix.hidnseek.data.User;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import stubs.server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest extends ServerTestBase {

    /**
     * getChildAt counts only the rows on screen, so the adapter position is shifted by the first
     * visible one. When the list is scrolled to the top, position 0 is child 0.
     */
    private View row(int position) {
        return list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void tapRow(int position) {
        // Passing the row view, its position and its adapter id goes through the list's item-click
        // listener, as a real tap would.
        list().performItemClick(row(position), position, list().getItemIdAtPosition(position));
        idle();
    }

    /**
     * Finds the tracker rule with this type field in the server's JSON, or null. The tests read
     * null as "no such rule on the server".
     */
    private static JSONObject rule(JSONObject tracker, String type) throws Exception {
        return TrackerServer.find(tracker.getJSONArray("rules"), "type", type);
    }

    @Test
    public void theListShowsEachTrackerRefreshesOnAPullAndOpensItsDetail() throws Exception {
        startSignedIn();
        View rex = row(0);
        assertEquals("Rex", text(rex, R.id.textDeviceName));
        // "Last seen: " is 11 characters long, so a longer label means that some time text follows
        // the prefix.
        assertTrue(text(rex, R.id.textDeviceLastSeen).startsWith("Last seen: ") && text(rex, R.id.textDeviceLastSeen).length() > 11);
        assertEquals("1 alert(s)", text(rex, R.id.textAlertes));
        // Rex has one alert and is shown in red, while the second tracker has none and is shown in
        // black.
        assertEquals(Color.RED, ((TextView) rex.findViewById(R.id.textAlertes)).getCurrentTextColor());
        assertEquals("0 alert(s)", text(row(1), R.id.textAlertes));
        assertEquals(Color.BLACK, ((TextView) row(1).findViewById(R.id.textAlertes)).getCurrentTextColor());

        // Renaming on the server and then calling reload_all checks that the row shows fresh data;
        // waitFor polls until the request has answered.
        server.tracker("A1B2C3").put("name", "Rexy");
        ((DeviceListFragment) screen()).reload_all();
        waitFor(() -> "Rexy".equals(text(row(0), R.id.textDeviceName)));

        tapRow(0);
        assertTrue(screen() instanceof DeviceDetail);
        // The detail fragment holds the tapped tracker, so row 0 maps to A1B2C3.
        assertEquals("A1B2C3", ((DeviceDetail) screen()).device.id);
    }

    @Test
    public void addingATrackerPutsItInTheListAndOnTheMapWithItsData() throws Exception {
        MainActivity activity = startSignedIn();
        addTracker("0123ab", "key4");
        // The id is typed in lower case but looked up as 0123AB, so ids are stored in upper case.
        // The wait ends only when the add screen has closed and the new tracker's one position has
        // loaded.
        waitFor(() -> screen() instanceof DeviceListFragment && global().getDeviceById("0123AB") != null
                && global().getDeviceById("0123AB").getPositions().size() == 1);
        // The new tracker appears in three places: as the third list row, as a third map marker,
        // and at index 2 of Alice's device list on the server.
        assertEquals(3, list().getCount());
        assertEquals(3, activity.markers.size());
        assertEquals("0123AB", server.user("alice@example.com").getJSONArray("devices").getString(2));
    }

    @Test
    public void addingAKnownUnknownOrWronglyKeyedTrackerShowsWhy() throws Exception {
        startSignedIn();
        // "a1b2c3" differs from the stored A1B2C3 only by case, and it is still refused as a
        // duplicate.
        addTracker("a1b2c3", "KEY1");
        assertEquals("This tracker is already in your list.", dialogMessage());

        // Clearing the recorded dialogs makes dialogMessage wait for the next one instead of
        // returning the previous message again.
        ShadowAlertDialog.reset();
        ((EditText) view(R.id.editId)).setText("FFFFFF");
        view(R.id.addDevice).performClick();
        assertEquals("The tracker could not be added: Unknown tracker", dialogMessage());

        ShadowAlertDialog.reset();
        ((EditText) view(R.id.editId)).setText("0123AB");
        ((EditText) view(R.id.editKey)).setText("BAD");
        view(R.id.addDevice).performClick();
        assertEquals("The tracker could not be added: Wrong key", dialogMessage());
        // None of the three refused adds changed the device count.
        assertEquals(2, global().devices().size());
    }

    private GoogleMap mapOf(android.app.Fragment fragment) throws Exception {
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        ((MapFragment) fragment.getChildFragmentManager().findFragmentByTag("map")).getMapAsync(map::set);
        waitFor(() -> map.get() != null);
        return map.get();
    }

    @Test
    public void theDetailShowsTheTrackerItsTrackAndLeadsToSettingsAndAlerts() throws Exception {
        startSignedIn();
        tapRow(0);
        DeviceDetail detail = (DeviceDetail) screen();
        GoogleMap map = mapOf(detail);
        // The wait for 5 markers covers 3 position markers plus the 2 arrows between them.
        waitFor(() -> map.getShapes(Marker.class).size() == 5);
        assertEquals("Rex", text(detail.getView(), R.id.nameText));
        assertEquals("74 %", text(detail.getView(), R.id.batteryView));
        assertEquals("1 alert(s)", text(detail.getView(), R.id.textAlertes));
        // getCreatedFromResId shows which drawable resource the alert icon was set from: the
        // active one, since Rex has an alert.
        assertEquals(R.drawable.picto_alertes_active, shadowOf(((android.widget.ImageView)
                detail.getView().findViewById(R.id.imageDeviceAlert)).getDrawable()).getCreatedFromResId());
        assertFalse(text(detail.getView(), R.id.textLastSeen).isEmpty());

        // a marker per position and an arrow between each two, the track line, all in view
        List<Polyline> lines = map.getShapes(Polyline.class);
        assertEquals(1, lines.size());
        // The single track line passes through all 3 positions.
        assertEquals(3, lines.get(0).getPoints().size());
        View mapView = detail.getChildFragmentManager().findFragmentByTag("map").getView();
        for (Marker marker : map.getShapes(Marker.class)) {
            Point p = map.getProjection().toScreenLocation(marker.getPosition());
            // Each marker is projected to screen pixels and must fall inside the map view's width
            // and height, which shows that the camera framed the whole track.
            assertTrue(p.x >= 0 && p.x <= mapView.getWidth() && p.y >= 0 && p.y <= mapView.getHeight());
        }

        detail.getView().findViewById(R.id.buttonSettings).performClick();
        idle();
        assertTrue(screen() instanceof EditDevice);
        // popBackStackImmediate returns to the detail synchronously, so its view is rebuilt before
        // the checks below.
        controller.get().getFragmentManager().popBackStackImmediate();
        idle();
        // back on the detail, one map again, with the track drawn on it
        assertEquals(1, ((android.view.ViewGroup) detail.getView().findViewById(R.id.mapFrameLayout)).getChildCount());
        GoogleMap again = mapOf(detail);
        waitFor(() -> again.getShapes(Marker.class).size() == 5);
        screen().getView().findViewById(R.id.textAlertes).performClick();
        idle();
        assertTrue(screen() instanceof AlertFragment);
    }

    private EditDevice openSettings(int position) {
        tapRow(position);
        screen().getView().findViewById(R.id.buttonSettings).performClick();
        idle();
        return (EditDevice) screen();
    }

    @Test
    public void editingATrackerSendsItsNameAndRulesWhenTheScreenStops() throws Exception {
        startSignedIn();
        EditDevice edit = openSettings(0);
        // The values the settings screen starts with come from Rex's data: a battery rule at 20
        // and motion alerts on move.
        assertTrue(((CheckBox) view(R.id.batteryCheck)).isChecked());
        assertEquals(20, ((SeekBar) view(R.id.batteryBar)).getProgress());
        assertEquals(R.id.motionOnMove, ((RadioGroup) view(R.id.motionGroup)).getCheckedRadioButtonId());
        ((EditText) view(R.id.editName)).setText("Rexy");
        ((CheckBox) view(R.id.batteryCheck)).setChecked(false);
        ((RadioGroup) view(R.id.motionGroup)).check(R.id.motionOnStop);
        // Leaving the screen is what sends the edits, so nothing reaches the server until this
        // pop.
        controller.get().getFragmentManager().popBackStackImmediate();
        JSONObject rex = server.tracker("A1B2C3");
        // The checks correspond to the three edits: the new name, no battery rule, and a motion
        // rule whose alert_on_move is false.
        waitFor(() -> rex.getString("name").equals("Rexy") && rule(rex, "BatteryRule") == null
                && !rule(rex, "MotionRule").getBoolean("alert_on_move"));

        // the next load shows them again, and a battery rule comes back with its minimum
        Device device = global().getDeviceById("A1B2C3");
        // The local copies are cleared before update(), so the values shown next can only have
        // come back from the server.
        device.batteryRule = null;
        device.motionRule = null;
        device.name = "";
        AtomicReference<Boolean> loaded = new AtomicReference<>();
        device.update(deviceHandler(loaded));
        waitFor(() -> loaded.get() != null);
        // A null name with POP_BACK_STACK_INCLUSIVE pops the whole back stack, which returns to
        // the list.
        controller.get().getFragmentManager().popBackStackImmediate(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        idle();
        openSettings(0);
        assertEquals("Rexy", ((EditText) view(R.id.editName)).getText().toString());
        assertFalse(((CheckBox) view(R.id.batteryCheck)).isChecked());
        assertEquals(R.id.motionOnStop, ((RadioGroup) view(R.id.motionGroup)).getCheckedRadioButtonId());
        ((CheckBox) view(R.id.batteryCheck)).setChecked(true);
        ((SeekBar) view(R.id.batteryBar)).setProgress(35);
        ((RadioGroup) view(R.id.motionGroup)).check(R.id.motionNone);
        controller.get().getFragmentManager().popBackStackImmediate();
        // The second round shows that a battery rule is created again with the slider's minimum of
        // 35, and that choosing no motion alert removes the motion rule.
        waitFor(() -> rule(rex, "BatteryRule") != null && rule(rex, "MotionRule") == null);
        assertEquals(35, rule(rex, "BatteryRule").getInt("minimum"));
    }

    @Test
    public void aTrackersPictureIsScaledShownAndUploaded() throws Exception {
        startSignedIn();
        EditDevice edit = openSettings(0);
        Uri picture = Uri.parse("content://media/picture/2");
        // The hints make the decoder report a 2048 by 1536 image for this URI without any real
        // pixel data.
        ShadowBitmapFactory.provideWidthAndHeightHints(picture, 2048, 1536);
        // The picker's answer is delivered directly, with the request code that the screen checks.
        edit.onActivityResult(EditDevice.PICK_IMAGE_REQUEST, Activity.RESULT_OK, new Intent().setData(picture));
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable)
                ((android.widget.ImageView) view(R.id.imageDeviceEdit)).getDrawable()).getBitmap();
        // The bitmap shown is half the size on each side, 2048 to 1024 and 1536 to 768, so the 4:3
        // ratio is kept.
        assertEquals(1024, shown.getWidth());
        assertEquals(768, shown.getHeight());
        // pic_ver reaches 1 on the server once the upload has arrived.
        waitFor(() -> server.tracker("A1B2C3").getInt("pic_ver") == 1);
    }

    @Test
    public void deletingATrackerAfterItsDialogRemovesItEverywhere() throws Exception {
        startSignedIn();
        openSettings(1);
        // The object is kept before deleting, so its name can be checked after it has left the
        // app's list.
        Device bike = global().getDeviceById("D4E5F6");
        // a name typed before the delete is not sent for the deleted tracker
        ((EditText) view(R.id.editName)).setText("Bike 2");
        view(R.id.button_delete).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to delete this tracker?", shadowOf(dialog).getMessage().toString());
        // Pressing the dialog's positive button is what starts the delete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> global().devices().size() == 1);
        assertTrue(screen() instanceof DeviceListFragment);
        assertEquals(1, list().getCount());
        // The tracker is gone in every place: the app's list, the server's device array for Alice,
        // and the lookup by id.
        assertEquals(1, server.user("alice@example.com").getJSONArray("devices").length());
        assertNull(global().getDeviceById("D4E5F6"));
        // The object still has its old name, so the edit typed before the delete was not applied
        // to it.
        assertEquals("Bike", bike.name);
    }

    @Test
    public void aDetailWhoseTrackerIsUnknownIgnoresItsSettingsAndAlerts() throws Exception {
        startSignedIn();
        // FFFFFF is not among Alice's trackers, so the detail has no device behind it.
        DeviceDetail detail = DeviceDetail.newInstance("FFFFFF");
        controller.get().getFragmentManager().beginTransaction().replace(R.id.content_frame, detail).addToBackStack(null).commit();
        idle();
        view(R.id.buttonSettings).performClick();
        view(R.id.textAlertes).performClick();
        idle();
        // The same fragment is still on screen, so neither click opened settings or alerts.
        assertSame(detail, screen());
    }

    @Test
    public void answersNameTheUserThatAsked() throws Exception {
        // Each of the three requests below records its sender in answeredBy, whether it succeeds
        // or fails.
        startSignedIn();
        User alice = global().getUser();
        AtomicReference<Boolean> removed = new AtomicReference<>();
        alice.remove_device(global().getDeviceById("D4E5F6"), handler(removed));
        waitFor(() -> removed.get() != null);
        assertTrue(removed.get());
        assertSame(alice, answeredBy);
        AtomicReference<Boolean> refused = new AtomicReference<>();
        // Removing a tracker the server does not know about is refused, and the error answer still
        // names Alice.
        alice.remove_device(new Device(alice, "FFFFFF", "K"), handler(refused));
        waitFor(() -> refused.get() != null);
        assertFalse(refused.get());
        assertSame(alice, answeredBy);
        // Changing the stored token on the server makes the app's token stop matching, so the
        // reload fails.
        server.user("alice@example.com").put("token", "expired");
        AtomicReference<Boolean> reloaded = new AtomicReference<>();
        alice.update(handler(reloaded));
        waitFor(() -> reloaded.get() != null);
        assertFalse(reloaded.get());
        assertSame(alice, answeredBy);
    }

    /**
     * EventBus delivers events to public methods named onEvent according to their parameter type,
     * so this class receives DeviceUpdatedEvent.
     */
    public static class Listener {
        DeviceUpdatedEvent posted;

        public void onEvent(DeviceUpdatedEvent event) {
            posted = event;
        }
    }

    @Test
    public void dataClassesReconcileUsersTakePushedPositionsAndFindAlertRules() throws Exception {
        startSignedIn();
        com.melnolix.hidnseek.data.User alice = global().getUser();
        ArrayList<Device> devices = alice.getDevices();
        Device rex = alice.getDeviceById("A1B2C3");
        // Removes the second tracker, D4E5F6, from Alice on the server before her reload.
        server.user("alice@example.com").getJSONArray("devices").remove(1);
        AtomicReference<Boolean> done = new AtomicReference<>();
        alice.update(handler(done));
        waitFor(() -> done.get() != null);
        // The reload changes the existing list and keeps the Rex object, instead of replacing
        // them.
        assertSame(devices, alice.getDevices());
        assertEquals(1, devices.size());
        assertSame(rex, devices.get(0));

        Listener listener = new Listener();
        EventBus.getDefault().register(listener);
        // A pushed "last" object updates the position and battery. The listener is unregistered
        // right after the call, so the event must have been delivered during it.
        rex.update_from_json(new JSONObject("{\"last\": {\"lat\": 48.9, \"lon\": 2.4, \"battery\": 60, \"sat\": 5,"
                + " \"timestamp\": 1796130000, \"type_event\": \"GPS\"}}"));
        EventBus.getDefault().unregister(listener);
        assertSame(rex, listener.posted.device);
        assertEquals(48.9, rex.latitude, 0);
        assertEquals(60, rex.battery);

        AtomicReference<Boolean> alerts = new AtomicReference<>();
        rex.updateAlerts(deviceHandler(alerts));
        waitFor(() -> alerts.get() != null);
        // Rex has two alerts. The one at index 1 is linked to the rule named Home, while the one
        // at index 0 matches no rule, so its rule is null.
        assertEquals(2, rex.getAlerts().size());
        com.melnolix.hidnseek.data.Alert leftHome = rex.getAlerts().get(1);
        assertEquals("Home", leftHome.getRule().name);
        assertNull(rex.getAlerts().get(0).getRule());
    }
}
