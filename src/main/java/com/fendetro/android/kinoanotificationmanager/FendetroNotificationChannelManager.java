/*
 * Resolves and manages the notification channels that notifications are posted to on Android O and
 * later; below O every method returns at once and getChannelId yields null. getChannelId tries the
 * caller's id, then the channel id named in the manifest meta-data, and finally creates a built-in
 * high-importance default channel. The public register methods create channels through an
 * Activity's application context. All creation funnels through
 * registerNotificationChannelInternal, which skips ids that already exist. Channel ids double as
 * keys for sound lookup, so the sound name sent with a message picks both the channel and its
 * sound.
 */
package com.fendetro.android.kinoanotificationmanager;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

import androidx.annotation.Nullable;

public class FendetroNotificationChannelManager {

    private static final String TAG = "FendetroNotificationChannelManager";
    /**
     * Id of the fallback channel; CHANNEL_ID_INFO is reused as that channel's name and
     * description.
     */
    private static final String CHANNEL_ID = "FendetroDefaultId";
    private static final String CHANNEL_ID_INFO = "Default";
    /**
     * Manifest meta-data key whose string value names the app's own default channel id.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.fendetro.android.kinoanotificationmanager.notification_channel_id";

    /**
     * Example: for id "chime" with no such channel and no meta-data entry, the first call creates
     * the fallback channel and returns "FendetroDefaultId"; later calls find that channel and
     * return at once.
     */
    @Nullable
    public static String getChannelId(Context context, String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return null; }

        if (isChannelExist(context, id)) {
            return id;
        }

        String defaultId = FendetroUtils.getMetaDataStringValue(context, NOTIFICATION_CHANNEL_ID);
        if (isChannelExist(context, defaultId)) {
            return defaultId;
        }

        registerDefaultNotificationChannel(context);
        return CHANNEL_ID;
    }

    /**
     * Null and empty ids count as absent, so the platform lookup is never given them.
     */
    private static boolean isChannelExist(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return false; }

        if(channelId != null && !channelId.isEmpty()) {
            NotificationChannel notificationChannel = FendetroUtils.getNotificationManager(context).getNotificationChannel(channelId);
            return notificationChannel != null;
        }

        return false;
    }

    public static void registerDefaultNotificationChannel(Activity activity, String channelName, int importance, String channelDescription) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return; }

        Context context = activity.getApplicationContext();
        int soundId = FendetroNotificationSoundManager.getDefaultSound(context);
        // Without the meta-data entry there is no id to register under, so nothing is created.
        String registeredChannelId = FendetroUtils.getMetaDataStringValue(context, NOTIFICATION_CHANNEL_ID);

        if(registeredChannelId != null) {
            registerNotificationChannelInternal(context, registeredChannelId, channelName, importance, channelDescription, soundId);
        }
    }

    public static void registerSoundNotificationChannel(Activity activity, String channelName, int importance, String channelDescription, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return; }

        Context context = activity.getApplicationContext();
        // The channel id is also the key passed to the sound lookup, which matches
        // createNotification passing the message's sound name as the channel id.
        int soundId = FendetroNotificationSoundManager.getSound(context, channelId);

        registerNotificationChannelInternal(context, channelId, channelName, importance, channelDescription, soundId);
    }

    public static void deleteNotificationChannel(Activity activity, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return; }

        if(channelId != null && !channelId.isEmpty()) {
            FendetroUtils.getNotificationManager(activity.getApplicationContext()).deleteNotificationChannel(channelId);
        }
    }

    public static void deleteDefaultNotificationChannel(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return; }

        String registeredChannelId = FendetroUtils.getMetaDataStringValue(activity.getApplicationContext(), NOTIFICATION_CHANNEL_ID);

        if(registeredChannelId != null) {
            FendetroUtils.getNotificationManager(activity.getApplicationContext()).deleteNotificationChannel(registeredChannelId);
        }
    }

    private static void registerDefaultNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return; }

        // Passing -1 as the sound leaves the channel with the platform's default notification
        // sound.
        registerNotificationChannelInternal(context, CHANNEL_ID, CHANNEL_ID_INFO, NotificationManager.IMPORTANCE_HIGH, CHANNEL_ID_INFO, -1);
    }

    private static void registerNotificationChannelInternal(Context context, String channelId,
                                                            String channelName, int importance, String channelDescription, int soundId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) { return; }

        // Because existing ids return here, a new name, importance or sound takes effect only
        // after the channel is deleted and registered again.
        if (isChannelExist(context, channelId)) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setDescription(channelDescription);

        // -1 marks no custom sound; any other value is turned into a URI by
        // FendetroNotificationSoundManager.
        if(soundId != -1) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
            channel.setSound(FendetroNotificationSoundManager.getSoundUri(context, soundId), audioAttributes);
        }

        FendetroUtils.getNotificationManager(context).createNotificationChannel(channel);
    }
}
