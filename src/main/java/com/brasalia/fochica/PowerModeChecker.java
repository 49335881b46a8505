/*
 * Answers three independent yes-or-no questions about the phone from system services and framework
 * resources, checking anew on every call.
 */
package com.brasalia.fochica;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Platform facts that decide whether the phone may put the app to sleep (Doze).
 */
public class PowerModeChecker {
    private final Context context;

    public PowerModeChecker(Context context) {
        this.context = context;
    }

    public boolean isSignificantMotionSupported() {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        return sensorManager.getDefaultSensor(Sensor.TYPE_SIGNIFICANT_MOTION) != null;
    }

    public boolean isGooglePlayServicesAvailable() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // is the false case.
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether the platform's configuration turns Doze on.
     */
    public boolean hasAutoPowerModes() {
        Resources resources = Resources.getSystem();
        // getIdentifier returns 0 when the framework has no such resource, which is read as false
        // instead of being passed to getBoolean.
        int id = resources.getIdentifier("config_enableAutoPowerModes", "bool", "android");
        return id != 0 && resources.getBoolean(id);
    }
}
