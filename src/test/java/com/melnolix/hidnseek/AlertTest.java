/*
 * Robolectric tests of the first tracker's alert list. They cover the order and colours of the
 * alerts, the swipe menu that validates or hides an alert, a reload that fails, an alert whose
 * date the app can't read, and the footer that validates every inactive alert. Each test opens the
 * list through the device detail. It then checks the results both on screen and in the alerts that
 * the stub server stores.
 */
package com.melnolix.hidnseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnolix.hidnseek.data.Alert;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class AlertTest extends ServerTestBase {

    /** Opens Rex's alerts from its detail's alert count, once they are loaded. */
    private AlertFragment openAlerts() throws Exception {
        startSignedIn();
        ListView devices = list();
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        idle();
        screen().getView().findViewById(R.id.textAlertes).performClick();
        // Waits for two rows to be laid out as well as two entries to exist, because the colour
        // and swipe helpers read the row views.
        waitFor(() -> screen() instanceof AlertFragment && list().getCount() == 2 && list().getChildCount() == 2);
        return (AlertFragment) screen();
    }

    private Alert alert(int position) {
        return (Alert) list().getItemAtPosition(position);
    }

    /**
     * Returns the stored alert with that id in tracker A1B2C3 on the stub server.
     */
    private JSONObject stored(String id) throws Exception {
        return TrackerServer.find(server.tracker("A1B2C3").getJSONArray("alerts"), "id", id);
    }

    private int background(int position) {
        // The row's first child carries the background colour that the list gives it.
        View item = ((ViewGroup) list().getChildAt(position)).getChildAt(0);
        return ((android.graphics.drawable.ColorDrawable) item.getBackground()).getColor();
    }

    /** Swipes row position to the left and returns the menu's items. */
    private ViewGroup swipeLeft(int position) {
        View row = list().getChildAt(position);
        // The swipe runs along the row's vertical middle, from x 250 to x 50, in two moves over
        // 150 ms.
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 250, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 150, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 50, y, 0));
        list().dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, 50, y, 0));
        idle();
        // The row's second child is the menu that the swipe reveals.
        return (ViewGroup) ((ViewGroup) list().getChildAt(position)).getChildAt(1);
    }

    @Test
    public void alertsComeActiveFirstAndASwipeClearsOrValidatesThem() throws Exception {
        openAlerts();
        assertTrue(alert(0).isUserActive());
        assertEquals("a1", alert(0).id);
        assertEquals("a2", alert(1).id);
        // The active alert's row is tinted differently from the inactive one.
        assertEquals(0xFFE06060, background(0));
        assertEquals(0xFFF0F0F0, background(1));

        ViewGroup inactiveMenu = swipeLeft(1);
        // An inactive alert offers one action and an active alert offers two.
        assertEquals(1, inactiveMenu.getChildCount());
        ViewGroup activeMenu = swipeLeft(0);
        assertEquals(2, activeMenu.getChildCount());
        assertEquals("Clear", ((TextView) activeMenu.getChildAt(0)).getText().toString());
        assertEquals("Validate", ((TextView) activeMenu.getChildAt(1)).getText().toString());

        // Validate marks a1 cleared on the server and makes it inactive in the list.
        activeMenu.getChildAt(1).performClick();
        waitFor(() -> stored("a1").getBoolean("cleared"));
        assertFalse(alert(0).isUserActive());

        ViewGroup menu = swipeLeft(1);
        // The id is read before the click, since the row disappears afterwards.
        String hidden = alert(1).id;
        menu.getChildAt(0).performClick();
        waitFor(() -> !stored(hidden).getBoolean("visible"));
        assertEquals(1, list().getCount());
    }

    @Test
    public void aFailedReloadShowsEachAlertOnce() throws Exception {
        openAlerts();
        // Removing the tracker from the user makes the reload fail; the adapter must still hold
        // the two alerts and no second copy of them.
        server.user("alice@example.com").getJSONArray("devices").remove(0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipeContainer);
        swipe.setRefreshing(true);
        ((AlertFragment) screen()).reload_all();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void anAlertWithAnUnreadableDateShowsLastInItsGroup() throws Exception {
        // a2 is made active too, but its date can't be read, so it sorts after a1 and shows the
        // Activated label.
        stored("a2").put("active", true).put("activated_at", "2026-11-30T12:00:00Z");
        openAlerts();
        assertEquals("a1", alert(0).id);
        assertEquals("a2", alert(1).id);
        assertEquals("Activated :", ((TextView) list().getChildAt(1).findViewById(R.id.textAlertDesactivated)).getText().toString());
    }

    @Test
    public void theFooterValidatesEveryInactiveAlertInOneRequest() throws Exception {
        openAlerts();
        view(R.id.footer).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a2 is inactive, so the prompt counts one alert.
        assertEquals("Validate the 1 inactive alert(s)?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list().getCount() == 1);
        JSONObject a2 = stored("a2");
        assertTrue(a2.getBoolean("cleared"));
        assertFalse(a2.getBoolean("visible"));
        // The footer clears and hides the inactive alert, while the active a1 stays visible.
        assertTrue(stored("a1").getBoolean("visible"));
    }
}
