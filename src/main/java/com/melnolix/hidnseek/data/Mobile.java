/*
 * Registers this phone's push id with the server. register sends the push id, platform, app name
 * and version, plus the user's id when one is given, as form fields to /mobiles/register.json. It
 * passes the outcome to the handler with this Mobile as sender. The three push flags are not sent
 * by register.
 */
package com.melnolix.hidnseek.data;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

public class Mobile {
    public String pushId = "";
    public Boolean batteryPush = false;
    public Boolean movementPush = false;
    public Boolean geofencePush = false;
    static final String TAG = "MOBILE";

    public Mobile(String pushId) {
        this.pushId = pushId;
    }

    public void register(User me, final GenericCompletionHandler handler) {
        AsyncHttpClient httpClient = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("push_id", pushId);
        params.put("platform","android");
        params.put("app","HidNSeek");
        params.put("version",Utility.getVersionName());

        // Without a user, registration goes out with no user_id field.
        if (me != null)
            params.put("user_id",me.id);

            // The request is asynchronous, so register returns before either callback runs.
            httpClient.post(Utility.hostname() + "/mobiles/register.json",params,new JsonHttpResponseHandler(){
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
                    Log.i(TAG,"CHECK result");
                    System.out.println(json);
                    if (handler != null)
                        handler.handle(Mobile.this,json);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.i("CHECK:failure",throwable.toString());
                    throwable.printStackTrace();
                    if (handler != null)
                        handler.error(Mobile.this,errorResponse);
                }
            });

    }
}
