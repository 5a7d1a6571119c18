package com.sytatra.airserverconnect.discovery;

/**
 * Posted by DiscoveryThread.notifyListener. When run on the listener handler's thread, it passes
 * the event to the owner's listener field as it stands at that moment.
 */
class EventNotifier implements Runnable
{
    final DiscoveryThread owner;
    final DestinationEvent event;
	
    EventNotifier(final DiscoveryThread owner, final DestinationEvent destinationEvent)
	{
        this.owner = owner;
        this.event = destinationEvent;
	}
	
	@Override
	public void run() {
		this.owner.listener.onDestinationEvent(this.event);
	}	
}
