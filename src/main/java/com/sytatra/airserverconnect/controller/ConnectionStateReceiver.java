/*
 * Reacts to local connection broadcasts by updating the activity's window and dialogs. It
 * registers itself with LocalBroadcastManager as soon as it is constructed, so creating it is
 * enough to start receiving, and unregister must be called to stop. A connect tints the status
 * bar, hides the connecting dialog and shows a toast; a disconnect only hides the dialog; the
 * normal status bar color comes back only on mirroringStopped; a password challenge is handed to
 * promptForPassword.
 */
package com.sytatra.airserverconnect.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.discovery.Destination;

class ConnectionStateReceiver extends BroadcastReceiver
{

    final MainActivity activity;
    /**
     * Guards unregister so a second call does nothing instead of unregistering twice.
     */
    boolean registered = false;

    public ConnectionStateReceiver(final MainActivity activity)
    {
        super();
        this.activity = activity;

        IntentFilter filter = new IntentFilter("destinationConnected");
        filter.addAction("destinationDisconnected");
        filter.addAction("destinationRequiresPassword");
        filter.addAction(
                "mirroringStopped");
        LocalBroadcastManager.getInstance(activity).registerReceiver(this, filter);
        registered = true;
    }

    public void unregister()
    {
        if (registered) {
            registered = false;
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        switch (intent.getAction()) {
            case "destinationConnected":

                // status bar color connected
                activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.custom_status_bar_connected));

                // hide HUD
                activity.dismissConnectingDialog();

                // The extra may be absent, in which case the toast falls back to the text without
                // a host name.
                Destination destination = (Destination) intent.getSerializableExtra("destination");

                if (destination != null) {
                    Toast.makeText(activity, activity.getString(R.string.connected_to, destination.host), Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(activity, activity.getString(R.string.connected), Toast.LENGTH_LONG).show();
                }
                break;

            case "destinationDisconnected":
                activity.dismissConnectingDialog();
                break;

            case "mirroringStopped":
                activity.getWindow().setStatusBarColor(activity.getResources().getColor(R.color.custom_status_bar_normal));
                break;

            case "destinationRequiresPassword":
                Destination pwProtectedEndpoint = (Destination) intent.getSerializableExtra("destination");
                // The realm and nonce extras are forwarded unread; a missing extra arrives as
                // null.
                activity.promptForPassword(
                        pwProtectedEndpoint,
                        intent.getStringExtra("realm"),
                        intent.getStringExtra("nonce"));
                break;
            default:
                break;
        }
    }
}
