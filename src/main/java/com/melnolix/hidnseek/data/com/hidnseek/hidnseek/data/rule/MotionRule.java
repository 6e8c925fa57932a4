/*
 * Rule with a flag for alerting on movement. It is read through getBool from "alert_on_move" and
 * written back under that same snake_case key, unlike AeraRule's camelCase key.
 */
package com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule;

import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.Rule;

import org.json.JSONException;
import org.json.JSONObject;

public class MotionRule extends Rule {

    public Boolean alertOnMove = false;

    public MotionRule(Device device, JSONObject rule) throws JSONException {
        super(device, rule);

        this.alertOnMove = getBool(rule.get("alert_on_move"));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        jsonObject.put("alert_on_move", this.alertOnMove);

        return jsonObject;
    }

    public MotionRule(Device device) {
        super(device);
    }
}
