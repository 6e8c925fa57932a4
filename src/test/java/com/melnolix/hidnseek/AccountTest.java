package com.melnolix.hidnseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.melnolix.hidnseek.data.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

    @Test
    public void signInShowsTheUserAndItsTrackers() throws Exception {
        start();
        signIn("alice@example.com", "secret");
        waitFor(() -> view(android.R.id.list) != null && ((ListView) view(android.R.id.list)).getCount() == 2
                && global().getDeviceById("A1B2C3").getPositions().size() == 3);
        ListView list = (ListView) view(android.R.id.list);
        assertTrue(screen() instanceof DeviceListFragment);
        assertEquals("Alice", ((TextView) view(R.id.textName)).getText().toString());
        Device rex = (Device) list.getAdapter().getItem(0);
        assertEquals("Rex", rex.name);
    }
}
