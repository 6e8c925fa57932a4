/*
 * Rule holding a minimum battery threshold. The parsing constructor requires an integer "minimum"
 * and throws JSONException when it is missing. toJson adds it to the base object; the Device-only
 * constructor keeps the default 10.
 */
package com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule;

import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.Rule;

import org.json.JSONException;
import org.json.JSONObject;

public class BatteryRule extends Rule {

    public int minimum = 10;

    public BatteryRule(Device device, JSONObject rule) throws JSONException {
        super(device, rule);

        this.minimum = rule.getInt("minimum");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        jsonObject.put("minimum", this.minimum);

        return jsonObject;
    }

    public BatteryRule(Device device) {
        super(device);
    }
}
