/*
 * Holds one location reading: either coordinates alone, or a full reading decoded from server
 * JSON. In the JSON, lat, lon, battery, sat, timestamp and type_event are required and throw if
 * missing.
 */
package com.melnolix.hidnseek.data;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Position {
    public Date time;
    public Double latitude, longitude, altitude, speed;
    public Integer battery;
    public Integer sat;
    public String type_event;

   public Device device;

    public Position(Device device, Double latitude, Double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.device = device;

    }

    public Position(Device device, JSONObject json) throws JSONException {
        this.device = device;
        latitude = json.getDouble("lat");
        longitude = json.getDouble("lon");

        if(json.has("altitude")){
            try {
                altitude = json.getDouble("altitude");
                // If altitude parses but speed is missing, the swallowed exception leaves altitude
                // set and speed null.
                speed = json.getDouble("speed");
            } catch (JSONException e) {

            }
        }

        battery = json.getInt("battery");
        sat = json.getInt("sat");
        // timestamp is in seconds; multiplying by 1000 gives the milliseconds Date expects, so
        // 1500 becomes 1500000.
        time = new Date(json.getLong("timestamp") * 1000);
        type_event = json.getString("type_event");

        System.out.println("Time:"+time);

    }
}
