/*
 * Handles the manual-address dialog result: cancel records a declined ManualConnect event, and
 * entered text is resolved into a Destination and handed to the activity's projection-then-connect
 * step.
 */
package com.sytatra.airserverconnect.controller;

import android.widget.Toast;

import com.sytatra.airserverconnect.AirServerConnectApplication;
import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.discovery.Destination;

import java.net.UnknownHostException;

class ManualConnectListener
        implements ConnectCallback
{
    final MainActivity activity;

    ManualConnectListener(MainActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancelled()
    {
        ((AirServerConnectApplication) activity.getApplication()).sendAlertTracking("ManualConnect", false);
    }

    @Override
    public void onEntered(String input)
    {
        try {
            // Null or empty input is ignored outright, with no tracking and no toast.
            if (input != null && !input.isEmpty()) {

                ((AirServerConnectApplication) activity.getApplication()).sendAlertTracking("ManualConnect", true);
                // The acceptance event is sent before this constructor runs, so an address that
                // fails to resolve is still tracked as accepted.
                Destination destination = new Destination(activity, input);
                activity.requestProjectionThenConnect(destination);
            }
        }
        catch (UnknownHostException uhe) {

            // If the Destination constructor throws, the error toast shows and
            // requestProjectionThenConnect is never called.
            Toast.makeText(activity, activity.getString(R.string.error_connecting, uhe.getLocalizedMessage()), Toast.LENGTH_LONG).show();
        }
    }
}
