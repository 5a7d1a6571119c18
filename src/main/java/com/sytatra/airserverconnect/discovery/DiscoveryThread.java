/*
 * Browses mDNS for raop, airplay and airserver services on its own looper thread and keeps
 * SessionState.cache in step with what it finds. start() must run first: it creates
 * commandHandler, and until then startBrowsing and stopBrowsing do nothing. Those two post
 * messages that DiscoveryMessageHandler turns into startBrowsingNow and stopBrowsingNow on this
 * thread. The mDNS library calls serviceDiscovered and serviceRemoved, which update the cache and
 * post DestinationEvents through EventNotifier to the listener's handler. A multicast lock is held
 * from the start of browsing until it stops.
 */
package com.sytatra.airserverconnect.discovery;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.sytatra.airserverconnect.media.NetUtils;
import com.sytatra.airserverconnect.media.SessionState;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import net.posick.mDNS.Browse;
import net.posick.mDNS.MulticastDNSService;
import net.posick.mDNS.ServiceInstance;
import net.posick.mDNS.ServiceName;

public class DiscoveryThread extends HandlerThread implements net.posick.mDNS.DNSSDListener {
    private final String TAG = DiscoveryThread.class.getSimpleName();

    /**
     * A new instance is created on every start and closed on stop.
     */
    private MulticastDNSService dnssd = null;
    private Object browseHandle;
    /**
     * Package-private because EventNotifier reads it when it runs.
     */
    DestinationListener listener;
    private Handler listenerHandler;
    private Handler commandHandler;
    private WeakReference<Context> contextRef;
    /**
     * Not reference counted, so one release frees the lock however many times it was acquired.
     */
    private WifiManager.MulticastLock multicastLock;

    public DiscoveryThread(final Context context, final Handler destinationHandler, final DestinationListener destinationListener) {
        super(DiscoveryThread.class.getSimpleName());
        this.listener = destinationListener;
        this.listenerHandler = destinationHandler;
        this.contextRef = new WeakReference<Context>(context);

        WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock(this.getClass().getName());
        multicastLock.setReferenceCounted(false);
    }

    /**
     * Takes the first label of the instance name and drops its first byte; a label of one byte or
     * none gives null.
     */
    private String getServiceLabel(ServiceInstance serviceInfo) {
        String label = null;
        ServiceName serviceName = serviceInfo.getName();

        byte[] idfield = serviceName.getLabel(0);

        if (idfield != null && idfield.length > 1) {
            label = new String(idfield, 1, idfield.length-1, StandardCharsets.UTF_8);
        }

        return label;
    }

    /**
     * Stops discovery and closes the service, logging any error, then releases the lock even when
     * stopping failed.
     */
    final void stopBrowsingNow() {
        if (dnssd != null) {
            Log.d(TAG, "stopping browsing on thread: " + Thread.currentThread().getId());

            try {
                if (browseHandle != null)
                {
                    dnssd.stopServiceDiscovery(browseHandle);
                    browseHandle = null;
                }
                dnssd.close();
            } catch (Exception e) {
                Log.e(TAG, "error stopping zeroConf", e);
            }
        }

        if (multicastLock != null && multicastLock.isHeld())
            multicastLock.release();
    }

    public void startBrowsing() {
        if (commandHandler != null)
    		commandHandler.obtainMessage(DiscoveryMessageHandler.MSG_START_BROWSE).sendToTarget();
    }

    /**
     * Posts instead of calling directly, so the listener runs on listenerHandler's thread. Nothing
     * is sent if either the handler or the listener is null.
     */
    protected void notifyListener(DestinationEvent destinationEvent) {
    	if (listenerHandler != null && listener != null) {
            Log.d(TAG, "notifying...");
    		listenerHandler.post(new EventNotifier(this, destinationEvent));
    	}
    }

    public void stopBrowsing() {
    	if (commandHandler != null)
    		commandHandler.obtainMessage(DiscoveryMessageHandler.MSG_STOP_BROWSE).sendToTarget();
    }

