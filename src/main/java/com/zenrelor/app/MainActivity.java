/*
 * The app's only activity: a WebView showing assets/index.html, whose script calls the app
 * through the JavaScript bridge "Noor" (compass, prayer alarms, adhan settings, offline packs).
 * Compass headings come back to the page through pushCompass as onCompass(deg, acc).
 */
package com.zenrelor.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

// نشاط واحد يحمل صفحة الواجهة ويربطها بالكود عبر جسر JavaScript.
public class MainActivity extends Activity {

    private WebView web;
    private Compass compass;
    private Dl dl;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        compass = new Compass(this);
        dl = new Dl(this);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAllowFileAccess(true); // الصفحة تشغّل ملفات الحزم من مجلد التطبيق
        web.addJavascriptInterface(new Bridge(), "Noor");
        setContentView(web);
        web.loadUrl("file:///android_asset/index.html");
        AlarmScheduler.reschedule(this); // إعادة تسليح الإنذارات المحفوظة
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        compass.stop();
    }

    // تُستدعى من Compass على الخيط الرئيسي؛ -1/-1 = لا مصدر صالح.
    void pushCompass(float deg, int acc) {
        web.evaluateJavascript("onCompass(" + deg + "," + acc + ")", null);
    }

    /** Methods the page calls as Noor.name(...); each is one call into the existing code. */
    class Bridge {
        // ---- compass ----
        @JavascriptInterface public void compassStart() { compass.start(); }
        @JavascriptInterface public void compassStop() { compass.stop(); }
        @JavascriptInterface public boolean compassRunning() { return compass.running(); }
        @JavascriptInterface public boolean compassAvailable() { return compass.available(); }
        @JavascriptInterface public String compassDescribe() { return compass.describe(); }
        @JavascriptInterface public String compassSensors() { return compass.sensors(); }

        // ---- prayer schedule ----
        @JavascriptInterface public void saveSchedule(String json) {
            AlarmScheduler.save(MainActivity.this, json);
            AlarmScheduler.reschedule(MainActivity.this);
        }
        @JavascriptInterface public String loadSchedule() { return AlarmScheduler.load(MainActivity.this); }
        @JavascriptInterface public boolean canExact() { return AlarmScheduler.canExact(MainActivity.this); }

        // ---- adhan: the settings AdhanService.fileFor reads ----
        @JavascriptInterface public void setAdhan(String set, String file) {
            getSharedPreferences(AlarmScheduler.PREFS, MODE_PRIVATE).edit()
                    .putString("adhan_set", set).putString("adhan_file", file).apply();
        }

        // ---- offline packs ----
        @JavascriptInterface public String dlStart(String job) { return dl.start(job); }
        @JavascriptInterface public String dlProgress() { return dl.progress(); }
        @JavascriptInterface public void dlCancel() { dl.cancel(); }
        @JavascriptInterface public String dlPacks() { return dl.packs(); }
        @JavascriptInterface public String dlRemove(String id) { return dl.remove(id); }
        @JavascriptInterface public String dlReady(String key) { return dl.ready(key); }
        @JavascriptInterface public long dlUsedBytes() { return dl.usedBytes(); }
        @JavascriptInterface public long dlFreeBytes() { return dl.freeBytes(); }
        @JavascriptInterface public int dlDoneCount() { return dl.doneCount(); }
        @JavascriptInterface public long dlLastDoneAt() { return dl.lastDoneAt(); }
        @JavascriptInterface public String dlProbe() { return dl.probe(); }
        @JavascriptInterface public String dlFile(String key, String edition, int surah) {
            return dl.fileFor(key, edition, surah).getAbsolutePath();
        }
    }
}
