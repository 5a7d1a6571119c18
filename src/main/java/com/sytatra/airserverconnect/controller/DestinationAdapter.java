/*
 * Holds the destinations shown in a RecyclerView, placed in host-name order as they are added, and
 * binds each one to a row. New entries go in at the slot findInsertIndex computes, while an entry
 * already present (found through equals by indexOf) is replaced where it stands. Each change is
 * reported with the matching notify call so only the affected rows redraw. Row clicks reach the
 * listener through DestinationClickListener, which reads destinations and listener directly.
 */
package com.sytatra.airserverconnect.controller;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sytatra.airserverconnect.AirServerConnectApplication;
import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.discovery.Destination;

import java.util.ArrayList;
import java.util.List;

public class DestinationAdapter extends RecyclerView.Adapter<DestinationViewHolder>
{
    static final String TAG = DestinationAdapter.class.getSimpleName();

    /**
     * Raw list whose every read casts to Destination, so only Destination objects may be added;
     * its order is the displayed row order.
     */
    List destinations = new ArrayList();
    /**
     * Receives the chosen destination; set once in the constructor.
     */
    DestinationChosenListener listener;

    public DestinationAdapter(DestinationChosenListener l)
    {
        super();
        listener = l;
    }

    @Override
    public DestinationViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(DestinationViewHolder holder, int position)
    {
        bind(holder, position);
    }

    @Override
    public int getItemCount()
    {
        return destinations.size();
    }

    // index that keeps the list sorted case-insensitively by host
    private int findInsertIndex(Destination destination)
    {
        for (int i = 0; i < destinations.size(); i++) {
            Destination d = (Destination) destinations.get(i);
            // Returns the first slot whose host sorts after the new one, so equal hosts go after
            // existing ones; e.g. with alpha, Delta, inserting charlie passes alpha and stops at
            // Delta, giving index 1.
            if (destination.host.compareToIgnoreCase(d.host) < 0) {
                return i;
            }
        }
        // Host sorts after every entry, or the list is empty: append at the end.
        return destinations.size();
    }

    private void insert(int index, Destination destination)
    {
        destinations.add(index, destination);
        // Follows the add so the RecyclerView sees the new size when it rebinds.
        notifyItemInserted(index);
    }

    public void addOrUpdate(Destination destination)
    {
        int existingIndex = destinations.indexOf(destination);
        if (existingIndex != -1) {
            // Replacing in place does not move the entry, even if its host changed.
            destinations.set(existingIndex, destination);
            notifyItemChanged(existingIndex);
        }
        else {
            insert(findInsertIndex(destination), destination);
        }
    }

    public void bind(DestinationViewHolder holder, int position)
    {
        Destination destination = (Destination) destinations.get(position);

        // The first matching state picks the icon: from a URI, then resolved by name, isAirServer,
        // mirror capable, and otherwise the volume icon.
        if (destination.fromUri) {
            holder.icon.setImageResource(R.drawable.qrcode_scan_32dp);
        }
        else if (destination.resolvedByName) {
            holder.icon.setImageResource(R.drawable.endpoint_manual);
        }
        else if (destination.isAirServer) {
            holder.icon.setImageResource(R.drawable.endpoint_airserver);
        }
        else if (destination.mirrorCapable) {
            if (destination.isAppleTv5()) {
                holder.icon.setImageResource(R.drawable.endpoint_atv_fat);
            }
            else {
                holder.icon.setImageResource(R.drawable.endpoint_atv_classic);
            }
        }
        else {
            holder.icon.setImageResource(R.drawable.ic_volume_up_32dp);
        }
        if (destination.requiresAuthentication()) {
            holder.securityIcon.setVisibility(View.VISIBLE);
        }
        else {
            holder.securityIcon.setVisibility(View.INVISIBLE);
        }
        holder.label.setText(destination.host);
        holder.label.setTypeface(AirServerConnectApplication.getRegularTypeface());

        // Rows for unavailable destinations are greyed out, unless the destination is busy or was
        // added from a URI or by name; those stay fully enabled.
        if (!destination.isAvailable() && !destination.busy && !destination.fromUri && !destination.resolvedByName) {
            holder.label.setEnabled(false);
            holder.icon.setAlpha(0.5f);
            holder.securityIcon.setAlpha(0.5f);
        }
        else {
            holder.label.setEnabled(true);
            holder.icon.setAlpha(1.0f);
            holder.securityIcon.setAlpha(1.0f);
        }
        // The check mark shows the busy flag, which DestinationChangeReceiver sets on connect and
        // clears on disconnect.
        holder.label.setChecked(destination.busy);
    }

    public void remove(Destination destination)
    {
        int i = destinations.indexOf(destination);
        // An absent destination is ignored, so removing the same one twice does nothing the second
        // time.
        if (i != -1) {
            destinations.remove(i);
            notifyItemRemoved(i);
        }
    }

    public DestinationViewHolder inflateViewHolder(ViewGroup parent, int type)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = inflater.inflate(R.layout.iconic_list_item_single_choice, parent, false);
        DestinationViewHolder vh = new DestinationViewHolder(this, view);
        return vh;
    }

    public void clear()
    {
        destinations.clear();
        // Full refresh since every row is gone; no per-item removal events are sent.
        notifyDataSetChanged();
    }
}
