/*
 * Dialog button handler that treats its press as a cancellation of the ConnectCallback, ignoring
 * which dialog and button fired.
 */
package com.sytatra.airserverconnect.controller;

import android.content.DialogInterface;

class DismissClickListener
        implements DialogInterface.OnClickListener
{

    final MainActivity activity;
    final ConnectCallback callback;

    DismissClickListener(MainActivity activity, ConnectCallback callback)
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
