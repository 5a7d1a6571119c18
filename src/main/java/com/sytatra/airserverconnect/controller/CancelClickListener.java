/*
 * Dialog button handler that ignores which dialog and button fired and reports the press as a
 * cancellation through its ConnectCallback, the same path SkipClickListener and
 * DismissClickListener take.
 */
package com.sytatra.airserverconnect.controller;

import android.content.DialogInterface;

class CancelClickListener
        implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final ConnectCallback callback;

    CancelClickListener(MainActivity activity, ConnectCallback callback)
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
