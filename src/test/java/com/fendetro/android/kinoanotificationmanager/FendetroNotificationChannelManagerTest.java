/*
 * Checks, under Robolectric, how the channel manager picks, registers and deletes notification
 * channels using call arguments and manifest meta-data. Each test starts with a fresh activity
 * whose package info holds an empty meta-data Bundle. Keys put into that Bundle during a test
 * change what the manager reads on its next call. Channels are read back from the platform
 * NotificationManager. The expected sound URI is built from the app's raw chime resource.
 */
package com.fendetro.android.kinoanotificationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FendetroNotificationChannelManagerTest {

    /**
     * Prefix of every meta-data key the manager reads; each test adds the key's own suffix, such
     * as notification_channel_id.
     */
    private static final String KEY = "com.fendetro.android.kinoanotificationmanager.";
    private static final int HIGH = NotificationManager.IMPORTANCE_HIGH;

    private Activity activity;
    private NotificationManager notificationManager;
    private Bundle metaData;
    private Uri chime;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notificationManager = FendetroUtils.getNotificationManager(activity);
        metaData = new Bundle();
        // The test keeps a reference to this Bundle and puts into it the meta-data that the
        // manager reads as the app's manifest values.
        shadowOf(activity.getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = metaData;
        // Built in the same android.resource form as FendetroNotificationSoundManager.getSoundUri,
        // so it equals the URI stored for a channel whose sound is chime.
        chime = Uri.parse("android.resource://" + activity.getPackageName() + "/" + R.raw.chime);
    }

    private NotificationChannel channel(String id) {
        return notificationManager.getNotificationChannel(id);
    }

    @Test
    public void getChannelId_prefersRequestedThenMetaDataThenBuiltInChannel() {
        // There is no meta-data and no channel with the id chime, so the built-in
        // FendetroDefaultId is returned, and the next assertion shows the call also creates that
        // channel.
        assertEquals("FendetroDefaultId", FendetroNotificationChannelManager.getChannelId(activity, "chime"));
        assertNotNull(channel("FendetroDefaultId"));

        metaData.putString(KEY + "notification_channel_id", "news");
        // The meta-data id alone does not decide it: until a channel with the id news exists, the
        // built-in id still comes back.
        assertEquals("FendetroDefaultId", FendetroNotificationChannelManager.getChannelId(activity, null));
        FendetroNotificationChannelManager.registerDefaultNotificationChannel(activity, "News", HIGH, "News");
        // Now that news is registered, it wins over the requested chime, which has no channel yet.
        assertEquals("news", FendetroNotificationChannelManager.getChannelId(activity, "chime"));

        FendetroNotificationChannelManager.registerSoundNotificationChannel(activity, "Chime", HIGH, "Chime", "chime");
        // A registered channel whose id matches the requested name comes first of all.
        assertEquals("chime", FendetroNotificationChannelManager.getChannelId(activity, "chime"));
    }

    @Test
    public void registerDefaultNotificationChannel_needsMetaDataAndKeepsAnExistingChannel() {
        FendetroNotificationChannelManager.registerDefaultNotificationChannel(activity, "News", HIGH, "News");
        // Without notification_channel_id meta-data, no channel is registered.
        assertTrue(notificationManager.getNotificationChannels().isEmpty());

        metaData.putString(KEY + "notification_channel_id", "news");
        metaData.putString(KEY + "notification_sound", "chime");
        FendetroNotificationChannelManager.registerDefaultNotificationChannel(activity, "News", HIGH, "Film news");
        assertEquals("Film news", channel("news").getDescription());
        // The sound is named by notification_sound meta-data and stored as the raw resource URI.
        assertEquals(chime, channel("news").getSound());

        FendetroNotificationChannelManager.registerDefaultNotificationChannel(activity, "Renamed", NotificationManager.IMPORTANCE_LOW, "Other");
        // The second call gave another name, importance and description, but the existing channel
        // keeps its first name and importance.
        assertEquals("News", channel("news").getName().toString());
        assertEquals(HIGH, channel("news").getImportance());
    }

    @Test
    public void registerSoundNotificationChannel_givesTheNamedSoundOnlyWhenItExists() {
        FendetroNotificationChannelManager.registerSoundNotificationChannel(activity, "Chime", HIGH, "Chime", "chime");
        assertEquals(chime, channel("chime").getSound());

        FendetroNotificationChannelManager.registerSoundNotificationChannel(activity, "Bell", HIGH, "Bell", "bell");
        // No raw resource is named bell, so the channel keeps the system default notification
        // sound.
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, channel("bell").getSound());
    }

    @Test
    public void deleteChannels_removesNamedAndMetaDataChannelButKeepsBuiltIn() {
        // Creates the built-in channel first, so the last assertion can check that it survives the
        // deletions.
        FendetroNotificationChannelManager.getChannelId(activity, null);
        metaData.putString(KEY + "notification_channel_id", "news");
        FendetroNotificationChannelManager.registerDefaultNotificationChannel(activity, "News", HIGH, "News");
        FendetroNotificationChannelManager.registerSoundNotificationChannel(activity, "Chime", HIGH, "Chime", "chime");

        FendetroNotificationChannelManager.deleteNotificationChannel(activity, "chime");
        assertNull(channel("chime"));
        // Deletes the channel whose id comes from meta-data, here news.
        FendetroNotificationChannelManager.deleteDefaultNotificationChannel(activity);
        assertNull(channel("news"));
        assertNotNull(channel("FendetroDefaultId"));
    }
}
