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
import java.util.HashMap;
import java.util.List;

/** The rules discovery rests on: feature, PIN and password flags, one entry per device id, removal. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {

    private final List<String> events = new ArrayList<>();
    private DiscoveryThread thread;

    @Before
    public void setUp() {
        SessionState.cache.clear();
        thread = new DiscoveryThread(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()),
                event -> events.add(event.type + " " + event.destination.host));
    }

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
        d.update("tv", record("tv._raop._tcp", "ft", "junk"));
        assertFalse(d.mirrorCapable);
        d.update("tv", record("tv._raop._tcp", "ft", "128"));
        assertTrue(d.isAvailable());
    }

    @Test
    public void pinAndPasswordFlags() throws Exception {
        Destination d = new Destination("tv", "AABBCC000001", null);
        d.airplayAttributes.put("pin", "1");
        assertTrue(d.needsPin());
        d.airplayAttributes.put("pw", "true");
        assertTrue(d.needsPassword());
        d.airplayAttributes.put("pw", "TRUE");
        assertFalse(d.needsPassword());

        // the raop flags count only without airplay attributes
        d.airplayAttributes = null;
        d.raopAttributes = new HashMap<>();
        d.raopAttributes.put("sf", "0x4");
        assertFalse(d.requiresAuthentication());
        d.raopAttributes.put("sf", "0x10");
        assertTrue(d.needsPin());
        d.raopAttributes.put("sf", "0x8");
        d.raopAttributes.put("pw", "1");
        assertTrue(d.needsPin() && d.needsPassword());
    }

    @Test
    public void oneEntryPerDeviceIdAndRaopRemoval() throws Exception {
        assertEquals(null, discover("nodevice._airplay._tcp", "features", "0x80"));
        Destination tv = discover("Living Room._airplay._tcp", "deviceid", "aa:bb:cc:00:00:01", "features", "0x80");
        assertSame(tv, discover("aabbcc000001@Living Room._raop._tcp", "ft", "0x200"));
        assertEquals(List.of("ADDED Living Room", "UPDATED Living Room"), events);
        assertEquals(1, SessionState.cache.size());

        tv.busy = true;
        thread.serviceRemoved(null, record("AABBCC000001@Living Room._raop._tcp"));
        assertEquals("a busy entry stays", 1, SessionState.cache.size());
        tv.busy = false;
        thread.serviceRemoved(null, record("Living Room._airplay._tcp"));
        thread.serviceRemoved(null, record("AABBCC000001@Living Room._raop._tcp"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SessionState.cache.isEmpty());
        assertEquals("REMOVED Living Room", events.get(2));
    }
}
