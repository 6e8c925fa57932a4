/*
 * Event posted on the default EventBus when a device changes. Device's own posts use the
 * one-argument constructor, so their type stays DEFAULT.
 */
package com.melnolix.hidnseek.data;

public class DeviceUpdatedEvent {
    public enum EventType {
        DEFAULT,
        ADDED,
        UPDATED,
        DELETED,
    }
    public Device device;
    public EventType type = EventType.DEFAULT;


    public DeviceUpdatedEvent(Device device) {
        this.device = device;

    }
    public DeviceUpdatedEvent(Device device, EventType type) {
        this.device = device;
        this.type = type;
    }
}
