package com.melnolix.hidnseek;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.melnolix.hidnseek.data.Device;
import com.melnolix.hidnseek.data.User;
import com.melnolix.hidnseek.data.Utility;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: holds the signed-in user and its devices, and keeps them in the preferences so
 * that they come back when the app starts again.
 */
public class GlobalContext extends Application {
    private static final String TAG = "GLOBAL";
    private static final String PREFS = "hidnseek";
    private static final String PREF_USER = "user";

    public boolean isBluetooth = false;
    private User user;
    private User blankUser;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Utility.pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.toString());
        }
        String saved = getSharedPreferences(PREFS, MODE_PRIVATE).getString(PREF_USER, null);
        if (saved != null) {
            try {
                user = new User(new JSONObject(saved));
            } catch (JSONException e) {
                Log.e(TAG, "Saved user unreadable: " + e);
            }
        }
    }

    /**
     * The signed-in user, or null.
     */
    public User getUser() {
        return user;
    }

    /**
     * Never null: the signed-in user, else one blank user that holds no account.
     */
    public User getUserOrBlank() {
        if (user != null) {
            return user;
        }
        if (blankUser == null) {
            blankUser = new User("");
        }
        return blankUser;
    }

    public void setUser(User u) {
        user = u;
    }

    public ArrayList<Device> devices() {
        return getUserOrBlank().getDevices();
    }

    public Device getDeviceById(String id) {
        return getUserOrBlank().getDeviceById(id);
    }

    /**
     * Keeps the signed-in user, with its token and devices; with no user, forgets the saved one.
     */
    public void savePref() {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        if (user == null) {
            editor.remove(PREF_USER);
        } else {
            try {
                editor.putString(PREF_USER, user.toJson().toString());
            } catch (JSONException e) {
                Log.e(TAG, "User not saved: " + e);
            }
        }
        editor.apply();
    }
}
