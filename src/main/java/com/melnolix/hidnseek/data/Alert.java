/*
 * Models one alert belonging to a Device. decode fills it from server JSON, and clear and hide
 * send a PUT and then change the matching flag locally. compareTo orders alerts so
 * Device.decodeAlertes can sort them with user-active alerts first and the newest activations
 * ahead. clear_all acknowledges a batch of alerts in one POST by their ids.
 */
package com.melnolix.hidnseek.data;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert extends RestRessource implements Comparable {

    public boolean active;
    public boolean cleared, visible;
    public String type, msg;

    public Date activated_at;
    public Date desactivated_at;
    public String rule_id;
    public Device device;

    public Alert(Device parent, JSONObject json) throws JSONException {
        super(parent, json);

        this.device = parent;
    }

    public Alert(Device parent) {
        super(parent, "");

        this.device = parent;
    }

    @Override
    public void decode(JSONObject json) throws JSONException {
        super.decode(json);

        // getBoolean and getString throw JSONException when a key is missing, so all six keys are
        // required and the exception reaches the caller, such as Device.decodeAlertes.
        active = json.getBoolean("active");
        cleared = json.getBoolean("cleared");
        visible = json.getBoolean("visible");
        type = json.getString("type");
        msg = json.getString("msg");
        rule_id = json.getString("rule_id");

        // The quoted 'Z' is matched as plain text, not as a zone, so the UTC zone set next is what
        // gives the parsed instant its meaning.
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A parse failure is only logged and leaves activated_at unset; compareTo then sorts the
        // alert last in its group.
        try {
            activated_at = fmt.parse(json.getString("activated_at"));
        } catch (ParseException e) {
            Log.e("ALERT", e.toString());
        }

        // desactivated_at is optional: a missing key or a JSON null leaves the field null.
        if (!json.isNull("desactivated_at")) {
            try {
                desactivated_at = fmt.parse(json.getString("desactivated_at"));
            } catch (ParseException e) {
                Log.e("ALERT", e.toString());
            }
        }
    }

    /**
     * Searches the owner's rules by id and returns null when none matches. decodeRules keeps
     * battery and motion rules in their own fields, not in device.rules, so those are not found
     * here.
     */
    public Rule getRule() {
        for (Rule r : device.rules) {
            if (r.id.equals(rule_id)) {
                return r;
            }
        }
        return null;
    }

    public boolean isUserActive() {
        return active && !cleared;
    }

    /**
     * Sends {"cleared": true} through putVerb with no completion handler. It marks the alert
     * cleared locally without waiting for the reply, so isUserActive turns false at once.
     */
    public void clear() {

        try {
            JSONObject json = new JSONObject();
            json.put("cleared", true);
            putVerb("", json, null);
            this.cleared = true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Follows the same pattern as clear, with visible set to false. Device.decodeAlertes drops
     * invisible alerts on the next decode.
     */
    public void hide() {

        try {
            JSONObject json = new JSONObject();
            json.put("visible", false);
            putVerb("", json, null);
            this.visible = false;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int compareTo(Object o) {

        Alert a2 = (Alert) o;

        // sort first by active
        if (this.isUserActive() == a2.isUserActive()) {
            // When a date is missing, the null one goes last. This null and the other set gives 1
            // - 0 = 1, the reverse gives -1, and both null give 0.
            if (this.activated_at == null || a2.activated_at == null) {
                return (this.activated_at == null ? 1 : 0) - (a2.activated_at == null ? 1 : 0);
            }
            // Negated so that later activations come first.
            return -this.activated_at.compareTo(a2.activated_at);
        } else {
            return this.isUserActive() ? -1 : 1;
        }
    }


    /**
     * POSTs the ids of all the given alerts to the alert resource's /validate_multiple path; the
     * Alert objects themselves are not changed. The caller's handler gets null arguments on
     * success and the server JSON on error. It is never called if building the body throws.
     */
    public static void clear_all(ArrayList<Alert> alerts, final GenericCompletionHandler handler) {
        RestRessource alerts_r = new RestRessource("alert");

        JSONObject json_alerts = new JSONObject();
        try {
            JSONArray json_arr = new JSONArray();
            for (Alert a : alerts) {
                json_arr.put(a.id);
            }
            json_alerts.put("alerts", json_arr);

            alerts_r.postVerb("/validate_multiple", json_alerts, new GenericCompletionHandler() {
                @Override
                public void handle(Object sender, JSONObject json) {
                    if (handler != null) {
                        handler.handle(null, null);
                    }
                }

                @Override
                public void error(Object sender, JSONObject json) {
                    if (handler != null) {
                        handler.error(null, json);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
