/*
 * Request callback that receives the sender and the response JSON on success or failure.
 */
package com.melnolix.hidnseek.data;

import org.json.JSONObject;

public interface GenericCompletionHandler {
    void handle(Object sender, JSONObject json);

    void error(Object sender, JSONObject json);
}
