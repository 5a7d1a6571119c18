/*
 * Describes one receiver: its addresses, capabilities parsed from mDNS TXT records, and a password
 * kept in the "ConnectSecrets" shared preferences under the device id. There are three
 * constructors: one resolves a host name, one reads literal addresses from a Uri's v6 and v4 query
 * parameters, and one, used by discovery, leaves addresses empty until update is called. update
 * merges one service record, replaces the address list with an IPv6-first sort, derives the mirror
 * flag and broadcasts "destinationChanged" locally. Password access goes through
 * AirServerConnectApplication.getAppContext, so that application must already be created.
 */
package com.sytatra.airserverconnect.discovery;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;

import com.sytatra.airserverconnect.AirServerConnectApplication;

import java.io.Serializable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.posick.mDNS.ServiceInstance;
import net.posick.mDNS.ServiceName;

public class Destination implements Serializable {
    private static final String TAG = Destination.class.getSimpleName();

    public String host = null;
    public boolean isAirServer = false;
    /**
     * Starts true; every assignment in update also sets it to true.
     */
    public boolean isRaop = true;
    public boolean mirrorCapable = false;
    public boolean hasUuid = false;
    public boolean overscanned = false;
    public boolean hasDeviceId = false;
    public boolean fromUri = false;
    public boolean resolvedByName = false;
    public int width = 1920;
    public int height = 1080;
    public boolean flagEnabled = false;
    public String model = null;
    public String airserverModel = null;
    public String sourceVersion = null;
    public String airserverVersion = null;
    public boolean busy = false;
    public String password = null;
    /**
     * Holds InetAddress values; update replaces the contents and sorts them IPv6 first.
     */
    public ArrayList addresses = new ArrayList();
    public String deviceId = null;
    /**
     * Null until an airplay record arrives; when it is non-null, needsPin, needsPassword and
     * isAppleTv5 read it and ignore raopAttributes.
     */
    public Map airplayAttributes = null;
    /**
     * Starts as an empty map, so without any records the raop branches see no keys and report no
     * pin or password.
     */
    public Map raopAttributes = new HashMap();

    /**
     * The device id is the host string itself. StrictMode is switched to permit-all for the
     * calling thread, and stays that way after the constructor returns, so that getByName may do a
     * lookup even on the main thread. A null or empty host leaves addresses empty, which makes
     * isAvailable false.
     */
    public Destination(Context context, String host) throws UnknownHostException {
        this.host = host;
        this.deviceId = host;
        this.resolvedByName = true;
        this.loadPassword();

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (host != null && !host.isEmpty()) {
            addresses.add(InetAddress.getByName(host));
        }
    }

