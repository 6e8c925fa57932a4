package com.melnolix.hidnseek;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.melnolix.hidnseek.data.CompletionHandler;
import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.GenericCompletionHandler;
import com.melnolix.hidnseek.data.RestRessource;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import stubs.server.TrackerServer;

/**
 * Runs the app against the server stand-in on localhost:3003, from a fresh state each test.
 */
public abstract class ServerTestBase {
    protected TrackerServer server;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startServer() throws Exception {
        ShadowBuild.setFingerprint("generic/sdk_gphone/emulator");
        newProcess();
        server = TrackerServer.start("stubs/server/sample.json");
    }

    /** What a new process of the app starts without: credentials and event subscribers. */
    protected static void newProcess() throws Exception {
        for (String name : new String[]{"user_token", "user_email"}) {
            Field field = RestRessource.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @After
    public void stopServer() {
        try {
            if (controller != null && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        } finally {
            server.stop();
        }
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller.get();
    }

    protected GlobalContext global() {
        return (GlobalContext) controller.get().getApplication();
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Fragment screen() {
        return controller.get().getFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected View view(int id) {
        return controller.get().findViewById(id);
    }

    /** The list on screen: the device list, or the alerts. */
    protected ListView list() {
        return (ListView) view(android.R.id.list);
    }

    /** Adds a tracker as a user does: the list's footer, then the add screen. */
    protected void addTracker(String id, String key) {
        view(R.id.footer).performClick();
        idle();
        assertTrue(screen() instanceof AddDeviceFragment);
        ((EditText) view(R.id.editId)).setText(id);
        ((EditText) view(R.id.editKey)).setText(key);
        view(R.id.addDevice).performClick();
    }

    /** Starts the app and signs in as Alice, until her two trackers and their positions are there. */
    protected MainActivity startSignedIn() throws Exception {
        start();
        signIn("alice@example.com", "secret");
        waitFor(() -> screen() instanceof DeviceListFragment && global().devices().size() == 2
                && global().getDeviceById("A1B2C3").getPositions().size() == 3);
        return controller.get();
    }

    /** The sender that the latest answer to a handler() named. */
    protected static Object answeredBy;

    /** Records true when a request succeeds, false when it fails, and the answer's sender. */
    protected static GenericCompletionHandler handler(AtomicReference<Boolean> result) {
        return new GenericCompletionHandler() {
            @Override
            public void handle(Object sender, JSONObject json) {
                answeredBy = sender;
                result.set(true);
            }

            @Override
            public void error(Object sender, JSONObject json) {
                answeredBy = sender;
                result.set(false);
            }
        };
    }

    /** Records true when a device request succeeds, false when it fails. */
    protected static CompletionHandler deviceHandler(AtomicReference<Boolean> result) {
        return new CompletionHandler() {
            @Override
            public void handle(Device device) {
                result.set(true);
            }

            @Override
            public void error(Device device, JSONObject json) {
                result.set(false);
            }
        };
    }

    /** The message of the newest dialog, once one shows. */
    protected static String dialogMessage() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Signs in through the list's account button and the login screen, as a user would. */
    protected void signIn(String email, String password) throws Exception {
        view(R.id.buttonSettings).performClick();
        idle();
        ((EditText) view(R.id.emailText)).setText(email);
        ((EditText) view(R.id.passwordText)).setText(password);
        view(R.id.buttonLogin).performClick();
    }
}
