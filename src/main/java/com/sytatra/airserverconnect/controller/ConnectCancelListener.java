package com.sytatra.airserverconnect.controller;

import android.util.Log;

import com.sytatra.airserverconnect.discovery.Destination;

/**
 * Cancelling a pending connect calls sendDisconnect, the same call the prompt cancels use.
 */
class ConnectCancelListener implements CancelCallback
{
    final MainActivity activity;
    final Destination destination;

    ConnectCancelListener(MainActivity activity, Destination destination)
    {
        this.activity = activity;
        this.destination = destination;
    }

    @Override
    public void onCancelled()
    {
        Log.d(MainActivity.TAG, "did cancel connect");
        activity.sendDisconnect(destination);
    }
}
