/*
 * Runs the CancelCallback when a dialog is cancelled by back press or an outside touch, giving
 * that exit the same handling as the cancel button in ConnectCancelClickListener.
 */
package com.sytatra.airserverconnect.controller;

import android.content.DialogInterface;

class ConnectCancelDialogListener
        implements DialogInterface.OnCancelListener
{
    final MainActivity activity;
    final CancelCallback callback;

    ConnectCancelDialogListener(MainActivity activity, CancelCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface)
    {
        callback.onCancelled();
    }
}
