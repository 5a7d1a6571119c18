/*
 * Click handler for one list row that looks up the row's current destination and passes it to the
 * adapter's listener.
 */
package com.sytatra.airserverconnect.controller;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.sytatra.airserverconnect.discovery.Destination;

class DestinationClickListener
        implements View.OnClickListener
{
    final DestinationViewHolder holder;
    final DestinationAdapter adapter;

    DestinationClickListener(DestinationViewHolder holder, DestinationAdapter adapter)
    {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v)
    {
        // No position while the list is being updated or the row was just removed: nothing to choose.
        if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
            return;
        // Position is read from the holder at click time, because rows are reused and inserts or
        // removals shift positions after binding; the lookup goes through holder.adapter, the same
        // adapter the constructor received.
        Log.d(DestinationAdapter.TAG, "Destination chosen: " + holder.adapter.destinations.get(holder.getAdapterPosition()));
        holder.adapter.listener.onDestinationChosen(holder.adapter, (Destination) holder.adapter.destinations.get(holder.getAdapterPosition()));
    }
}
