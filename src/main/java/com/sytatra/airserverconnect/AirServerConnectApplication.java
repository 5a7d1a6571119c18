package com.sytatra.airserverconnect;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.b.a.d;
import com.b.a.e;
import com.google.android.gms.analytics.l;
import com.google.android.gms.analytics.p;
import com.google.android.gms.analytics.s;
import com.google.android.gms.analytics.v;

/**
 * Application subclass. onCreate fills the static context and typefaces, so the static getters
 * return null until it has run.
 */
public class AirServerConnectApplication extends Application {

    private static String TAG = "AirServerConnectApplication";

    private static Context appContext;
    private static Typeface lightTypeface;
    private static Typeface regularTypeface;
    private static Typeface semiboldTypeface;
    private static Typeface boldTypeface;

    private v tracker;

    public static Context getAppContext() {
        return appContext;
    }

    public static Typeface getLightTypeface() {
        return lightTypeface;
    }

    public static Typeface getRegularTypeface() {
        return regularTypeface;
    }

    public static Typeface getSemiboldTypeface() {
        return semiboldTypeface;
    }

    public static Typeface getBoldTypeface() {
        return boldTypeface;
    }

    /**
     * Unlike the other senders, this has no try/catch, so an exception from getTracker or the send
     * reaches the caller.
     */
    public void sendImageTracking(String action) {
        v tracker = getTracker();
        tracker.a("Image~" + action);
        tracker.a(new s().a());
    }

    public void sendAudioTracking(String action, String label) {
        // A null action or label drops the event silently. Send errors are logged, not thrown.
        if (action != null && label != null) {
            try {
                v tracker = getTracker();
                tracker.a(new p().a("Audio").b(action).c(label).a(0L).a());
            } catch (Exception e) {
                Log.e(TAG, "Error sending audio streaming tracking " + action, e);
            }
        }
    }

    public void sendMirroringTracking(String action, String label, boolean enabled) {
        if (action != null && label != null) {
            try {
                v tracker = getTracker();
                // Enabled is sent as value 1, disabled as 0.
                tracker.a(new p().a("Mirroring").b(action).c(label).a(enabled ? 1L : 0L).a());
            } catch (Exception e) {
                Log.e(TAG, "Error sending mirroring tracking " + action, e);
            }
        }
    }

    public void sendAlertTracking(String action, boolean timeout) {
        try {
            v tracker = getTracker();
            tracker.a(new p().a("Alert").b(action).a(timeout ? 1L : 0L).a());
        } catch (Exception e) {
            Log.e(TAG, "Error sending tracking action " + action, e);
        }
    }

    public void sendActionTracking(String action) {
        try {
            v tracker = getTracker();
            tracker.a(new p().a("Action").b(action).a());
        } catch (Exception e) {
            Log.e(TAG, "Error sending tracking action " + action, e);
        }
    }

    /**
     * Synchronized so that concurrent first calls create the tracker only once. Later calls reuse
     * it.
     */
    synchronized public v getTracker() {
        if (tracker == null) {
            tracker = l.a(this).a(R.xml.global_tracker);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set early, because Destination reads its stored passwords through getAppContext.
        appContext = getApplicationContext();
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        semiboldTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
        // All four are created before the registration below, which reads them through the
        // getters.
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");

        // Register the app typefaces globally
        e.a(new d().a(0, getRegularTypeface())
                    .a(1, getBoldTypeface())
                    .a(2, getLightTypeface())
                    .a(3, getSemiboldTypeface())
                    .a());
    }
}
