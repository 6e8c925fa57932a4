/*
 * Event object holding one User in a package-private field.
 */
package com.melnolix.hidnseek.data;

public class UserChangedEvent {
    User user;
    public UserChangedEvent(User u){
        user = u;
    }
}
