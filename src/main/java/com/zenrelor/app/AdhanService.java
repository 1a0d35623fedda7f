/*
 * Runs a foreground service that shows a persistent prayer-time notification and, when started
 * with sound set to 1, plays an adhan audio asset through a MediaPlayer using alarm usage.
 * onStartCommand reads the name, sound and key extras. It then ensures the channel exists, enters
 * the foreground, optionally starts playback, and arms a ten-minute cap runnable on the main
 * looper. Playback completion, the notification's stop action or the cap each call stopSelf, and
 * onDestroy then releases the player, wake lock and notification. fileFor chooses the asset path
 * from the "noor" preferences.
 */
package com.zenrelor.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

// خدمة أمامية تُشغّل صوت الأذان بـ USAGE_ALARM مع زر "إيقاف الأذان" في الإشعار.
// الإشعار لا يُمسح (ongoing)، والخدمة تتوقف عند انتهاء الصوت أو بعد حد زمني أقصى.
public class AdhanService extends Service {

    public static final String CHANNEL = "adhan";
    /**
     * Action carried by the notification's stop button back into onStartCommand, which checks it
     * before anything else.
     */
    public static final String ACTION_STOP = "com.zenrelor.app.ADHAN_STOP";
    public static final String ACTION_START = "com.zenrelor.app.ADHAN_START";
    /**
     * One fixed id for every startForeground call, so a repeated start replaces the shown
     * notification instead of adding another.
     */
    private static final int NOTIF_ID = 2001;
    /**
     * 10 × 60 × 1000 = 600000 ms; used both as the cap delay and as the wake lock timeout.
     */
    private static final long HARD_CAP_MS = 10L * 60L * 1000L; // حد أقصى 10 دقائق

    private MediaPlayer player;
    private PowerManager.WakeLock wake;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Stopping through stopSelf leads to onDestroy, so the cap gets the same cleanup as a normal
     * end.
     */
    private final Runnable cap = new Runnable() { @Override public void run() { stopSelf(); } };

