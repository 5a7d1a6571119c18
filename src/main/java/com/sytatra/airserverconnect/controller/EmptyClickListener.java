/*
 * Button handler that does nothing; an AlertDialog button still closes its dialog, so this suits a
 * plain dismiss button.
 */
package com.sytatra.airserverconnect.controller;

import android.content.DialogInterface;

class EmptyClickListener
        implements DialogInterface.OnClickListener
{
    final MainActivity activity;

    EmptyClickListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
    }
}
