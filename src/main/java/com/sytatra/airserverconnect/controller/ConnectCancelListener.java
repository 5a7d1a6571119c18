package com.sytatra.airserverconnect.controller;

import android.util.Log;

import com.sytatra.airserverconnect.discovery.Destination;

/**
 * Cancelling a pending connect calls access$400, the same call the prompt cancels use.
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
        MainActivity.access$400(activity, destination);
    }
}
