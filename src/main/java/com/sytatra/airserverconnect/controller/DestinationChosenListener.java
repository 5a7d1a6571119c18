/*
 * Receives the row a user tapped, along with the adapter that holds it.
 */
package com.sytatra.airserverconnect.controller;

import com.sytatra.airserverconnect.discovery.Destination;

public interface DestinationChosenListener
{
    public void onDestinationChosen(DestinationAdapter adapter, Destination destination);

}
