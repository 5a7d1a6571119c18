package com.sytatra.airserverconnect.discovery;

/**
 * Receives discovery events; DiscoveryThread calls it through EventNotifier on the listener
 * handler's thread.
 */
public interface DestinationListener {
    public void onDestinationEvent(DestinationEvent event);
}
