/*
 * Splits H.264 Annex B data on four-byte 0x00000001 start codes and repacks an SPS/PPS pair into
 * an avcC decoder configuration record. nextNalUnit returns a view over the caller's buffer and
 * moves that buffer's position past the unit. toAvcConfig therefore calls it twice in a fixed
 * order: the first call gets the SPS and the second gets the PPS.
 */
package com.sytatra.airserverconnect.media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class NalUnits {

    // Returns the next NAL unit (without its 4-byte start code) and advances the buffer past it
    public static ByteBuffer nextNalUnit(ByteBuffer buffer) {
        // Big-endian order makes getInt read 00 00 00 01 as 1. This setting stays on the caller's
        // buffer afterwards.
        buffer.order(ByteOrder.BIG_ENDIAN);
        int markStart = buffer.position();
        int startCodeLength = 4;
        // The first four bytes are taken to be a start code and skipped without being checked.
        buffer.position(markStart + startCodeLength);
        while (startCodeLength <= buffer.remaining()) {
            // This slides a four-byte window one byte at a time. On a miss the position steps back
            // three bytes. If the next start code begins at offset 10, the unit is the slice [4,
            // 10) and the position is left at 10.
            int n = buffer.getInt();
            if (n == 1) {
                buffer.position(buffer.position() - 4);
                return sliceBuffer(buffer, markStart + startCodeLength, buffer.position());
            } else {
                buffer.position(buffer.position() - 3);
            }
        }
        // With no further start code, the unit runs to the limit and the source buffer is left
        // with nothing remaining.
        buffer.position(buffer.limit());
        return sliceBuffer(buffer, markStart + startCodeLength, buffer.position());
    }

    /**
     * The duplicate shares content with the source but has its own position and limit. The limit
     * is set before the position so that start never exceeds the limit.
     */
    private static ByteBuffer sliceBuffer(ByteBuffer buffer, int start, int end) {
        ByteBuffer slicedBuffer = buffer.duplicate();
        slicedBuffer.limit(end).position(start);
        return slicedBuffer;
    }

    // Builds an avcC configuration record from an SPS/PPS buffer in Annex B format
    public static ByteBuffer toAvcConfig(ByteBuffer spsPpsByteBuffer) {

        // The input holds two four-byte start codes, which are dropped, and the record adds 11
        // header bytes, so capacity is remaining plus 3. This is computed before nextNalUnit moves
        // the position.
        ByteBuffer config = ByteBuffer.allocate(7 - 4 + spsPpsByteBuffer.remaining());

        ByteBuffer spsBuffer = nextNalUnit(spsPpsByteBuffer);
        ByteBuffer ppsBuffer = nextNalUnit(spsPpsByteBuffer);
        // Offsets 1 to 3 skip the SPS's one-byte NAL header. Absolute gets leave the slice's
        // position unchanged, so the whole SPS is still written below.
        byte profile_idc = spsBuffer.get(spsBuffer.position() + 1);
        byte constraint_set = spsBuffer.get(spsBuffer.position() + 2);
        byte level_idc = spsBuffer.get(spsBuffer.position() + 3);

        byte version = 1;
        // 0xFF means reserved high bits set to one and low bits of 3, which gives four-byte NAL
        // length prefixes.
        byte lengthSizeMinusOneNal = (byte) 0xFF;
        // 0xE1 means three reserved one-bits and a count of exactly one SPS.
        int numberOfSequenceParamSet = 0xE0 | 0x01;
        int numberOfPictureParamSet = 1;

        config.put(version).put(profile_idc).put(constraint_set).put(level_idc)
                .put(lengthSizeMinusOneNal)
                .put((byte) numberOfSequenceParamSet)
                .putShort((short) spsBuffer.remaining()).put(spsBuffer)
                .put((byte) numberOfPictureParamSet)
                .putShort((short) ppsBuffer.remaining()).put(ppsBuffer);

        // Rewound so the caller reads from the version byte. The limit stays at capacity, which
        // equals the bytes written.
        config.position(0);

        return config;
    }
}
