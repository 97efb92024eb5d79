package com.fendetro.android.kinoanotificationmanager;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

/**
 * Finds the app's raw sound resources by name. -1 means no custom sound.
 */
public class FendetroNotificationSoundManager {

    private static final String NOTIFICATION_SOUND = "com.fendetro.android.kinoanotificationmanager.notification_sound";

    public static int getSound(Context context, String sound) {
        if(sound != null && !sound.isEmpty()) {
            // getIdentifier returns 0 for an unknown name.
            int id = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            if(id != 0) {
                return id;
            }
        }
        return -1;
    }

    /**
     * The sound of the default channel, named by the manifest meta-data.
     */
    public static int getDefaultSound(Context context) {
        return getSound(context, FendetroUtils.getMetaDataStringValue(context, NOTIFICATION_SOUND));
    }

    public static Uri getSoundUri(Context context, int soundId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundId);
    }
}
