/*
 * Result of the password prompt for a destination that answered with a realm and nonce: cancel
 * abandons the connection, while an entered password is sent back to the activity together with
 * that same realm and nonce.
 */
package com.sytatra.airserverconnect.controller;

import android.util.Log;

import com.sytatra.airserverconnect.AirServerConnectApplication;
import com.sytatra.airserverconnect.discovery.Destination;

class PasswordConnectListener implements ConnectCallback
{
    final MainActivity activity;
    final Destination destination;
    final String realm;
    final String nonce;

    PasswordConnectListener(MainActivity activity, Destination destination, String realm, String nonce)
    {
        this.activity = activity;
        this.destination = destination;
        this.realm = realm;
        this.nonce = nonce;
    }

    @Override
    public void onCancelled()
    {
        // Cancel hides the HUD, records the refusal, then passes the destination to sendDisconnect.
        activity.dismissConnectingDialog();
        ((AirServerConnectApplication) activity.getApplication()).sendAlertTracking("Password", false);
        activity.sendDisconnect(destination);
    }

    @Override
    public void onEntered(String input)
    {
        Log.d(MainActivity.TAG, "Password entered");
        ((AirServerConnectApplication) activity.getApplication()).sendAlertTracking("Password", true);
        // Unlike PinConnectListener, the connecting dialog is not dismissed before
        // connectToDestination runs.
        activity.connectToDestination(destination, realm, nonce, input);
    }
}