    /**
     * The lock is acquired before the socket opens so multicast replies are received. If creation
     * throws IOException, the error is logged and the lock stays held until stopBrowsingNow.
     */
    public void startBrowsingNow() {
    	try {
            if (multicastLock != null && !multicastLock.isHeld())
                multicastLock.acquire();

            // Service types to browse for
            String types[] = { "_raop._tcp.local.", "_airplay._tcp.local.", "_airserver._tcp.local." };

    		dnssd = new MulticastDNSService();
            Browse b = new Browse(types);
            browseHandle = dnssd.startServiceDiscovery(b, this);
            Log.d(TAG, "starting browsing on thread: " + Thread.currentThread().getId());
    	} catch (IOException e) {
    		Log.e(TAG, "Error initializing JmDNS.create", e);
    	}
    }

    @Override
    public void handleException(Object o, Exception e) {
        Log.e(TAG, "mDNS exception: " + o, e);
    }

    /**
     * Raw DNS messages are ignored; only the service callbacks are used.
     */
    @Override
    public void receiveMessage(Object o, org.xbill.DNS.Message message) {

    }

    /**
     * For airplay and airserver, the device id is the "deviceid" TXT value with colons removed and
     * upper-cased, e.g. "aa:bb:cc" becomes "AABBCC". For raop, the id and host come from the
     * instance label. Records missing either are ignored. Synchronized: a device's airplay and raop
     * records can arrive on two threads at once, and both must reach its one entry.
     */
    @Override
    public synchronized void serviceDiscovered(Object o, ServiceInstance serviceInfo) {
        Destination destination;
        String host = null;
        String deviceId = null;

        ServiceName serviceName = serviceInfo.getName();

        // Records without a service type are dropped before any parsing.
        if ((serviceName == null) || (serviceName.getServiceTypeName() == null))
            return;

        String label = getServiceLabel(serviceInfo);

        switch (serviceName.getServiceTypeName().toString()) {
            case "_airplay._tcp.local.":
            case "_airserver._tcp.local.":
            {
                HashMap textAttributes = (HashMap)serviceInfo.getTextAttributes();
                // A missing deviceid TXT value leaves deviceId null, so the record is skipped
                // below.
                deviceId = (textAttributes.get("deviceid") == null) ? null : ((String)textAttributes.get("deviceid")).replace(":", "").toUpperCase();
                host = label;
                break;
            }
            case "_raop._tcp.local.":
            {
                // NetUtils splits the raop label into the id and the host.
                deviceId = NetUtils.extractUsername(label);
                host = NetUtils.extractHost(label);
                break;
            }
        }

        if (deviceId != null && host != null) {
            // Keep a single entry per device, keyed by device id.
            if (SessionState.cache.containsKey(deviceId)) {
                destination = (Destination)SessionState.cache.get(deviceId);
                destination.update(host, serviceInfo);
                notifyListener(new DestinationEvent(destination, EventType.UPDATED));
            }
            else {
                // The new entry is put in the cache before update fills its addresses and flags;
                // ADDED is sent only after update has run.
                destination = new Destination(host, deviceId, serviceInfo);
                SessionState.cache.put(deviceId, destination);
                destination.update(host, serviceInfo);
                notifyListener(new DestinationEvent(destination, EventType.ADDED));
            }
        }
    }

    @Override
    public void serviceRemoved(Object o, ServiceInstance serviceInfo) {
        ServiceName serviceName = serviceInfo.getName();

        final String label = getServiceLabel(serviceInfo);

        // Only raop removals are acted on, so an airplay or airserver goodbye leaves the cache
        // entry in place.
        if (!"_raop._tcp.local.".equals(serviceName.getServiceTypeName().toString()))
            return;

        String deviceId = NetUtils.extractUsername(label);
        if (deviceId != null) {
            // Busy destinations are kept in the cache.
            Destination destination = (Destination)SessionState.cache.get(deviceId);
        	// The busy check reads the entry outside the lock. If the entry was absent at that
        	// point, the event's destination is null when a later entry is removed.
        	if (destination == null || !destination.busy) {
        		// Locks on the cache, so the check and removal happen as one step and REMOVED is
        		// sent only when an entry was actually present.
        		synchronized(SessionState.cache) {
                    if (SessionState.cache.containsKey(deviceId)) {
                        SessionState.cache.remove(deviceId);
                        notifyListener(new DestinationEvent(destination, EventType.REMOVED));
                    }
                }
        	}
        }
    }

    @Override
    public void start() {
        super.start();
        // getLooper waits until the thread's looper is ready. commandHandler is assigned only
        // after that, so startBrowsing does nothing until this method returns.
        this.commandHandler = new Handler(getLooper(), new DiscoveryMessageHandler(this));
    }
}
