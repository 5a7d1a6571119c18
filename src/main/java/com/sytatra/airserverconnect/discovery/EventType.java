package com.sytatra.airserverconnect.discovery;

/**
 * Kinds of change carried by a DestinationEvent; DiscoveryThread emits ADDED, UPDATED and REMOVED.
 */
public enum EventType {
    ADDED,
    REMOVED,
    UPDATED,
    ADDED_ORUPDATED,
}
