package com.sytatra.airserverconnect.discovery;

import android.os.Handler;
import android.os.Message;

/**
 * Runs on the DiscoveryThread's looper and maps the two command codes to the owner's browse
 * methods. mDNS start and stop therefore run on that thread, whichever thread sent the message.
 * Unknown codes are ignored but still reported as handled.
 */
class DiscoveryMessageHandler implements Handler.Callback
{
    public static final int MSG_START_BROWSE = 0;
    public static final int MSG_STOP_BROWSE = 1;
    
    final DiscoveryThread owner;
    
    DiscoveryMessageHandler(DiscoveryThread owner)
	{
		this.owner = owner;
	}
	
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what)
		{
		case MSG_START_BROWSE:
			owner.startBrowsingNow();
			break;
		case MSG_STOP_BROWSE:
			owner.stopBrowsingNow();
			break;
		}
		return true;
	}	
}
