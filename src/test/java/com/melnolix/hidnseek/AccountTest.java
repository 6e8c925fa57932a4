/*
 * Robolectric tests of the account flow against the base class's stub tracker server. They cover
 * signing in, a refused password, creating an account, leaving before creation answers, a taken
 * email, the profile screen with its picture and sign-out, a restart from saved preferences,
 * refreshing with no user, and registering a mobile. Each test calls start() first, then uses
 * waitFor for results that arrive after the click that asked for them.
 */
package com.melnolix.hidnseek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melnolix.hidnseek.data.Mobile;
import com.melnolix.hidnseek.data.RestRessource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

    /**
     * Waits until the device list is the current screen and its adapter holds exactly count
     * entries.
     */
    private void waitForList(int count) throws Exception {
        waitFor(() -> screen() instanceof DeviceListFragment && list() != null && list().getCount() == count);
    }

    @Test
    public void signInShowsTheUserAndItsTrackers() throws Exception {
        start();
        signIn("alice@example.com", "secret");
        waitForList(2);
        // Positions load after the list itself, so they are waited for separately; the stub gives
        // tracker A1B2C3 three of them.
        waitFor(() -> global().getDeviceById("A1B2C3").getPositions().size() == 3);
        assertEquals("Alice", ((TextView) view(R.id.textName)).getText().toString());
        assertEquals("Rex", ((com.melnolix.hidnseek.data.Device) list().getAdapter().getItem(0)).name);
        // Two pins mean both trackers came with a position, since MainActivity skips devices that
        // have no latitude.
        assertEquals(2, controller.get().markers.size());
    }

    @Test
    public void aWrongPasswordShowsTheServersErrors() throws Exception {
        start();
        signIn("alice@example.com", "wrong");
        assertTrue(dialogMessage().contains("Invalid email or password."));
        assertTrue(screen() instanceof ProfileLogin);
        // A failed sign-in leaves GlobalContext with no user.
        assertNull(global().getUser());
    }

    private void createAccount(String email, String password, String name) {
        view(R.id.buttonSettings).performClick();
        idle();
        view(R.id.buttonCreate).performClick();
        idle();
        assertTrue(screen() instanceof ProfileCreation);
        ((EditText) view(R.id.editTextEmail)).setText(email);
        ((EditText) view(R.id.editTextPassword)).setText(password);
        ((EditText) view(R.id.editTextName)).setText(name);
        view(R.id.buttonCreateOk).performClick();
    }

    @Test
    public void createAnAccountSignsTheUserIn() throws Exception {
        start();
        createAccount("carol@example.com", "pw", "Carol");
        assertEquals("Your account is created.", dialogMessage());
        waitForList(0);
        assertEquals("Carol", ((TextView) view(R.id.textName)).getText().toString());
        assertNotNull(server.user("carol@example.com"));
        // its requests are signed, and the list shows the tracker it adds
        addTracker("0123ab", "key4");
        waitForList(1);
        // The id was typed in lower case and the server stores it in upper case.
        assertEquals("0123AB", server.user("carol@example.com").getJSONArray("devices").getString(0));
    }

    @Test
    public void leavingBeforeTheAccountIsCreatedLeavesTheAppAsItWas() throws Exception {
        start();
        createAccount("carol@example.com", "pw", "Carol");
        // Leaves the creation screen before the server's answer arrives.
        controller.get().getFragmentManager().popBackStackImmediate();
        // the answer has come once it has set the new account's credentials
        Field email = RestRessource.class.getDeclaredField("user_email");
        email.setAccessible(true);
        waitFor(() -> "carol@example.com".equals(email.get(null)));
        assertTrue(screen() instanceof ProfileLogin);
        assertNull(global().getUser());
    }

    @Test
    public void aTakenEmailShowsPasswordProblemWithTheErrors() throws Exception {
        start();
        createAccount("alice@example.com", "pw", "Again");
        String message = dialogMessage();
        // The server's reason is appended after a fixed prefix.
        assertTrue(message, message.startsWith("The account could not be created: "));
        assertTrue(message, message.contains("has already been taken"));
        assertNull(global().getUser());
    }

    @Test
    public void profileShowsTheUserTakesAPictureAndSignsOut() throws Exception {
        start();
        signIn("alice@example.com", "secret");
        waitForList(2);
        view(R.id.buttonSettings).performClick();
        idle();
        assertEquals("alice@example.com", ((TextView) view(R.id.detailProfileEmail)).getText().toString());
        assertEquals("Alice", ((TextView) view(R.id.detailProfileName)).getText().toString());

        Uri picture = Uri.parse("content://media/picture/1");
        // The picture reports 1200 by 900 px; the profile button shows it at 600 by 450, half on
        // each side with the ratio kept.
        ShadowBitmapFactory.provideWidthAndHeightHints(picture, 1200, 900);
        screen().onActivityResult(1, Activity.RESULT_OK, new Intent().setData(picture));
        Bitmap shown = ((BitmapDrawable) ((ImageView) view(R.id.detailProfileButton)).getDrawable()).getBitmap();
        assertEquals(600, shown.getWidth());
        assertEquals(450, shown.getHeight());
        // The upload is complete once the server records picture version 1.
        waitFor(() -> server.user("alice@example.com").getInt("pic_ver") == 1);
        // The stored image can then be fetched from the stub server on port 3003.
        try (InputStream in = new URL("http://localhost:3003/data/users/u1/full.jpg").openStream()) {
            assertTrue(in.read() >= 0);
        }

        // Signing out empties the list, and the header shows the signed-out text.
        view(R.id.buttonDeconnection).performClick();
        waitForList(0);
        assertEquals("Not logged in", ((TextView) view(R.id.textName)).getText().toString());
        assertNull(global().getUser());
    }

    @Test
    public void aRestartBringsBackTheSignedInUserWithSignedRequests() throws Exception {
        start();
        signIn("alice@example.com", "secret");
        waitForList(2);
        // Runs the activity through to its end, so onStop saves the user to the preferences.
        controller.pause().stop().destroy();
        // a new process: no credentials in memory, the application starts anew from its preferences
        newProcess();
        // Clearing the user and rerunning onCreate makes GlobalContext read the user back from the
        // saved JSON, as a new process would.
        global().setUser(null);
        global().onCreate();
        start();
        assertEquals("Alice", ((TextView) view(R.id.textName)).getText().toString());
        assertEquals(2, list().getCount());
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipeContainer);
        swipe.setRefreshing(true);
        ((DeviceListFragment) screen()).reload_all();
        waitFor(() -> !swipe.isRefreshing());
        assertFalse(ShadowToast.showedToast("Error while refreshing"));
        assertEquals(2, list().getCount());
    }

    @Test
    public void aPullWithNoOneSignedInDoesNotCrash() throws Exception {
        start();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(R.id.swipeContainer);
        swipe.setRefreshing(true);
        ((DeviceListFragment) screen()).reload_all();
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("Error while refreshing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void registeringAMobileRecordsItsPushIdForTheUser() throws Exception {
        start();
        signIn("alice@example.com", "secret");
        waitForList(2);
        AtomicReference<Boolean> done = new AtomicReference<>();
        // handler(done) receives the registration's result; the test waits until it has one.
        new Mobile("push-42").register(global().getUser(), handler(done));
        waitFor(() -> done.get() != null);
        assertTrue(done.get());
        JSONObject mobile = server.mobiles().getJSONObject(0);
        assertEquals("push-42", mobile.getString("push_id"));
        assertEquals("u1", mobile.getString("user_id"));
        // The server records the push id, the user's id, the app version and a platform.
        assertEquals("1.4.0", mobile.getString("version"));
        assertFalse(mobile.isNull("platform"));
    }
}
