/*
 * Turns device sensor readings into a compass heading from 0 to 360 degrees. The heading is
 * posted, with the last reported accuracy, to MainActivity.pushCompass on the main thread. The
 * constructor finds sensors first by type and then by name. start registers a single source in
 * this priority: rotation vector, geomagnetic rotation, game rotation, legacy orientation, then
 * accelerometer with magnetometer. onSensorChanged builds a rotation matrix, remaps it for the
 * display rotation and reads the azimuth. A value of -1 with accuracy -1 means no usable source.
 * stop unregisters and resets the fusion flags, and describe and sensors return JSON diagnostics.
 */
package com.zenrelor.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// بوصلة: تحسب اتجاه الجهاز (azimuth) من مستشعرات الجهاز. تفضّل مستشعرات متجه الدوران،
// ثم مستشعر الاتجاه القديم (TYPE_ORIENTATION)، ثم التسارع+المغناطيسي.
// تدفع الدرجة والدقة عبر MainActivity.pushCompass.
public class Compass implements SensorEventListener {

    private final MainActivity activity;
    private final SensorManager sensorManager;
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final float[] rotation = new float[9];   // مصفوفة دوران مشتقة من المستشعرات
    private final float[] outRotation = new float[9]; // بعد إعادة رسم محاور الشاشة
    private final float[] orientation = new float[3]; // [azimuth, pitch, roll] بالراديان
    private final float[] accel = new float[3];      // آخر قراءة TYPE_ACCELEROMETER (احتياطي)
    private final float[] magnet = new float[3];     // آخر قراءة مغناطيسية (احتياطي)
    /**
     * These flags become true once each fusion input has a reading; a matrix is computed only when
     * both are set, and stop clears them so stale data is not mixed in after a restart.
     */
    private boolean haveAcc;
    private boolean haveMag;
    /**
     * Guards start against registering the listener twice.
     */
    private boolean running;
    /**
     * Stays -1 until onAccuracyChanged reports a value; it is sent with every heading.
     */
    private int accuracy = -1;

    private Sensor rotationVector; // المفضّل
    private Sensor geomagneticRotation;
    private Sensor gameRotation;
    private Sensor accelSensor;
    private Sensor magSensor;
    private Sensor magUncalSensor;
    private Sensor orientationSensor;

