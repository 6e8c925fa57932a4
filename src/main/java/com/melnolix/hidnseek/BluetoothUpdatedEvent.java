/*
 * Carries to EventBus subscribers the Device whose Bluetooth connection flag BTDiscovery just
 * changed.
 */
package com.melnolix.hidnseek;

import com.melnolix.hidnseek.data.Device;

public class BluetoothUpdatedEvent {
    Device device;

    public BluetoothUpdatedEvent(Device d)
    {
        device = d;
    }
}
