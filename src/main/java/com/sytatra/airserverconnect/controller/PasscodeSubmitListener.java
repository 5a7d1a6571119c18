/*
 * Button handler that reads the field's text at click time and passes it, possibly empty, to the
 * ConnectCallback's onEntered; which dialog or button fired is ignored.
 */
package com.sytatra.airserverconnect.controller;

import android.content.DialogInterface;
import android.widget.EditText;

class PasscodeSubmitListener
        implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final ConnectCallback callback;
    final EditText input;

    PasscodeSubmitListener(MainActivity activity, ConnectCallback callback, EditText input)
    {
        this.activity = activity;
        this.callback = callback;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {
        callback.onEntered(input.getText().toString());
    }
}
