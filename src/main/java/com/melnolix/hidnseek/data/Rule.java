/*
 * Represents one rule attached to a Device and routed below the device's route. getRessourceName
 * is fixed to rule, so every subclass shares /rules. Saving sends only name and _type, the
 * concrete class name.
 */
package com.melnolix.hidnseek.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Rule extends RestRessource {
    public Device device;
    public String type;
    public String name;


    public Rule(Device device) {
        super(device,"");
        type="";
        this.device = device;
        name = "";
    }

    /**
     * type and name are required keys; a missing one throws a JSONException to the caller.
     */
    public Rule(Device device, JSONObject obj) throws JSONException {
        super(device,obj);
        this.device = device;
        type = obj.getString("type");
        name = obj.getString("name");
    }


    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("name",name);
        jObj.put("_type",getClass().getSimpleName());
        return jObj;
    }

    @Override
    public String getRessourceName() {
        return "rule";
    }
}
