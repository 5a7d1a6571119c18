/*
 * Sets up process-wide state when the app starts and sends analytics hits. onCreate stores the
 * application context and loads four font files into static fields, then registers them with
 * ActivityHelper under indices 0 to 3. The static getters return null until onCreate has run, so
 * code that reads them, such as Destination's use of getAppContext, depends on the Application
 * being created first. Each send method builds a hit and sends it through one Tracker, which
 * getTracker creates on first use and then reuses.
 */
package com.sytatra.airserverconnect;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ui.helper.ActivityHelper;
import com.ui.helper.TypefaceCollection;

public class AirServerConnectApplication extends Application {

    private static String TAG = "AirServerConnectApplication";

    /**
     * Set once in onCreate and read statically by other classes, for example to open shared
     * preferences without their own Context.
     */
    private static Context appContext;
    private static Typeface lightTypeface;
    private static Typeface regularTypeface;
    private static Typeface semiboldTypeface;
    private static Typeface boldTypeface;

    /**
     * Created lazily by getTracker; always read through that method rather than directly.
     */
    private Tracker tracker;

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
     * Sends a screen view, not an event: action "open" gives the screen name "Image~open". It has
     * no try/catch, so an exception thrown while sending reaches the caller.
     */
    public void sendImageTracking(String action) {
        Tracker tracker = getTracker();
        tracker.setScreenName("Image~" + action);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Nothing is sent unless both action and label are non-null; the event value is always 0.
     */
    public void sendAudioTracking(String action, String label) {
        if (action != null && label != null) {
            try {
                Tracker tracker = getTracker();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Audio").setAction(action).setLabel(label).setValue(0L).build());
            } catch (Exception e) {
                Log.e(TAG, "Error sending audio streaming tracking " + action, e);
            }
        }
    }

    /**
     * The enabled flag is sent as the event value: 1 when true, 0 when false.
     */
    public void sendMirroringTracking(String action, String label, boolean enabled) {
        if (action != null && label != null) {
            try {
                Tracker tracker = getTracker();
                tracker.send(new HitBuilders.EventBuilder().setCategory("Mirroring").setAction(action).setLabel(label).setValue(enabled ? 1L : 0L).build());
            } catch (Exception e) {
                Log.e(TAG, "Error sending mirroring tracking " + action, e);
            }
        }
    }

    /**
     * No null check on action; the accepted flag becomes value 1 or 0.
     */
    public void sendAlertTracking(String action, boolean accepted) {
        try {
            Tracker tracker = getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("Alert").setAction(action).setValue(accepted ? 1L : 0L).build());
        } catch (Exception e) {
            Log.e(TAG, "Error sending tracking action " + action, e);
        }
    }

    public void sendActionTracking(String action) {
        try {
            Tracker tracker = getTracker();
            tracker.send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());
        } catch (Exception e) {
            Log.e(TAG, "Error sending tracking action " + action, e);
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one Tracker; every later call
     * returns that same instance.
     */
    synchronized public Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored before the fonts are loaded, so it is available as soon as onCreate has run.
        appContext = getApplicationContext();
        // Typefaces are read from the app assets; the registration below maps index 0 to regular,
        // 1 to bold, 2 to light and 3 to semibold.
        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Light.ttf");
        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Regular.ttf");
        semiboldTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Semibold.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/OpenSans-Bold.ttf");

        // Register the app typefaces globally
        ActivityHelper.init(new TypefaceCollection.Builder().set(0, getRegularTypeface())
                    .set(1, getBoldTypeface())
                    .set(2, getLightTypeface())
                    .set(3, getSemiboldTypeface())
                    .create());
    }
}
