/*
 * Event that User posts on the default EventBus after device-list or picture changes.
 */
package com.melnolix.hidnseek.data;

public class UserUpdatedEvent {
    User user;

    public UserUpdatedEvent(User u) {
        user = u;
    }
}
