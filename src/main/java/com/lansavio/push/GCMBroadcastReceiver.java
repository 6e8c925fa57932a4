/*
 * Receives push broadcasts and ignores any intent with no extras or with "from" equal to
 * "google.com/iid". On Android O and later it schedules an immediate GcmIntentJobService job
 * carrying the extras. Earlier it starts GCMIntentService as a wakeful service with the same
 * intent. Ordered broadcasts then get RESULT_OK.
 */
package com.lansavio.push;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import java.util.Random;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras == null || "google.com/iid".equals(extras.getString("from")))
			return;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ComponentName comp = new ComponentName(context.getPackageName(), GcmIntentJobService.class.getName());
			Random num = new Random();
			// The job id is random; scheduling an id equal to a pending job replaces that job. A
			// zero override deadline runs it as soon as possible.
			JobInfo info = new JobInfo.Builder(num.nextInt(), comp)
					.setOverrideDeadline(0)
					.setTransientExtras(extras)
					.build();
			JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			scheduler.schedule(info);
		} else {
			// Start building the Intent
			ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
			// Start the service, keeping the device awake while it is launching.
			startWakefulService(context, (intent.setComponent(comp)));
		}

		// Result codes apply only to ordered broadcasts.
		if (isOrderedBroadcast()) {
			setResultCode(Activity.RESULT_OK);
		}
	}

}
