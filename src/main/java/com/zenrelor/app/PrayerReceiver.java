/*
 * Receives the com.zenrelor.app.PRAYER broadcast that AlarmScheduler arms for each entry and
 * starts AdhanService with the entry's name, sound and key.
 */
package com.zenrelor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// يستقبل إنذار الصلاة ويُطلق خدمة الأذان (أمامية من API 26).
public class PrayerReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context ctx, Intent intent) {
        Intent s = new Intent(ctx, AdhanService.class);
        s.setAction(AdhanService.ACTION_START);
        s.putExtra("name", intent.getStringExtra("name"));
        s.putExtra("sound", intent.getIntExtra("sound", 0));
        s.putExtra("key", intent.getStringExtra("key"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(s);
        else ctx.startService(s);
    }
}
