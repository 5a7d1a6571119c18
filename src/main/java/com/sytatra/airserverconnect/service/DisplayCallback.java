package com.sytatra.airserverconnect.service;

import android.hardware.display.VirtualDisplay;

/**
 * The virtual display's callbacks, passed to the handler as messages: a display the system stopped
 * ends mirroring (message 2 without a destination disconnects every connection).
 */
class DisplayCallback extends VirtualDisplay.Callback {
    private final ProjectionHandler handler;

    DisplayCallback(ProjectionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onStopped() {
        handler.sendMessage(handler.obtainMessage(2, handler.startId, 0));
    }
}
