/*
 * Rule for an area that adds a danger-zone flag. The flag is read from "isDangerZone" through the
 * inherited getBool and written back under the same key after the base fields.
 */
package com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule;

import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.Rule;

import org.json.JSONException;
import org.json.JSONObject;

public class AeraRule extends Rule {

    public Boolean isDangerZone = false;

    public AeraRule(Device device, JSONObject rule) throws JSONException {
        super(device, rule);

        this.isDangerZone = getBool(rule.get("isDangerZone"));
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        jsonObject.put("isDangerZone", this.isDangerZone);

        return jsonObject;
    }

    /**
     * Leaves isDangerZone at false.
     */
    public AeraRule(Device device) {
        super(device);
    }
}
