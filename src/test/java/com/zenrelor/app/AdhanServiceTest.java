/*
 * Robolectric tests for the path from a fired prayer alarm to AdhanService, and for what the
 * service does once started. The first test saves a one-entry schedule through AlarmScheduler,
 * fires the armed PendingIntent and checks that the started service intent carries the entry's
 * name, sound and key. The second drives the service directly. It checks the foreground
 * notification, which asset is handed to MediaPlayer, that the stop action ends the service, and
 * that a silent start makes no player and still stops itself after ten minutes.
 */
package com.zenrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AdhanServiceTest {

    /**
     * Builds the same ACTION_START intent that PrayerReceiver sends. putExtra returns the intent,
     * so the chain yields it ready for buildService.
     */
    private static Intent start(String name, int sound, String key) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), AdhanService.class);
        i.setAction(AdhanService.ACTION_START);
        return i.putExtra("name", name).putExtra("sound", sound).putExtra("key", key);
    }

    @Test public void firedAlarmStartsAdhanWithEntry() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The entry time is one minute ahead so reschedule arms it, since past entries are
        // skipped. The keys t, n, s and k are the time, name, sound flag and prayer key.
        AlarmScheduler.save(app, "[{\"t\":" + (System.currentTimeMillis() + 60000)
                + ",\"n\":\"العصر\",\"s\":1,\"k\":\"asr\"}]");
        AlarmScheduler.reschedule(app);
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Sending the armed PendingIntent delivers the broadcast the way the alarm would. Idling
        // the main looper lets the receiver run before the started service is read.
        am.getScheduledAlarms().get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent s = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), s.getComponent().getClassName());
        assertEquals(AdhanService.ACTION_START, s.getAction());
        assertEquals("العصر", s.getStringExtra("name"));
        assertEquals(1, s.getIntExtra("sound", 0));
        assertEquals("asr", s.getStringExtra("key"));
    }

    @Test public void adhanNotificationPlaybackStopAndCap() throws Exception {
        // كل ملف يُعرَّف بموضعه داخل حزمة الموارد
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fajr = RuntimeEnvironment.getApplication().getAssets().openFd("adhan/fajr.mp3");
        DataSource expected = DataSource.toDataSource(fajr.getFileDescriptor(), fajr.getStartOffset(), fajr.getLength());
        List<DataSource> played = new ArrayList<>();
        // Every data source the service sets is recorded. Each is reported as 1500 ms long with no
        // preparation delay, so the player can reach STARTED at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(1500, 0); });
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, shadow) -> players.add(p));

        // Flags 0 and startId 1; the stop intent later uses startId 2 on the same controller.
        ServiceController<AdhanService> c = Robolectric.buildService(AdhanService.class, start("الفجر", 1, "fajr"))
                .create().startCommand(0, 1);
        Notification n = shadowOf(c.get()).getLastForegroundNotification();
        assertEquals("حان وقت الفجر", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("إيقاف الأذان", n.actions[0].title.toString());
        assertEquals(1, played.size());
        // The expected source was built with the same transform, so equality holds only if the
        // service opened adhan/fajr.mp3. That is the default for key fajr when no adhan setting is
        // saved.
        assertEquals(expected, played.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // زر الإيقاف يعود إلى الخدمة نفسها
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        c.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(c.get()).isStoppedBySelf());

        // بلا صوت: لا زر ولا مشغّل، والحد الأقصى يوقف الخدمة بعد عشر دقائق
        ServiceController<AdhanService> q = Robolectric.buildService(AdhanService.class, start("", 0, "dhuhr"))
                .create().startCommand(0, 1);
        n = shadowOf(q.get()).getLastForegroundNotification();
        assertEquals("حان وقت الصلاة", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.actions);
        // The count is still 1 from the first service, so this start created no MediaPlayer.
        assertEquals(1, players.size());
        // Nine minutes then one more brackets the ten-minute cap: the service is still running at
        // nine and has stopped itself by ten.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertFalse(shadowOf(q.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(q.get()).isStoppedBySelf());
    }
}
