/*
 * Hosts the destination list and runs discovery for it. A DiscoveryThread is created on the first
 * startBrowsing call and quit only in onDestroy. It delivers batches of DestinationEvents to
 * onDestinationEvents, which applies them to the adapter while holding the SessionState.cache
 * lock. Browsing is started and stopped by checkNetworkState in onStart, by the connectivity
 * receiver registered between onStart and onStop, and by the activity's refresh action.
 * autoStartPending makes sure a network connection starts browsing once. The fragment instance is
 * retained across activity recreation.
 */
package com.sytatra.airserverconnect.controller;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.discovery.Destination;
import com.sytatra.airserverconnect.discovery.DestinationEvent;
import com.sytatra.airserverconnect.discovery.DestinationListener;
import com.sytatra.airserverconnect.discovery.DiscoveryThread;
import com.sytatra.airserverconnect.discovery.EventType;
import com.sytatra.airserverconnect.media.SessionState;

import me.everything.android.ui.overscroll.OverScrollDecoratorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecyclerViewFragment extends Fragment implements DestinationListener {

	private static final String TAG = RecyclerViewFragment.class.getSimpleName();
	
	private DestinationAdapter adapter;

    private TextView statusText;
    private View unavailableView;
	private DiscoveryThread discoveryThread = null;
	private DestinationChangeReceiver connectivityReceiver = null;

    /**
     * True means the next connected Wi-Fi or Ethernet check should start browsing. Every stop sets
     * it back to true.
     */
    boolean autoStartPending = true;

    /**
     * There are three cases. With no active network, browsing stops and autostart is armed. With
     * Wi-Fi or Ethernet connected and autostart armed, non-user browsing starts once, and later
     * connected checks do nothing. With Wi-Fi or Ethernet disconnected, browsing stops and
     * autostart is re-armed. Other network types and intermediate states such as connecting change
     * nothing.
     */
    final void checkNetworkState() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    	
    	if (networkInfo == null) {
            if(statusText != null) statusText.setText(R.string.destinations_unavailable);
    		stopBrowsing();
            autoStartPending = true;
    	}
    	else {
	    	int networkType = networkInfo.getType();
	    	
	    	if (networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_ETHERNET) {
	    		if(networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    if(autoStartPending) {
                        autoStartPending = false;
                        startBrowsing(false);
                    }
	    			autoStartPending = false;
	    		}
	    		else if(networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                    if(statusText != null) statusText.setText(R.string.destinations_unavailable);
	    			stopBrowsing();
                    autoStartPending = true;
	    		}
	    	}

    	}
    }

	public void stopBrowsing() {
	    // Uses the same monitor as startBrowsing, so start and stop cannot interleave. Nothing
	    // happens before the thread has been created.
	    synchronized(this) {
            if(discoveryThread != null) {
                autoStartPending = true;
                Log.d(TAG, "stopBrowsing...");
                // The thread is stopped but kept; it is quit only in onDestroy().
                discoveryThread.stopBrowsing();
            }
        }
	}

    public void clearDestinations() {
		adapter.clear();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.recycler_view_frag, container, false);

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.destination_list);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		OverScrollDecoratorHelper.setUpOverScroll(recyclerView, OverScrollDecoratorHelper.ORIENTATION_VERTICAL);
		// The adapter is rebuilt with each view and starts empty, so the unavailable view begins
		// visible. The cast means the fragment must be hosted by MainActivity.
		adapter = new DestinationAdapter((MainActivity)getActivity());

        recyclerView.setAdapter(adapter);
        statusText = (TextView) v.findViewById(R.id.discovery_status);

        unavailableView = v.findViewById(R.id.discovery_unavailable);
        unavailableView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
		return v;
	}
	
    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Keeps this instance, with its discovery thread and receiver, across activity recreation.
        setRetainInstance(true);
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	/**
	 * Called from a synchronized block in onDestinationEvents().
	 */
	public void onDestinationEvent(DestinationEvent event) {
		switch(event.type) {
			case ADDED:
			case ADDED_ORUPDATED:
			case UPDATED:
				adapter.addOrUpdate(event.destination);
				break;
			case REMOVED:
				adapter.remove(event.destination);
				break;
			default:
				break;
		}

        // The empty-state view is shown whenever the adapter has no rows after an event.
        unavailableView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}
	
	public void onDestinationEvents(List events) {

		// Locks the same shared cache object that the rest of the program reads destinations from.
		// Each raw list element is cast to DestinationEvent.
		synchronized (SessionState.cache) {

			for (Object o : events) {
				DestinationEvent destinationEvent = (DestinationEvent) o;
				onDestinationEvent(destinationEvent);
			}

		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectivityReceiver = new DestinationChangeReceiver(this);
		Log.d("RecyclerViewFragment", "Creating list adapter");
    }

	/**
	 * A user-initiated call clears the list and prunes the shared cache to busy entries, then
	 * re-adds those entries. For example, with A busy and B idle, B is removed from the cache, A
	 * comes back as an ADDED event, and the unavailable view is hidden. A non-user call from
	 * checkNetworkState keeps the current list.
	 */
	public void startBrowsing(boolean hasUserInitiated) {

        synchronized (this) {

            if(discoveryThread == null) {
                // new Handler() binds to the calling thread's Looper, so discovery callbacks are
                // posted to the thread that first starts browsing.
                discoveryThread = new DiscoveryThread(getContext(), new Handler(), this);
                discoveryThread.start();
            }

			if(hasUserInitiated) {
				List<DestinationEvent> list = new ArrayList<>();
				clearDestinations();
				boolean anyBusy = false;

				for (Iterator<Map.Entry<String, Destination>> it = SessionState.cache.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<String, Destination> entry = it.next();
					Destination dest = entry.getValue();
					if (dest.busy) {
						list.add(new DestinationEvent(dest, EventType.ADDED));
						anyBusy = true;
					} else {
						// Removing through the iterator avoids a concurrent-modification failure
						// while walking the cache.
						it.remove();
					}
				}

				onDestinationEvents(list);
				if (anyBusy) {
					unavailableView.setVisibility(View.GONE);
				} else {
					unavailableView.setVisibility(View.VISIBLE);
				}
			}

			if(statusText != null) statusText.setText(R.string.destinations_searching);
			Log.d(TAG, "startBrowsing..." + Thread.currentThread().getId() + ": " + Arrays.toString(Thread.currentThread().getStackTrace()));
            // Runs on every call, including the one that has just created the thread.
            discoveryThread.startBrowsing();
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

	@Override
    public void onStart() {
		super.onStart();
    	checkNetworkState();
    	// Paired with the unregister in onStop, so the receiver is registered only while the
    	// fragment is started.
    	getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onResume() {
    	Log.d(TAG, "onResume");
    	super.onResume();
    }

	@Override
    public void onPause() {
		super.onPause();

	}
    
    @Override
    public void onStop() {
    	super.onStop();

    	stopBrowsing();
	    getActivity().unregisterReceiver(connectivityReceiver);
    }

    @Override 
    public void onDestroyView() {
    	// Browsing is stopped again here because the view is gone while the instance is retained.
    	stopBrowsing();
    	super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The receiver's own unregister runs before the discovery thread is stopped and quit, and
        // nulling both fields stops later calls from reusing them.
        if(connectivityReceiver != null) {
            connectivityReceiver.unregister();
            connectivityReceiver = null;
        }

        stopBrowsing();

		if (discoveryThread != null) {
			discoveryThread.quit();
			discoveryThread = null;
		}

        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
