/*
 * Shared lookups for the package's application info, its manifest meta-data and the system
 * notification manager, used by the channel and notification managers.
 */
package com.fendetro.android.kinoanotificationmanager;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.annotation.Nullable;

public class FendetroUtils {

    private static final String TAG = "FendetroUtils";

    public static ApplicationInfo getApplicationInfo(Context context) throws PackageManager.NameNotFoundException {
        // GET_META_DATA is needed for metaData to be filled in; without it the bundle is absent.
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
    }

    public static NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Nullable
    public static String getMetaDataStringValue(Context context, String key) {
        String value = null;
        try {
            ApplicationInfo appInfo = FendetroUtils.getApplicationInfo(context);
            if(appInfo.metaData.containsKey(key)) {
                value = appInfo.metaData.getString(key);
            }
        } catch (Throwable e) {
            Log.d(TAG, "Error getting meta data value for key: " + key, e);
        }

        return value;
    }
}
