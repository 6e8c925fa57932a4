/*
 * Sends GCM broadcasts into the app and follows each one through the push library: the receiver
 * schedules a job, the test runs that job in GcmIntentJobService, and the service hands the
 * payload to a handler and may post a notification. The push helper does these steps in order,
 * idling the main looper before and after the jobs so that queued broadcasts and posts are
 * delivered. The handed helper then finds the payload broadcast, and the notifications helper
 * reads what the notification manager holds. The tests cover the default handler, one named in
 * shared preferences, silent pushes and messages that are dropped.
 */
package com.melnolix.hidnseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.lansavio.push.DefaultPushHandler;
import com.lansavio.push.GcmIntentJobService;
import com.lansavio.push.utils.PBPrefs;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /** A receiver that an app names in the push preferences. */
    public static class CustomHandler extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * One Application for the whole test, so the broadcasts, preferences and notifications it
     * records build up across several push calls in a single test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private JobScheduler scheduler() {
        return (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** A GCM message as the broadcast brings it, then the job run as the job scheduler would. */
    private void push(Bundle extras) {
        // The app's package as category is how GCM addresses a message to one app, so the app's
        // receiver matches this broadcast.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(extras));
        // Idling delivers the broadcast, so that the receiver's job is pending before the loop
        // asks the scheduler for it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (JobInfo job : scheduler().getAllPendingJobs()) {
            GcmIntentJobService service = Robolectric.setupService(GcmIntentJobService.class);
            // Only the job's id, extras and transient extras are filled in, because those are what
            // the service reads from the parameters; everything else is null, zero or false.
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), job.getTransientExtras(),
                    null, 0, false, false, false, null, null, null));
        }
        // A second idle delivers what the job posted back to the main looper, such as the
        // broadcast to the handler and the notification.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Bundle message(String text) {
        Bundle extras = new Bundle();
        // A pb_n_id is set on every message built here, because a message without one is dropped
        // (see the last test).
        extras.putString("pb_n_id", "n-1");
        extras.putString("message", text);
        return extras;
    }

    /** The newest payload handed on to a push handler, or null. */
    private Intent handed() {
        // The loop keeps overwriting, so the last matching broadcast wins, and null means that
        // nothing was handed on. After two pushes it returns the second one.
        Intent handed = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.lansavio.MSG_RECEIVE".equals(intent.getAction())) {
                handed = intent;
            }
        }
        return handed;
    }

    @Test
    public void aPushReachesTheDefaultHandlerAndPostsANotificationThatOpensTheApp() {
        push(message("Rex left Home"));
        Intent handed = handed();
        // The payload is sent to an explicit component, so the check names the exact handler
        // class.
        assertEquals(new ComponentName(app, DefaultPushHandler.class), handed.getComponent());
        // The whole GCM bundle goes along as one Bundle extra, whose key is the same string as the
        // action.
        assertEquals("Rex left Home", handed.getBundleExtra("com.lansavio.MSG_RECEIVE").getString("message"));
        assertEquals(1, notifications().size());
        Notification notification = notifications().get(0);
        assertEquals("Rex left Home", notification.extras.getString(Notification.EXTRA_TEXT));
        // getSavedIntent unwraps the PendingIntent, so this checks where tapping the notification
        // leads.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void theHandlerThatThePreferencesNameGetsThePush() {
        // commit() writes synchronously, so the handler name is stored before the next push reads
        // it.
        app.getSharedPreferences(PBPrefs.PREFS, Context.MODE_PRIVATE).edit()
                .putString(PBPrefs.CUSTOM_HANDLER, CustomHandler.class.getName()).commit();
        push(message("hello"));
        assertEquals(CustomHandler.class.getName(), handed().getComponent().getClassName());
        // a handler that can't be found leaves the push to the default one
        app.getSharedPreferences(PBPrefs.PREFS, Context.MODE_PRIVATE).edit()
                .putString(PBPrefs.CUSTOM_HANDLER, "com.example.Missing").commit();
        // handed() returns the newest broadcast, so this checks only the push that ran after the
        // missing class name was stored.
        push(message("again"));
        assertEquals(new ComponentName(app, DefaultPushHandler.class), handed().getComponent());
    }

    @Test
    public void silentPushesPostNoNotification() {
        Bundle extras = message("quiet");
        // The flag is the string "TRUE", not a boolean extra.
        extras.putString("silent_push", "TRUE");
        push(extras);
        // The payload is still handed to a handler, so silent means only that no notification is
        // posted.
        assertTrue(handed() != null);
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void messagesWithoutAPushIdOrFromInstanceIdAreIgnored() {
        Bundle noId = message("no id");
        noId.remove("pb_n_id");
        push(noId);
        Bundle iid = message("token refresh");
        iid.putString("from", "google.com/iid");
        // Sent without push(), so this message's job, if any, is never run; only what was
        // scheduled is counted.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(iid));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The two messages together leave exactly one pending job. The null handed payload and the
        // empty notification list show that neither message reached a handler or the screen.
        assertEquals(1, scheduler().getAllPendingJobs().size());
        assertNull(handed());
        assertTrue(notifications().isEmpty());
    }
}
