/*
 * Starts MainActivity under Robolectric with no stored sign-in and checks the signed-out start:
 * the device list view exists, the name label shows the signed-out text and the list has no rows.
 */
package com.melnolix.hidnseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheDeviceListSignedOut() {
        // setup() runs the activity through create, start and resume and makes it visible, so its
        // views exist before the lookups below.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.findViewById(android.R.id.list));
        assertEquals("Not logged in", ((TextView) activity.findViewById(R.id.textName)).getText().toString());
        assertEquals(0, ((ListView) activity.findViewById(android.R.id.list)).getCount());
    }
}
