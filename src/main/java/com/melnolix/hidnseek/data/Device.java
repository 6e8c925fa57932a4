/*
 * Holds a tracker's state decoded from server JSON: identity, last known coordinates and battery,
 * plus lists of positions, alerts and rules. update, get, updateRules and updateAlerts fetch fresh
 * JSON through getVerb, pass it into the same decode helpers, and then call the CompletionHandler.
 * Positions are kept newest first, and updatePos copies the newest one into latitude, longitude
 * and battery. Other code learns of changes through a DeviceUpdatedEvent posted on the default
 * EventBus.
 */
package com.melnolix.hidnseek.data;

import android.graphics.Bitmap;
import android.util.Log;

import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.BatteryRule;
import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.MotionRule;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Device extends RestRessource {

    /**
     * After decode, latitude and longitude are never null, because getDoubleIfExists returns 0.0
     * for missing keys.
     */
    public Double latitude;
    public Double longitude;
    public int battery;
    public Boolean isBluetoothConnected = false;
    public String key;
    public String real_id;
    public String name;
    public String owner;
    public Date last_time;
    public String wt;
    protected ArrayList<Position> positions;
    protected ArrayList<Alert> alerts;
    protected ArrayList<Rule> rules;
    public int alertsCount;
    /**
     * Picture version added to the image URLs. putPicture increments it after a successful upload,
     * which changes both URLs.
     */
    protected int pic_ver;

    /**
     * The battery and motion rules are held here, apart from the rules list; see decodeRules.
     */
    public MotionRule motionRule;
    public BatteryRule batteryRule;

    static final String TAG = "DEVICE";

    private void init() {
        key = "";
        name ="";
        owner = "";
        positions = new ArrayList<>();
        rules = new ArrayList<>();
        alerts = new ArrayList<>();
    }

    public Device(User parent, String id, String key) {
        super(parent, id);
        init();
        this.key = key;
    }

    /**
     * The superclass constructor is given the JSON. Any list that already exists when it returns
     * is kept, and only the lists still null are created here, so later add and clear calls find
     * non-null lists.
     */
    public Device(User parent, JSONObject json) throws JSONException {
        super(parent, json);
        if (positions == null) {
            positions = new ArrayList<>();
        }
        if (alerts == null) {
            alerts = new ArrayList<>();
        }
        if (rules == null) {
            rules = new ArrayList<>();
        }
    }

    public String getStringIfExists(JSONObject json, String name) {
        try {
            if (json.has(name)) {
                return json.getString(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns 0.0, not null, when the key is missing or its value cannot be read as a number.
     */
    public Double getDoubleIfExists(JSONObject json, String name) {
        try {
            if (json.has(name)) {
                return json.getDouble(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0.;
    }
    /**
     * Returns 0 when the key is missing or its value cannot be read as an integer.
     */
    public int getIntIfExists(JSONObject json, String name) {
        try {
            if (json.has(name)) {
                return json.getInt(name);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public void decode(JSONObject json) throws JSONException {
        super.decode(json);

        // real_id starts as whatever id the superclass decode left. A "sig_id" key then replaces
        // id, which builds the image and upload URLs, and an "id" key becomes real_id, so with
        // both keys present the two fields differ.
        real_id = id;

        if (json.has("sig_id")){
            id = json.getString("sig_id");
        }
        if (json.has("id")){
            real_id = json.getString("id");
        }
        key = getStringIfExists(json,"key");
        // name is required: getString throws if it is missing, which stops the rest of decode.
        name = json.getString("name");

        if (json.has("pic_ver")) {
            pic_ver = json.getInt("pic_ver");
        }
        if (json.has("rules")) {
            decodeRules(json.getJSONArray("rules"));
        }
        if (json.has("alertsCount")) {
            alertsCount = json.getInt("alertsCount");
        }
        wt = getStringIfExists(json,"wt");
        latitude = getDoubleIfExists(json, "lat");
        longitude = getDoubleIfExists(json, "lon");
        // Fractional battery values are truncated, so 87.6 becomes 87; a missing key gives 0.
        battery = getDoubleIfExists(json, "battery").intValue();
        String last_seen = getStringIfExists(json, "last_seen");

        if(last_seen!=null){
            // The pattern letter Z reads a numeric offset such as +0000, unlike the quoted 'Z' in
            // Alert. A parse failure leaves last_time unchanged.
            DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                last_time = fmt.parse(last_seen);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        Log.i(TAG,"Result of decode, batterty:"+battery);

        // Alerts are decoded last, and decodeAlertes resets alertsCount to -1. When alerts are
        // embedded, the server's "alertsCount" read above is therefore replaced by a local count.
        if (json.has("alertes")) {
            decodeAlertes(json.getJSONArray("alertes"));
        }
    }

    /**
     * Appends the "last" position and re-sorts, so the newest stays at index 0 even if this
     * position is older. It then refreshes the summary fields and notifies listeners; a missing
     * "last" is only logged.
     */
    public void update_from_json(JSONObject json){

        try {
            Position p = new Position(this, json.getJSONObject("last"));
            positions.add(p);
            updatePos();

            EventBus.getDefault().post(new DeviceUpdatedEvent(this));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a Position from the current coordinates only; its time, battery and other fields stay
     * null.
     */
    public Position getFakePos() {
        return new Position(this, latitude,longitude);
    }

    /**
     * Replaces the alert list with the visible alerts from the array, sorted by Alert.compareTo. A
     * null array keeps the old list. alertsCount is set to -1 either way, so alertsCount() counts
     * locally.
     */
    protected void decodeAlertes(JSONArray json_arr) throws JSONException {
        if (alerts == null) {
            alerts = new ArrayList<>();
        }
        alertsCount = -1;
        if (json_arr != null) {
            alerts.clear();
            for (int i = 0; i < json_arr.length(); i++) {
                JSONObject json_a = json_arr.getJSONObject(i);
                Alert a = new Alert(this, json_a);
                if (a.visible) {
                    alerts.add(a);
                }
            }
        }
        Collections.sort(alerts);
    }

    /**
     * Replaces rules with the decoded rules, except that a BatteryRule or MotionRule goes to its
     * own field and null results are dropped. Those two fields are only ever overwritten, so an
     * earlier battery or motion rule survives an array that lacks one. A null array leaves
     * everything as it was.
     */
    protected void decodeRules(JSONArray json_arr) throws JSONException {
        if (json_arr != null) {
            if (rules == null) {
                rules = new ArrayList<>();
            }
            rules.clear();
            for (int i = 0; i < json_arr.length(); i++) {
                JSONObject json_r = json_arr.getJSONObject(i);
                Rule r = RuleFactory.createRule(this, json_r);
                if (r instanceof BatteryRule) {
                    batteryRule = (BatteryRule) r;
                } else if (r instanceof MotionRule) {
                    motionRule = (MotionRule) r;
                } else {
                    if (r != null) {
                        rules.add(r);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds positions from the array and keeps only "GPS" events. An entry that fails to parse
     * is skipped on its own, and then updatePos refreshes the summary fields.
     */
    public void decodePositions(JSONArray jsonArray) {
        if (positions == null) {
            positions = new ArrayList<>();
        }
        positions.clear();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                Position p = new Position(this, jsonArray.getJSONObject(i));

                if (p.type_event.equals("GPS")) {
                    positions.add(p);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        updatePos();
    }

    /**
     * last_time only moves forward, and only when it is already set, so a null last_time stays
     * null. With an empty list nothing changes.
     */
    public void updatePos() {
        sortPos();
        if (positions.size() > 0) {
            Position pos = positions.get(0);

            battery = pos.battery;
            if (last_time != null && last_time.before(pos.time)) {
                last_time = pos.time;
            }
            latitude = pos.latitude;
            longitude = pos.longitude;
        }
    }

    public void sortPos() {
        // Compares the second time against the first, so the newest time lands at index 0.
        Collections.sort(positions, new Comparator<Position>() {
            @Override
            public int compare(Position position, Position position2) {
                return position2.time.compareTo(position.time);
            }
        });
    }

    public ArrayList<Alert> getAlerts() {
        if (alerts == null) {
            alerts = new ArrayList<>();
        }
        return alerts;
    }

    public ArrayList<Position> getPositions() {
        if (positions == null) {
            positions = new ArrayList<>();
        }
        return positions;
    }

    public ArrayList<Rule> getRules() {
        if (rules == null) {
            rules = new ArrayList<>();
        }
        return rules;
    }

    public BatteryRule getBatteryRule() {
        if (batteryRule == null) {
            batteryRule = new BatteryRule(this);
        }
        return batteryRule;
    }

    public MotionRule getMotionRule() {
        if (motionRule == null) {
            motionRule = new MotionRule(this);
        }
        return motionRule;
    }

    @Override
    public boolean includeParent() {
        return false;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();

        json.put("key", key);
        json.put("name", name);
        // lat and lon are put as stored; in org.json, putting a null value removes the key.
        json.put("lat", latitude);
        json.put("lon", longitude);
        json.put("battery", battery);

        return json;
    }

    /**
     * A value of -1 means the server total is not used. The count then comes from the alerts list:
     * for example, three alerts of which one is cleared give 2.
     */
    public int alertsCount() {
        if (alertsCount != -1) {
            return alertsCount;
        }

        int count = 0;
        for (Alert a : alerts) {
            count += a.isUserActive() ? 1 : 0;
        }
        return count;
    }

    /**
     * Uses id, which decode may have replaced with "sig_id".
     */
    public String imageUrl() {
        return Utility.hostname() + "/data/" + id + "/full.jpg?v=" + pic_ver;
    }

    public String imageUrlSmall() {
        return Utility.hostname() + "/data/" + id + "/mini.jpg?v=" + pic_ver;
    }

    /**
     * Fetches the device's own resource and decodes it. A decode error is only logged, and the
     * handler's handle is still called.
     */
    public void update(final CompletionHandler handler) {

        getVerb("", null, new GenericCompletionHandler() {
            @Override
            public void handle(Object sender, JSONObject json) {

                try {
                    decode(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.handle(Device.this);
                }
            }

            @Override
            public void error(Object sender, JSONObject json) {
                if (handler != null) {
                    handler.error(Device.this, json);
                }
            }
        });
    }

    /**
     * Sends key, length 10 and type_event GPS to /pos, and decodePositions then rebuilds the list
     * and an event is posted. If the reply has no "array", neither the handler nor the event
     * fires.
     */
    public void get(final CompletionHandler handler) {
        JSONObject params = new JSONObject();

        try {
            params.put("key", key);
            params.put("length", 10);
            params.put("type_event", "GPS");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        getVerb("/pos", params, new GenericCompletionHandler() {
            @Override
            public void handle(Object sender, JSONObject json) {

                try {
                    JSONArray arr = json.getJSONArray("array");

                    Log.i(TAG,"CHECK result");
                    System.out.println(arr);
                    decodePositions(arr);

                    EventBus.getDefault().post(new DeviceUpdatedEvent(Device.this));

                    if (handler != null) {
                        handler.handle(Device.this);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void error(Object sender, JSONObject json) {
                Log.i("CHECK:failure","" + json);
                if (handler != null) {
                    handler.error(Device.this, json);
                }
            }
        });
    }

    /**
     * The handler's handle is called even when the reply cannot be decoded.
     */
    public void updateRules(final CompletionHandler handler) {
        getVerb("/rules", null, new GenericCompletionHandler() {
            @Override
            public void handle(Object sender, JSONObject json) {
                try {
                    JSONArray rules = json.getJSONArray("array");
                    decodeRules(rules);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.handle(Device.this);
                }
            }

            @Override
            public void error(Object sender, JSONObject json) {
                if (handler != null) {
                    handler.error(Device.this, json);
                }
            }
        });
    }

    /**
     * alertsCount() counts locally from the current alerts from here on.
     */
    public void updateAlerts(final CompletionHandler handler) {
        alertsCount = -1;
        getVerb("/alerts", null, new GenericCompletionHandler() {
            @Override
            public void handle(Object sender, JSONObject json) {
                try {
                    Log.i(TAG, "CHECK result");
                    System.out.println((Object) null);

                    JSONArray arr = json.getJSONArray("array");
                    decodeAlertes(arr);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.handle(Device.this);

                }
            }

            @Override
            public void error(Object sender, JSONObject json) {
                if (handler != null) {
                    handler.error(Device.this, json);
                }
            }
        });
    }

    /**
     * Returns the newest position, since the list is kept sorted newest first; returns null when
     * the list is empty.
     */
    public Position getLast() {
        if (positions.size() > 0) {
            return positions.get(0);
        }
        return null;
    }

    /**
     * Encodes the bitmap as PNG, where the quality of 90 has no effect because PNG is lossless,
     * and posts it as a multipart "image" field to /devices/<id>/profile. Success increments
     * pic_ver and posts an event; failure is only logged.
     */
    public void putPicture(Bitmap bitmap) {
        AsyncHttpClient client = new AsyncHttpClient();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 90, bos);

        RequestParams request_params = new RequestParams();
        request_params.put("image", new ByteArrayInputStream(bos.toByteArray()), "image.png");

        client.post(Utility.hostname() + "/devices/" + id + "/profile", request_params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                Log.w("async", "success!!!!");
                pic_ver++;
                EventBus.getDefault().post(new DeviceUpdatedEvent(Device.this));
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                Log.w("async", "failure!!!!");
            }
        });
    }
}
