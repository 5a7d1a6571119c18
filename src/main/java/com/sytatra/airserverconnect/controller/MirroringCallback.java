/*
 * When the system stops the media projection, clears the shared SessionState.projection so later
 * readers see none, then runs the base handler.
 */
package com.sytatra.airserverconnect.controller;

import android.media.projection.MediaProjection;
import android.util.Log;

import com.sytatra.airserverconnect.media.SessionState;

class MirroringCallback extends MediaProjection.Callback
{
    final MainActivity activity;

    MirroringCallback(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onStop()
    {
        Log.d(MainActivity.TAG, "media projection stopped");
        SessionState.projection = null;
        super.onStop();
    }

}