    // قناة إشعار بأولوية عالية للأذان، دون صوت أو اهتزاز من القناة نفسها.
    public static void ensureChannel(Context ctx) {
        // Channels exist only from API 26; older versions rely on the priority set in
        // buildNotification.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // Created only when absent, so an existing channel keeps whatever settings it already
            // has.
            if (nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "الأذان",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("صوت الأذان عند دخول وقت الصلاة، مع زر للإيقاف");
                ch.setSound(null, null); // الصوت يُشغَّل عبر MediaPlayer بـ USAGE_ALARM
                ch.enableVibration(false);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
        } catch (Throwable ignored) {}
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The stop intent returns before any notification or sound is started.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A null intent and a missing or empty name both fall back to the default label.
        String name = intent == null ? "الصلاة" : intent.getStringExtra("name");
        if (name == null || name.length() == 0) name = "الصلاة";
        // Only 1 enables audio and the stop button; any other value gives a silent notification.
        int sound = intent == null ? 0 : intent.getIntExtra("sound", 0);
        // The key may be null; fileFor treats anything other than "fajr" as the general adhan.
        String key = intent == null ? "" : intent.getStringExtra("key");

        ensureChannel(this);
        // The notification is built before playback, so a playback failure still leaves it shown
        // until the cap fires.
        startForegroundSafely(name, sound == 1);
        if (sound == 1) play(key);
        // Removing before posting means a repeated start restarts the ten-minute countdown instead
        // of queuing a second stop.
        handler.removeCallbacks(cap);
        handler.postDelayed(cap, HARD_CAP_MS);
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @SuppressWarnings("deprecation")
    private void startForegroundSafely(String name, boolean stopAction) {
        Notification n = buildNotification(name, stopAction);
        try {
            // API 29 adds the typed overload; media playback is declared as the foreground type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Throwable t) {
            // لا نُسقط التطبيق: نكرّر بصورة مبسّطة
            try { startForeground(NOTIF_ID, n); } catch (Throwable ignored) {}
        }
    }

    @SuppressWarnings("deprecation")
    private Notification buildNotification(String name, boolean stopAction) {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE exists only from API 23; FLAG_UPDATE_CURRENT refreshes the extras of a
        // matching existing PendingIntent.
        int piFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 1 here and 2 for the stop intent keep the two PendingIntents distinct.
        PendingIntent content = PendingIntent.getActivity(this, 1, open, piFlags);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        b.setContentTitle("حان وقت " + name)
         .setContentText("الله أكبر — حان وقت صلاة " + name)
         .setSmallIcon(getApplicationInfo().icon)
         .setContentIntent(content)
         .setOngoing(true)
         .setOnlyAlertOnce(true);
        if (stopAction) {
            Intent stop = new Intent(this, AdhanService.class);
            stop.setAction(ACTION_STOP);
            // getService delivers the stop intent to this service's onStartCommand rather than to
            // an activity.
            PendingIntent sp = PendingIntent.getService(this, 2, stop, piFlags);
            b.addAction(new Notification.Action.Builder(null, "إيقاف الأذان", sp).build());
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH);
        return b.build();
    }

    /**
     * A non-empty adhan_file preference wins. Otherwise an adhan_set of "cc0" gives cc0.mp3 for
     * every key. Any other set gives fajr.mp3 for key "fajr" and adhan.mp3 for other keys. For
     * example, set "pdm" with key "dhuhr" gives "adhan/adhan.mp3".
     */
    static String fileFor(Context ctx, String key) {
        String file = "";
        try { file = ctx.getSharedPreferences("noor", MODE_PRIVATE).getString("adhan_file", ""); }
        catch (Throwable ignored) {}
        // The custom value is returned unchanged; play first tries it as an asset and then as a
        // plain path.
        if (file != null && file.length() > 0) return file; // مخصص
        String set = "pdm";
        try { set = ctx.getSharedPreferences("noor", MODE_PRIVATE).getString("adhan_set", "pdm"); }
        catch (Throwable ignored) {}
        boolean cc = "cc0".equals(set);
        if ("fajr".equals(key)) return cc ? "adhan/cc0.mp3" : "adhan/fajr.mp3";
        return cc ? "adhan/cc0.mp3" : "adhan/adhan.mp3";
    }

    private void play(String key) {
        try {
            String asset = fileFor(this, key);
            // A repeated start replaces the adhan still playing and its wake lock.
            try { if (player != null) { player.stop(); player.release(); } } catch (Throwable ignored) {}
            try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignored) {}
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM) // يلعب حتى بالصمت/عدم الإزعاج
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            AssetFileDescriptor afd = null;
            // A missing asset makes openFd throw, leaving afd null so the path fallback is used.
            try { afd = getAssets().openFd(asset); } catch (Throwable ignored) {}
            if (afd != null) {
                // The offset and length are needed because the asset descriptor points into a
                // larger packaged file.
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(asset);
            }
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override public void onCompletion(MediaPlayer mp) { stopSelf(); }
            });
            // prepare is synchronous, so decoding setup happens on the calling main thread before
            // start.
            player.prepare();
            player.start();
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                // A partial wake lock keeps the CPU running with the screen off; because it is not
                // reference counted, one release frees it.
                wake = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "noor:adhan");
                wake.setReferenceCounted(false);
                wake.acquire(HARD_CAP_MS); // يضمن انتهاء الأذان حتى والشاشة مطفأة
            }
        } catch (Throwable ignored) {
            try { if (player != null) player.release(); } catch (Throwable ig) {}
            player = null;
        }
    }

    @Override public void onDestroy() {
        // The cap is cancelled first so it cannot call stopSelf after destruction.
        handler.removeCallbacks(cap);
        try { if (player != null) { player.stop(); player.release(); } }
        catch (Throwable ignored) {}
        player = null;
        // isHeld is checked because the timed lock may already have expired.
        try { if (wake != null && wake.isHeld()) wake.release(); } catch (Throwable ignored) {}
        // Passing true also removes the ongoing notification.
        try { stopForeground(true); } catch (Throwable ignored) {}
        super.onDestroy();
    }
}
