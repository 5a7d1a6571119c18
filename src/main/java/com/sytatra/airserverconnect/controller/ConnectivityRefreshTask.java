package com.sytatra.airserverconnect.controller;

/**
 * Asks the receiver's fragment to check the network state again when run.
 */
class ConnectivityRefreshTask implements Runnable
{
    final DestinationChangeReceiver receiver;

    ConnectivityRefreshTask(DestinationChangeReceiver receiver)
    {
        this.receiver = receiver;
    }

    @Override
    public void run()
    {
        receiver.fragment.checkNetworkState();
    }
}
