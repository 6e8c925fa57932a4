/*
 * Supplies the server base URL and the app and OS version strings that getParams sends. hostname
 * picks a local server when the build fingerprint starts with generic, as emulator builds do.
 */
package com.melnolix.hidnseek.data;

import android.content.pm.PackageInfo;
import android.os.Build;

public class Utility {
    /**
     * Must be assigned elsewhere before getVersionName returns a real version; until then it
     * reports NONE.
     */
    public static PackageInfo pinfo;

    static  boolean isSimulator()
    {
        return Build.FINGERPRINT.startsWith("generic");
    }

    public static String hostname(){
        if(isSimulator()) {
           return "http://localhost:3003";
        }else{
            return "https://api.tracker.example";
        }
    }

    public static String getVersionName(){
        if(pinfo!=null){
            return pinfo.versionName;
        }
        return "NONE";
    }

    public static String getOsVersion(){
        return Build.VERSION.RELEASE;
    }



}
