/*
 * Stand-in for a screen-mirroring receiver. A real receiver decodes the stream and renders it on a
 * screen; that is not rebuilt here. This plain program (no Android classes) is written from what
 * the app sends and expects (DiscoveryThread and Destination read the mDNS records,
 * ProjectionHandler and ClientConnection make the handshake on TCP 7100 and write the packets,
 * AirPlayNtpService answers time requests on UDP 7010). It advertises itself, answers the
 * handshake, and prints what the app sends; everything printed comes from the app.
 *
 * Usage: java -cp … receiver.StandInReceiver NAME DEVICE_ID PASSWORD PIN WIDTH HEIGHT BIND_ADDRESS
 *   PASSWORD "" for none; PIN true|false (with no password, the PIN it prints is the secret);
 *   on SIGINT or SIGTERM it unregisters its services (mDNS goodbyes), then exits.
 */
package receiver;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

import net.posick.mDNS.MulticastDNSCache;
import net.posick.mDNS.MulticastDNSService;
import net.posick.mDNS.ServiceInstance;
import net.posick.mDNS.ServiceName;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Name;
import org.xbill.DNS.Type;

import sun.misc.Signal;
import sun.misc.SignalHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The constructor reads the seven arguments and sets the static tag, so every thread's output
 * carries the receiver's name; run then binds the TCP server, registers the two mDNS services and
 * starts one thread per accepted connection. Each connection gets its own nonce, which serve hands
 * out in the 401 answer and checks in later digests. After an authorized POST /stream, serve reads
 * the plist body, starts the one-off time request on its own thread and leaves readPackets to
 * print 128-byte headers and their payloads until the stream ends or fails.
 */
public class StandInReceiver {
    static final int PORT = 7100;
    static final int TIME_PORT = 7010;
    static final SecureRandom random = new SecureRandom();

    final String name, deviceId, password, realm;
    final boolean pin;
    final int width, height;
    final InetAddress bind;

