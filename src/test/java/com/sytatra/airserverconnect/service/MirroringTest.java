package com.sytatra.airserverconnect.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaCodec;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.sytatra.airserverconnect.TestDevice;
import com.sytatra.airserverconnect.controller.MainActivity;
import com.sytatra.airserverconnect.discovery.Destination;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Mirroring: the service connects to a receiver on loopback that this test plays. */
@RunWith(RobolectricTestRunner.class)
public class MirroringTest {
    /**
     * A 6-byte SPS and a 4-byte PPS, each behind a 4-byte start code.
     */
    static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 0x64, 0, 0x1f, (byte) 0xac, 0x2b, 0, 0, 0, 1, 0x68, (byte) 0xee, 0x3c, (byte) 0xb0};
    /**
     * A 4-byte SEI and then a 5-byte IDR slice (0x65), each behind a start code.
     */
    static final byte[] KEY_FRAME = {0, 0, 0, 1, 0x06, 5, 1, 2, 0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0, 0x33};
    /**
     * The stream.xml reply: its name becomes the destination's host, and its height of 1080
     * appears in the config packet.
     */
    static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
            + "<key>height</key><integer>1080</integer><key>name</key><string>TV</string>"
            + "<key>width</key><integer>1920</integer><key>deviceid</key><string>aa:bb:cc:00:11:22</string></dict></plist>\n";

    Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver registered in setUp, and drained by await.
     */
    List<Intent> broadcasts = new ArrayList<>();
    ServerSocket server;
    ServiceController<AirServerConnectService> service;
    Destination destination;

    @Before
    public void setUp() throws Exception {
        TestDevice.avcEncoder();
        MediaProjection projection = context.getSystemService(MediaProjectionManager.class)
                .getMediaProjection(Activity.RESULT_OK, TestDevice.consent());
        // Android 14's rule, which Robolectric applies whatever the target SDK
        projection.registerCallback(new MediaProjection.Callback() {}, null);
        // Put in the static SessionState field that the QR test clears, so a granted projection
        // exists before the service starts.
        com.sytatra.airserverconnect.media.SessionState.projection = projection;
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"destinationConnected", "destinationRequiresPassword", "destinationDisconnected", "mirroringStopped"})
            filter.addAction(a);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { broadcasts.add(i); }
        }, filter);
        server = new ServerSocket();
        // Address reuse lets each test bind port 7100 again right after the previous test closed
        // it.
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), 7100));
        // accept gives up after 5 s instead of hanging if the service never connects.
        server.setSoTimeout(5000);
        destination = new Destination(context, "127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) server.close();
        if (service != null) service.destroy();
    }

    /**
     * A null nonce and realm mark a first attempt; the resume test passes the values from the 401
     * challenge.
     */
    Intent connect(String nonce, String realm) {
        return new Intent("connect").putExtra("destination", destination).putExtra("nonce", nonce).putExtra("realm", realm);
    }

    /** The receiver's side of one connection, with a 5 s timeout on every read. */
    static class Peer {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;

        Peer(ServerSocket server) throws Exception {
            socket = server.accept();
            socket.setSoTimeout(5000);
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        /**
         * Reads header bytes one at a time, each as one char, until the blank line; any body is
         * left unread on the stream.
         */
        String request() throws Exception {
            StringBuilder sb = new StringBuilder();
            while (!sb.toString().endsWith("\r\n\r\n")) sb.append((char) in.readUnsignedByte());
            return sb.toString();
        }

        /**
         * Content-Length counts chars, which equals bytes because every body sent here is ASCII.
         */
        void reply(String status, String headers, String body) throws Exception {
            out.write(("HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n" + body)
                    .getBytes(StandardCharsets.UTF_8));
        }

        /** A packet: its 128-byte header, then the payload of the size at offset 0. */
        ByteBuffer[] packet() throws Exception {
            byte[] header = new byte[128];
            in.readFully(header);
            // The size at offset 0 is read big-endian, ByteBuffer's default.
            byte[] payload = new byte[ByteBuffer.wrap(header).getInt(0)];
            in.readFully(payload);
            return new ByteBuffer[] {ByteBuffer.wrap(header), ByteBuffer.wrap(payload)};
        }
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** The digest a receiver expects for this request, computed here by the digest rule. */
    static String expectedDigest(String request, String password) throws Exception {
        // The uri, realm and nonce come from the header and the method from the request line, so
        // that HA1 = md5(user:realm:password), HA2 = md5(method:uri) and response =
        // md5(HA1:nonce:HA2).
        Matcher m = Pattern.compile("Authorization: Digest username=\"(.*?)\", realm=\"(.*?)\", nonce=\"(.*?)\", uri=\"(.*?)\", response=\"(.*?)\"").matcher(request);
        // Returns the nonce when the response matches the password, and null when there is no
        // header or it does not match, so a test can tell which challenge was answered.
        if (!m.find()) return null;
        String ha1 = md5(m.group(1) + ":" + m.group(2) + ":" + password);
        String ha2 = md5(request.substring(0, request.indexOf(' ')) + ":" + m.group(4));
        return md5(ha1 + ":" + m.group(3) + ":" + ha2).equals(m.group(5)) ? m.group(3) : null;
    }

    Intent await(String action) throws Exception {
        // 250 rounds of 20 ms give each broadcast about 5 s, and idling the main looper delivers
        // any pending local broadcasts.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent b : broadcasts) if (b.getAction().equals(action)) {
                // Removing the intent lets two awaits for the same action take two separate
                // broadcasts; returning at once keeps the loop off the changed list.
                broadcasts.remove(b);
                return b;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no " + action + " broadcast");
    }

    /** The service stops itself just after its mirroringStopped broadcast, on the handler's thread. */
    boolean stoppedBySelf() throws Exception {
        // Polls for about 2 s, since the stop happens on the handler's thread.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) Thread.sleep(20);
        return shadowOf(service.get()).isStoppedBySelf();
    }

    /** Answers the handshake with 200 and stream.xml and returns the POST /stream plist. */
    NSDictionary handshake(Peer peer, String xml) throws Exception {
        assertTrue(peer.request().startsWith("GET /stream.xml HTTP/1.1\r\n"));
        peer.reply("200 OK", "Content-Type: text/x-apple-plist+xml\r\n", xml);
        String post = peer.request();
        assertTrue(post, post.startsWith("POST /stream HTTP/1.1\r\n"));
        Matcher m = Pattern.compile("Content-Length: (\\d+)").matcher(post);
        assertTrue(m.find());
        // The plist body follows the POST headers and is read by its Content-Length.
        byte[] plist = new byte[Integer.parseInt(m.group(1))];
        peer.in.readFully(plist);
        return (NSDictionary) PropertyListParser.parse(plist);
    }

    /** Plays the device's encoder: queues the buffers one by one on the handler's thread, where the codec lives. */
    void encode(byte[][] frames, int... flags) throws Exception {
        // The service's handler and the ProjectionHandler's encoder are private, so both are
        // reached by reflection.
        Field f = AirServerConnectService.class.getDeclaredField("handler");
        f.setAccessible(true);
        Handler handler = (Handler) f.get(service.get());
        Field e = ProjectionHandler.class.getDeclaredField("encoder");
        e.setAccessible(true);
        handler.post(new Runnable() {
            int i = 0;

            @Override public void run() {
                // the next buffer goes after the callbacks this one posts
                MediaCodec codec;
                try {
                    codec = (MediaCodec) e.get(handler);
                } catch (IllegalAccessException x) {
                    throw new RuntimeException(x);
                }
                // Input buffer 0 is reused for every frame, with presentation time 1000 and the
                // flag at the same index in flags.
                codec.getInputBuffer(0).clear().put(frames[i]);
                codec.queueInputBuffer(0, 0, frames[i].length, 1000, flags[i]);
                if (++i < frames.length) handler.post(this);
            }
        });
    }

    /** Starts the service and answers its handshake: the receiver is connected. */
    Peer connected() throws Exception {
        service = Robolectric.buildService(AirServerConnectService.class, connect(null, null)).create().startCommand(0, 1);
        Peer peer = new Peer(server);
        handshake(peer, XML);
        await("destinationConnected");
        return peer;
    }

    /** Starts the service, answers its handshake, and takes the config and key frame packets. */
    Peer streaming() throws Exception {
        service = Robolectric.buildService(AirServerConnectService.class, connect(null, null)).create().startCommand(0, 1);
        Peer peer = new Peer(server);
        handshake(peer, XML);
        // The config and key frame packets these make are read off, so a caller starts at the next
        // packet.
        encode(new byte[][] {SPS_PPS, KEY_FRAME}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        peer.packet();
        peer.packet();
        return peer;
    }

    @Test
    public void connectsAndStreams() throws Exception {
        service = Robolectric.buildService(AirServerConnectService.class, connect(null, null)).create().startCommand(0, 1);
        Peer peer = new Peer(server);
        NSDictionary plist = handshake(peer, XML);
        // The POST plist must carry exactly these six keys and no others.
        assertEquals(new HashSet<>(List.of("version", "latencyMs", "deviceID", "sessionId", "fpsInfo", "timestampInfo")), plist.keySet());
        assertEquals("220.68", plist.get("version").toJavaObject());
        assertEquals("TV", ((Destination) await("destinationConnected").getSerializableExtra("destination")).host);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("127.0.0.1"));
        // tapping the notification brings back the app's main screen, not a second one
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, open.getFlags());

        encode(new byte[][] {SPS_PPS, KEY_FRAME}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // Traced: the SPS 67 64 00 1f ac 2b is 6 bytes, so its length is 0,6, and the PPS is 4
        // bytes, so its length is 0,4.
        ByteBuffer[] config = peer.packet();
        // Header byte 4 is 1 for a config packet and 0 for a video packet.
        assertEquals(1, config[0].get(4));
        // avcC: version 1, the SPS's profile, constraints and level, 4-byte lengths, SPS, PPS
        assertArrayEquals(new byte[] {1, 0x64, 0, 0x1f, (byte) 0xff, (byte) 0xe1, 0, 6, 0x67, 0x64, 0, 0x1f, (byte) 0xac, 0x2b,
                1, 0, 4, 0x68, (byte) 0xee, 0x3c, (byte) 0xb0}, config[1].array());
        // the encoder's size (the default 320x470 portrait screen), then the receiver's 1080 px height
        assertEquals(320f, config[0].getFloat(16), 0);
        assertEquals(470f, config[0].getFloat(20), 0);
        assertEquals(1080f, config[0].getFloat(60), 0);
        ByteBuffer[] video = peer.packet();
        assertEquals(0, video[0].get(4));
        // Start codes become 4-byte big-endian lengths: 4 for the SEI and 5 for the IDR slice.
        assertArrayEquals(new byte[] {0, 0, 0, 4, 0x06, 5, 1, 2, 0, 0, 0, 5, 0x65, (byte) 0x88, (byte) 0x84, 0, 0x33}, video[1].array());
        peer.socket.close();
    }

    @Test
    public void joiningReceiverStartsOnKeyFrameWithConfig() throws Exception {
        Peer first = streaming();
        // A second Destination with its own deviceId is another receiver on the same loopback
        // port.
        destination = new Destination(context, "127.0.0.1");
        destination.deviceId = "second";
        service.withIntent(connect(null, null)).startCommand(0, 2);
        Peer second = new Peer(server);
        handshake(second, XML.replace("aa:bb:cc:00:11:22", "aa:bb:cc:00:11:33"));
        // streaming never awaited the first receiver's broadcast, so these two awaits take the
        // first receiver's and the second's.
        await("destinationConnected");
        await("destinationConnected");
        // A non-key slice (0x41) placed before the key frame.
        byte[] frame = {0, 0, 0, 1, 0x41, (byte) 0x9a, 2};
        encode(new byte[][] {frame, KEY_FRAME}, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        // The first receiver gets both frames in order; bytes 4 and 12 are the NAL headers that
        // follow each 4-byte length.
        assertEquals(0x41, first.packet()[1].get(4));
        assertEquals(0x65, first.packet()[1].get(12));
        // the joining receiver skips the frame before the key frame and gets the config first
        assertEquals(1, second.packet()[0].get(4));
        assertEquals(0x65, second.packet()[1].get(12));
        first.socket.close();
        second.socket.close();
    }

    @Test
    public void rotationRestartsTheEncoderInLandscape() throws Exception {
        Peer peer = streaming();
        // Switches the qualifiers to landscape and calls onConfigurationChanged by hand, as the
        // test owns the service.
        RuntimeEnvironment.setQualifiers("+land");
        service.get().onConfigurationChanged(context.getResources().getConfiguration());
        encode(new byte[][] {SPS_PPS}, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        ByteBuffer[] config = peer.packet();
        assertEquals(1, config[0].get(4));
        // 320 and 470 swap: width 470 and height 320.
        assertEquals(470f, config[0].getFloat(16), 0);
        assertEquals(320f, config[0].getFloat(20), 0);
        peer.socket.close();
    }

    @Test
    public void resumesWithPasswordAfterChallenge() throws Exception {
        service = Robolectric.buildService(AirServerConnectService.class, connect(null, null)).create().startCommand(0, 1);
        Peer peer = new Peer(server);
        String challenge = "WWW-Authenticate: Digest realm=\"airserver\", nonce=\"n1\"\r\n";
        // The first GET carries no digest that matches.
        assertNull(expectedDigest(peer.request(), "secret"));
        peer.reply("401 Unauthorized", challenge, "");
        Intent prompt = await("destinationRequiresPassword");
        assertEquals("n1", prompt.getStringExtra("nonce"));
        assertEquals("airserver", prompt.getStringExtra("realm"));

        destination.savePassword("wrong");
        // The stored wrong password answers n1 with a digest that fails for secret, so a new 401
        // with n2 follows.
        service.withIntent(connect("n1", "airserver")).startCommand(0, 2);
        assertNull(expectedDigest(peer.request(), "secret"));
        peer.reply("401 Unauthorized", challenge.replace("n1", "n2"), "");
        assertEquals("n2", await("destinationRequiresPassword").getStringExtra("nonce"));

        destination.savePassword("secret");
        service.withIntent(connect("n2", "airserver")).startCommand(0, 3);
        // The same socket is read, so resuming keeps the connection that the challenge was sent
        // on.
        String get = peer.request();
        assertEquals("n2", expectedDigest(get, "secret"));
        peer.reply("200 OK", "", XML);
        // The POST is signed with the same nonce.
        assertEquals("n2", expectedDigest(peer.request(), "secret"));
        await("destinationConnected");
        // the resumed connection is named once, not once per resume
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertNull(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        peer.socket.close();
    }

    @Test
    public void receiverClosingEndsMirroring() throws Exception {
        Peer peer = connected();
        // The receiver hanging up must end the session and stop the service.
        peer.socket.close();
        await("destinationDisconnected");
        await("mirroringStopped");
        assertTrue(stoppedBySelf());
    }

    @Test
    public void disconnectActionEndsMirroring() throws Exception {
        Peer peer = connected();
        // the notification's Disconnect action, as the system sends it
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // startId 2 lets getStopSelfId show which start the service stopped with.
        service.withIntent(shadowOf(n.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        await("destinationDisconnected");
        await("mirroringStopped");
        // -1 means the service closed its end of the socket.
        assertEquals(-1, peer.in.read());
        assertTrue(stoppedBySelf());
        assertEquals(2, shadowOf(service.get()).getStopSelfId());
    }
}
