/*
 * Static helpers with no shared mutable state. They cover NTP timestamp conversion, choosing the
 * device's H.264 encoder and its highest level per profile, request headers with Digest
 * authentication, hex formatting, and lookups of the Wi-Fi interface, MAC address and device name.
 * getAvcConfig builds on findEncoder and returns an AvcEncoderConfig. buildDigestHeader wraps
 * computeDigest. Both MAC lookups go through getWifiInterface, which maps the Wi-Fi IPv4 address
 * back to its NetworkInterface.
 */
package com.sytatra.airserverconnect.media;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import lombok.SneakyThrows;

public class NetUtils {
    private static final String TAG = NetUtils.class.getSimpleName();

    /**
     * fractionDivisor is 10^9 / 2^9. Dividing by it after shifting left by 23 therefore scales
     * nanoseconds to units of 2^-32 seconds.
     */
    private static final BigInteger nanosPerSecond = BigInteger.valueOf(1000000000L);
    private static final BigInteger fractionDivisor = BigInteger.valueOf(1953125L);
    private static final BigInteger nanosPerMicro = BigInteger.valueOf(1000L);

    /**
     * Produces a 32.32 fixed-point value. The seconds count is used as given, with no shift
     * between epochs. For example, 1500000 micros gives seconds 1 and a fraction of 2^31, so the
     * result is 0x0000000180000000.
     */
    public static long toNtpTime(long micros) {
        return toNtpFromNanos(BigInteger.valueOf(micros).multiply(nanosPerMicro));
    }

    private static long toNtpFromNanos(BigInteger nanosSinceEpoch) {
        BigInteger seconds = nanosSinceEpoch.divide(nanosPerSecond);
        BigInteger leftOver = nanosSinceEpoch.mod(nanosPerSecond);
        // Shifting before dividing keeps the fraction's precision. With 500000000 ns left over,
        // the fraction is 500000000 / 1953125 = 256, times 2^23, which is 2^31.
        BigInteger fractions = leftOver.shiftLeft(23).divide(fractionDivisor);
        // longValue keeps only the low 64 bits of the combined value.
        BigInteger time = seconds.shiftLeft(32).or(fractions);
        return time.longValue();
    }

