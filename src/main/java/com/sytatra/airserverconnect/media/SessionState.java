package com.sytatra.airserverconnect.media;

import android.media.projection.MediaProjection;

import java.util.HashMap;

/**
 * Holds static state shared between components.
 */
public class SessionState {
    /**
     * The UDP port the time service listens on.
     */
    public static int ntpPort = 0;

    /**
     * The current media projection, if any.
     */
    public static MediaProjection projection = null;

    /**
     * The latest stream session id; each successful handshake takes the next one.
     */
    public static long sessionId = 1000;

    @Deprecated
    public static final HashMap cache = new HashMap();
}
