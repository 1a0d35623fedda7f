/*
 * Robolectric tests that launch MainActivity and reach its WebView and Noor bridge through the
 * content view. They check the loaded page, compass headings arriving as onCompass calls, and
 * saved schedules armed as exact or windowed alarms. They also check the adhan file chosen from
 * settings. DlTest reuses bridgeOf to call the download methods through the bridge.
 */
package com.zenrelor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static WebView webOf(MainActivity a) {
        // MainActivity passes the WebView to setContentView, so it is child 0 of
        // android.R.id.content.
        return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    static MainActivity.Bridge bridgeOf(MainActivity a) {
        // Returns the object registered under "Noor", cast to the inner Bridge class.
        return (MainActivity.Bridge) shadowOf(webOf(a)).getJavascriptInterface("Noor");
    }

    @Test public void launchOpensPageWithBridge() throws Exception {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        ShadowWebView web = shadowOf(webOf(a));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
        assertNotNull(web.getJavascriptInterface("Noor"));
        // The asset must really exist in the test build, not just be requested by URL.
        assertNotNull(a.getAssets().open("index.html"));
    }

    @Test public void compassHeadingReachesPage() {
        // بلا مستشعر: -1/-1
        MainActivity none = Robolectric.setupActivity(MainActivity.class);
        bridgeOf(none).compassStart();
        // Idling runs the callback that compassStart posts to the main looper, which produces the
        // -1/-1 call.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onCompass(-1.0,-1)", shadowOf(webOf(none)).getLastEvaluatedJavascript());

        SensorManager sm = (SensorManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Registered before the second activity is set up, so its Compass is created with the
        // sensor present.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sm).addSensor(orientation);
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        bridgeOf(a).compassStart();
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{-30f, 0f, 0f}).build());
        shadowOf(Looper.getMainLooper()).idle();
        // An azimuth of -30 reaches the page as 330, that is -30 + 360, kept inside 0 to 360.
        // Accuracy stays -1.
        assertEquals("onCompass(330.0,-1)", shadowOf(webOf(a)).getLastEvaluatedJavascript());
    }

    @Test public void savedScheduleArmsFutureAlarms() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        long now = System.currentTimeMillis();
        // One entry a minute in the past and two in the future; only the two future ones become
        // alarms.
        String json = "[{\"t\":" + (now - 60000) + ",\"n\":\"الفجر\",\"s\":1,\"k\":\"fajr\"},"
                + "{\"t\":" + (now + 3600000) + ",\"n\":\"الظهر\",\"s\":1,\"k\":\"dhuhr\"},"
                + "{\"t\":" + (now + 7200000) + ",\"n\":\"العصر\",\"s\":0,\"k\":\"asr\"}]";
        // With exact alarms allowed, each alarm carries AlarmClockInfo.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        bridgeOf(a).saveSchedule(json);
        assertEquals(json, bridgeOf(a).loadSchedule());
        ShadowAlarmManager am = shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
        List<ShadowAlarmManager.ScheduledAlarm> alarms = am.getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm s : alarms) {
            assertNotNull(s.getAlarmClockInfo());
            assertEquals("com.zenrelor.app.PRAYER", shadowOf(s.operation).getSavedIntent().getAction());
        }

        // بلا إذن الدقة: نافذة عشر دقائق
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        bridgeOf(a).saveSchedule(json);
        alarms = am.getScheduledAlarms();
        assertEquals(2, alarms.size());
        for (ShadowAlarmManager.ScheduledAlarm s : alarms) {
            assertNull(s.getAlarmClockInfo());
            // Each inexact alarm gets a 10 × 60 × 1000 = 600000 ms window.
            assertEquals(10 * 60 * 1000L, s.getWindowLengthMs());
        }

        // جدول أقصر: لا يبقى إنذار قديم بموضع آخر
        bridgeOf(a).saveSchedule("[{\"t\":" + (now + 3600000) + ",\"n\":\"الظهر\",\"s\":1,\"k\":\"dhuhr\"}]");
        alarms = am.getScheduledAlarms();
        // Saving a one-entry schedule cancels the alarm armed for the old second entry, leaving
        // only dhuhr.
        assertEquals(1, alarms.size());
        assertEquals("dhuhr", shadowOf(alarms.get(0).operation).getSavedIntent().getStringExtra("key"));
    }

    @Test public void adhanSettingsChooseFile() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // By default fajr has its own file and other keys use adhan.mp3. A set with an empty file
        // maps to adhan/<set>.mp3 for any key, and a non-empty file path is returned as given.
        assertEquals("adhan/fajr.mp3", AdhanService.fileFor(a, "fajr"));
        assertEquals("adhan/adhan.mp3", AdhanService.fileFor(a, "dhuhr"));
        bridgeOf(a).setAdhan("cc0", "");
        assertEquals("adhan/cc0.mp3", AdhanService.fileFor(a, "fajr"));
        bridgeOf(a).setAdhan("pdm", "/sdcard/my.mp3");
        assertEquals("/sdcard/my.mp3", AdhanService.fileFor(a, "dhuhr"));
    }
}
