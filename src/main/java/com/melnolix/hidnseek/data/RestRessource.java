/*
 * Models a resource on a REST server and sends its JSON requests with the async HTTP client.
 * Resources form a chain through parent, which builds nested routes and lets getToken reach the
 * root. Credentials live in static fields shared by every instance, so once a login or decode
 * stores them, later requests carry them: as query parameters on GET and as X-User headers on PUT
 * and POST. Subclasses supply their fields through toJson and decode, and update pushes toJson
 * under the resource name. Results come back on a GenericCompletionHandler, with GET array
 * responses wrapped in an object.
 */
package com.melnolix.hidnseek.data;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestRessource {
    /**
     * Empty for a resource not yet stored on the server; putVerb then POSTs, and getRoute stops at
     * the collection instead of appending the id.
     */
    public String id;
    /**
     * getRoute prefixes only the nearest parent's route, while getRoot and getToken walk the whole
     * chain.
     */
    public RestRessource parent;
    /**
     * Static and shared by every resource; getParams and getDefaultHeaders add credentials only
     * when this token is non-null.
     */
    protected static String user_token;
    protected static String user_email;
    /**
     * Null unless the one-argument constructor set it; getRessourceName then falls back to the
     * lowercased class name.
     */
    private String ressource_name;

    public RestRessource(String r_name) {
        ressource_name=r_name;
        id = "";
    }

    public RestRessource(RestRessource p, String id) {
        parent = p;
        this.id = id;
    }

    /**
     * decode is virtual, so a subclass override runs here, before the subclass's own constructor
     * body and field initializers.
     */
    public RestRessource(RestRessource p, JSONObject jObj) throws JSONException {
        parent = p;
        decode(jObj);
    }

    public void decode(JSONObject jObj) throws JSONException {
        id = decodeId(jObj);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        return json;
    }

    public RestRessource getRoot() {
        RestRessource p = this;
        while (p.parent != null) {
            p = p.parent;
        }
        return p;
    }

    /**
     * A root that does not override this returns an empty string; below the root the call is
     * delegated, so any resource in a chain under a User gets the User's token.
     */
    public String getToken() {
        RestRessource root = this.getRoot();
        if (root == this) {
            return "";
        }
        return root.getToken();
    }

    /**
     * Only the exact strings 1 and true, or a Boolean, count; anything else, including the number
     * 1, null or TRUE, yields false.
     */
    public Boolean getBool(Object b){
        if(b instanceof String) {
            String bs = (String) b;
            return (bs.equals("1") || bs.equals("true"));
        }else if(b instanceof Boolean){
            return (Boolean)b;
        }
        return false;
    }

    /**
     * Builds the GET query parameters: credentials when a login has stored a token, then platform,
     * app_version and os_version on each call.
     */
    protected RequestParams getParams() {
        RequestParams params = new RequestParams();
        if (user_token != null) {
            params.put("user_email", user_email);
            params.put("user_token", user_token);
        }
        params.put("platform","android");
        params.put("app_version", Utility.getVersionName());
        params.put("os_version", Utility.getOsVersion());
        return params;
    }

    /**
     * Prefers id over _id. Returns null when neither key exists, and an empty string when the
     * value is neither a string nor an object holding $oid, because the failing cast or lookup is
     * caught.
     */
    public String decodeId(JSONObject jobj) {
        try {
            String fieldname = null;
            if (jobj.has("id")) {
                fieldname = "id";
            } else if (jobj.has("_id")) {
                fieldname = "_id";
            }

            if (fieldname == null) {
                return null;
            }

            // the id is either a plain string or an object holding it under "$oid"
            Object id = jobj.get(fieldname);
            if (id instanceof String) {
                return (String) id;

            }
            // Example: {"_id": {"$oid": "a1"}} gives a1, while {"id": 42} throws a
            // ClassCastException here and ends as an empty string.
            return ((JSONObject) id).getString("$oid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends toJson wrapped under the resource name, so a Rule goes out as {rule: {name, _type}}.
     * No handler is passed, so the reply is not decoded. If toJson throws, an empty object is
     * sent.
     */
    public void update() {
        JSONObject jObj = new JSONObject();
        try {
            JSONObject fields = toJson();
            jObj = new JSONObject();
            jObj.put(getRessourceName(), fields);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        putVerb("", jObj, null);
    }

    /**
     * Example: a User built without a name resolves to user, which getRoute pluralises to /users.
     */
    public String getRessourceName() {
        if (ressource_name == null) {
            return this.getClass().getSimpleName().toLowerCase();
        }

        return ressource_name;
    }

    public String getRoute() {
       return getRoute(0);
    }
    /**
     * Only level 0 prepends the parent, and it asks the parent with level 1, so at most one
     * ancestor appears. Example: a resource named rule with id 5 under a parent named box with id
     * 9 gives /boxs/9/rules/5. With includeParent false it gives /rules/5, and with an empty id it
     * gives /rules.
     */
    public String getRoute(int level) {
        String url = "";
        if (parent != null&&level==0&&includeParent()) {
            url += parent.getRoute(level+1);
        }
        url += "/" + getRessourceName() + "s";
        if (!id.isEmpty()) {
            url += "/" + id;
        }
        return url;
    }

    /**
     * Issues a GET to host, route, verb and .json, for example /users/u1.json for verb "" on a
     * User with id u1. The parameters are the credential and platform ones plus every top-level
     * key of obj.
     */
    public void getVerb(final String verb, JSONObject obj, final GenericCompletionHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        JsonHttpResponseHandler jHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("async", "success!!!!");
                if (handler != null) {
                    handler.handle(RestRessource.this, response);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                Log.w("async", "success!!!!");
                // Wraps an array body under the key array, so the handler always receives a
                // JSONObject.
                JSONObject res = new JSONObject();
                try {
                    res.put("array", response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (handler != null) {
                    handler.handle(RestRessource.this, res);
                }
            }

            // Only this failure overload is overridden; the failure is also logged to Crashlytics
            // before handler.error receives the error body.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                Log.i("CHECK:failure", e.toString());
                Crashlytics.log(Log.ERROR, "RestRessource", "Error in get " + errorResponse);
                e.printStackTrace();
                if (handler != null) {
                    handler.error(RestRessource.this, errorResponse);
                }

            }
        };

        RequestParams params = getParams();


        if (obj != null) {
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                try {
                    // A key that fails is skipped, and the remaining keys are still copied.
                    String k = iterator.next();
                    params.put(k, obj.get(k));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        String url = Utility.hostname() + getRoute() + verb+".json";
        client.get(url, params, jHandler);
    }

    /**
     * Chooses create or update from id: POST when it is empty, PUT otherwise.
     */
    public void putVerb(final String verb, JSONObject obj, final GenericCompletionHandler handler) {
        String m = "POST";
        if (!id.isEmpty()) {
            m = "PUT";
        }
        doVerb(m, verb, obj, handler);
    }

    public void postVerb(final String verb, JSONObject obj, final GenericCompletionHandler handler) {
        doVerb("POST", verb, obj, handler);
    }

    /**
     * Sends obj as a UTF-8 JSON body, so obj must not be null; credentials go in headers rather
     * than parameters. Any method other than exactly PUT is sent as POST.
     */
    public void doVerb(final String method, final String verb, JSONObject obj, final GenericCompletionHandler handler) {
        AsyncHttpClient client = new AsyncHttpClient();
        StringEntity entity = null;
        try {
            entity = new StringEntity(obj.toString(), "UTF-8");
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            return;
        }
        JsonHttpResponseHandler jHandler = new JsonHttpResponseHandler() {
            // Only object success and failure are overridden here; unlike in getVerb, no array
            // response is wrapped for the handler.
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("async", "success!!!!");
                if (handler != null) {
                    handler.handle(RestRessource.this, response);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject response) {
                Log.i("CHECK:failure", e.toString());
                e.printStackTrace();
                if (handler != null) {
                    handler.error(RestRessource.this, response);
                }
            }
        };
        if (method.equals("PUT")) {
            client.put(null, Utility.hostname() + getRoute() + verb+".json", getDefaultHeaders(), entity, "application/json", jHandler);
        } else {
            client.post(null, Utility.hostname() + getRoute() + verb+".json", getDefaultHeaders(), entity, "application/json", jHandler);
        }

    }

    /**
     * Returns an empty array when no token is stored, so such requests go out without credentials.
     */
    private Header[] getDefaultHeaders() {
        if(user_token!=null) {
            return new Header[]{
                new BasicHeader("X-User-Token",user_token),
                new BasicHeader("X-User-Email",user_email)
            };
        }else{
            return new Header[]{
            };
        }
    }


    /**
     * Targets the route without a verb or the .json suffix and takes no handler. Success is only
     * logged, and local fields and lists stay unchanged.
     */
    public void delete() {
        AsyncHttpClient client = new AsyncHttpClient();
        JsonHttpResponseHandler jHandler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.w("async", "success!!!!");
            }
        };
        client.delete(null, Utility.hostname() + getRoute(), getDefaultHeaders(), jHandler);
    }
    /**
     * The copy has no parent and an empty id, so its route is the bare collection, for example
     * /rules.
     */
    public RestRessource staticRest(){
        return new RestRessource(getRessourceName());
    }

    public void doAction() {

    }

    /**
     * A subclass returns false to drop the parent prefix from getRoute.
     */
    public boolean includeParent() {
        return true;
    }
}
