/*
 * Drives the notification manager under Robolectric with Firebase RemoteMessages built in the
 * test, then inspects what the shadow NotificationManager received. Each push carries a JSON
 * richPush payload plus plain data pairs. The push helper posts it with MainActivity as the tap
 * target, and posted() asserts that exactly one notification arrived, then clears it so the next
 * push is checked alone. Images are real PNG files written to temp storage and passed as file
 * URIs, so image loading needs no network. Setup gives the app an empty meta-data Bundle and the
 * platform's default icon, and the icon fallback tests depend on both.
 */
package com.fendetro.android.kinoanotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FendetroNotificationManagerTest {

    /**
     * Prefix of every meta-data key the manager reads.
     */
    private static final String KEY = "com.fendetro.android.kinoanotificationmanager.";

    private Application context;
    private NotificationManager notificationManager;
    private Bundle metaData;

    /** The tap target that the app's service hands in. */
    public static class MainActivity extends Activity { }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notificationManager = FendetroUtils.getNotificationManager(context);
        metaData = new Bundle();
        // Both values go on the package's mutable info, so the manager reads them as the app's own
        // manifest values; sym_def_app_icon is the last icon fallback.
        ApplicationInfo appInfo = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
        appInfo.metaData = metaData;
        appInfo.icon = android.R.drawable.sym_def_app_icon;
    }

    /**
     * The varargs hold key and value in turn, so an odd count throws
     * ArrayIndexOutOfBoundsException at data[i + 1]. A null richPush leaves that key out, and
     * createNotification then returns false.
     */
    private boolean push(String richPush, String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("app@fcm.googleapis.com");
        if (richPush != null) {
            builder.addData("richPush", richPush);
        }
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        return FendetroNotificationManager.createNotification(context, builder.build(), MainActivity.class);
    }

    /** The one notification posted since the last call. */
    private Notification posted() {
        // After the size check, cancelAll empties the list, so each later call sees only the
        // newest push.
        List<Notification> all = shadowOf(notificationManager).getAllNotifications();
        assertEquals(1, all.size());
        notificationManager.cancelAll();
        return all.get(0);
    }

    /**
     * Writes a PNG of width by 2 RGB pixels to a temp file and returns its file: URI; tests tell
     * two images apart by width, for example 4 and 8.
     */
    private static String imageUrl(int width) throws Exception {
        File file = File.createTempFile("push", ".png");
        file.deleteOnExit();
        ImageIO.write(new BufferedImage(width, 2, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.toURI().toString();
    }

    @Test
    public void askNotificationPermission_requestsOnlyWhileNotGranted() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FendetroNotificationManager.askNotificationPermission(activity);
        // The manager uses request code 1 when it asks for the permission.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted on the application, a newly built activity sees
        // POST_NOTIFICATIONS as granted, so no request is made.
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        FendetroNotificationManager.askNotificationPermission(granted);
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void areNotificationsEnabled_givesTheManagersAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(notificationManager).setNotificationsEnabled(false);
        assertFalse(FendetroNotificationManager.areNotificationsEnabled(activity));
        shadowOf(notificationManager).setNotificationsEnabled(true);
        assertTrue(FendetroNotificationManager.areNotificationsEnabled(activity));
    }

    @Test
    public void createNotification_postsRegularNotificationWithDataAndTapIntent() throws Exception {
        assertTrue(push("{\"title\":\"Sale\",\"text\":\"Tickets half price\",\"icon\":\"push_icon\",\"image\":\"" + imageUrl(4) + "\"}",
                "movieId", "42"));

        Notification notification = posted();
        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Tickets half price", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Plain data such as movieId is copied into the extras, but the richPush payload itself is
        // not.
        assertEquals("42", notification.extras.getString("movieId"));
        assertFalse(notification.extras.containsKey("richPush"));
        assertEquals(R.drawable.push_icon, notification.getSmallIcon().getResId());
        assertEquals("FendetroDefaultId", notification.getChannelId());
        // With no expandableImage, the image field fills both the large icon and the big picture.
        assertNotNull(notification.getLargeIcon());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("movieId"));
        // The tap intent and the extras carry the same notification id, so the opened activity can
        // tell which notification was tapped.
        assertEquals(notification.extras.getInt(FendetroNotificationManager.KEY_NOTIFICATION_ID),
                tap.getIntExtra(FendetroNotificationManager.KEY_NOTIFICATION_ID, -1));

        // Posting a second push must not change the intent saved in the first PendingIntent; its
        // movieId stays 42.
        assertTrue(push("{\"title\":\"Newer\"}", "movieId", "43"));
        posted();
        tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("42", tap.getStringExtra("movieId"));
    }

    @Test
    public void createNotification_fallsBackToMetaDataThenAppIconAndPrefersMetaDataActivity() {
        // No drawable is named no_such_icon and there is no notification_icon meta-data, so the
        // app icon from setup is used.
        assertTrue(push("{\"title\":\"A\",\"icon\":\"no_such_icon\"}"));
        assertEquals(android.R.drawable.sym_def_app_icon, posted().getSmallIcon().getResId());

        // The meta-data icon now wins over the app icon, and the meta-data activity class name
        // wins over the MainActivity passed in.
        metaData.putInt(KEY + "notification_icon", android.R.drawable.star_on);
        metaData.putString(KEY + "main_activity_class_name", "com.example.app.HomeActivity");
        assertTrue(push("{\"title\":\"B\"}"));
        Notification notification = posted();
        assertEquals(android.R.drawable.star_on, notification.getSmallIcon().getResId());
        assertEquals("com.example.app.HomeActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void createNotification_showsBannerInOneImageLayoutOrFallsBackToRegularStyle() throws Exception {
        // A bannerImage that loads puts one_image_layout in place as the custom content view, with
        // the bitmap set on its image view.
        assertTrue(push("{\"title\":\"Banner\",\"bannerImage\":\"" + imageUrl(4) + "\"}"));
        Notification banner = posted();
        assertEquals(R.layout.one_image_layout, banner.contentView.getLayoutId());
        // The test inflates the RemoteViews into a throwaway parent to reach the ImageView.
        ImageView image = banner.contentView.apply(context, new FrameLayout(context)).findViewById(R.id.image);
        assertNotNull(image.getDrawable());

        // This file URI points to no file, so the banner load fails, yet the push still posts:
        // there is no custom view and the style is BigPictureStyle.
        String missing = new File(System.getProperty("java.io.tmpdir"), "no-such-banner.png").toURI().toString();
        assertTrue(push("{\"title\":\"Fallback\",\"bannerImage\":\"" + missing + "\"}"));
        Notification fallback = posted();
        assertNull(fallback.contentView);
        assertEquals(Notification.BigPictureStyle.class.getName(), fallback.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void createNotification_showsExpandableImageAsBigPicture() throws Exception {
        // The widths 4 and 8 tell the two images apart: the big picture must come from
        // expandableImage, while image still fills the large icon.
        assertTrue(push("{\"title\":\"More\",\"image\":\"" + imageUrl(4) + "\",\"expandableImage\":\"" + imageUrl(8) + "\"}"));
        Notification notification = posted();
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(8, notification.extras.getParcelable(Notification.EXTRA_PICTURE, Bitmap.class).getWidth());
        assertNotNull(notification.getLargeIcon());
    }

    @Test
    public void createNotification_rejectsPushWithoutDataOrRichPushOrWithBadJson() {
        // Each of three pushes returns false and posts nothing: one has no data at all, one has
        // data without richPush, and one has a richPush that is not valid JSON.
        assertFalse(push(null));
        assertFalse(push(null, "movieId", "42"));
        assertFalse(push("{\"title\":", "movieId", "42"));
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }

    @Test
    public void createNotification_playsNamedSoundOnItsChannel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The chime channel is registered first, and only because of that does a push naming chime
        // go to it.
        FendetroNotificationChannelManager.registerSoundNotificationChannel(activity, "Chime", NotificationManager.IMPORTANCE_HIGH, "Chime", "chime");

        assertTrue(push("{\"title\":\"Ding\",\"sound\":\"chime\"}"));
        Notification notification = posted();
        assertEquals("chime", notification.getChannelId());

        // No channel matches this sound name, so the notification goes to the built-in channel id.
        assertTrue(push("{\"title\":\"Quiet\",\"sound\":\"no_such_sound\"}"));
        assertEquals("FendetroDefaultId", posted().getChannelId());
    }
}
