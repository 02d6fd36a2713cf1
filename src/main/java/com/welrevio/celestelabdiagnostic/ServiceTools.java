/*
 * Looks for a service among those ActivityManager reports as running, matching by fully qualified
 * class name, and either reports whether it runs or stops it.
 */
package com.welrevio.celestelabdiagnostic;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Objects;

public class ServiceTools {

    private static String LOG_TAG = ServiceTools.class.getName();

    public static boolean isServiceRunning(Context mContext, Class<?> cls){

        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running entry. requireNonNull throws
        // NullPointerException if no ActivityManager is available.
        for (ActivityManager.RunningServiceInfo service : Objects.requireNonNull(activityManager).getRunningServices(Integer.MAX_VALUE)) {
            Log.d(LOG_TAG, String.format("ServiceRunning:%s",service.service.getClassName()));
            if (service.service.getClassName().equals(cls.getName())) {
                return true;
            }
        }
        return false;
    }

    public static void stopRunning(Context mContext, Class<?> cls){

        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : Objects.requireNonNull(activityManager).getRunningServices(Integer.MAX_VALUE)) {
            Log.d(LOG_TAG, String.format("ServiceStop:%s",service.service.getClassName()));
            if (service.service.getClassName().equals(cls.getName())) {

                Intent intent = new Intent(mContext, cls);
                mContext.stopService(intent);
                // Stops at the first matching entry, so at most one stopService call is made.
                break; // stop process forEach
            }
        }
    }

}
