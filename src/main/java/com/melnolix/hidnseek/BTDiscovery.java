/*
 * Scans for nearby BLE devices as soon as it is constructed and marks as Bluetooth-connected each
 * of the user's devices whose id matches a scanned one. The constructor asks, through the origin
 * fragment, for Bluetooth to be turned on if it is off, then starts a low-energy scan that a
 * Handler stops after SCAN_PERIOD milliseconds. Each scan result is turned into an id from the
 * device name, the advertised local name, or the hex of its major and minor bytes.
 * checkConnectionStatus then updates the matching Device objects and posts a BluetoothUpdatedEvent
 * on the default EventBus.
 */
package com.melnolix.hidnseek;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.melnolix.hidnseek.data.Device;

import de.greenrobot.event.EventBus;

public class BTDiscovery {

    /**
     * In milliseconds, so the scan runs for 100 seconds.
     */
    private static final long SCAN_PERIOD = 100000;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning = false;
    private BluetoothAdapter.LeScanCallback mLeScanCallback;

    GlobalContext global;
    BluetoothManager bluetoothManager;
    static final int REQUEST_ENABLE_BT = 1;

    public BTDiscovery(Context context, Fragment origin) {
        this.global = (GlobalContext) context.getApplicationContext();
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back to the origin fragment's onActivityResult with
            // REQUEST_ENABLE_BT; the scan on the next line starts without waiting for it.
            origin.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        scanLeDevice(true);
    }
    private void scanLeDevice(final boolean enable) {
        // The callback is created anew on each call, and the delayed stop reads the field when it
        // runs, so it stops the latest callback.
        mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi,
                                 byte[] scanRecord) {
                String bleid = device.getName();
                if (bleid == null) {
                    // Falls back to the complete local name carried in the advertisement when the
                    // system reports no name.
                    BleAdvertisedData data = BleUtil.parseAdvertisedData(scanRecord);
                    bleid = data.getName();
                }

                System.out.println("BLE New device" + bleid);
                if (bleid == null) {
                    BLEScanDevice beacon = BLEScanDevice.ParseRawScanRecord(device, rssi, scanRecord);

                    if (beacon != null) {
                        // Major and minor give eight hex characters; for example 0001 and 002A
                        // give "0001002A", which the next line trims to "1002A", while "00000000"
                        // keeps a single "0".
                        bleid = beacon.BytesToHexString(beacon.Major, "") + beacon.BytesToHexString(beacon.Minor, "");
                        bleid = bleid.replaceFirst("^0+(?!$)", "");
                    }
                }
                // An id still null at this point matches no device and is ignored.
                checkConnectionStatus(bleid, true);
            }
        };

        // The no-argument Handler binds to the calling thread's Looper, so the constructor must
        // run on a thread that has one, such as the main thread.
        Handler mHandler = new Handler();
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    private void checkConnectionStatus(String receiverId, Boolean isBluetoothConnected){
        // check whether the scanned id belongs to one of the user's devices
        if(receiverId != null){
            for (Device device : global.devices()) {
                System.out.println("Checking:" + device.id +  " and " + receiverId);
                // Each matching device is updated and announced, not just the first.
                if(device.id.equals(receiverId)){
                    System.out.println("Found it, updating status");
                    device.isBluetoothConnected = isBluetoothConnected;

                    // Subscribers receive the updated Device through the event's device field.
                    EventBus.getDefault().post(new BluetoothUpdatedEvent(device));
                }
            }
        }
    }
}