    Compass(MainActivity act) {
        this.activity = act;
        this.sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) return;
        rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        gameRotation = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        geomagneticRotation = sensorManager.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        magUncalSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED);
        orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        // نبحث في قائمة المستشعرات بالاسم عمّا لم يُرجعه getDefaultSensor.
        List<Sensor> list = null;
        // A failure here leaves only the sensors found by type.
        try { list = sensorManager.getSensorList(Sensor.TYPE_ALL); } catch (Throwable ignore) {}
        if (list != null) {
            for (Sensor s : list) {
                // Lower-casing with Locale.US keeps the matching independent of the device locale.
                String nm = s.getName() == null ? "" : s.getName().toLowerCase(Locale.US);
                // "rotation vector" also matches "game rotation vector" and "geomagnetic rotation
                // vector" names, so this field may hold one of those; onSensorChanged dispatches
                // on the sensor type, not the field.
                if (rotationVector == null && nm.contains("rotation vector")) rotationVector = s;
                if (geomagneticRotation == null && nm.contains("geomagnetic rotation")) geomagneticRotation = s;
                if (gameRotation == null && nm.contains("game rotation")) gameRotation = s;
                if (magSensor == null && nm.contains("magnet") && !nm.contains("uncalibrated")) magSensor = s;
                if (magUncalSensor == null && nm.contains("uncalibrated magnet")) magUncalSensor = s;
            }
        }
    }

    // هل يتوفر أي مصدر صالح للاتجاه؟
    boolean available() {
        // Mirrors the branches of start, so true means one of them can register.
        return rotationVector != null || gameRotation != null || geomagneticRotation != null
                || orientationSensor != null
                || (accelSensor != null && (magSensor != null || magUncalSensor != null));
    }

    // أفضل مستشعر دوران متاح.
    private Sensor firstRotation() {
        // Same priority that start and describe use.
        if (rotationVector != null) return rotationVector;
        if (geomagneticRotation != null) return geomagneticRotation;
        if (gameRotation != null) return gameRotation;
        return null;
    }

    void start() {
        if (sensorManager == null) {
            // Without a SensorManager, the UI is told at once that there is no heading.
            push(-1f, -1);
            return;
        }
        if (running) return;
        if (!available()) {
            // لا مستشعر صالح: نبلّغ بالقيمة -1
            push(-1f, -1);
            return;
        }
        // Set before registering so the catch can reset it.
        running = true;
        try {
            Sensor rot = firstRotation();
            if (rot != null) {
                // المفضّل: مستشعر متجه الدوران
                sensorManager.registerListener(this, rot, SensorManager.SENSOR_DELAY_GAME);
            } else if (orientationSensor != null) {
                // مستشعر الاتجاه القديم TYPE_ORIENTATION
                sensorManager.registerListener(this, orientationSensor, SensorManager.SENSOR_DELAY_GAME);
            } else if (accelSensor != null && (magSensor != null || magUncalSensor != null)) {
                // The fusion path needs both streams; the calibrated magnetometer is preferred.
                sensorManager.registerListener(this, accelSensor, SensorManager.SENSOR_DELAY_GAME);
                sensorManager.registerListener(this, magSensor != null ? magSensor : magUncalSensor,
                        SensorManager.SENSOR_DELAY_GAME);
            }
        } catch (Throwable t) {
            running = false;
            push(-1f, -1);
        }
    }

    void stop() {
        // unregisterListener(this) removes every sensor registered with this listener, covering
        // both the accelerometer and the magnetometer.
        try { if (sensorManager != null) sensorManager.unregisterListener(this); } catch (Throwable ignored) {}
        running = false;
        haveAcc = false;
        haveMag = false;
    }

    boolean running() { return running; }

    // حالة التشخيص بصيغة JSON: اسم المستشعر المُستخدم وحالته.
    String describe() {
        // Reports the source start would pick in priority order, even when not running.
        String sensorName = rotationVector != null ? "rotation_vector"
                : geomagneticRotation != null ? "geomagnetic_rotation"
                : gameRotation != null ? "game_rotation"
                : orientationSensor != null ? "orientation"
                : (accelSensor != null && (magSensor != null || magUncalSensor != null)) ? "accel_mag"
                : "none";
        // Built by concatenation; every value is a boolean, an integer or a fixed word, so no
        // escaping is needed.
        return "{\"sensor\":\"" + sensorName + "\",\"accuracy\":" + accuracy
                + ",\"running\":" + running
                + ",\"rot\":" + (rotationVector != null)
                + ",\"geomag\":" + (geomagneticRotation != null)
                + ",\"game\":" + (gameRotation != null)
                + ",\"orientation\":" + (orientationSensor != null)
                + ",\"accel\":" + (accelSensor != null)
                + ",\"mag\":" + (magSensor != null)
                + ",\"magUncal\":" + (magUncalSensor != null) + "}";
    }

    // قائمة كل مستشعرات الجهاز مع الأنواع (تشخيص)
    String sensors() {
        JSONArray arr = new JSONArray();
        try {
            // A null manager or a thrown error yields "[]" or the entries added before the
            // failure.
            List<Sensor> list = sensorManager == null ? null
                    : sensorManager.getSensorList(Sensor.TYPE_ALL);
            if (list != null) for (Sensor s : list) {
                JSONObject o = new JSONObject();
                o.put("name", s.getName() == null ? "" : s.getName());
                o.put("type", s.getType());
                o.put("vendor", s.getVendor() == null ? "" : s.getVendor());
                arr.put(o);
            }
        } catch (Throwable ignored) {}
        return arr.toString();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int acc) {
        // Whichever registered sensor reports, its accuracy is stored for the next push.
        accuracy = acc;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        try {
            if (type == Sensor.TYPE_ROTATION_VECTOR
                    || type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
                    || type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                // The 9-element target receives a 3×3 rotation matrix.
                SensorManager.getRotationMatrixFromVector(rotation, event.values);
            } else if (type == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, accel, 0, 3);
                haveAcc = true;
                // Until a magnetometer reading arrives, only the accelerometer value is stored.
                if (!haveMag) return;
                // getRotationMatrix returns false when gravity and the field give no usable frame,
                // for example in free fall; that reading is dropped.
                if (!SensorManager.getRotationMatrix(rotation, null, accel, magnet)) return;
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED) {
                // Only the first three values, the uncalibrated field, are copied; the bias values
                // that follow are ignored.
                System.arraycopy(event.values, 0, magnet, 0, 3);
                haveMag = true;
                if (!haveAcc) return;
                if (!SensorManager.getRotationMatrix(rotation, null, accel, magnet)) return;
            } else if (type == Sensor.TYPE_ORIENTATION) {
                // مستشعر الاتجاه القديم يُبلغ الاتجاه مباشرة بالدرجة (values[0])
                // The legacy sensor already gives degrees; the wrap only maps any negative value
                // into range, for example -30 becomes 330.
                push((event.values[0] + 360f) % 360f, accuracy);
                return;
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, magnet, 0, 3);
                haveMag = true;
                if (!haveAcc) return;
                if (!SensorManager.getRotationMatrix(rotation, null, accel, magnet)) return;
            } else {
                // Any other sensor type is ignored.
                return;
            }

            // إعادة رسم محاور الجهاز لتلائم توجّه الشاشة الحالي، ثم حساب yaw (azimuth)
            int displayRotation;
            try {
                // This yields a Surface.ROTATION_* constant, which the switch below matches.
                displayRotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                        .getDefaultDisplay().getRotation();
            } catch (Throwable t) {
                displayRotation = Surface.ROTATION_0;
            }
            int axisX, axisY;
            // Each case picks device axes to act as screen X and Y; for example, at ROTATION_90
            // device Y becomes screen X and device -X becomes screen Y.
            switch (displayRotation) {
                case Surface.ROTATION_90:
                    axisX = SensorManager.AXIS_Y; axisY = SensorManager.AXIS_MINUS_X; break;
                case Surface.ROTATION_180:
                    axisX = SensorManager.AXIS_MINUS_X; axisY = SensorManager.AXIS_MINUS_Y; break;
                case Surface.ROTATION_270:
                    axisX = SensorManager.AXIS_MINUS_Y; axisY = SensorManager.AXIS_X; break;
                default:
                    axisX = SensorManager.AXIS_X; axisY = SensorManager.AXIS_Y; break;
            }
            try {
                SensorManager.remapCoordinateSystem(rotation, axisX, axisY, outRotation);
            } catch (Throwable t) {
                // If remapping fails, the unmapped matrix is used, so the heading follows the
                // device's natural orientation.
                System.arraycopy(rotation, 0, outRotation, 0, 9);
            }
            SensorManager.getOrientation(outRotation, orientation);
            // Azimuth comes in radians from -π to π; -π/2 becomes -90°, and (-90 + 360) % 360 =
            // 270.
            float azimuth = (float) Math.toDegrees(orientation[0]);
            push((azimuth + 360f) % 360f, accuracy);
        } catch (Throwable ignored) {}
    }

    /**
     * Every result goes through the main looper, so both start's -1 reports and sensor readings
     * reach pushCompass on the UI thread, and its errors are swallowed there.
     */
    private void push(final float deg, final int acc) {
        uiHandler.post(new Runnable() {
            @Override public void run() {
                try { activity.pushCompass(deg, acc); } catch (Throwable ignored) {}
            }
        });
    }
}
