package com.sytatra.airserverconnect.service;

import android.content.res.Configuration;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.sytatra.airserverconnect.media.NalUnits;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Sends the shared encoder's output to the handler's connections, on the handler's looper. The
 * codec config goes out as an avcC record in a type-0 packet, every other buffer as a video packet
 * whose NAL units each carry a 4-byte big-endian length. A connection that has not had the config
 * yet (streaming false) gets the latest one with its first key frame, and asks for a key frame.
 */
class EncoderCallback extends MediaCodec.Callback {
    private static final String TAG = EncoderCallback.class.getSimpleName();

    private final ProjectionHandler handler;
    private ByteBuffer avcConfig = null;
    private boolean keyframeRequested = false;

    EncoderCallback(ProjectionHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onInputBufferAvailable(MediaCodec codec, int index) {
        // input comes from the virtual display's surface
    }

    @Override
    public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
        Log.d(TAG, "output format: " + format);
    }

    @Override
    public void onError(MediaCodec codec, MediaCodec.CodecException e) {
        Log.e(TAG, "encoder error", e);
    }

    @Override
    public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        ByteBuffer output = codec.getOutputBuffer(index);
        if (output != null && info.size > 0) {
            // Buffer casts: older Android has no ByteBuffer overrides of these
            ((Buffer) output).limit(info.offset + info.size).position(info.offset);
            boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
            boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            ByteBuffer payload;
            if (config) {
                payload = avcConfig = NalUnits.toAvcConfig(output);
            } else {
                // 4-byte start codes become 4-byte lengths, so the size stays the same
                payload = ByteBuffer.allocate(output.remaining());
                while (output.hasRemaining()) {
                    ByteBuffer nal = NalUnits.nextNalUnit(output);
                    payload.putInt(nal.remaining()).put(nal);
                }
                ((Buffer) payload).flip();
            }
            send(codec.getOutputFormat(), info, payload, config, key);
        }
        codec.releaseOutputBuffer(index, false);
    }

    private void send(MediaFormat format, MediaCodec.BufferInfo info, ByteBuffer payload, boolean config, boolean key) {
        ArrayList<ClientConnection> open;
        synchronized (handler.connections) {
            open = new ArrayList<ClientConnection>(handler.connections);
        }
        for (ClientConnection conn : open) {
            if (!conn.handshakeDone) continue;
            try {
                if (!conn.streaming) {
                    if (config) continue;
                    if (!key || avcConfig == null) {
                        if (!keyframeRequested) {
                            keyframeRequested = true;
                            handler.sendMessage(handler.obtainMessage(3, handler.startId, 0));
                        }
                        continue;
                    }
                    write(conn, format, info, avcConfig, 0);
                    conn.setStreaming(true);
                }
                write(conn, format, info, payload, config ? 0 : 1);
            } catch (Exception e) {
                Log.e(TAG, "write to " + conn.destination + " failed", e);
                SessionWorker.postDisconnect(handler, conn);
            }
        }
        if (key) keyframeRequested = false;
    }

    private void write(ClientConnection conn, MediaFormat format, MediaCodec.BufferInfo info, ByteBuffer payload, int payloadType) throws Exception {
        boolean landscape = handler.service.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ProjectionHandler.writeFrameHeader(handler.header, info, format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                conn.destination.width, conn.destination.height, landscape, payload.remaining(), payloadType);
        conn.writeFully(handler.header);
        conn.writeFully(payload);
    }
}
