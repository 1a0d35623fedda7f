/*
 * Stores the prayer alarm schedule as a JSON string in the "noor" preferences. Each future entry
 * is registered with AlarmManager as a broadcast to PrayerReceiver carrying the name, time, sound
 * and key. reschedule reads whatever save last wrote, through load. Each entry becomes an alarm
 * clock when exact alarms are allowed, or an inexact ten-minute window when they are not.
 */
package com.zenrelor.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

// يحفظ جدول الأذان (ms لكل إنذار) ويُسجّل إنذارات صحيحة في AlarmManager مع البيانات
// كاملة (اسم/صوت/مفتاح) ليُطلق PrayerReceiver الإشعار/الأذان.

public class AlarmScheduler {

    public static final String PREFS = "noor";
    public static final String KEY = "prayer_alarms";

    // حفظ الجدول كمصفوفة JSON: [{"t":msEpoch,"n":name,"s":0|1,"k":fajr|adhan}, ...]
    public static void save(Context ctx, String jsonArray) {
        try {
            // يُلغى كل إنذار من الجدول السابق؛ reschedule يُسلّح الجديد.
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            int old = new JSONArray(load(ctx)).length();
            for (int i = 0; i < old; i++) am.cancel(pending(ctx, i, "", 0, 0, ""));
        } catch (Throwable ignored) {}
        try {
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY, jsonArray).apply();
        } catch (Throwable ignored) {}
    }

    /**
     * The "[]" default lets missing or unreadable preferences yield an empty schedule.
     */
    public static String load(Context ctx) {
        try {
            return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]");
        } catch (Throwable t) { return "[]"; }
    }

    // هل يُسمح بإنذارات دقيقة؟ (يحتاجها توقيت الأذان الدقيق)
    public static boolean canExact(Context ctx) {
        try {
            // Before API 31, exact alarms need no user grant.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            // A null manager or an exception yields false, which sends reschedule to the inexact
            // path.
            return am != null && am.canScheduleExactAlarms();
        } catch (Throwable t) { return false; }
    }

    // يُعيد جدولة كل الإنذارات المستقبلية المحفوظة.
    public static void reschedule(Context ctx) {
        try {
            AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            // Malformed top-level JSON throws here and is swallowed, so nothing is scheduled.
            JSONArray arr = new JSONArray(load(ctx));
            for (int i = 0; i < arr.length(); i++) {
                try {
                    JSONObject e = arr.getJSONObject(i);
                    // A missing "t" becomes 0, which counts as past and is skipped.
                    long at = e.optLong("t", 0);
                    String name = e.optString("n", "");
                    int sound = e.optInt("s", 0);
                    String key = e.optString("k", "");
                    if (at <= System.currentTimeMillis()) continue; // نتجاهل الماضي
                    // The array index is the request code, so rescheduling the same list updates
                    // the alarm at each position through FLAG_UPDATE_CURRENT; save cancels the
                    // previous list's alarms first.
                    PendingIntent pi = pending(ctx, i, name, at, sound, key);
                    if (canExact(ctx)) {
                        // setAlarmClock يلزمه intent عرض — نستخدم MainActivity.
                        PendingIntent showIntent = PendingIntent.getActivity(ctx, 900 + i,
                                new Intent(ctx, MainActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT
                                        | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                                                ? PendingIntent.FLAG_IMMUTABLE : 0));
                        try {
                            // An alarm clock fires even in idle mode and is exposed to the
                            // system's next-alarm display.
                            am.setAlarmClock(new AlarmManager.AlarmClockInfo(at, showIntent), pi);
                        } catch (Throwable t) {
                            // احتياط: إنذار دقيق داخل وضع الخمول
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // Fallback when setAlarmClock throws: an exact wake-up allowed
                                // during idle from API 23, plain setExact before that.
                                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                            } else {
                                am.setExact(AlarmManager.RTC_WAKEUP, at, pi);
                            }
                        }
                    } else {
                        // احتياطي بدون إذن تنبيهات دقيقة: نافذة زمنية غير دقيقة
                        am.setWindow(AlarmManager.RTC_WAKEUP, at, 10 * 60 * 1000L, pi);
                    }
                } catch (Throwable ignore) { /* تجاوز عنصر تالف دون إيقاف الإعادة */ }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Builds the broadcast whose extras PrayerReceiver reads; it uses the same flags rule as the
     * activity intents.
     */
    private static PendingIntent pending(Context ctx, int idx, String name, long at,
                                         int sound, String key) {
        Intent i = new Intent(ctx, PrayerReceiver.class);
        i.setAction("com.zenrelor.app.PRAYER");
        i.putExtra("name", name);
        i.putExtra("at", at);
        i.putExtra("sound", sound);
        i.putExtra("key", key);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        return PendingIntent.getBroadcast(ctx, idx, i, flags);
    }
}
