/*
 * Checks the media helpers. NalUnits splits an Annex B stream at its start codes and packs the SPS
 * and PPS into an avcC record. AvcEncoderConfig derives size, bit rate and frame rate from the AVC
 * level, and NetUtils picks an encoder from the codec list. NetUtils also builds NTP times, digest
 * and request headers, and parses service names. Robolectric supplies the MediaCodecInfo classes
 * and a codec list the test can fill.
 */
package com.sytatra.airserverconnect.media;

import static android.media.MediaCodecInfo.CodecProfileLevel.*;
import static org.junit.Assert.*;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class MediaRulesTest {

    /**
     * Copies the remaining bytes through a duplicate, so the buffer's own position stays where it
     * was.
     */
    static byte[] bytes(ByteBuffer b) {
        byte[] a = new byte[b.remaining()];
        b.duplicate().get(a);
        return a;
    }

    @Test
    public void nalUnitsSplitAtStartCodesAndMakeAvcConfig() {
        // Two NAL units, each behind a 4-byte start code: a 5-byte SPS (0x67...) and then a 3-byte
        // PPS (0x68...).
        byte[] annexB = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, 9, 0, 0, 0, 1, 0x68, (byte) 0xce, 0x38};
        ByteBuffer in = ByteBuffer.wrap(annexB);
        assertArrayEquals(new byte[] {0x67, 0x42, (byte) 0xc0, 0x1e, 9}, bytes(NalUnits.nextNalUnit(in)));
        // The unit excludes its start code, and the input stops at the next start code, at index 9
        // (4 start-code bytes plus 5 SPS bytes).
        assertEquals(9, in.position());
        assertArrayEquals(new byte[] {0x68, (byte) 0xce, 0x38}, bytes(NalUnits.nextNalUnit(in)));
        assertFalse(in.hasRemaining());

        ByteBuffer avcC = NalUnits.toAvcConfig(ByteBuffer.wrap(annexB));
        // The record comes back at position 0 with its limit at capacity, ready to read.
        assertEquals(avcC.capacity(), avcC.remaining());
        // Traced: version 1, then SPS bytes 1 to 3, then 0xff for 4-byte lengths and 0xe1 for one
        // SPS, with length 0,5 and the SPS; then a count of 1 PPS, length 0,3 and the PPS.
        assertArrayEquals(new byte[] {1, 0x42, (byte) 0xc0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 5, 0x67, 0x42, (byte) 0xc0, 0x1e, 9,
                1, 0, 3, 0x68, (byte) 0xce, 0x38}, bytes(avcC));
    }

    /**
     * CodecProfileLevel exposes public fields, so they are filled directly.
     */
    static MediaCodecInfo.CodecProfileLevel pl(int profile, int level) {
        MediaCodecInfo.CodecProfileLevel pl = new MediaCodecInfo.CodecProfileLevel();
        pl.profile = profile;
        pl.level = level;
        return pl;
    }

    @Test
    public void encoderConfigFollowsLevelAndBestProfile() {
        AvcEncoderConfig c = new AvcEncoderConfig("c", AVCLevel31, AVCProfileMain);
        assertEquals(new Size(1280, 720), c.landscapeResolution);
        assertEquals(new Size(720, 1280), c.portraitResolution);
        assertEquals(2000000, c.bitRate);
        assertEquals(30, c.frameRate);
        c = new AvcEncoderConfig("c", AVCLevel22, AVCProfileMain);
        assertEquals(new Size(720, 576), c.landscapeResolution);
        assertEquals(15, c.frameRate);
        c = new AvcEncoderConfig("c", AVCLevel51, AVCProfileMain);
        assertEquals(new Size(1920, 1080), c.landscapeResolution);
        assertEquals(4000000, c.bitRate);
        assertEquals(60, c.frameRate);
        c = new AvcEncoderConfig("c", AVCLevel4, AVCProfileMain); // no case of its own
        assertEquals(new Size(1280, 720), c.landscapeResolution);
        assertEquals(3000000, c.bitRate);

        // One encoder offering Main up to level 5.2 and High at 4.2 and 3.1.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 1920, 1080))
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {
                                pl(AVCProfileMain, AVCLevel52), pl(AVCProfileHigh, AVCLevel42), pl(AVCProfileHigh, AVCLevel31)}).build())
                .build());
        // High is chosen over Main even though Main has the higher level, and within High the
        // higher level 4.2 is kept.
        c = NetUtils.getAvcConfig();
        assertEquals("avc", c.name);
        assertEquals(AVCProfileHigh, c.profile);
        assertEquals(AVCLevel42, c.level);
    }

    @Test
    public void netUtilsRules() {
        // microseconds: 1.5 s is 1 second and half of 2^32
        assertEquals(0x180000000L, NetUtils.toNtpTime(1500000));
        assertEquals("Digest username=\"AirServer\", realm=\"r\", nonce=\"n\", uri=\"/stream.xml\", response=\"8cb5c299b07a42290bce23ca84099f4b\"",
                NetUtils.buildDigestHeader("AirServer", "r", "n", "pw", "GET", "/stream.xml"));

        String ua = "User-Agent: AirServerConnect-Android/220.68\r\n\r\n";
        String head = "X-Apple-Device-ID: 0x01\r\nX-Apple-Client-Name: Phone\r\nX-Apple-ProtocolVersion: 1\r\n";
        // With an authorization and a non-zero length, both headers come before the User-Agent;
        // the null and 0 below leave both out.
        assertEquals("POST /stream HTTP/1.1\r\n" + head + "Authorization: Digest x\r\nContent-Length: 42\r\n" + ua,
                NetUtils.buildRequestHeaders("0x01", "Phone", "POST", "/stream", "HTTP/1.1", "Digest x", 42));
        assertEquals("GET /stream.xml HTTP/1.1\r\n" + head + ua,
                NetUtils.buildRequestHeaders("0x01", "Phone", "GET", "/stream.xml", "HTTP/1.1", null, 0));

        // The part before '@' is the username, upper-cased; the part after it is the host, and a
        // name without '@' is all host with no username.
        assertEquals("AABB", NetUtils.extractUsername("aabb@Living Room"));
        assertEquals("Living Room", NetUtils.extractHost("aabb@Living Room"));
        assertNull(NetUtils.extractUsername("Living Room"));
        assertEquals("Living Room", NetUtils.extractHost("Living Room"));
        assertNull(NetUtils.extractHost(null));
    }
}