    /**
     * Returns the first encoder, in codec-list order, that names the type with a case-insensitive
     * match. Returns null if no encoder does.
     */
    public static MediaCodecInfo findEncoder(String mimeType) {
        MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] codecInfos = codecList.getCodecInfos();
        for (MediaCodecInfo mediaCodecInfo : codecInfos) {
            if (!mediaCodecInfo.isEncoder()) {
                continue;
            }
            String[] types = mediaCodecInfo.getSupportedTypes();
            for (String type : types) {
                if (type.equalsIgnoreCase(mimeType)) {
                    return mediaCodecInfo;
                }
            }
        }
        return null;
    }

    /**
     * SneakyThrows lets the checked exceptions below escape without a throws clause. The profile
     * is chosen in the order High, Extended, Main and then Baseline, and its highest recorded
     * level is used.
     */
    @SneakyThrows
    public static AvcEncoderConfig getAvcConfig() {
        MediaCodecInfo mediaCodecInfo = NetUtils.findEncoder("video/avc");
        if (mediaCodecInfo == null)
            throw new Exception("Unable to find mediaCodecInfo for mime type: video/avc");
        MediaCodecInfo.CodecCapabilities capabilities = mediaCodecInfo.getCapabilitiesForType("video/avc");
        if (capabilities == null) throw new Exception("Not supported: video/avc");
        // Keeps the largest level constant reported for each profile, comparing the constants as
        // plain numbers. Duplicate profile entries therefore collapse to one.
        HashMap<Integer, Integer> map = new HashMap<>();
        for (MediaCodecInfo.CodecProfileLevel pl : capabilities.profileLevels) {
            if (!map.containsKey(pl.profile)) {
                map.put(pl.profile, pl.level);
            } else {
                if (map.get(pl.profile) < pl.level) map.put(pl.profile, pl.level);
            }
        }

        // select best levelProfile
        if (map.containsKey(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh))
            return new AvcEncoderConfig(mediaCodecInfo.getName(), map.get(MediaCodecInfo.CodecProfileLevel.AVCProfileHigh), MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        else if (map.containsKey(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended))
            return new AvcEncoderConfig(mediaCodecInfo.getName(), map.get(MediaCodecInfo.CodecProfileLevel.AVCProfileExtended), MediaCodecInfo.CodecProfileLevel.AVCProfileExtended);
        else if (map.containsKey(MediaCodecInfo.CodecProfileLevel.AVCProfileMain))
            return new AvcEncoderConfig(mediaCodecInfo.getName(), map.get(MediaCodecInfo.CodecProfileLevel.AVCProfileMain), MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
        else
            return new AvcEncoderConfig(mediaCodecInfo.getName(), map.get(MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline), MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
    }

    /**
     * Any failure is logged and replaced by a fixed fallback string, including a null interface or
     * a null hardware address.
     */
    public static String getMacString(Context context) {
        try {
            NetworkInterface wifi = getWifiInterface(context);
            return "0x" + bytesToHex(wifi.getHardwareAddress()).toLowerCase();
        } catch (Exception e) {
            Log.e(TAG, "Unable to lookup hardware address", e);
            return "0xdeadbeef";
        }
    }

    /**
     * Builds the three-step MD5 digest response without qop and returns it as lowercase hex.
     * Returns null only if MD5 is unavailable.
     */
    public static String computeDigest(String username, String realm, String nonce,
                                       String passwordText, String method, String uri) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // (1) ha1 = md5("username:realm:password")
            StringBuilder builder = new StringBuilder();
            builder.append(username);
            builder.append(":");
            builder.append(realm);
            builder.append(":");
            builder.append(passwordText);
            // digest() resets the MessageDigest, so one instance serves all three hashes in turn.
            byte[] ha1Bytes = md5.digest(
                    builder.toString().getBytes(StandardCharsets.UTF_8));
            // The hex text of ha1, not its raw bytes, is what goes into step three.
            String ha1 = bytesToHex(ha1Bytes);

            // (2) ha2 = md5("method:uri")
            builder.setLength(0);
            builder.append(method);
            builder.append(":");
            builder.append(uri);
            String ha2 = bytesToHex(md5.digest(
                    builder.toString().getBytes(StandardCharsets.UTF_8)));

            // (3) response = md5("ha1:nonce:ha2")
            builder.setLength(0);
            builder.append(ha1);
            builder.append(":");
            builder.append(nonce);
            builder.append(":");
            builder.append(ha2);
            byte[] response = md5.digest(
                    builder.toString().getBytes(StandardCharsets.UTF_8));
            return bytesToHex(response);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * The Authorization and Content-Length lines are joined into the template before formatting.
     * They are left out when authorization is null or contentLength is 0. The format arguments
     * fill method, uri, version, device id, client name and user agent in that order. A blank line
     * ends the header block.
     */
    public static String buildRequestHeaders(String deviceId, String clientName, String method,
                                             String uri, String version, String authorization,
                                             long contentLength) {

        // @formatter:off
        String headerTemplate = "%s %s %s\r\n" +
                "X-Apple-Device-ID: %s\r\n" +
                "X-Apple-Client-Name: %s\r\n" +
                "X-Apple-ProtocolVersion: 1\r\n" +
                (authorization != null ? "Authorization: " + authorization + "\r\n" : "") +
                (contentLength != 0 ? "Content-Length: " + contentLength + "\r\n" : "") +
                "User-Agent: %s\r\n" +
                "\r\n";
        // @formatter:on

        return String.format(
                headerTemplate, method, uri, version, deviceId,
                clientName,
                // User agent
                "AirServerConnect-Android/220.68");
    }

    /**
     * Working on a slice leaves the caller's position untouched. Only the bytes from position to
     * limit are printed.
     */
    public static String toHexString(ByteBuffer buffer) {
        ByteBuffer b = buffer.slice();
        StringBuilder sb = new StringBuilder();
        while (b.remaining() > 0) {
            sb.append(String.format("%02x", b.get()));
        }
        return sb.toString();
    }


    /**
     * "%02x" prints a byte as unsigned, so (byte) -1 becomes "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Adds nif as the scope only when both arguments are present and the address has no scoped
     * interface yet. In every other case the input is returned unchanged.
     */
    public static Inet6Address withScope(Inet6Address inet6srcAddress, NetworkInterface nif) throws UnknownHostException {
        if (nif != null && inet6srcAddress != null && inet6srcAddress.getScopedInterface() == null) {
            inet6srcAddress = Inet6Address
                    .getByAddress(inet6srcAddress.getHostName(), inet6srcAddress.getAddress(), nif);
            Log.d(TAG, "scope fixed: " + inet6srcAddress.getScopeId());
        }
        return inet6srcAddress;
    }

    /**
     * Multiplication binds tighter than the shift, so n selects byte n counted from the lowest.
     */
    private static byte byteAt(int num, int n) {
        return (byte) (num >> n * 8);
    }

    /**
     * Writes the lowest byte first, so 0x0100A8C0 becomes 192.168.0.1. Four bytes always form a
     * valid address.
     */
    private static InetAddress intToAddress(int ip) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            bytes[i] = byteAt(ip, i);
        }
        InetAddress address = null;
        try {
            address = InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // we know the length here is ok, never going to happen
        }
        return address;
    }

    /**
     * Packs the first six address bytes with the most significant byte first, so 02:00:00:00:00:01
     * becomes 0x020000000001. The "& 0xff" stops negative bytes from being sign-extended. Any
     * failure is logged and returns a fixed fallback.
     */
    public static long getMacAsLong(Context context) {
        try {
            NetworkInterface wifi = getWifiInterface(context);
            byte[] mac = wifi.getHardwareAddress();
            long macAsLong = 0;
            for (int i = 0; i < 6; i++) {
                macAsLong <<= 8;
                macAsLong |= mac[i] & 0xff;
            }
            return macAsLong;
        } catch (Exception e) {
            Log.e(TAG, "Unable to lookup hardware address", e);
            return 0xdeadbeef;
        }
    }

    /**
     * Prefers the Bluetooth adapter's name and uses the device model only when there is no
     * adapter.
     */
    public static String getDeviceName() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.getName();
        }
        return Build.MODEL;
    }

    /**
     * Returns the text before the first '@' in upper case, so "user@host" gives "USER". A null
     * input or a missing '@' throws inside the try, and the method returns null.
     */
    public static String extractUsername(String userAtHost) {
        String username = null;
        try {
            username = userAtHost.substring(0, userAtHost.indexOf("@")).toUpperCase();
        } catch (Exception e) {
            // malformed input yields null
        }
        return username;
    }

    public static String buildDigestHeader(String username, String realm, String nonce,
                                           String password, String method, String uri) {

        final String digestHeaderFormat = "Digest username=\"%s\", realm=\"%s\", nonce=\"%s\", "
                + "uri=\"%s\", response=\"%s\"";

        // The same username, realm, nonce and uri that are hashed here are echoed in the header
        // text.
        String digest = computeDigest(username, realm, nonce, password, method, uri);

        return String.format(digestHeaderFormat, username, realm, nonce, uri, digest);
    }

    /**
     * Returns the text after the first '@', so "user@host:7000" gives "host:7000". Without an '@',
     * indexOf returns -1, so the whole string is returned.
     */
    public static String extractHost(String userAtHost) {
        String host = null;
        try {
            host = userAtHost.substring(userAtHost.indexOf("@") + 1, userAtHost.length());
        } catch (Exception e) {
            // null input yields null
        }
        return host;
    }

    /**
     * Returns null when there is no connection info. NetworkInterface.getByInetAddress can also
     * give null when no interface holds the address. Callers that catch exceptions turn either
     * null into their fallback value.
     */
    public static NetworkInterface getWifiInterface(Context context) throws SocketException {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        } else {
            return NetworkInterface.getByInetAddress(intToAddress(wifiInfo.getIpAddress()));
        }
    }
}
