/*
 * Circular area rule: a center (lat, lon) plus range on top of AeraRule's danger-zone flag. The
 * parsing constructor requires all three as doubles, and toJson appends them after the inherited
 * fields.
 */
package com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule;

import com.melnolix.hidnseek.data.Device;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleRule extends AeraRule {

    public Double lat;
    public Double lon;
    public Double range;

    public CircleRule(Device device, JSONObject rule) throws JSONException {
        super(device, rule);

        this.lat = rule.getDouble("lat");
        this.lon = rule.getDouble("lon");
        this.range = rule.getDouble("range");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        jsonObject.put("lat", this.lat);
        jsonObject.put("lon", this.lon);
        jsonObject.put("range", this.range);

        return jsonObject;
    }

    /**
     * lat, lon and range stay null, and org.json's put drops a key whose value is null, so toJson
     * then omits them.
     */
    public CircleRule(Device device) {
        super(device);
    }
}
