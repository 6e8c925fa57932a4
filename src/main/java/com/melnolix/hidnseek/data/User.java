/*
 * Represents the signed-in account: the root of the resource chain and the owner of the device
 * list. doLogin and register store the server's authentication token both here and in the static
 * credentials shared by every RestRessource. decode does the same when its JSON carries a token,
 * so later requests from any resource are signed. update and get refresh the devices by different
 * routes and reuse existing Device objects. Those two, remove_device and putPicture announce
 * changes with a UserUpdatedEvent on the default EventBus.
 */
package com.melnolix.hidnseek.data;

import android.graphics.Bitmap;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User  extends RestRessource {
    public String TAG="USER";
    public String email;
    public String name;
    /**
     * Picture version appended to imageUrl; putPicture increments it after each successful upload,
     * so the URL changes.
     */
    int pic_ver;
    /**
     * Per-user copy of the token; getParams and getDefaultHeaders send the static user_token
     * instead.
     */
    String token;
    private ArrayList<Device> devices;

    /**
     * id is empty, so this user routes to /users until doLogin or register sets the id from the
     * response.
     */
    public User(String email) {
        super(null,"");
        this.email = email;
        devices = new ArrayList<Device>();
    }

    /**
     * super calls the overridden decode before this class's field initializers run. TAG, the only
     * field with one, is still null then; the fields decode sets keep their values because they
     * have none.
     */
    public User(JSONObject jObj) throws JSONException {
        super(null,jObj);
    }

    public ArrayList<Device> getDevices() {
        if (devices == null) {
            devices = new ArrayList<Device>();
        }

        return devices;
    }


    @Override
    public void decode(JSONObject jObj) throws JSONException{
        super.decode(jObj);
        // The list is rebuilt from scratch, so earlier Device objects are dropped, not reused. A
        // device that fails to decode is skipped and the rest are kept.
        devices = new ArrayList<Device>();
        name = jObj.getString("name");

        if (jObj.has("email")) {
            email = jObj.getString("email");
        }
        if (jObj.has("token")) {
            token = jObj.getString("token");
            user_email=email;
            user_token=token;
        } else if (user_token != null) {
            token = user_token;
        }
        JSONArray devices = jObj.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            try {
                addDevice(new Device(this, devices.getJSONObject(i)));
            } catch (JSONException e1) {
                Log.e(TAG, "Error decoding device");
            }
        }
    }



    /**
     * Overrides the root lookup in RestRessource, so getToken on any resource whose chain ends at
     * this User returns this token, which may be null.
     */
    public String getToken() {
        return token;
    }


    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        json.put("id", id);
        json.put("token", token);
        json.put("name", name);
        json.put("email", email);
        JSONArray devs = new JSONArray();
        // A device whose toJson throws is left out of the array rather than failing the whole
        // user.
        for (Device dev : devices) {
            try {
                devs.put(dev.toJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        json.put("devices", devs);
        return json;
    }



    /**
     * Example: id u1 with pic_ver 3 gives the host followed by /data/users/u1/full.jpg?v=3.
     */
    public String imageUrl() {
        return Utility.hostname() + "/data/users/" + id + "/full.jpg?v=" + pic_ver;
    }


    /**
     * Matches either the server id or real_id and returns the first hit in list order, or null if
     * nothing matches.
     */
    public Device getDeviceById(String sig_id) {
        for (Device dev : devices) {
            if (dev.id.equals(sig_id)) {
                return dev;
            }
            if (dev.real_id.equals(sig_id)) {
                return dev;
            }
        }
        return null;
    }

    public void addDevice(Device dev) {
        devices.add(dev);
    }

    /**
     * Posts email and password nested under user to /users/sign_in.json as request parameters, not
     * as a JSON body, and sends no existing credentials.
     */
    public void doLogin(final String email, String password, final GenericCompletionHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        Map<String, String> user = new HashMap<String, String>();
        user.put("email", email);
        user.put("password", password);
        RequestParams params = new RequestParams();
        params.put("user", user);
        JsonHttpResponseHandler jHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(User.this.TAG, "CHECK result");
                try {
                    // The reads run in order and stop at the first missing key, and fields already
                    // assigned keep their new values. The shared credentials are set only when all
                    // four reads succeed, and handler.handle is called either way.
                    id = response.getString("id");
                    token = response.getString("authentication_token");
                    name = response.getString("name");
                    pic_ver = response.getInt("pic_ver");
                    user_token = token;
                    // The shared email comes from the argument; this object's email field is left
                    // unchanged.
                    user_email=email;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.handle(User.this, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Log.i("CHECK:failure", e.toString());
                if (handler != null) {
                    handler.error(User.this, errorResponse);
                }
            }
        };
        client.post(Utility.hostname() + "/users/sign_in.json", params, jHandler);
    }

    /**
     * Like doLogin, a success sets the shared credentials, so the new account's requests are
     * signed.
     */
    public void register(String password, final GenericCompletionHandler handler) {
        // Sends password twice, the second time as password_confirmation, and adds name only when
        // it is set. It posts to /users.json with the same user nesting as doLogin.
        AsyncHttpClient client = new AsyncHttpClient();
        Map<String, String> user = new HashMap<String, String>();
        user.put("email", email);
        user.put("password", password);
        user.put("password_confirmation", password);
        if (name != null) {
            user.put("name", name);
        }
        RequestParams params = new RequestParams();
        params.put("user", user);
        JsonHttpResponseHandler jHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(User.this.TAG, "CHECK result");
                try {
                    // Parsing matches doLogin: a missing key stops the reads and leaves the shared
                    // credentials unset, but the handler is still called.
                    id = response.getString("id");
                    token = response.getString("authentication_token");
                    name = response.getString("name");
                    pic_ver = response.getInt("pic_ver");
                    user_token = token;
                    user_email = email;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (handler != null) {
                    handler.handle(User.this, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Log.i("CHECK:failure", e.toString());
                if (handler != null) {
                    handler.error(User.this, errorResponse);
                }
            }
        };
        client.post(Utility.hostname() + "/users.json", params, jHandler);
    }


    /**
     * Posts sig_id to the user route plus /remove_device.json, for example
     * /users/u1/remove_device.json. The list changes and the event is posted only in the success
     * callback, which then forwards to handler.
     */
    public void remove_device(final Device device, final GenericCompletionHandler handler) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("sig_id", device.id);
            postVerb("/remove_device", obj, new GenericCompletionHandler() {
                @Override
                public void handle(Object d, JSONObject response) {
                    devices.remove(device);
                    EventBus.getDefault().post(new UserUpdatedEvent(User.this));

                    if (handler != null) {
                        handler.handle(d, response);
                    }
                }

                @Override
                public void error(Object d, JSONObject response) {
                    if (handler != null) {
                        handler.error(d, response);
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts key and sig_id as a JSON body. On success the device object from the server is added,
     * not d, and handler receives that new Device rather than this User.
     */
    public void add_device(final Device d, final GenericCompletionHandler handler) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("key", d.key);
            obj.put("sig_id", d.id);

            postVerb("/add_device", obj, new GenericCompletionHandler() {
                @Override
                public void handle(Object d, JSONObject response) {
                    try {
                        // A response without a device object throws here, so neither the list nor
                        // handler is touched.
                        final Device device = new Device(User.this, response.getJSONObject("device"));
                        addDevice(device);
                        if (handler != null) {
                            handler.handle(device, response);
                        }

                        // After the caller is notified, the device is fetched. Only when that
                        // fetch returns are alerts and rules refreshed, each posting its own
                        // DeviceUpdatedEvent; errors in these follow-up calls are ignored.
                        device.get(new CompletionHandler() {
                            @Override
                            public void handle(Device d) {
                                EventBus.getDefault().post(new DeviceUpdatedEvent(d));
                                device.updateAlerts(new CompletionHandler() {
                                    @Override
                                    public void handle(Device d) {
                                        EventBus.getDefault().post(new DeviceUpdatedEvent(d));
                                    }

                                    @Override
                                    public void error(Device d, JSONObject e) {

                                    }
                                });
                                device.updateRules(new CompletionHandler() {
                                    @Override
                                    public void handle(Device d) {
                                        EventBus.getDefault().post(new DeviceUpdatedEvent(d));
                                    }

                                    @Override
                                    public void error(Device d, JSONObject e) {

                                    }
                                });
                            }

                            @Override
                            public void error(Device d, JSONObject e) {

                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(Object d, JSONObject response) {
                    if (handler != null) {
                        handler.error(d, response);
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GETs this user's route, for example /users/u1.json, and reconciles devices with the response
     * by id.
     */
    public void update(final GenericCompletionHandler handler) {
        this.getVerb("", null, new GenericCompletionHandler() {
            @Override
            public void handle(Object d, JSONObject response) {
                try {
                    JSONArray devs = response.getJSONArray("devices");
                    // rem starts with every local device and loses each one the response mentions;
                    // whatever is left is deleted. Example: local A, B and response B, C re-decode
                    // B in place, append C and drop A, giving B, C.
                    ArrayList<Device> rem = new ArrayList<Device>();
                    rem.addAll(devices);
                    for (int i = 0; i < devs.length(); i++) {
                        JSONObject devj = devs.getJSONObject(i);

                        String id = decodeId(devj);
                        // When decodeId gives null or an empty string, getDeviceById finds
                        // nothing, so a new Device is added.
                        Device dev = getDeviceById(id);
                        if (dev == null) {
                            dev = new Device(User.this, devj);
                            devices.add(dev);
                        } else {
                            dev.decode(devj);
                            rem.remove(dev);
                        }
                    }
                    for (Device dead : rem) {
                        devices.remove(dead);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Posted and forwarded even when parsing failed part way; in that case no device
                // has been removed.
                EventBus.getDefault().post(new UserUpdatedEvent(User.this));
                if (handler != null) {
                    handler.handle(User.this, response);
                }
            }

            @Override
            public void error(Object d, JSONObject response) {
                if (handler != null) {
                    handler.error(d, response);
                }
            }
        });
    }

    /**
     * GETs /devices.json with the token as an extra parameter and replaces the list with the
     * response, in response order. Devices are matched by sig_id, so existing objects are
     * re-decoded and kept, and ones missing from the response drop out.
     */
    public void get(final GenericCompletionHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = getParams();
        params.put("token", token);

        JsonHttpResponseHandler jHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.i(User.this.TAG, "CHECK result");
                System.out.println(response);
                // The new list is swapped in only after every entry parses; on a JSONException the
                // old list stays.
                ArrayList<Device> devs = new ArrayList<Device>();
                try {
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject devj = response.getJSONObject(i);
                        Device dev = getDeviceById(devj.getString("sig_id"));
                        if (dev == null) {
                            dev = new Device(User.this, devj);

                        } else {
                            dev.decode(devj);
                        }
                        devs.add(dev);
                    }
                    devices = devs;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                EventBus.getDefault().post(new UserUpdatedEvent(User.this));
                if (handler != null) {
                    try {
                        // The array is wrapped under devices so the handler receives a JSONObject,
                        // as getVerb does under array.
                        JSONObject resp = new JSONObject();
                        resp.put("devices", response);
                        handler.handle(User.this, resp);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Log.e("CHECK:failure", e.toString());
                if (handler != null) {
                    handler.error(User.this, errorResponse);
                }
            }
        };
        // Both timeouts are in milliseconds: 300000 is five minutes and 500000 is eight minutes
        // twenty seconds.
        client.setResponseTimeout(300000);
        client.setConnectTimeout(500000);
        client.get(Utility.hostname() + "/devices.json", params, jHandler);

    }

    /**
     * Uploads the bitmap as PNG, for which the quality value 90 has no effect. It goes in the
     * multipart field image, named image.png, to /users/ followed by id and /profile. There is no
     * caller callback: success bumps pic_ver and posts UserUpdatedEvent, and failure is only
     * logged.
     */
    public void putPicture(final Bitmap pic) {
        AsyncHttpClient client = new AsyncHttpClient();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        pic.compress(Bitmap.CompressFormat.PNG, 90, stream);
        RequestParams params = new RequestParams();
        params.put("image", new ByteArrayInputStream(stream.toByteArray()), "image.png");

        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.i("async", "success!!!!");
                pic_ver++;
                EventBus.getDefault().post(new UserUpdatedEvent(User.this));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.i("async", "failure!!!!");
            }
        };
        client.post(Utility.hostname() + "/users/" + id + "/profile", params, handler);
    }
}