    StandInReceiver(String[] a) throws IOException {
        name = a[0];
        deviceId = a[1];
        pin = Boolean.parseBoolean(a[3]);
        // With a PIN and no password, the receiver shows a PIN (here: prints it); the app sends
        // the typed PIN as the password of the digest.
        password = (pin && a[2].isEmpty()) ? String.format("%04d", random.nextInt(10000)) : a[2];
        width = Integer.parseInt(a[4]);
        height = Integer.parseInt(a[5]);
        bind = InetAddress.getByName(a[6]);
        realm = name;
        tag = "[receiver " + name + "]";
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 7) {
            System.err.println("usage: StandInReceiver NAME DEVICE_ID PASSWORD(\"\" for none) PIN(true|false) WIDTH HEIGHT BIND_ADDRESS");
            System.exit(2);
        }
        new StandInReceiver(args).run();
    }

    static String tag = "[receiver]";

    static void say(String s) {
        System.out.println(tag + " " + s);
    }

    void run() throws Exception {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bind, PORT));
        say("\"" + name + "\" listening on " + bind.getHostAddress() + ":" + PORT + ", screen " + width + "x" + height
                + (password.isEmpty() ? ", no password" : pin ? ", PIN " + password : ", password set"));

        InetAddress[] addresses = advertisedAddresses();
        String id = deviceId.replace(":", "").toUpperCase();
        String features = "0x" + Long.toHexString(0x80 | 0x200); // mirroring, audio
        boolean pw = pin ? false : !password.isEmpty();
        Map<String, String> airplay = new LinkedHashMap<>();
        airplay.put("deviceid", deviceId);
        airplay.put("features", features);
        airplay.put("model", "StandInReceiver1,1");
        airplay.put("srcvers", "1.0");
        airplay.put("pw", pw ? "1" : "0");
        airplay.put("pin", pin ? "1" : "0");
        Map<String, String> raop = new LinkedHashMap<>();
        raop.put("ft", features);
        raop.put("am", "StandInReceiver1,1");
        raop.put("vs", "1.0");
        raop.put("pw", pw ? "true" : "false");
        raop.put("sf", pin ? "0x8" : "0x0");
        Name host = new Name(name.replaceAll("[^A-Za-z0-9-]", "-") + ".local.");

        MulticastDNSService mdns = new MulticastDNSService();
        Field shared = MulticastDNSCache.class.getDeclaredField("DEFAULT_MDNS_CACHE");
        shared.setAccessible(true);
        Cache heard = (Cache) shared.get(null);
        List<ServiceInstance> registered = new CopyOnWriteArrayList<>();
        // TERM and INT are handled here, not in a shutdown hook: mdnsjava's own hook closes its
        // sockets at once, and the goodbyes (TTL 0) must go out before that. One at a time, in the
        // order registered: the raop goodbye, on which a browser drops the receiver, goes out once
        // the airplay records are gone and no longer answered.
        SignalHandler stop = sig -> {
            for (ServiceInstance s : registered) {
                try {
                    say("unregistered " + s.getName() + ": " + mdns.unregister(s));
                } catch (IOException e) {
                    say("unregister " + s.getName() + " failed: " + e);
                }
            }
            System.exit(0);
        };
        Signal.handle(new Signal("TERM"), stop);
        Signal.handle(new Signal("INT"), stop);
        for (ServiceInstance s : new ServiceInstance[]{
                new ServiceInstance(new ServiceName(name + "._airplay._tcp.local."), 0, 0, PORT, host, addresses, airplay),
                new ServiceInstance(new ServiceName(id + "@" + name + "._raop._tcp.local."), 0, 0, PORT, host, addresses, raop)}) {
            // mdnsjava keeps what it hears and what it registers in one cache: a PTR set of this
            // type heard from another receiver on the host would take our PTR in at its lower
            // credibility, and our responder would then not answer for it. It is forgotten first.
            heard.flushSet(s.getName().getServiceTypeName(), Type.PTR);
            registered.add(s = mdns.register(s));
            say("advertised " + s.getName() + " " + Arrays.toString(s.getAddresses()) + " " + s.getTextAttributes());
        }

        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                new Thread(() -> serve(socket), "conn-" + socket.getRemoteSocketAddress()).start();
            } catch (IOException e) {
                if (!server.isClosed()) say("accept failed: " + e);
            }
        }
    }

    InetAddress[] advertisedAddresses() throws IOException {
        if (!bind.isAnyLocalAddress()) return new InetAddress[]{bind};
        List<InetAddress> list = new ArrayList<>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces()))
            if (nif.isUp() && !nif.isLoopback())
                for (InetAddress a : Collections.list(nif.getInetAddresses())) if (a instanceof Inet4Address) list.add(a);
        return list.toArray(new InetAddress[0]);
    }

    void serve(Socket socket) {
        String peer = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        say("connection from " + peer);
        String nonce = hex(randomBytes(16));
        try (Socket s = socket) {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = s.getOutputStream();
            while (true) {
                Map<String, String> req = readRequest(in);
                if (req == null) {
                    say("app disconnected during the handshake (" + peer + ")");
                    return;
                }
                String line = req.get(""), auth = req.get("authorization");
                String[] parts = line.split(" ");
                boolean authorized = password.isEmpty() || checkDigest(auth, nonce, parts[0], parts.length > 1 ? parts[1] : "");
                if (!password.isEmpty()) say(auth == null ? "no Authorization" : "digest " + (authorized ? "matches" : "does not match"));
                if (line.startsWith("GET /stream.xml ")) {
                    if (!authorized) {
                        respond(out, "401 Unauthorized", "WWW-Authenticate: Digest realm=\"" + realm + "\", nonce=\"" + nonce + "\"\r\n", "");
                        continue;
                    }
                    NSDictionary info = new NSDictionary();
                    info.put("width", width);
                    info.put("height", height);
                    info.put("overscanned", false);
                    info.put("name", name);
                    info.put("deviceid", deviceId);
                    respond(out, "200 OK", "Content-Type: text/x-apple-plist+xml\r\n", info.toXMLPropertyList());
                } else if (line.startsWith("POST /stream ")) {
                    if (!authorized) {
                        say("POST /stream not authorized: closing");
                        return;
                    }
                    byte[] body = req.containsKey("content-length") ? new byte[Integer.parseInt(req.get("content-length").trim())] : new byte[0];
                    in.readFully(body);
                    printPlist(body);
                    timeRequest(s.getLocalAddress(), s.getInetAddress());
                    readPackets(in);
                    return;
                } else {
                    respond(out, "404 Not Found", "", "");
                }
            }
        } catch (EOFException e) {
            say("app disconnected (" + peer + " closed the connection)");
        } catch (Exception e) {
            say("connection from " + peer + " ended: " + e);
        }
    }

    /** Header names lower-cased; the request line under "". Null at end of stream. */
    static Map<String, String> readRequest(DataInputStream in) throws IOException {
        Map<String, String> req = new LinkedHashMap<>();
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c != '\n') {
                if (c != '\r') line.write(c);
                continue;
            }
            String l = line.toString(StandardCharsets.UTF_8);
            line.reset();
            if (l.isEmpty()) {
                if (req.isEmpty()) continue;
                return req;
            }
            say("<- " + l);
            int colon = l.indexOf(':');
            if (req.isEmpty()) req.put("", l);
            else if (colon > 0) req.put(l.substring(0, colon).trim().toLowerCase(), l.substring(colon + 1).trim());
        }
        return null;
    }

    /** Each response goes out in one write, as the app reads it with one read of 2048 bytes. */
    static void respond(OutputStream out, String status, String headers, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + "\r\n" + headers + "Content-Length: " + b.length + "\r\n\r\n";
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.getBytes(StandardCharsets.UTF_8));
        all.write(b);
        if (all.size() >= 2048) throw new IOException("response of " + all.size() + " bytes would not fit the app's read");
        out.write(all.toByteArray());
        out.flush();
        say("-> " + head.trim().replace("\r\n", " | ") + (b.length > 0 ? " | (" + b.length + " bytes of plist)" : ""));
    }

    /** response = MD5(MD5(user:realm:password):nonce:MD5(method:uri)), user "AirServer" as the app sends. */
    boolean checkDigest(String auth, String nonce, String method, String uri) throws Exception {
        if (auth == null || !auth.startsWith("Digest ")) return false;
        Map<String, String> f = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(auth);
        while (m.find()) f.put(m.group(1), m.group(2));
        String ha1 = md5("AirServer:" + realm + ":" + password);
        String expected = md5(ha1 + ":" + nonce + ":" + md5(method + ":" + uri));
        return nonce.equals(f.get("nonce")) && uri.equals(f.get("uri")) && expected.equals(f.get("response"));
    }

    static String md5(String s) throws Exception {
        return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    static void printPlist(byte[] body) throws Exception {
        say("POST /stream body: " + body.length + " bytes, " + (new String(body, 0, Math.min(6, body.length), StandardCharsets.US_ASCII).equals("bplist") ? "binary" : "not a binary") + " plist");
        NSObject plist = PropertyListParser.parse(body);
        if (!(plist instanceof NSDictionary)) {
            say("  " + plist.toJavaObject());
            return;
        }
        for (String key : ((NSDictionary) plist).keySet()) {
            Object v = ((NSDictionary) plist).objectForKey(key).toJavaObject();
            say("  " + key + " = " + (v instanceof Object[] ? Arrays.toString((Object[]) v) : v) + " (" + v.getClass().getSimpleName() + ")");
        }
    }

    static void readPackets(DataInputStream in) throws IOException {
        byte[] h = new byte[128];
        while (true) {
            in.readFully(h);
            ByteBuffer header = ByteBuffer.wrap(h);
            int size = header.getInt(0), type = h[4] & 0xff;
            if (size < 0 || size > 64 << 20) throw new IOException("bad payload size " + size);
            byte[] p = new byte[size];
            in.readFully(p);
            ByteBuffer payload = ByteBuffer.wrap(p);
            String what = String.format("packet type %d, %d bytes, time %s", type, size, ntp(header.getLong(8)));
            if (type == 1) {
                // avcC: version, profile, compatibility, level, length size, SPS count, SPS, PPS count, PPS
                int spsLen = size >= 8 ? payload.getShort(6) & 0xffff : 0;
                int ppsLen = size >= 11 + spsLen ? payload.getShort(9 + spsLen) & 0xffff : 0;
                say(what + " (codec config): avcC version " + (p.length > 0 ? p[0] : -1) + ", profile " + (p.length > 1 ? p[1] & 0xff : -1)
                        + ", level " + (p.length > 3 ? p[3] & 0xff : -1) + ", NAL length size " + (p.length > 4 ? (p[4] & 3) + 1 : -1)
                        + ", SPS " + spsLen + " bytes, PPS " + ppsLen + " bytes");
                say(String.format("    video %.1fx%.1f (%.1fx%.1f), on screen at %.1f,%.1f size %.1fx%.1f",
                        header.getFloat(16), header.getFloat(20), header.getFloat(40), header.getFloat(44),
                        header.getFloat(48), header.getFloat(52), header.getFloat(56), header.getFloat(60)));
            } else if (type == 0) {
                StringBuilder nals = new StringBuilder();
                int pos = 0;
                while (pos + 4 <= size) {
                    int len = payload.getInt(pos);
                    if (len < 1 || pos + 4 + len > size) {
                        nals.append(" [bad NAL length ").append(len).append(" at ").append(pos).append(']');
                        break;
                    }
                    nals.append(" type ").append(p[pos + 4] & 0x1f).append(" (").append(len).append(" bytes)");
                    pos += 4 + len;
                }
                if (pos < size && nals.indexOf("[bad") < 0) nals.append(" [").append(size - pos).append(" bytes left over]");
                say(what + " (video): NAL units" + nals);
            } else {
                say(what);
            }
        }
    }

    /** NTP 32.32 fixed point as seconds since 1900. */
    static String ntp(long t) {
        return String.format("%d.%06d", t >>> 32, ((t & 0xffffffffL) * 1000000L) >>> 32);
    }

    static long ntpNow() {
        long ms = System.currentTimeMillis() + 2208988800000L;
        return ((ms / 1000) << 32) | (((ms % 1000) << 32) / 1000);
    }

    /** One 48-byte time request to the app's UDP 7010; the reply's timestamps are printed. */
    static void timeRequest(InetAddress local, InetAddress app) {
        new Thread(() -> {
            try (DatagramSocket ds = new DatagramSocket(new InetSocketAddress(local, 0))) {
                ds.setSoTimeout(3000);
                ByteBuffer req = ByteBuffer.allocate(48);
                req.putLong(0, 0x2300000000000000L);
                long sent = ntpNow();
                req.putLong(40, sent);
                ds.send(new DatagramPacket(req.array(), 48, app, TIME_PORT));
                say("time request to " + app.getHostAddress() + ":" + TIME_PORT + ", transmit " + ntp(sent));
                DatagramPacket reply = new DatagramPacket(new byte[64], 64);
                ds.receive(reply);
                ByteBuffer r = ByteBuffer.wrap(reply.getData(), 0, reply.getLength());
                if (reply.getLength() < 48) {
                    say("time reply of " + reply.getLength() + " bytes: " + hex(Arrays.copyOf(reply.getData(), reply.getLength())));
                    return;
                }
                say(String.format("time reply, %d bytes: header %016x %016x, origin %s (%s ours), receive %s, transmit %s",
                        reply.getLength(), r.getLong(0), r.getLong(8), ntp(r.getLong(24)), r.getLong(24) == sent ? "is" : "is not",
                        ntp(r.getLong(32)), ntp(r.getLong(40))));
            } catch (IOException e) {
                say("no time reply: " + e);
            }
        }, "time").start();
    }
}
