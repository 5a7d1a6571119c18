/*
 * Tests how DiscoveryThread and Destination turn mDNS records into cache entries. TXT flags decide
 * mirroring and the PIN and password needs. A device is held as one entry in the static
 * SessionState.cache whether it is heard through its airplay or its raop record. Entries are
 * dropped on removal unless busy. Listener events are posted to the main looper, so each test
 * idles it before reading them.
 */
package com.sytatra.airserverconnect.discovery;

import static com.sytatra.airserverconnect.TestDevice.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.sytatra.airserverconnect.media.SessionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

/** The rules discovery rests on: feature, PIN and password flags, one entry per device id, removal. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {

    /**
     * Each listener event is kept as its type and destination host, e.g. "ADDED Living Room".
     */
    private final List<String> events = new ArrayList<>();
    private DiscoveryThread thread;

    @Before
    public void setUp() {
        // The cache is static, so entries left by an earlier test would turn an expected ADDED
        // into UPDATED.
        SessionState.cache.clear();
        thread = new DiscoveryThread(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
                event -> events.add(event.type + " " + event.destination.host));
    }

    /**
     * Feeds one record, drains the main looper so the posted event arrives, and returns the entry
     * under id AABBCC000001, or null when no event fired.
     */
    private Destination discover(String name, String... txt) throws Exception {
        thread.serviceDiscovered(null, record(name, txt));
        shadowOf(Looper.getMainLooper()).idle();
        return events.isEmpty() ? null : (Destination) SessionState.cache.get("AABBCC000001");
    }

    @Test
    public void featureFlagsDecideMirroring() throws Exception {
        Destination d = new Destination("tv", "AABBCC000001", null);
        d.update("tv", record("tv._airplay._tcp", "features", "0x5A7FFF80,0x1E"));
        assertTrue(d.mirrorCapable);
        d.update("tv", record("tv._airserver._tcp", "ft", "0x1"));
        assertTrue("a value without the bit leaves it on", d.mirrorCapable);
        assertTrue(d.isAirServer);
        d.update("tv", record("tv._airplay._tcp"));
        assertFalse("a record without features clears it", d.mirrorCapable);
        // A value that is not a number leaves the flag off rather than throwing.
        d.update("tv", record("tv._raop._tcp", "ft", "junk"));
        assertFalse(d.mirrorCapable);
        // A value written without the 0x prefix is read as well, and makes the destination
        // available.
        d.update("tv", record("tv._raop._tcp", "ft", "128"));
        assertTrue(d.isAvailable());
    }

    @Test
    public void pinAndPasswordFlags() throws Exception {
        Destination d = new Destination("tv", "AABBCC000001", null);
        d.update("tv", record("tv._airplay._tcp", "pin", "1", "pw", "true"));
        assertTrue(d.needsPin() && d.needsPassword());
        // Each update replaces the previous flags: pin is now absent and "TRUE" in capitals does
        // not count for pw, so no authentication is needed.
        d.update("tv", record("tv._airplay._tcp", "pw", "TRUE"));
        assertFalse(d.requiresAuthentication());

        // a receiver seen only by its raop record: its flags and model count
        Destination raop = new Destination("tv", "AABBCC000002", null);
        raop.update("tv", record("AABBCC000002@tv._raop._tcp", "sf", "0x4"));
        assertFalse(raop.requiresAuthentication());
        raop.update("tv", record("AABBCC000002@tv._raop._tcp", "sf", "0x10"));
        assertTrue(raop.needsPin());
        raop.update("tv", record("AABBCC000002@tv._raop._tcp", "sf", "0x8", "pw", "1", "am", "AppleTV5,3"));
        assertTrue(raop.needsPin() && raop.needsPassword() && raop.isAppleTv5());
        // once its airplay record is heard, only the airplay flags count
        raop.update("tv", record("tv._airplay._tcp", "model", "AppleTV3,2"));
        assertFalse(raop.requiresAuthentication() || raop.isAppleTv5());
    }

    @Test
    public void oneEntryPerDeviceIdAndRaopRemoval() throws Exception {
        // A record without a deviceid gives no event and no entry.
        assertEquals(null, discover("nodevice._airplay._tcp", "features", "0x80"));
        // The colon-separated lowercase deviceid and the raop name's lowercase prefix both map to
        // key AABBCC000001, so the raop record updates this same object.
        Destination tv = discover("Living Room._airplay._tcp", "deviceid", "aa:bb:cc:00:00:01", "features", "0x80");
        assertSame(tv, discover("aabbcc000001@Living Room._raop._tcp", "ft", "0x200"));
        assertEquals(List.of("ADDED Living Room", "UPDATED Living Room"), events);
        assertEquals(1, SessionState.cache.size());

        tv.busy = true;
        // Removal is ignored while the entry is busy.
        thread.serviceRemoved(null, record("AABBCC000001@Living Room._raop._tcp"));
        assertEquals("a busy entry stays", 1, SessionState.cache.size());
        tv.busy = false;
        thread.serviceRemoved(null, record("Living Room._airplay._tcp"));
        thread.serviceRemoved(null, record("AABBCC000001@Living Room._raop._tcp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionState.cache.isEmpty());
        // The third event is the removal, after ADDED and UPDATED.
        assertEquals("REMOVED Living Room", events.get(2));
    }

    @Test
    public void recordsArrivingTogetherMakeOneEntry() throws Exception {
        // mDNS hands a device's airplay and raop records to the listener on two threads at once
        for (int round = 0; round < 100; round++) {
            SessionState.cache.clear();
            events.clear();
            // The barrier releases the raop thread and this thread into serviceDiscovered
            // together. Repeating this for 100 rounds makes two racing inserts likely to show up
            // as two ADDED events.
            CyclicBarrier both = new CyclicBarrier(2);
            Thread raop = new Thread(() -> {
                try {
                    both.await();
                    thread.serviceDiscovered(null, record("AABBCC000001@tv._raop._tcp", "ft", "0x80"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            raop.start();
            both.await();
            thread.serviceDiscovered(null, record("tv._airplay._tcp", "deviceid", "aa:bb:cc:00:00:01", "features", "0x80"));
            // Joining before idling makes sure both records have posted their events.
            raop.join();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("round " + round, List.of("ADDED tv", "UPDATED tv"), events);
        }
    }
}
