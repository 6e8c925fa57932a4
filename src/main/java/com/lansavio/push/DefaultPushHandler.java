package com.lansavio.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Receives the push payload when no custom handler is set: the notification itself is posted by
 * the job service, so the payload is only logged here.
 */
public class DefaultPushHandler extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle payload = intent.getBundleExtra("com.lansavio.MSG_RECEIVE");
        Log.i("PB3", "Push received: " + payload);
    }
}
