/*
 * Polygon area rule whose vertices are kept as LatLng points in input order. The parsing
 * constructor reads a required "coordinates" array of [longitude, latitude] pairs, and toJson
 * writes them back in the same axis order, so a round trip keeps both order and axes.
 */
package com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule;

import com.melnolix.hidnseek.data.Device;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolyRule extends AeraRule {

    public List<LatLng> coordinates = new ArrayList<LatLng>();

    public PolyRule(Device device, JSONObject rule) throws JSONException {
        super(device, rule);

        // Throws JSONException if "coordinates" is missing. Each element must itself be an array
        // with at least two numbers; further entries are ignored.
        JSONArray coordinates = rule.getJSONArray("coordinates");

        // Each coordinate is stored as [longitude, latitude]
        for(int i=0; i<coordinates.length(); i++) {
            JSONArray coordinate = coordinates.getJSONArray(i);
            // Swaps to LatLng's latitude-first order, e.g. [13.4, 52.5] becomes LatLng(52.5,
            // 13.4).
            LatLng latLng = new LatLng(coordinate.getDouble(1), coordinate.getDouble(0));
            this.coordinates.add(latLng);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = super.toJson();

        JSONArray coordinatesJson = new JSONArray();
        for(LatLng latLng : this.coordinates) {
            JSONArray coordinateJson = new JSONArray();
            // Longitude goes first to match the order the constructor parses.
            coordinateJson.put(latLng.longitude);
            coordinateJson.put(latLng.latitude);

            coordinatesJson.put(coordinateJson);
        }

        jsonObject.put("coordinates", coordinatesJson);

        return jsonObject;
    }

    /**
     * Starts with no vertices, so toJson writes an empty "coordinates" array.
     */
    public PolyRule(Device device) {
        super(device);
    }
}
