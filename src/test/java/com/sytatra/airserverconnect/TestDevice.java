package com.sytatra.airserverconnect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.posick.mDNS.ServiceInstance;
import net.posick.mDNS.ServiceName;

import org.xbill.DNS.Name;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;

/** The device's parts that tests and the host play: network, consent screen, encoder, camera frames, mDNS records. */
public final class TestDevice {

    /** An mDNS record as mdnsjava hands it to DiscoveryThread: "instance._type._tcp", TXT pairs. */
    public static ServiceInstance record(String name, String... txt) throws Exception {
        HashMap<String, String> attributes = new HashMap<>();
        for (int i = 0; i < txt.length; i += 2) attributes.put(txt[i], txt[i + 1]);
        return new ServiceInstance(new ServiceName(name + ".local."), 0, 0, 7100, new Name("host.local."),
                new InetAddress[] {InetAddress.getByName("127.0.0.1")}, attributes);
    }

    /** Shows the given network type as the active one in the given state; a null state is no network. */
    public static void network(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, state));
    }

    /** Gives the device an AVC encoder (High profile, level 3.1, input from a surface) in its codec list. */
    public static void avcEncoder() {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel31;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {level}).build())
                .build());
    }

    /** A 640x480 NV21 camera preview frame (the camera's default): the QR code of the text (or nothing) on white. */
    public static byte[] qrFrame(String text) throws Exception {
        int w = 640, h = 480;
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 255);
        Arrays.fill(nv21, w * h, nv21.length, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            for (int y = 0; y < 300; y++)
                for (int x = 0; x < 300; x++)
                    if (code.get(x, y)) nv21[(y + 90) * w + x + 170] = 0;
        }
        return nv21;
    }

    /** The result data of the consent screen answered with "allow": it carries a projection token. */
    public static Intent consent() {
        Binder token = new Binder();
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder": return token;
                        case "applyVirtualDisplayFlags": return args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "equals": return proxy == args[0];
                        case "toString": return "media projection";
                        default:
                            Class<?> type = method.getReturnType();
                            if (type == boolean.class) return true;
                            if (type == int.class) return 0;
                            return type == long.class ? (Object) 0L : null;
                    }
                });
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }
}
