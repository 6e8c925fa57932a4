/*
 * Tests the data layer's JSON decoding and REST routes: each test builds Users, Devices, Rules,
 * Alerts or a PolyRule from JSON text and asserts what the decoders produce. They cover id and
 * boolean decoding, route nesting, how a device splits its rules and filters its alerts, alert
 * ordering, position filtering and a polygon's JSON round trip. A shared User field feeds every
 * device the tests build.
 */
package com.melnolix.hidnseek.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.melnolix.hidnseek.data.com.hidnseek.hidnseek.data.rule.PolyRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies working Android classes, org.json among them, which the plain android.jar
 * only declares and would fail on.
 */
@RunWith(RobolectricTestRunner.class)
public class DataTest {
    /**
     * JUnit makes a new test instance for each method, so the id set in one test does not carry
     * over to another.
     */
    private final User user = new User("alice@example.com");

    private Device device(String json) throws Exception {
        return new Device(user, new JSONObject(json));
    }

    @Test
    public void routesNestOneParentAtMost() throws Exception {
        // The user's route is built from this id, so it is set before getRoute is called.
        user.id = "u1";
        Device device = new Device(user, "S9", "K");
        Rule rule = new Rule(device, new JSONObject("{\"id\":\"r1\",\"type\":\"X\",\"name\":\"n\"}"));
        assertEquals("/users/u1", user.getRoute());
        // A device's route stands alone under /devices, not under the user's, while a rule nests
        // one level under its device; an Alert made without JSON routes to the device's alerts
        // list with no id.
        assertEquals("/devices/S9", device.getRoute());
        assertEquals("/devices/S9/rules/r1", rule.getRoute());
        assertEquals("/devices/S9/alerts", new Alert(device).getRoute());
        // staticRest gives the collection route, with no parent.
        assertEquals("/rules", rule.staticRest().getRoute());
    }

    @Test
    public void idsAndBooleansDecodeByTheirRules() throws Exception {
        RestRessource r = new RestRessource("x");
        // Expected: a string id wins over _id, an {"$oid": ...} object is unwrapped, no id gives
        // null and a non-string id gives an empty string.
        assertEquals("a", r.decodeId(new JSONObject("{\"id\":\"a\",\"_id\":\"b\"}")));
        assertEquals("c", r.decodeId(new JSONObject("{\"_id\":{\"$oid\":\"c\"}}")));
        assertNull(r.decodeId(new JSONObject("{}")));
        assertEquals("", r.decodeId(new JSONObject("{\"id\":5}")));
        // getBool takes true or the exact strings "1" and "true"; case matters, and the number 1
        // or null is false.
        assertTrue(r.getBool("1") && r.getBool("true") && r.getBool(true));
        assertFalse(r.getBool("TRUE") || r.getBool(1) || r.getBool(null));
    }

    @Test
    public void aDeviceDecodesItsIdsDatesRulesAndAlerts() throws Exception {
        Device device = device("{\"id\":\"a1\",\"sig_id\":\"S9\",\"name\":\"Rex\",\"battery\":87.9,"
                + "\"last_seen\":\"2026-12-01T12:00:00.000+0000\",\"alertsCount\":4,"
                + "\"rules\":[{\"id\":\"b\",\"type\":\"BatteryRule\",\"name\":\"b\",\"minimum\":15},"
                + "{\"id\":\"m\",\"type\":\"MotionRule\",\"name\":\"m\",\"alert_on_move\":\"1\"},"
                + "{\"id\":\"u\",\"type\":\"Unknown\",\"name\":\"u\"},"
                + "{\"id\":\"c\",\"type\":\"CircleRule\",\"name\":\"c\",\"isDangerZone\":true,\"lat\":1,\"lon\":2,\"range\":3}]}");
        // sig_id becomes the device id used in routes, and the JSON id is kept as real_id.
        assertEquals("S9", device.id);
        assertEquals("a1", device.real_id);
        // 87.9 is cut to 87, not rounded; no position has been decoded, so latitude stays 0.
        assertEquals(87, device.battery);
        // last_seen, with its +0000 offset, must parse to this epoch-millisecond value.
        assertEquals(1796126400000L, device.last_time.getTime());
        assertEquals(0.0, device.latitude, 0);
        // Battery and motion rules land in their own fields, with alert_on_move "1" read as true;
        // the unknown type is dropped, so getRules holds only the circle rule.
        assertEquals(15, device.batteryRule.minimum);
        assertTrue(device.motionRule.alertOnMove);
        assertEquals(1, device.getRules().size());
        // With no alert list, the count comes from alertsCount.
        assertEquals(4, device.alertsCount());

        // Of three alerts, x2 is not visible and x3 is cleared; the test expects two kept and one
        // counted, so the alertsCount of 4 sent here no longer decides the count.
        device.decode(new JSONObject("{\"sig_id\":\"S9\",\"name\":\"Rex\",\"alertsCount\":4,\"alertes\":["
                + alert("x1", true, false, true, "2026-12-01T10:00:00.000Z") + ","
                + alert("x2", true, false, false, "2026-12-01T11:00:00.000Z") + ","
                + alert("x3", true, true, true, "2026-12-01T12:00:00.000Z") + "]}"));
        assertEquals(2, device.getAlerts().size());
        assertEquals(1, device.alertsCount());
    }

