/*
 * Submit handler for the password field: takes its current text, possibly empty, at click time and
 * hands it to onEntered of the ConnectCallback, ignoring the dialog and button.
 */
package com.sytatra.airserverconnect.controller;

import android.content.DialogInterface;
import android.widget.EditText;

class PasswordSubmitListener
        implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final ConnectCallback callback;
    final EditText input;

    PasswordSubmitListener(MainActivity activity, ConnectCallback callback, EditText input)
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
