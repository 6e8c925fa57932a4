/*
 * Robolectric tests of Bluetooth LE discovery on the device list. The feature is switched on
 * before each test so that MainActivity starts BTDiscovery, and the tests feed scan results to the
 * callback the app registered. A device matched by its name, or an unnamed iBeacon matched by its
 * major and minor, marks its tracker connected and changes the icon on its row.
 */
package com.melnolix.hidnseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest extends ServerTestBase {
    private BluetoothAdapter adapter;

    @Before
    public void bluetoothLe() {
        // Set before the activity starts, because MainActivity checks this feature in onCreate.
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    private BluetoothDevice radio(String name) {
        // Every radio has the same address; only the name differs between tests.
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        return device;
    }

    /** Flags, then an iBeacon structure with the given major and minor. */
    private static byte[] iBeacon(int major, int minor) {
        byte[] record = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        // Major and minor are written big-endian into bytes 25 to 28 of the 31-byte record.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        record[29] = (byte) 0xC5;
        return record;
    }

    private int icon(int position) {
        ListView list = (ListView) view(android.R.id.list);
        // Returns the resource id that the Bluetooth status drawable on the row was built from.
        return shadowOf(((ImageView) list.getChildAt(position).findViewById(R.id.bluetoothStatus)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aScannedTrackerShowsAsConnectedInTheList() throws Exception {
        // With the adapter turned off, the app asks the user to turn it on.
        shadowOf(adapter).setEnabled(false);
        MainActivity activity = startSignedIn();
        assertTrue(global().isBluetooth);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        assertEquals(R.drawable.bluetooth_inactif, icon(0));

        // A radio named like the tracker, sent with an empty record, marks that tracker connected;
        // the second row stays inactive.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(radio("A1B2C3"), -60, new byte[0]);
        idle();
        assertTrue(global().getDeviceById("A1B2C3").isBluetoothConnected);
        assertEquals(R.drawable.bluetooth, icon(0));
        assertEquals(R.drawable.bluetooth_inactif, icon(1));
    }

    @Test
    public void anUnnamedBeaconIsKnownByItsMajorAndMinor() throws Exception {
        startSignedIn();
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();
        // With no name, the id comes from the record: major 0x00D4 and minor 0xE5F6 are expected
        // to match tracker D4E5F6, on the second row.
        scan.onLeScan(radio(null), -70, iBeacon(0x00D4, 0xE5F6));
        idle();
        assertTrue(global().getDeviceById("D4E5F6").isBluetoothConnected);
        assertFalse(global().getDeviceById("A1B2C3").isBluetoothConnected);
        assertEquals(R.drawable.bluetooth, icon(1));
    }
}
