package com.lansavio.push;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.lansavio.push.utils.PBPrefs;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
public class GcmIntentJobService extends PBJobServiceBase {
    private static final String PBID = "pb_n_id";
    private static final String GCM_TYPE = "gcm";
    private Handler mHandler;

    /**
     * A push must carry pb_n_id; a missing message_type counts as gcm, and any other type is
     * ignored.
     */
    private static boolean isGcmMessage(Bundle extra) {
        if (extra.containsKey(PBID)) {
            String messageType = extra.getString("message_type");
            return messageType == null || GCM_TYPE.equals(messageType);
        }
        return false;
    }

    @Override
    void startProcessing(JobService jobService, JobParameters params) {
        process(jobService, params.getTransientExtras(), mHandler);
    }

    /**
     * The work for one push's extras, from the job or, before Android O, from GCMIntentService.
     */
    static void process(Context context, Bundle extras, Handler handler) {
        if (isGcmMessage(extras)) {
            Log.i("PB3", "Received a Notificationn.");
            // A stored handler class name overrides DefaultPushHandler; it is resolved by
            // reflection when each push arrives.
            String messageHandler = PBPrefs.getHandler(context);
            Log.i("PB3", "customHandler:" + messageHandler);

            // Create the broadcast intent carrying the push payload
            Intent pushNotificationIntent = new Intent("com.lansavio.MSG_RECEIVE");
            // The whole payload Bundle is nested under the action name as the extra key.
            pushNotificationIntent.putExtra("com.lansavio.MSG_RECEIVE", extras);
            Log.i("data", extras.toString());

            // Send broadcast to the custom handler, or the default one if none is set or found.
            if (messageHandler != null) {
                try {
                    // Create a explicit intent for a broadcast receiver
                    pushNotificationIntent.setClass(context, Class.forName(messageHandler));
                } catch (ClassNotFoundException e) {
                    Log.e("PB3", "Custom Handler function " + messageHandler + "doesn't exist");
                    e.printStackTrace();
                    pushNotificationIntent.setClass(context, DefaultPushHandler.class);
                }
            } else {
                // Create a explicit intent for a broadcast receiver
                pushNotificationIntent.setClass(context, DefaultPushHandler.class);
            }
            // Send broadcast
            context.sendBroadcast(pushNotificationIntent);

            try {
                // Check if it's a Silent notification or not
                String silentPush = "false";
                // Only the string true, in any case, suppresses the notification; a missing key
                // means a notification is shown.
                if (extras.containsKey("silent_push"))
                    silentPush = extras.getString("silent_push");
                if (!silentPush.equalsIgnoreCase("true")) {
                    // Create notification here
                    Lansavio.sharedInstance();
                    // The broadcast above is sent whether or not the push is silent; only the
                    // notification depends on the flag.
                    Lansavio.NotificationBuilder().generateNotification(context, extras, handler);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }
}
