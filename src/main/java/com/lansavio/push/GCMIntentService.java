package com.lansavio.push;

import android.app.IntentService;
import android.content.Intent;

/**
 * GCMBroadcastReceiver's path before Android O: the job service's work for the intent's extras,
 * then the wakeful intent is completed.
 */
public class GCMIntentService extends IntentService {

    public GCMIntentService() {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            GcmIntentJobService.process(this, intent.getExtras(), null);
        } finally {
            GCMBroadcastReceiver.completeWakefulIntent(intent);
        }
    }
}
