/*
 * Device callback: handle on success, or error with the device and the response JSON.
 */
package com.melnolix.hidnseek.data;

import org.json.JSONObject;

public interface CompletionHandler {
    void handle(Device device);

    void error(Device device, JSONObject jsonObject);
}
