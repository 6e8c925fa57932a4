/*
 * Small replacements for support-library helpers. One checks a permission against the running
 * process's pid and uid. One picks the color lookup call by SDK level. The permission request
 * first hands the request code to the activity if it implements
 * RequestPermissionsRequestCodeValidator, then calls the platform request; ActivityCompat forwards
 * to ActivityCompatApi23 unconditionally.
 */
package com.lansavio.push;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * android-support-v4 API compat
 */
class AndroidSupportV4Compat {

    static class ContextCompat {
        static int checkSelfPermission(@NonNull Context context, @NonNull String permission) {
            try {
                return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
            } catch (Throwable ignore) {
                return PackageManager.PERMISSION_DENIED;
            }
        }
        static int getColor(Context context,int id){
            // SDK above 22 means API 23 and later, where Context.getColor exists; older levels use
            // Resources.getColor.
            if (Build.VERSION.SDK_INT > 22) {
                return context.getColor(id);
            }else{
                return context.getResources().getColor(id);
            }
        }
    }


    @TargetApi(Build.VERSION_CODES.M)
    static class ActivityCompatApi23 {

        static void requestPermissions(final Activity activity, final String[] permissions, final int requestCode) {
            // The validator sees the code before the request is sent.
            if (activity instanceof RequestPermissionsRequestCodeValidator) {
                ((RequestPermissionsRequestCodeValidator) activity).validateRequestPermissionsRequestCode(requestCode);
            }
            activity.requestPermissions(permissions, requestCode);
        }

    }

    static class ActivityCompat  {
        /**
         * Calls Activity.requestPermissions, which the platform provides from API 23.
         */
        static void requestPermissions(@NonNull final Activity activity, @NonNull final String[] permissions, final int requestCode) {
            ActivityCompatApi23.requestPermissions(activity, permissions, requestCode);
        }

    }

    interface RequestPermissionsRequestCodeValidator {
        void validateRequestPermissionsRequestCode(int requestCode);
    }
}
