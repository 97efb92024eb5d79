/*
 * Builds and posts a notification from a push message whose data map carries a JSON payload under
 * "richPush". createNotification parses that payload into FendetroNotificationModel and picks a
 * channel through FendetroNotificationChannelManager. It then chooses a banner, expandable or
 * plain image style, downloading images along the way, and attaches a launch intent that carries
 * the message's other data. The style helpers report failure so that createNotification can fall
 * back to the plain image style. Small public helpers ask for the notification permission and
 * report whether notifications are enabled.
 */
package com.fendetro.android.kinoanotificationmanager;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class FendetroNotificationManager {

    private static final int REQUEST_PERMISSION_POST_NOTIFICATIONS = 1;
    private static final String TAG = "FendetroNotificationManager";
    private static final Gson gson = new Gson();
    private static final String RICH_PUSH = "richPush";
    private static final String NOTIFICATION_ICON = "com.fendetro.android.kinoanotificationmanager.notification_icon";
    private static final String MAIN_ACTIVITY_CLASS_NAME = "com.fendetro.android.kinoanotificationmanager.main_activity_class_name";

    /**
     * Extras key under which the generated id is put on both the notification and the launch
     * intent, so the opened activity can tell which notification was tapped.
     */
    public static String KEY_NOTIFICATION_ID = "notificationId";

    /**
     * The user's answer arrives in the activity's onRequestPermissionsResult under request code
     * REQUEST_PERMISSION_POST_NOTIFICATIONS.
     */
    public static void askNotificationPermission(Activity activity) {
        // This is only necessary for API level >= 33 (TIRAMISU)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { return; }

        // Check if the app already has the POST_NOTIFICATIONS permission granted
        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), android.Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED) {
            // Request the permission with the dedicated request code.
            activity.requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSION_POST_NOTIFICATIONS);
        }
    }

    public static boolean areNotificationsEnabled(Activity activity) {
        NotificationManager notificationManager = FendetroUtils.getNotificationManager(activity.getApplicationContext());
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * Returns true only when a notification was posted; an empty data map, a missing richPush
     * entry or any error thrown while building returns false. Image downloads happen inline and
     * block on the network, so callers should run this off the main thread, as the WorkerThread
     * annotation on getImage requires.
     */
    public static boolean createNotification(Context context, RemoteMessage message, Class<?> activityClass) {
        try {
            if (message.getData().size() > 0) {
                Bundle notificationData = new Bundle();
                Map<String, String> data = message.getData();
                // Every data entry except the JSON payload becomes a string extra, so the activity
                // receives the message's plain key-value pairs.
                data.entrySet().stream().filter(entry -> !RICH_PUSH.equals(entry.getKey())).forEach(e -> notificationData.putString(e.getKey(), e.getValue()));

                // Checked after the copy; a message without a payload is left for the caller to
                // handle and no notification is posted.
                if(data.get(RICH_PUSH) == null) {
                    return false;
                }

                Log.d(TAG, "Raw rich push: " + data.get(RICH_PUSH));
                FendetroNotificationModel richPush = gson.fromJson(data.get(RICH_PUSH), FendetroNotificationModel.class);

                int notificationId = getNotificationId();
                notificationData.putInt(KEY_NOTIFICATION_ID, notificationId);

                ApplicationInfo appInfo = FendetroUtils.getApplicationInfo(context);
                NotificationManager notificationManager = FendetroUtils.getNotificationManager(context);
                // The payload's sound name is tried as a channel id; below Android O this is null,
                // and the builder ignores channels there.
                String channelId = FendetroNotificationChannelManager.getChannelId(context, richPush.getSound());
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
                builder.setSmallIcon(getIcon(context, appInfo, richPush.getIcon()))
                        .setContentTitle(richPush.getTitle())
                        .setContentText(richPush.getText());

                boolean notificationCreated = false;
                boolean useRegularImage = false;

                // A banner takes precedence over an expandable image when both are set. Example: a
                // banner image that decodes to null makes createBannerNotification return false,
                // so useRegularImage becomes true and the plain style is applied below using the
                // image field.
                if(richPush.IsBannerNotification()) {
                    notificationCreated = createBannerNotification(context, builder, richPush);
                    useRegularImage = !notificationCreated;
                } else if(richPush.IsExpandableNotification()) {
                    notificationCreated = createExpandableNotification(builder, richPush);
                    useRegularImage = !notificationCreated;
                }

                // The plain style runs when neither a banner nor an expandable image was given, or
                // as the fallback after a failed rich style.
                if(richPush.IsRegularNotification() || useRegularImage) {
                    createRegularNotification(builder, richPush);
                }

                // The platform honours a per-notification sound only below Android O; from O
                // onward the channel's sound applies.
                int soundId = FendetroNotificationSoundManager.getSound(context, richPush.getSound());
                if(soundId != -1) {
                    builder.setSound(FendetroNotificationSoundManager.getSoundUri(context, soundId));
                }

                // A class name in the meta-data, when present, overrides the activityClass
                // argument.
                String mainActivityClassName = getActivityClassName(appInfo, activityClass);
                ComponentName cn = new ComponentName(context, mainActivityClassName);
                Intent intent = Intent.makeMainActivity(cn).putExtras(notificationData);
                // Using the notification id as request code keeps each PendingIntent distinct;
                // intents that differ only in extras would otherwise match, and
                // FLAG_UPDATE_CURRENT would overwrite the extras of an earlier notification.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                builder.setExtras(notificationData)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setWhen(message.getSentTime());

                Log.d(TAG, "createNotification: success");
                notificationManager.notify(notificationId, builder.build());
                return true;
            }
        } catch (Throwable e) {
            Log.d(TAG, "Error parsing FCM message", e);
        }

        return false;
    }

    @Nullable
    @WorkerThread
    private static Bitmap getImage(String src) throws IOException {
        if(src != null && !src.isEmpty()) {
            try (InputStream input = new URL(src).openConnection().getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        }
        return null;
    }

    /**
     * Resolution order: a drawable named in the payload, then the icon resource from the
     * meta-data, then the app's launcher icon. getIdentifier returns 0 for an unknown name, which
     * falls through to the next step.
     */
    private static int getIcon(Context context, ApplicationInfo appInfo, String icon) {
        if(icon != null && !icon.isEmpty()) {
            int id = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
            if(id != 0) {
                return id;
            }
        }
        if(appInfo.metaData.containsKey(NOTIFICATION_ICON)) {
            return appInfo.metaData.getInt(NOTIFICATION_ICON);
        }
        return appInfo.icon;
    }

    /**
     * Replaces the collapsed content with a layout that holds a single image view filled with the
     * downloaded banner. Returns false when the image is missing or any step throws.
     */
    private static boolean createBannerNotification(Context context, NotificationCompat.Builder builder, FendetroNotificationModel richPush) {
        try {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.one_image_layout);
            Bitmap bannerImage = getImage(richPush.getBannerImage());
            if(bannerImage == null) {
                Log.d(TAG, "Error creating banner notification. bannerImage is null.");
                return false;
            }
            remoteViews.setImageViewBitmap(R.id.image, bannerImage);
            builder.setCustomContentView(remoteViews);
            Log.d(TAG, "Banner notification is created.");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating banner notification.", e);
        }
        return false;
    }

    /**
     * The collapsed view shows the regular image as the large icon, and the expanded view shows
     * the expandable image. Either download may be null, and the method still returns true unless
     * an exception is thrown.
     */
    private static boolean createExpandableNotification(NotificationCompat.Builder builder, FendetroNotificationModel richPush) {
        try {
            Bitmap regularImage = getImage(richPush.getImage());
            Bitmap expandableImage = getImage(richPush.getExpandableImage());
            builder.setLargeIcon(regularImage)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(expandableImage)
                            .bigLargeIcon(regularImage));
            Log.d(TAG, "Expandable notification is created.");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Error creating expandable notification.", e);
        }
        return false;
    }

    /**
     * Uses the same picture for the large icon and the big picture; clearing the big large icon
     * keeps it from appearing twice when expanded. Failures are only logged, so the notification
     * is still posted with its title and text.
     */
    private static void createRegularNotification(NotificationCompat.Builder builder, FendetroNotificationModel richPush) {
        try {
            Bitmap regularImage = getImage(richPush.getImage());
            builder.setLargeIcon(regularImage)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(regularImage)
                            .bigLargeIcon((Bitmap) null));
            Log.d(TAG, "Image notification is created.");
        } catch (Exception e) {
            Log.e(TAG, "Error creating notification with image.", e);
        }
    }

    private static String getActivityClassName(ApplicationInfo appInfo, Class<?> activityClass) {
        if(appInfo.metaData.containsKey(MAIN_ACTIVITY_CLASS_NAME)) {
            return appInfo.metaData.getString(MAIN_ACTIVITY_CLASS_NAME);
        }
        return activityClass.getName();
    }

    /**
     * <h1>getNotificationId</h1>
     * The getNotificationId method generates unique id for notification based on time
     * and random number
     *
     * @return int
     */
    private static int getNotificationId() {
        // On O and later, the 18-digit timestamp down to microseconds is hashed and a random
        // offset of 0 to 10000 is added; older versions use a random nine-digit number. Ids are
        // not checked against notifications already showing, and notify with an id that is already
        // on screen replaces that notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMddHHmmssSSSSSS");
            String time = LocalDateTime.now().format(formatter);
            return Math.abs(time.hashCode()) + getRandomInt(0, 10000);
        }

        return getRandomInt(100000000, 999999999);
    }

    /**
     * Both bounds are inclusive: Math.random() stays below 1, so for (0, 10000) the product lies
     * in [0, 10001) and truncation yields 0 through 10000.
     */
    private static int getRandomInt(int min, int max) {
        return (int) ((Math.random() * ((max - min) + 1)) + min);
    }
}
