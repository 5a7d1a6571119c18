/*
 * Dialog button handler that forwards any press to a CancelCallback, so a cancel button reaches
 * the same code as a back-press or outside-touch cancel handled by ConnectCancelDialogListener.
 */
package com.sytatra.airserverconnect.controller;

import android.content.DialogInterface;

class ConnectCancelClickListener
        implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final CancelCallback callback;

    ConnectCancelClickListener(MainActivity activity, CancelCallback callback)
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
