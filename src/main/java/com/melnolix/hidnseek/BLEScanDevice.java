/*
 * Holds values decoded from one BLE scan: the device's name, address and signal strength, plus
 * company id, proximity UUID, major, minor and transmit bytes taken from the second advertising
 * structure of the raw scan record. ParseRawScanRecord does the decoding and returns null on any
 * failure. BytesToHexString turns the byte fields into hex text, which BTDiscovery uses as a
 * device id.
 */
package com.melnolix.hidnseek;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BLEScanDevice implements Serializable {
    public String DeviceName;
    public String MacAddress;
    public double RSSI;
    public double Distance;
    public long ScannedTime;

    public byte[] CompanyId;
    public byte[] IbeaconProximityUUID;
    public byte[] Major;
    public byte[] Minor;
    public byte Tx;

    public static BLEScanDevice ParseRawScanRecord(BluetoothDevice device, int rssi, byte[] rawScanRecord) {
        try {
            BLEScanDevice scanDevice = new BLEScanDevice();

            scanDevice.DeviceName = device.getName();
            scanDevice.MacAddress = device.getAddress();
            scanDevice.RSSI = rssi;

            // skip the first AD structure, then copy the second one
            int conversion_index = 1 + rawScanRecord[0];

            // ByteList receives the second structure's length byte, type byte and data; a length
            // of 26 at index 3 copies indices 3 to 29, which is 27 entries.
            int limit = conversion_index + 1 + rawScanRecord[conversion_index];
            List<Byte> ByteList = new ArrayList<Byte>();
            for (int i = conversion_index; i < limit; i++)
                ByteList.add(rawScanRecord[i]);

            // Index 2 is the first data byte, after the length and type bytes.
            int CurrentIndex = 2;

            //parsing iBeacon data
            // Company id 2 bytes
            scanDevice.CompanyId = new byte[] { ByteList.get(CurrentIndex), ByteList.get(CurrentIndex + 1) };

            // Steps past the two company id bytes and the two bytes after them, so the UUID starts
            // at index 6, Major at 22, Minor at 24 and Tx at 26.
            CurrentIndex += 4;

            //IbeaconProximityUUID 16 bytes
            byte[] rawIbeaconProximityUUID = new byte[16];
            for (int i = 0; i < 16; i++) {
                rawIbeaconProximityUUID[i] = ByteList.get(CurrentIndex + i);
            }
            scanDevice.IbeaconProximityUUID = rawIbeaconProximityUUID;
            CurrentIndex += 16;

            //Major 2 bytes
            scanDevice.Major = new byte[] { ByteList.get(CurrentIndex), ByteList.get(1 + CurrentIndex) };
            CurrentIndex += 2;

            //Minor 2 bytes
            scanDevice.Minor = new byte[] { ByteList.get(CurrentIndex), ByteList.get(1 + CurrentIndex) };
            CurrentIndex += 2;

            System.out.println(scanDevice.BytesToHexString(scanDevice.Major, ""));
            System.out.println(scanDevice.BytesToHexString(scanDevice.Minor, ""));

            //Tx 1 bytes
            scanDevice.Tx = ByteList.get(CurrentIndex);
            CurrentIndex++;

            // Scan time in milliseconds since the epoch.
            scanDevice.ScannedTime = new Date().getTime();

            return scanDevice;
        }
        catch (Exception e) {
            Log.e(TAG, "skip one unknow format data...");
            return null;
        }
    }

    static String BytesToHexString(byte[] bytes, String prefex)
    {
        StringBuffer buff = new StringBuffer();
        int i;

        for (i = 0; i < bytes.length; ++i) {
            int b = bytes[i];
            // Java bytes are signed, so adding 256 maps, for example, -1 to 255, which prints as
            // "FF".
            if (b < 0) b += 256;
            // Writes the high nibble and then the low one, so 0x2A becomes "2A" and 0x05 becomes
            // "05".
            buff.append(toChar((byte) (b >> 4)));
            buff.append(toChar((byte) (b & 0xf)));
        }
        return buff.toString();
    }

    static char toChar(byte b) {
        // Values 0 to 9 become digits and 10 to 15 become uppercase A to F.
        return (char) ((b < 10) ? ('0' + b) : ('A' + (b - 10)));
    }

    private static final String TAG = "AsyncHttpClient";
}
