/*
 * Result of the PIN prompt for a destination that sent a realm and nonce. Both outcomes first hide
 * the connecting dialog; cancel then records a declined Pin event and disconnects, while an
 * entered PIN is tracked and passed on with the realm and nonce.
 */
package com.sytatra.airserverconnect.controller;

import android.util.Log;

import com.sytatra.airserverconnect.AirServerConnectApplication;
import com.sytatra.airserverconnect.discovery.Destination;

class PinConnectListener implements ConnectCallback
{
    final MainActivity activity;
    final Destination destination;
    final String realm;
    final String nonce;

    PinConnectListener(MainActivity activity, Destination destination, String realm, String nonce)
    {
        this.activity = activity;
        this.destination = destination;
        this.realm = realm;
        this.nonce = nonce;
    }

    @Override
    public void onCancelled()
    {
        activity.dismissConnectingDialog();
        ((AirServerConnectApplication) activity.getApplication()).sendAlertTracking("Pin", false);
        activity.sendDisconnect(destination);
    }

    @Override
    public void onEntered(String input)
    {
        activity.dismissConnectingDialog();
        Log.d(MainActivity.TAG, "PassCode entered");

        ((AirServerConnectApplication) activity.getApplication()).sendAlertTracking("Pin", true);
        // The typed PIN goes into the same argument slot that PasswordConnectListener uses for a
        // password.
        activity.connectToDestination(destination, realm, nonce, input);
    }
}
