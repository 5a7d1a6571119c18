/*
 * Skip button handler: reports the press as a cancellation to its ConnectCallback, so skipping
 * behaves the same as cancelling or dismissing.
 */
package com.sytatra.airserverconnect.controller;

import android.content.DialogInterface;

class SkipClickListener implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final ConnectCallback callback;

    SkipClickListener(MainActivity activity, ConnectCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        callback.onCancelled();
    }
}
