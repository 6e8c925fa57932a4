/*
 * Builds the Rule subclass named by the type field of a JSON object, matching four class names
 * exactly. A missing type, an unknown name or a JSONException from the chosen constructor all
 * return null, so callers must check the result.
 */
package com.melnolix.hidnseek.data;

import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.BatteryRule;
import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.CircleRule;
import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.MotionRule;
import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.PolyRule;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleFactory {

    static Rule createRule(Device device, JSONObject jobj) {
        try {
            String type = jobj.getString("type");
            if (type.equals("CircleRule")) {
                return new CircleRule(device, jobj);
            } else if (type.equals("BatteryRule")) {
                return new BatteryRule(device, jobj);
            } else if (type.equals("MotionRule")) {
                return new MotionRule(device, jobj);
            } else if (type.equals("PolyRule")) {
                return new PolyRule(device, jobj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


}