    /**
     * Builds one alert's JSON with the given flags and activation time; the rule type, message and
     * rule id are fixed, and desactivated_at is null.
     */
    private static String alert(String id, boolean active, boolean cleared, boolean visible, String at) {
        return "{\"id\":\"" + id + "\",\"active\":" + active + ",\"cleared\":" + cleared + ",\"visible\":" + visible
                + ",\"type\":\"CircleRule\",\"msg\":\"m\",\"rule_id\":\"c\",\"activated_at\":\"" + at + "\",\"desactivated_at\":null}";
    }

    @Test
    public void alertsSortActiveFirstThenNewest() throws Exception {
        Device device = new Device(user, "S9", "K");
        // Expected order: active uncleared alerts first, newest first among them, then the
        // inactive one, with the cleared one last although it is marked active.
        Alert oldActive = new Alert(device, new JSONObject(alert("a", true, false, true, "2026-11-01T10:00:00.000Z")));
        Alert newActive = new Alert(device, new JSONObject(alert("b", true, false, true, "2026-12-01T10:00:00.000Z")));
        Alert cleared = new Alert(device, new JSONObject(alert("c", true, true, true, "2026-12-02T10:00:00.000Z")));
        Alert inactive = new Alert(device, new JSONObject(alert("d", false, false, true, "2026-12-03T10:00:00.000Z")));
        List<Alert> alerts = new ArrayList<>(java.util.Arrays.asList(cleared, oldActive, inactive, newActive));
        Collections.sort(alerts);
        assertEquals(java.util.Arrays.asList(newActive, oldActive, inactive, cleared), alerts);
    }

    @Test
    public void positionsKeepGpsOnlyNewestFirstAndMoveLastSeenForward() throws Exception {
        Device device = device("{\"sig_id\":\"S9\",\"name\":\"Rex\",\"last_seen\":\"2026-12-01T12:00:00.000+0000\"}");
        // Timestamps here are in seconds. The first GPS fix is older than last_seen and the second
        // is newer; the BAT event and the entry with only lat are left out.
        device.decodePositions(new org.json.JSONArray("["
                + "{\"lat\":1,\"lon\":1,\"battery\":50,\"sat\":1,\"timestamp\":1796119200,\"type_event\":\"GPS\"},"
                + "{\"lat\":2,\"lon\":2,\"battery\":40,\"sat\":1,\"timestamp\":1796130000,\"type_event\":\"GPS\"},"
                + "{\"lat\":3,\"lon\":3,\"battery\":30,\"sat\":1,\"timestamp\":1796140000,\"type_event\":\"BAT\"},"
                + "{\"lat\":4}]"));
        // Two GPS positions remain: getLast is the one at latitude 2, its battery of 40 replaces
        // the device's, and last_time moves forward to its timestamp times 1000.
        assertEquals(2, device.getPositions().size());
        assertEquals(2.0, device.getLast().latitude, 0);
        assertEquals(40, device.battery);
        assertEquals(1796130000000L, device.last_time.getTime());
    }

    @Test
    public void aPolygonKeepsItsPointsThroughJson() throws Exception {
        Device device = new Device(user, "S9", "K");
        // Coordinates come as [longitude, latitude] pairs, so [2.5,48.1] becomes LatLng(48.1,
        // 2.5); isDangerZone accepts the string "true".
        PolyRule poly = new PolyRule(device, new JSONObject("{\"id\":\"p\",\"type\":\"PolyRule\",\"name\":\"p\","
                + "\"isDangerZone\":\"true\",\"coordinates\":[[2.5,48.1],[2.6,48.2],[2.7,48.1]]}"));
        assertEquals(new LatLng(48.1, 2.5), poly.coordinates.get(0));
        assertTrue(poly.isDangerZone);
        JSONObject json = poly.toJson();
        assertEquals("PolyRule", json.getString("_type"));
        // toJson names the kind under _type, so the test sets type itself before decoding the copy
        // and comparing points.
        assertEquals(poly.coordinates, new PolyRule(device, new JSONObject(json.toString()).put("type", "PolyRule")).coordinates);
    }
}
