/*
 * Streams the device screen as H.264 to one or more remote receivers, driven by messages posted to
 * this Handler's looper. Message 0 opens a ClientConnection on port 7100 and runs
 * performHandshake, which fetches /stream.xml (with HTTP digest auth when a password and nonce are
 * known), copies its fields into the Destination and POSTs a binary plist to /stream. It then
 * starts one shared MediaCodec encoder that a VirtualDisplay from SessionState.projection draws
 * into. Every connection shares the encoder, virtual display and input surface; disconnect tears
 * them down and stops the service once the connections list is empty. The list is guarded by
 * synchronizing on itself.
 */
package com.sytatra.airserverconnect.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.util.Xml;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import com.sytatra.airserverconnect.AirServerConnectApplication;
import com.sytatra.airserverconnect.R;
import com.sytatra.airserverconnect.discovery.Destination;
import com.sytatra.airserverconnect.media.AvcEncoderConfig;
import com.sytatra.airserverconnect.media.NetUtils;
import com.sytatra.airserverconnect.media.SessionState;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ProjectionHandler extends Handler {

    static final String TAG = ProjectionHandler.class.getSimpleName();
    static int instanceCount = 0;

    private MediaCodec encoder = null;
    /**
     * Filled by performHandshake from NetUtils.getAvcConfig() before the first startEncoder call;
     * startEncoder, reinitEncoder and createMediaFormat all read it.
     */
    private AvcEncoderConfig codecInfo;

    /**
     * Smaller side of the size the encoder was last configured with, starting at
     * Integer.MAX_VALUE. A later destination whose smaller side is below it triggers
     * reinitEncoder: an encoder at 1280x720 stores 720, so a destination reporting 1920x480 (480 <
     * 720) forces a rebuild.
     */
    private int minEncoderSize = Integer.MAX_VALUE;

    /**
     * Created once by startEncoder and afterwards only resized and pointed at a new surface;
     * released only when the last connection goes.
     */
    private VirtualDisplay virtualDisplay = null;
    /**
     * Encoder input surface; replaced on every startEncoder call, and the old one is released
     * first.
     */
    private Surface inputSurface = null;

    /**
     * Cleared by reinitEncoder before the encoder is torn down.
     */
    boolean encoderActive = false;

    AirServerConnectService service = null;

    ArrayList<ClientConnection> connections = new ArrayList<ClientConnection>();

    /**
     * Copied from msg.arg1 of each message so that disconnect can hand the latest start id to
     * stopSelf.
     */
    int startId = -1;

    private SessionWorker worker = null;

    /**
     * Allocated once as 128 big-endian bytes; bytes 4 and 6 are preset here and all other bytes
     * start at zero.
     */
    ByteBuffer header;

    private int densityDpi;
    private Size portraitSize;
    private Size landscapeSize;

    public ProjectionHandler(Looper looper, Service service) {
        super(looper);
        this.service = (AirServerConnectService) service;
        worker = new SessionWorker(this);

        // The absolute puts below leave the buffer's position at 0.
        header = ByteBuffer.allocate(128).order(ByteOrder.BIG_ENDIAN);
        header.put(4, (byte) 2);
        header.put(6, (byte) 30);

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(metrics);
        densityDpi = metrics.densityDpi;

        // Screen sizes come from real metrics and do not depend on the current rotation: metrics
        // of 1080x2340 give landscape 2340x1080 and portrait 1080x2340.
        landscapeSize = new Size(Math.max(metrics.widthPixels, metrics.heightPixels), Math.min(metrics.widthPixels, metrics.heightPixels));
        portraitSize = new Size(landscapeSize.getHeight(), landscapeSize.getWidth());

        Log.d(TAG, "screenW: " + landscapeSize.getWidth() + ", screenH: " + landscapeSize.getHeight());
    }

    /**
     * Keeps the aspect of src (a landscape size, width >= height) and makes scaleFactor the short
     * side. With src 2340x1080 and scaleFactor 720, landscape gives 1560x720 and portrait gives
     * 720x1560. Multiplying before dividing limits integer truncation to the final division.
     */
    private static Size scaleSize(boolean landscape, int scaleFactor, Size src) {
        if (landscape) return new Size(src.getWidth() * scaleFactor / src.getHeight(), scaleFactor);
        return new Size(scaleFactor, src.getWidth() * scaleFactor / src.getHeight());
    }

    /**
     * Returns the quoted realm from a WWW-Authenticate header, or null when none is present. The
     * greedy ".+" cannot cross a line break, so it picks the last realm= on the matching header
     * line.
     */
    private String parseRealm(String response) {
        Pattern p = Pattern.compile("WWW-Authenticate:.+realm=\"([^\"]+)\"");
        Matcher m = p.matcher(response);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Fills destination from a plist-style stream.xml body in which each <key> element is followed
     * by its value element. Keys are compared case-sensitively, while element names are compared
     * ignoring case. On a parse error the stack trace is printed, and fields already set during
     * the loop (overscanned, host, hasDeviceId) stay set, while hasUuid, deviceId, width and
     * height are not written.
     */
    private void parseStreamXml(Destination destination, String xml) {
        if (!xml.startsWith("<?xml ")) {
            int httpHeaderEnd = xml.indexOf("\r\n\r\n");
            // With no blank line separating headers from body, the method returns and leaves
            // destination unchanged.
            if (httpHeaderEnd == -1 || xml.length() < (httpHeaderEnd + 4)) return;
            xml = xml.substring(httpHeaderEnd + 4);
        }

        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(xml));
            // Moves past START_DOCUMENT so that the loop starts at the first real event.
            parser.next();

            int eventType = parser.getEventType();
            boolean inDict = false;
            String currentElement = null;
            String lastKey = null;
            String deviceId = null;
            boolean hasUuid = false;
            int width = 0;
            int height = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentElement = parser.getName();
                        // inDict is set on every start tag and cleared on every end tag, so TEXT
                        // is used only when it directly follows an opening tag. Whitespace between
                        // a closing tag and the next element is ignored.
                        inDict = true;

                        // A value element follows its key, so lastKey holds the text of the latest
                        // <key>. A "uuid" key followed by any element sets hasUuid.
                        if ("overscanned".equals(lastKey)) {
                            // Plist booleans are the empty elements <true/> and <false/>, so the
                            // element name itself carries the value.
                            if ("true".equals(currentElement)) {
                                destination.overscanned = true;
                            }
                        } else if ("uuid".equals(lastKey)) {
                            hasUuid = true;
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        inDict = false;
                        break;
                    case XmlPullParser.TEXT:
                        if (!inDict) break;

                        if ("key".equalsIgnoreCase(currentElement)) {
                            lastKey = parser.getText();
                        } else if ("integer".equalsIgnoreCase(currentElement)) {
                            if ("width".equals(lastKey)) {
                                // Non-numeric text throws NumberFormatException. It is not caught
                                // here, so it reaches performHandshake's catch, which disconnects.
                                width = Integer.parseInt(parser.getText());
                            } else if ("height".equals(lastKey)) {
                                height = Integer.parseInt(parser.getText());
                            }
                        } else if ("string".equalsIgnoreCase(currentElement)) {
                            if ("name".equals(lastKey)) {
                                destination.host = parser.getText();
                                if (destination.host != null) {
                                    destination.host = destination.host.trim();
                                }
                            } else if ("deviceid".equals(lastKey)) {
                                deviceId = parser.getText();
                                destination.hasDeviceId = true;
                            }
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }

            destination.hasUuid = hasUuid;
            if (deviceId != null) {
                // Colons are stripped and the id is upper-cased, so "aa:bb:cc:dd:ee:ff" becomes
                // "AABBCCDDEEFF". disconnectDuplicate compares this normalized form.
                destination.deviceId = deviceId.replace(":", "").toUpperCase().trim();
            }
            // Width and height are written even when absent, so a stream.xml without them sets
            // both to 0.
            destination.width = width;
            destination.height = height;
        } catch (XmlPullParserException xppe) {
            xppe.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Applies only to destinations with a device id and no uuid. The search runs
     * under the lock; the disconnect and reconnect to the other connection's addresses happen
     * after it.
     */
    private void disconnectDuplicate(ClientConnection conn) {
        if (conn.destination.deviceId == null || conn.destination.hasUuid) return;

        // disconnect and retry the connection
        ClientConnection found = null;
        synchronized (connections) {
            for (ClientConnection c : connections) {
                // Matches only another connection whose destination is busy and has the same
                // normalized deviceId.
                if (conn != c && c.destination.busy && conn.destination.deviceId.equals(c.destination.deviceId)) {
                    found = c;
                    break;
                }
            }
        }
        if (found != null) {
            // conn is still in connections, so removing found never empties the list, and the
            // encoder and service keep running.
            disconnect(found);
            conn.connect(service, found.destination.addresses, 7100);
        }
    }

    /**
     * Sends GET /stream.xml, with a digest header only when both a nonce and a password are known.
     * A non-200 reply is retried once with digest only when a password exists and no nonce was
     * passed in; otherwise its nonce and realm are extracted. On 200 OK the destination is parsed,
     * duplicates are dropped, a session plist is POSTed and the encoder is started or rebuilt.
     * Otherwise destinationRequiresPassword is broadcast with the nonce and realm that a later
     * message 1 passes back. Any exception disconnects conn and shows a toast.
     */
    private void performHandshake(ClientConnection conn, String realm, String nonce) {
        String requestData;
        ByteBuffer buffer;
        String response;

        try {
            String deviceId = NetUtils.getMacString(service);
            String deviceName = NetUtils.getDeviceName();
            String authHeader = null;

            if (nonce != null && conn.destination.password != null) {
                // The realm may be null here when message 0 or 1 carried none.
                authHeader = NetUtils.buildDigestHeader("AirServer", realm, nonce, conn.destination.password, "GET", "/stream.xml");
            }

            requestData = NetUtils.buildRequestHeaders(deviceId, deviceName, "GET", "/stream.xml", "HTTP/1.1", authHeader, 0);
            conn.send(requestData);

            buffer = ByteBuffer.allocate(2048);
            response = conn.readString(buffer);
            if (response == null) {
                throw new Exception("Connection dropped by the other side");
            }

            if (response.indexOf("200 OK") == -1) {
                // Taken when a nonce was already supplied or there is no password. The challenge
                // is only recorded, and the broadcast below asks for credentials.
                if (nonce != null || conn.destination.password == null) {
                    nonce = parseNonce(response);
                    realm = parseRealm(response);
                } else {
                    nonce = parseNonce(response);
                    realm = parseRealm(response);

                    if (nonce != null && conn.destination.password != null) {
                        authHeader = NetUtils.buildDigestHeader("AirServer", realm, nonce, conn.destination.password, "GET", "/stream.xml");
                    }

                    requestData = NetUtils.buildRequestHeaders(deviceId, deviceName, "GET", "/stream.xml", "HTTP/1.1", authHeader, 0);
                    conn.send(requestData);

                    // rewind puts the position back to 0 so the retry reads into the same buffer
                    // from its start.
                    buffer.rewind();
                    response = conn.readString(buffer);
                    if (response == null) {
                        throw new Exception("Connection dropped from remote side");
                    }
                }
            }

            if (response != null && response.indexOf("200 OK") != -1) {
                // parse stream.xml
                parseStreamXml(conn.destination, response);

                // disconnect another connection to the same device
                disconnectDuplicate(conn);

                Intent intentBroadcast = new Intent("destinationConnected");
                intentBroadcast.putExtra("destination", conn.destination);
                LocalBroadcastManager.getInstance(service).sendBroadcast(intentBroadcast);

                // The pre-increment writes the new value back into the shared SessionState
                // counter, so each successful handshake gets the next id.
                long sessionId = ++SessionState.sessionId;

                HashMap<String, Object> streamInfo = new HashMap<String, Object>();
                streamInfo.put("version", "220.68");
                streamInfo.put("latencyMs", 100);
                streamInfo.put("deviceID", NetUtils.getMacAsLong(service));
                streamInfo.put("sessionId", sessionId + "");
                streamInfo.put("fpsInfo", new String[]{"SubS", "B4En", "EnDp", "IdEn", "IdDp", "EQDp", "QueF", "Sent"});
                streamInfo.put("timestampInfo", new String[]{"SubSu", "BePxT", "AfPxT", "BeFEn", "EmEnc", "QueFr", "SndFr"});
                // The map is encoded with dd-plist as a binary property list. Its byte length goes
                // to buildRequestHeaders as the last argument, which is 0 for the body-less GETs.
                byte[] binPlist = com.dd.plist.BinaryPropertyListWriter.writeToArray(com.dd.plist.NSObject.fromJavaObject(streamInfo));

                // A digest response covers the method and URI, so the header built for GET
                // /stream.xml cannot be reused for POST /stream.
                if (nonce != null && conn.destination.password != null) {
                    authHeader = NetUtils.buildDigestHeader("AirServer", realm, nonce, conn.destination.password, "POST", "/stream");
                }

                requestData = NetUtils.buildRequestHeaders(deviceId, deviceName, "POST", "/stream", "HTTP/1.1", authHeader, binPlist.length);
                conn.send(requestData);
                conn.writeFully(ByteBuffer.wrap(binPlist));
                conn.setStreaming(false);

                // MediaCodec init
                codecInfo = NetUtils.getAvcConfig();
                Log.i(TAG, "CodecInfo: " + codecInfo);
                MediaFormat mediaFormat = createMediaFormat(codecInfo);

                // The first connection creates the encoder in the current orientation. Later ones
                // rebuild it only when they are smaller than minEncoderSize. Message 0 adds conn
                // to connections before this runs, so startEncoder's height cap already includes
                // this destination.
                if (encoder == null) {
                    startEncoder(mediaFormat, service.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
                } else {
                    if (Math.min(conn.destination.width, conn.destination.height) < minEncoderSize) {
                        reinitEncoder();
                    }
                }

                /* Tracking */
                if (conn.destination != null) {
                    ((AirServerConnectApplication) service.getApplication()).sendMirroringTracking(conn.destination.getModel(), conn.destination.getVersion(), true);
                }

            } else {
                // The nonce and realm may be null when the reply carried no WWW-Authenticate
                // header.
                Intent intentBroadcast = new Intent("destinationRequiresPassword");
                intentBroadcast.putExtra("destination", conn.destination);
                intentBroadcast.putExtra("nonce", nonce);
                intentBroadcast.putExtra("realm", realm);
                LocalBroadcastManager.getInstance(service).sendBroadcast(intentBroadcast);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            disconnect(conn);

            // Clearing the projection makes startEncoder fail its first check until a new
            // projection is stored in SessionState.
            if (e instanceof SecurityException) {
                SessionState.projection = null;
                Toast.makeText(service, "An error occurred. Please try again.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(service, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same matching rule as parseRealm; returns null when no nonce is present.
     */
    private String parseNonce(String response) {
        Pattern p = Pattern.compile("WWW-Authenticate:.+nonce=\"([^\"]+)\"");
        Matcher m = p.matcher(response);
        if (m.find()) {
            return m.group(1);
        }
        return null;
    }

    /**
     * Writes a frame header into frame with absolute puts in the buffer's own byte order and
     * returns it with position 0. Bytes 0-3 hold payloadSize. For payloadType 0, floats at 16 to
     * 44 hold the video size and floats at 48 to 60 hold the placement rectangle (x, y, width,
     * height); any other type zeroes them. Bytes that are not written keep whatever the buffer
     * already held.
     */
    static ByteBuffer writeFrameHeader(ByteBuffer frame, MediaCodec.BufferInfo bufferInfo, float videoWidth, float videoHeight, float screenWidth, float screenHeight, boolean landscape, int payloadSize, int payloadType) {
        frame.rewind();
        frame.putInt(0, payloadSize);

        if (payloadType == 0) {
            frame.put(4, (byte) 0x01);
            frame.put(5, (byte) 0x00);
            frame.put(6, (byte) 0x06);

            // The presentation time is moved 100000 µs (100 ms) later and then converted by
            // NetUtils.toNtpTime.
            frame.putLong(8, NetUtils.toNtpTime(bufferInfo.presentationTimeUs + 100000));

            frame.putFloat(16, videoWidth);
            frame.putFloat(20, videoHeight);

            frame.putFloat(40, videoWidth);
            frame.putFloat(44, videoHeight);

            float offsetX = 0f;
            float offsetY = 0f;

            float destWidth = screenWidth;
            float destHeight = screenHeight;

            // Landscape keeps a 32-unit band at top and bottom. A 1920x1080 screen gives
            // destHeight 1016, destWidth 1920/1080*1016 ≈ 1806.2, offsetX ≈ 56.9 and offsetY 32.
            if (landscape) {
                float resizeFactor = screenHeight - 64;
                destWidth = screenWidth / screenHeight * resizeFactor;
                destHeight = screenHeight - 64;
                offsetX = (screenWidth - destWidth) / 2;
                offsetY = 32f;
            }

            // Narrows the area to the video's aspect and centres it horizontally. A 720x1560 video
            // in the area above gives fitWidth 720/1560*1016 ≈ 468.9, and offsetX becomes 56.9 +
            // (1806.2 - 468.9)/2 ≈ 725.6. A zero width or height skips the fit and uses the video
            // size.
            if (destWidth != 0 && destHeight != 0) {
                // fit the video aspect ratio into the target area
                float fitWidth = videoWidth / videoHeight * destHeight;
                offsetX += (destWidth - fitWidth) / 2;
                destWidth = fitWidth;
            } else {
                destWidth = videoWidth;
                destHeight = videoHeight;
            }

            frame.putFloat(48, offsetX);
            frame.putFloat(52, offsetY);
            frame.putFloat(56, destWidth);
            frame.putFloat(60, destHeight);

        } else {
            frame.put(4, (byte) 0x00);
            frame.put(5, (byte) 0x00);
            frame.put(6, (byte) 0x06);

            frame.putLong(8, NetUtils.toNtpTime(bufferInfo.presentationTimeUs + 100000));

            frame.putFloat(16, 0);
            frame.putFloat(20, 0);

            frame.putFloat(40, 0);
            frame.putFloat(44, 0);
            frame.putFloat(48, 0);
            frame.putFloat(52, 0);
            frame.putFloat(56, 0);
            frame.putFloat(60, 0);
        }

        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
            Log.d(TAG, "processing keyframe... " + videoWidth + " x " + videoHeight);
        }

        frame.rewind();
        return frame;
    }

    /**
     * With a connection, closes it, removes it, notifies listeners and the user, and refreshes the
     * notification. With null, closes and clears every connection. Once none remain, the encoder,
     * virtual display and input surface are released, mirroringStopped is broadcast and stopSelf
     * is called with the latest start id.
     */
    private void disconnect(ClientConnection conn) {
        boolean lastConnection = false;

        if (conn != null) {
            // Read before close(). True selects the "disconnected from" toast; false selects a
            // network-state toast and a tracking event with false.
            boolean wasConnected = conn.connected;

            try {
                // Close failures are ignored so that the broadcast, removal and cleanup below
                // still run.
                conn.close();
            } catch (Exception e) {
            }

            Intent intentBroadcast = new Intent("destinationDisconnected");
            intentBroadcast.putExtra("destination", conn.destination);
            LocalBroadcastManager.getInstance(service).sendBroadcast(intentBroadcast);

            synchronized (connections) {
                connections.remove(conn);
            }

            if (wasConnected) {
                Log.i(TAG, "Disconnected from " + conn.destination.host);
                Toast.makeText(service, service.getString(R.string.disconnected_from, conn.destination.host), Toast.LENGTH_LONG).show();
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                if (activeNetwork == null) {
                    Toast.makeText(service, service.getString(R.string.unable_connect_network_unavailable, conn.destination.host), Toast.LENGTH_LONG).show();
                } else {
                    int networkType = activeNetwork.getType();
                    // The WiFi or Ethernet message is shown only when the active network of that
                    // type reports DISCONNECTED; every other case gets the generic "unavailable"
                    // text.
                    if ((networkType == ConnectivityManager.TYPE_WIFI || networkType == ConnectivityManager.TYPE_ETHERNET) && activeNetwork.getState() == NetworkInfo.State.DISCONNECTED) {
                        Toast.makeText(service, service.getString(R.string.unable_connect_network_disconnect, conn.destination.host, networkType == ConnectivityManager.TYPE_WIFI ? "WiFi" : "Ethernet"), Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(service, service.getString(R.string.unable_connect_network_unavailable, conn.destination.host), Toast.LENGTH_LONG).show();
                    }
                }

                /* Tracking */
                if (conn.destination != null) {
                    ((AirServerConnectApplication) service.getApplication()).sendMirroringTracking(conn.destination.getModel(), conn.destination.getVersion(), false);
                }
            }

            boolean noneLeft = false;
            synchronized (connections) {
                noneLeft = connections.size() == 0;
            }
            if (noneLeft) {
                lastConnection = true;
            }

            // update notification
            {
                ArrayList<String> names = getConnectedNames();
                service.updateNotification(new Intent(service, AirServerConnectService.class), names);
            }
        } else {
            Intent intentBroadcast = new Intent("destinationDisconnected");
            LocalBroadcastManager.getInstance(service).sendBroadcast(intentBroadcast);

            synchronized (connections) {
                for (ClientConnection cc : connections) {
                    try {
                        cc.close();
                    } catch (Exception ioe) {
                    }
                }
                connections.clear();
            }

            // no active connections left
            lastConnection = true;
        }

        // The encoder stops first. The display is then detached from the surface before both are
        // released, so nothing renders into a released surface.
        if (lastConnection) {
            if (encoder != null) {
                encoder.stop();
                encoder.release();
                encoder = null;
            }

            if (virtualDisplay != null) {
                virtualDisplay.setSurface(null);
                virtualDisplay.release();
                virtualDisplay = null;
            }

            if (inputSurface != null) {
                inputSurface.release();
                inputSurface = null;
            }

            Intent intentBroadcast = new Intent("mirroringStopped");
            LocalBroadcastManager.getInstance(service).sendBroadcast(intentBroadcast);
        }

        // Checked separately under the lock so that both branches share it. stopSelf(int) stops
        // the service only when startId is the most recent start id.
        synchronized (connections) {
            if (connections.size() == 0) {
                service.stopSelf(startId);
            }
        }
    }

    /**
     * Rebuilds the encoder for the current orientation and the codecInfo already loaded; the
     * existing virtual display is kept and resized by startEncoder. Failures are only logged,
     * which can leave encoder null with encoderActive false until the next handshake starts it
     * again.
     */
    private void reinitEncoder() {
        if (encoder == null) return;

        Log.d(TAG, "reiniting encoder");

        try {
            encoderActive = false;
            encoder.flush();
            encoder.stop();
            encoder.reset();
            encoder.release();
            encoder = null;

            boolean landscape = service.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            MediaFormat mediaFormat = createMediaFormat(codecInfo);
            Log.d(TAG, "orientation changed to: " + (landscape ? "LANDSCAPE" : "PORTRAIT") + " - " + service.getResources().getConfiguration().orientation);
            startEncoder(mediaFormat, landscape);
        } catch (Exception e) {
            Log.e(TAG, "Error re-starting recording...", e);
        }
    }

    private void requestKeyframe() {
        if (encoder != null) {
            Bundle params = new Bundle();
            Log.d(TAG, "requesting keyframe..., thread: " + Thread.currentThread().getId() + ", isMain: " + (Looper.myLooper() == Looper.getMainLooper() ? "yes" : "no"));
            // MediaCodec acts on the presence of this key; 0 is the value its API expects.
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);

            encoder.setParameters(params);
        }
    }

    /**
     * Width and height here are placeholders that startEncoder overwrites. Profiles above
     * AVCProfileHigh are capped to it. KEY_I_FRAME_INTERVAL is in seconds; sooner keyframes come
     * from requestKeyframe.
     */
    public MediaFormat createMediaFormat(AvcEncoderConfig codecInfo) {
        Size size = codecInfo.landscapeResolution;
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", size.getWidth(), size.getHeight());
        if (codecInfo.profile > MediaCodecInfo.CodecProfileLevel.AVCProfileHigh) {
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
        } else {
            mediaFormat.setInteger(MediaFormat.KEY_PROFILE, codecInfo.profile);
        }
        mediaFormat.setInteger(MediaFormat.KEY_LEVEL, codecInfo.level);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, codecInfo.bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, codecInfo.frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 60);
        return mediaFormat;
    }

    /**
     * worker is nulled after release, so later calls do nothing.
     */
    public void release() {
        if (worker != null) {
            worker.release();
            worker = null;
        }
    }

    @SneakyThrows
    public void startEncoder(MediaFormat mediaFormat, boolean landscape) {
        if (SessionState.projection == null) {
            throw new Exception("MediaProjection is not available");
        }

        if (encoder == null) {
            try {
                Log.i(TAG, "Starting encoder using: " + codecInfo.name + ", landscape: " + (landscape ? "yes" : "no"));
                encoder = MediaCodec.createByCodecName(codecInfo.name);
            } catch (IOException e) {
                throw new Exception("Error creating encoder with codec: " + codecInfo.name, e);
            }
        }

        Log.d(TAG, "setting up media encoder on thread: " + Thread.currentThread().getId() + ", isMain: " + (Looper.myLooper() == Looper.getMainLooper() ? "yes" : "no"));
        encoder.setCallback(new EncoderCallback(this));

        // limit the height to the smallest height reported by the connected destinations
        int maxSize = codecInfo.landscapeResolution.getHeight();
        synchronized (connections) {
            for (ClientConnection cc : connections) {
                maxSize = cc.destination.height < maxSize ? cc.destination.height : maxSize;
            }
        }
        ArrayList<Size> sizeList = new ArrayList<Size>();
        // Candidates are tried in order: the screen aspect scaled to the smaller of the
        // destination cap and the screen's short side, then the codec's own resolution, then
        // AvcEncoderConfig's defaults. A cap of 720 on a 2340x1080 screen yields 1560x720 in
        // landscape and 720x1560 in portrait.
        sizeList.add(scaleSize(landscape, Math.min(maxSize, landscapeSize.getHeight()), landscapeSize));
        sizeList.add(landscape ? codecInfo.landscapeResolution : codecInfo.portraitResolution);
        sizeList.add(landscape ? AvcEncoderConfig.landscapeSize : AvcEncoderConfig.portraitSize);

        boolean success = false;
        for (Size size : sizeList) {
            try {
                mediaFormat.setInteger(MediaFormat.KEY_WIDTH, size.getWidth());
                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, size.getHeight());

                Log.d(TAG, "Setting up Ecoder with MediaFormat: " + mediaFormat + ", thread: " + Thread.currentThread().getId() + ", isMain: " + (Looper.myLooper() == Looper.getMainLooper() ? "yes" : "no"));
                // Only IllegalArgumentException moves on to the next candidate; any other
                // exception leaves the method.
                encoder.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                success = true;
                // The smaller side of the accepted size is recorded for performHandshake's rebuild
                // test.
                minEncoderSize = Math.min(size.getWidth(), size.getHeight());
                break;
            } catch (IllegalArgumentException iae) {
                Log.e(TAG, "Failed to initialize encoder with size: " + size.getWidth() + "x" + size.getHeight(), iae);
            }
        }

        if (!success) {
            throw new Exception("Encoder initialization failed");
        }

        // The display is detached before the old surface is released. The new surface must be
        // created after configure and before start, as MediaCodec requires.
        if (virtualDisplay != null) {
            if (virtualDisplay.getSurface() != null) virtualDisplay.setSurface(null);
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        inputSurface = encoder.createInputSurface();

        encoder.start();

        Log.d(TAG, "Encoder started with: " + mediaFormat.getInteger(MediaFormat.KEY_WIDTH) + " x " + mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) + " @" + densityDpi + " dpi in landscape: " + (landscape ? "yes" : "no"));

        // An existing display is resized to the new encoder size and re-attached. Otherwise one is
        // created from the projection, and AUTO_MIRROR makes it mirror the default display into
        // the encoder's surface.
        if (virtualDisplay != null) {
            virtualDisplay.resize(mediaFormat.getInteger(MediaFormat.KEY_WIDTH), mediaFormat.getInteger(MediaFormat.KEY_HEIGHT), densityDpi);
            virtualDisplay.setSurface(inputSurface);
            Log.d(TAG, "VirtualDisplay resized: " + virtualDisplay + ", mediaFormat: " + mediaFormat);
        } else {
            virtualDisplay = SessionState.projection.createVirtualDisplay("ScreenCaptureX", mediaFormat.getInteger(MediaFormat.KEY_WIDTH), mediaFormat.getInteger(MediaFormat.KEY_HEIGHT), densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC | DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, inputSurface, new DisplayCallback(this), null);
            Log.v(TAG, "VirtualDisplay created: " + virtualDisplay);
        }
    }

    /**
     * Returns a copy built under the lock, so callers can iterate it while connections change.
     */
    public ArrayList<String> getConnectedNames() {
        ArrayList<String> result = new ArrayList<String>();
        synchronized (connections) {
            for (ClientConnection conn : connections) {
                result.add(conn.destination.host);
            }
        }
        return result;
    }

    @Override
    public void handleMessage(Message msg) {
        Bundle params = msg.getData();
        Destination destination = null;
        if (params != null) {
            destination = (Destination) params.getSerializable("destination");
        }
        this.startId = msg.arg1;

        switch (msg.what) {
            case 2: // disconnect
                if (destination == null) {
                    disconnect(null);
                    break;
                }

                // disconnect from the given host
                synchronized (connections) {
                    for (ClientConnection conn : connections) {
                        // Destinations are matched with Destination.equals. Breaking right after
                        // disconnect, which removes conn from the list, ends the iteration before
                        // the loop touches the changed list again.
                        if (destination.equals(conn.destination)) {
                            // handle disconnection
                            disconnect(conn);
                            break;
                        }
                    }
                }
                break;
            case 3: // request a keyframe
                requestKeyframe();
                break;
            case 4: // reconfigure the encoder
                reinitEncoder();
                break;
            // Reruns the handshake on the existing connection with the realm and nonce from the
            // earlier challenge. When the destination now carries a password, the first GET
            // includes a digest header.
            case 1: { // resume projection
                this.startId = msg.arg1;
                String realm = params.getString("realm");
                String nonce = params.getString("nonce");

                // resume paused connection
                synchronized (connections) {
                    for (ClientConnection conn : connections) {
                        if (destination.equals(conn.destination)) {
                            performHandshake(conn, realm, nonce);
                            break;
                        }
                    }
                }

                break;
            }
            case 0: // start projection
                Log.d(TAG, "starting projection to: " + destination.host);
                this.startId = msg.arg1;
                String realm = params.getString("realm");
                String nonce = params.getString("nonce");

                ClientConnection conn = new ClientConnection(destination);
                // A failed connect goes through disconnect while conn is not yet in the list. The
                // removal does nothing, and because conn is not connected the network-state toast
                // is shown.
                if (!conn.connect(service, destination.addresses, 7100)) {
                    disconnect(conn);
                    break;
                }
                synchronized (connections) {
                    // Added before the handshake so that startEncoder's height cap sees this
                    // destination and a failed handshake's disconnect can remove it.
                    connections.add(conn);
                }
                performHandshake(conn, realm, nonce);
                break;
            default:
                break;
        }

    }

}
