/*
 * Starts AirPlayNtpService and acts as a time client over UDP on loopback port 7010. A 48-byte
 * request with first byte 0x23 gets a 48-byte reply, and a request with another first byte gets
 * none.
 */
package com.sytatra.airserverconnect.service;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class AirPlayNtpServiceTest {

    @Test
    public void answersTimeRequestsOnUdp7010() throws Exception {
        ServiceController<AirPlayNtpService> service = Robolectric.buildService(AirPlayNtpService.class,
                new Intent(RuntimeEnvironment.getApplication(), AirPlayNtpService.class)).create().startCommand(0, 1);
        try (DatagramSocket client = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            client.setSoTimeout(5000);
            InetAddress local = InetAddress.getByName("127.0.0.1");
            // Only the first byte and the transmit timestamp at offset 40 are set; the rest of the
            // request is zero.
            ByteBuffer request = ByteBuffer.allocate(48).putLong(0x2300000000000000L);
            request.putLong(40, 0x1122334455667788L);
            client.send(new DatagramPacket(request.array(), 48, local, 7010));
            DatagramPacket reply = new DatagramPacket(new byte[64], 64);
            client.receive(reply);
            assertEquals(48, reply.getLength());
            ByteBuffer r = ByteBuffer.wrap(reply.getData());
            assertEquals(0x240102e800000000L, r.getLong(0));
            // Offset 24 echoes the request's offset-40 value, as NTP's originate timestamp.
            assertEquals(0x1122334455667788L, r.getLong(24));
            long receive = r.getLong(32), transmit = r.getLong(40);
            // NTP timestamps are unsigned, so they are compared unsigned, and transmit may equal
            // receive.
            assertTrue(receive != 0 && Long.compareUnsigned(transmit, receive) >= 0);

            // another header gets no answer
            request.putLong(0, 0x1300000000000000L);
            client.send(new DatagramPacket(request.array(), 48, local, 7010));
            // A short timeout, because silence is the expected outcome here.
            client.setSoTimeout(500);
            try {
                client.receive(reply);
                fail("answered a packet with another header");
            } catch (SocketTimeoutException expected) {
            }
        }
        service.destroy();
    }
}