    public Destination(Context context, Uri d) throws UnknownHostException {
        this.fromUri = true;
        this.host = d.getHost();
        this.deviceId = d.getHost();
        this.loadPassword();

        String v = d.getQueryParameter("v6");
        if (v != null) for (String address : v.split(","))
            addresses.add(InetAddress.getByName(address));

        v = d.getQueryParameter("v4");
        if (v != null)
            for (String address : v.split(","))
                addresses.add(Inet4Address.getByName(address));

        if (addresses.isEmpty()) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            this.resolvedByName = true;
            String host = d.getHost();
            if (host != null && !host.isEmpty())
                addresses.add(InetAddress.getByName(d.getHost()));
        }
    }

    /**
     * The service argument is not read here, so addresses and flags stay at their defaults until
     * update is called.
     */
    public Destination(String host, String deviceId, ServiceInstance service) {
        this.deviceId = deviceId;
        this.host = host;
        this.loadPassword();
    }

    /**
     * Reads only while no password is set; a missing preference leaves it null.
     */
    private void loadPassword() {
        if (password == null)
            password = AirServerConnectApplication.getAppContext().getSharedPreferences("ConnectSecrets", Context.MODE_PRIVATE)
                    .getString(deviceId, null);
    }

    /**
     * True only after update has seen the mirror flag and at least one address is known.
     */
    public Boolean isAvailable() {
        return mirrorCapable && addresses != null && addresses.size() > 0;
    }

    /**
     * The password is kept in memory first; commit writes synchronously on the calling thread.
     */
    public void savePassword(String newPassword) {
        password = newPassword;
        SharedPreferences sp = AirServerConnectApplication.getAppContext().getSharedPreferences("ConnectSecrets", Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            spe.putString(deviceId, newPassword);
            spe.commit();
        }
    }

    /**
     * Host and addresses come from the latest record, while model and version fields are
     * overwritten by whichever record type arrives last. An unrecognised service type leaves
     * feature null and clears mirrorCapable.
     */
    public void update(String host, ServiceInstance service) {
        this.host = host;
        String feature = null;
        ServiceName name = service.getName();
        HashMap attributes = (HashMap)service.getTextAttributes();
        switch(name.getServiceTypeName().toString()) {
            case "_airplay._tcp.local.":
                feature = (String)attributes.get("features");
                this.airplayAttributes = attributes;
                this.model = (String)attributes.get("model");
                this.sourceVersion = (String)attributes.get("srcvers");
                break;
            case "_raop._tcp.local.":
                feature = (String)attributes.get("ft");
                this.isRaop = true;
                this.raopAttributes = attributes;
                this.model = (String)attributes.get("am");
                this.sourceVersion = (String)attributes.get("vs");
                break;
            case "_airserver._tcp.local.":
                feature = (String)attributes.get("ft");
                this.isAirServer = true;
                this.airserverModel = (String)attributes.get("am");
                this.airserverVersion = (String)attributes.get("vs");
                break;
        }

        // The previous addresses are discarded, so a record with no addresses empties the list and
        // makes isAvailable false.
        this.addresses.clear();
        Collections.addAll(addresses, service.getAddresses());
        Collections.sort(addresses, new AddressComparator(this));

        if (feature == null) {
            this.isRaop = true;
            this.mirrorCapable = false;
        }
        else {
            // Only the first comma-separated word is used: "0x280,0x1" becomes "0x280".
            if (feature.indexOf(',') != -1)
                feature = feature.substring(0, feature.indexOf(','));

            // For "0x280" the flags are 640, which has bit 0x80 set (mirroring) and bit 0x200 set
            // (audio). mirrorCapable is only ever set to true here; a later record without 0x80
            // does not clear it.
            long flags = decodeFlags(feature);

            // Check if the mirror mode flag is enabled
            if ((flags & 0x80) != 0)
                this.mirrorCapable = true;

            // Check if the audio flag is enabled
            if ((flags & 0x200) != 0)
                this.isRaop = true;
        }

        // The Destination itself travels as a Serializable extra, to local receivers only.
        Intent intent = new Intent("destinationChanged");
        intent.putExtra("destination", this);
        LocalBroadcastManager.getInstance(AirServerConnectApplication.getAppContext()).sendBroadcast(intent);
    }

    public boolean requiresAuthentication() {
        return needsPin() || needsPassword();
    }

    /**
     * Long.decode accepts decimal, "0x" or "#" hex and leading-zero octal: "0x44" gives 68. A null
     * or unparsable value gives 0, which reads as no flags.
     */
    private static long decodeFlags(String value) {
        if (value == null)
            return 0L;
        try {
            return Long.decode(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * An airplay "pin" value of "1" means a pin is required. Otherwise the raop "sf" flags are
     * checked: bit 0x08, or either bit of 0x30, requires one. For example, sf "0x10" gives 16 &
     * 0x30 = 16, so the result is true.
     */
    public boolean needsPin() {
        boolean requiresPin = false;

        if (airplayAttributes != null)
        {
            String pin = (String)airplayAttributes.get("pin");
            if ((pin != null) && (pin.equals("1")))
                requiresPin = true;
        }
        else if (raopAttributes != null)
        {
            long sf = decodeFlags((String)raopAttributes.get("sf"));

            if ((sf & 0x08) != 0)
                requiresPin = true;

            if ((sf & 0x30) != 0x00)
                requiresPin = true;
        }
        return requiresPin;
    }

    /**
     * Accepts "1" or "true" for pw, taken from the airplay record when present, otherwise from the
     * raop record.
     */
    public boolean needsPassword() {
        boolean requiresPassword = false;

        if (airplayAttributes != null)
        {
            String pw = (String)airplayAttributes.get("pw");
            if ((pw != null) && ((pw.equals("1") || pw.equals("true"))))
                requiresPassword = true;
        }
        else if (raopAttributes != null)
        {
            String pw = (String)raopAttributes.get("pw");
            if ((pw != null) && ((pw.equals("1") || pw.equals("true"))))
                requiresPassword = true;
        }
        return requiresPassword;
    }

    /**
     * For example, a model of "AppleTV5,3" returns true; a missing model returns false.
     */
    public boolean isAppleTv5() {
        String model = null;
        if (airplayAttributes != null)
            model = (String)airplayAttributes.get("model");
        else if (raopAttributes != null)
            model = (String)raopAttributes.get("am");

        if (model != null)
            return model.startsWith("AppleTV5");
        else
            return false;
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on deviceId alone, so instances with different hosts or addresses still
        // compare equal when their ids match.
        return o != null && o instanceof Destination && this.deviceId.equals(((Destination)o).deviceId);
    }

    /**
     * The airserver model is preferred once an airserver record supplied one; otherwise the
     * airplay or raop model is used.
     */
    public String getModel() {
        return (this.isAirServer && this.airserverModel != null) ? this.airserverModel : this.model;
    }

    public String getVersion() {
        return (this.isAirServer && this.airserverVersion != null) ? this.airserverVersion : this.sourceVersion;
    }

    @Override
    public String toString() {
        // Returns the host, which can be null.
        return this.host;
    }
}
