/*
 * Checks three parts of the projection code under Robolectric: parsing a receiver's plist reply
 * into a Destination, writing to a closed ClientConnection, and the 128-byte frame header with its
 * screen geometry. The private parser is reached by reflection through the handler that a created
 * service holds, so the service is created before the calls and destroyed after them.
 */
package com.sytatra.airserverconnect.service;

import static org.junit.Assert.*;

import android.media.MediaCodec;

import com.sytatra.airserverconnect.discovery.Destination;
import com.sytatra.airserverconnect.media.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ProjectionRulesTest {

    @Test
    public void parseStreamXmlReadsTheReceiversFields() throws Exception {
        ServiceController<AirServerConnectService> service = Robolectric.buildService(AirServerConnectService.class).create();
        // handler is a private field of the service, and its value is the ProjectionHandler on
        // which the private parseStreamXml is invoked below.
        Field f = AirServerConnectService.class.getDeclaredField("handler");
        f.setAccessible(true);
        Method parse = ProjectionHandler.class.getDeclaredMethod("parseStreamXml", Destination.class, String.class);
        parse.setAccessible(true);
        Destination d = new Destination(RuntimeEnvironment.getApplication(), "");
        parse.invoke(f.get(service.get()), d, "HTTP/1.1 200 OK\r\nContent-Length: 9\r\n\r\n<?xml version=\"1.0\"?>\n<plist version=\"1.0\">"
                + "<dict>\n<key>width</key>\n<integer>1280</integer>\n<key>height</key><integer>720</integer>"
                + "<key>overscanned</key><true/><key>name</key><string> Den </string><key>uuid</key><string>u</string>"
                + "<key>deviceid</key><string>aa:bb:cc:dd:ee:0f</string></dict></plist>");
        assertEquals(1280, d.width);
        assertEquals(720, d.height);
        assertTrue(d.overscanned);
        // Spaces around the name are trimmed, so " Den " becomes "Den".
        assertEquals("Den", d.host);
        // The device id loses its colons and is upper-cased: aa:bb:cc:dd:ee:0f gives AABBCCDDEE0F.
        assertEquals("AABBCCDDEE0F", d.deviceId);
        assertTrue(d.hasDeviceId);
        assertTrue(d.hasUuid);
        // no blank line after the headers: nothing changes
        parse.invoke(f.get(service.get()), d, "HTTP/1.1 200 OK\r\n<plist><dict><key>width</key><integer>1</integer></dict></plist>");
        // Width stays 1280, so a reply with no blank line between headers and body leaves the
        // destination as it was.
        assertEquals(1280, d.width);
        service.destroy();
    }

    @Test
    public void writingToAClosedConnectionFailsWithIOException() throws Exception {
        ClientConnection conn = new ClientConnection(new Destination(RuntimeEnvironment.getApplication(), ""));
        conn.close();
        assertThrows(IOException.class, () -> conn.writeFully(ByteBuffer.wrap(new byte[] {1})));
    }

    /**
     * Reads the eight geometry floats at their fixed header offsets, in the order the callers pass
     * them, within 0.01.
     */
    static void assertGeometry(ByteBuffer h, float... floats) {
        int[] offsets = {16, 20, 40, 44, 48, 52, 56, 60};
        for (int i = 0; i < offsets.length; i++) assertEquals("offset " + offsets[i], floats[i], h.getFloat(offsets[i]), 0.01);
    }

    @Test
    public void frameHeaderGeometry() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 0, 1000000, 0);
        ByteBuffer h = ByteBuffer.allocate(128);
        // landscape: a 32 px top offset, 64 px less height, then a 4:3 video centred in the 16:9 area
        ProjectionHandler.writeFrameHeader(h, info, 960, 720, 1920, 1080, true, 300, 0);
        assertEquals(300, h.getInt(0));
        assertEquals(1, h.get(4));
        assertEquals(6, h.get(6));
        // The header time is the presentation time plus 100,000 µs (1,000,000 gives 1,100,000), in
        // NTP form.
        assertEquals(NetUtils.toNtpTime(1100000), h.getLong(8));
        // Worked: the area is 1920 by 1016, starting at y 32. The 960×720 video scaled to height
        // 1016 is 1354.67 wide, so x is (1920 − 1354.67) / 2 = 282.67.
        assertGeometry(h, 960, 720, 960, 720, 282.67f, 32, 1354.67f, 1016);
        ProjectionHandler.writeFrameHeader(h, info, 720, 1560, 1080, 1920, false, 300, 0);
        // Portrait with no offset: 720×1560 scaled to height 1920 is 886.15 wide, so x is (1080 −
        // 886.15) / 2 = 96.92.
        assertGeometry(h, 720, 1560, 720, 1560, 96.92f, 0, 886.15f, 1920);
        // video packets carry no geometry
        ProjectionHandler.writeFrameHeader(h, info, 720, 1560, 1080, 1920, false, 77, 1);
        assertEquals(77, h.getInt(0));
        assertEquals(0, h.get(4));
        // The same buffer was written above, so zeros here show that the geometry fields are
        // cleared and not left over.
        assertGeometry(h, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
