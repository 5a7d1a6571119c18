/*
 * Keeps the destination list fragment in step with local broadcasts by turning each one into an
 * UPDATED DestinationEvent. Like ConnectionStateReceiver, it registers itself in its constructor
 * and needs unregister to stop. Connect and disconnect also set the busy flag, both on the
 * received Destination and on the matching entry of the shared SessionState.cache keyed by
 * deviceId, and DestinationAdapter shows that flag as a check mark.
 */
package com.sytatra.airserverconnect.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sytatra.airserverconnect.discovery.Destination;
import com.sytatra.airserverconnect.discovery.DestinationEvent;
import com.sytatra.airserverconnect.discovery.EventType;
import com.sytatra.airserverconnect.media.SessionState;

import java.util.Collection;

class DestinationChangeReceiver extends BroadcastReceiver
{
    final RecyclerViewFragment fragment;
    /**
     * Prevents a second unregister call from reaching LocalBroadcastManager.
     */
    boolean registered = false;

    public DestinationChangeReceiver(final RecyclerViewFragment fragment)
    {
        super();
        this.fragment = fragment;
        IntentFilter filter = new IntentFilter("destinationChanged");
        filter.addAction("destinationConnected");
        filter.addAction("destinationDisconnected");
        LocalBroadcastManager.getInstance(fragment.getActivity()).registerReceiver(this, filter);
        registered = true;
    }

    public void unregister()
    {
        if (registered) {
            LocalBroadcastManager.getInstance(fragment.getActivity()).unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {

        switch (intent.getAction()) {
            case "destinationChanged":
                Destination d = (Destination) intent.getSerializableExtra("destination");
                fragment.onDestinationEvent(
                        new DestinationEvent(d, EventType.UPDATED));
                break;

            case "destinationConnected":
                Destination connectedDestination = (Destination) intent.getSerializableExtra("destination");
                connectedDestination.busy = true;
                // Marks the cached entry as well as the received object; a destination not cached
                // yet is stored, so a later disconnect without an extra will find and clear it.
                Destination cached = (Destination) SessionState.cache.get(connectedDestination.deviceId);
                if (cached != null) {
                    cached.busy = true;
                }
                else {
                    SessionState.cache.put(connectedDestination.deviceId, connectedDestination);
                }
                // The fragment gets the received object, not the cached one.
                fragment.onDestinationEvent(
                        new DestinationEvent(connectedDestination, EventType.UPDATED));
                break;

            case "destinationDisconnected":
                Destination disconnectedDestination = (Destination) intent.getSerializableExtra("destination");
                if (disconnectedDestination != null) {
                    disconnectedDestination.busy = false;
                    // Unlike connect, a destination missing from the cache is not added here.
                    cached = (Destination) SessionState.cache.get(disconnectedDestination.deviceId);
                    if (cached != null) {
                        cached.busy = false;
                    }
                    fragment.onDestinationEvent(
                            new DestinationEvent(disconnectedDestination, EventType.UPDATED));
                }
                else {
                    // No destination in the broadcast: every cached destination is marked not busy
                    // and gets an UPDATED event, whether or not it was busy.
                    for (Destination d2 : (Collection<Destination>) SessionState.cache.values()) {
                        d2.busy = false;
                        fragment.onDestinationEvent(
                                new DestinationEvent(d2, EventType.UPDATED));
                    }
                }
                break;

            // Posts ConnectivityRefreshTask so the fragment's network check runs on the UI thread.
            case ConnectivityManager.CONNECTIVITY_ACTION:
                fragment.getActivity().runOnUiThread(
                        new ConnectivityRefreshTask(this));
                break;

            default:
                break;
        }
    }
}
