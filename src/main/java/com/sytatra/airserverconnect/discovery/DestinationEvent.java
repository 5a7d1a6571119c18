/*
 * Pairs a Destination with the kind of change that DiscoveryThread reports for it.
 */
package com.sytatra.airserverconnect.discovery;

public class DestinationEvent {
    public Destination destination;
    public EventType type;

    public DestinationEvent(Destination destination, EventType type) {
        this.destination = destination;
        this.type = type;
    }
}
