/*
 * Orders InetAddress values so that IPv6 addresses come before IPv4 ones; Destination.update uses
 * it with Collections.sort. The sort is stable, so addresses of the same family keep their order.
 */
package com.sytatra.airserverconnect.discovery;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Comparator;

class AddressComparator implements Comparator {
    final Destination destination;

    AddressComparator(Destination d) {
        this.destination = d;
    }

    /**
     * Returns -1 for (IPv6, IPv4), 1 for (IPv4, IPv6) and 0 when both share a family.
     */
    public int compareAddresses(InetAddress a1, InetAddress a2) {
        int i1 = a1 instanceof Inet6Address ? 0 : 1;
        int i2 = a2 instanceof Inet6Address ? 0 : 1;

        return i1 - i2;
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareAddresses((InetAddress)o1, (InetAddress)o2);
    }
}
