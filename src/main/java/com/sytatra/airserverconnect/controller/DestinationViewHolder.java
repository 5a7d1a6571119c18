/*
 * Row view holder that finds its icon, security icon and label views once when created, so binding
 * only sets their contents.
 */
package com.sytatra.airserverconnect.controller;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.sytatra.airserverconnect.R;

public class DestinationViewHolder extends RecyclerView.ViewHolder
{
    final DestinationAdapter adapter;
    final CheckedTextView label;
    final ImageView icon;
    final ImageView securityIcon;

    public DestinationViewHolder(final DestinationAdapter adapter, View view)
    {
        super(view);
        this.adapter = adapter;

        icon = (ImageView) view.findViewById(R.id.icon);
        securityIcon = (ImageView) view.findViewById(R.id.security_icon);
        label = (CheckedTextView) view.findViewById(android.R.id.text1);

        // Attached once per holder; since holders are recycled, the listener resolves the
        // destination by position on each click.
        view.setOnClickListener(new DestinationClickListener(this, adapter));
    }

}
