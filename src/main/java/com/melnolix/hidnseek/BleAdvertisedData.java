package com.melnolix.hidnseek;

import java.util.List;
import java.util.UUID;

/**
 * What BleUtil read from an advertisement: its service UUIDs and its complete local name.
 */
public class BleAdvertisedData {
    private final List<UUID> uuids;
    private final String name;

    public BleAdvertisedData(List<UUID> uuids, String name) {
        this.uuids = uuids;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
