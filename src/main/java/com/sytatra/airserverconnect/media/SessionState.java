package com.sytatra.airserverconnect.media;

import android.media.projection.MediaProjection;

import java.util.HashMap;

/**
 * Holds static state shared between components.
 */
public class SessionState {
    public static int sessionId = 0;

    /**
     * The current media projection, if any.
     */
    public static MediaProjection projection = null;

    /**
     * Value is in milliseconds, so the default of 1000 is one second.
     */
    public static long timeoutMillis = 1000;

    @Deprecated
    public static final HashMap cache = new HashMap();
}
