/*
 * Button handler for the address dialog: stores the typed text under the IP preference key, then
 * passes the same text to the ConnectCallback.
 */
package com.sytatra.airserverconnect.controller;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

class SaveAddressListener
        implements DialogInterface.OnClickListener
{
    final MainActivity activity;
    final SharedPreferences preferences;
    final EditText input;
    final ConnectCallback callback;

    SaveAddressListener(MainActivity activity, SharedPreferences preferences, EditText input, ConnectCallback callback)
    {
        this.activity = activity;
        this.preferences = preferences;
        this.input = input;
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i)
    {

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("IP", input.getText().toString());
        // commit writes synchronously, so the value is saved before the callback runs, and it
        // stays saved even if connecting to it later fails.
        editor.commit();

        callback.onEntered(input.getText().toString());
    }
}
