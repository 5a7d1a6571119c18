/*
 * A daemon thread starts from the constructor. Each pass of run() copies the handler's connection
 * list under its lock and reads from the copy, so it does not hold the lock while it reads. It
 * pauses 200 ms between passes.
 */
package com.sytatra.airserverconnect.service;

import android.os.Bundle;
import android.os.Message;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Watches the handler's connections once their handshake is done: it switches each to
 * non-blocking mode and polls it, and a receiver that closed its end (read gives -1) is
 * disconnected through the handler (message 2). release() stops it.
 */
class SessionWorker extends Thread {
    private final ProjectionHandler handler;
    private volatile boolean running = true;

    SessionWorker(ProjectionHandler handler) {
        super("SessionWorker");
        this.handler = handler;
        setDaemon(true);
        start();
    }

    /**
     * Message 2 carries the connection's destination in its bundle, so only that connection is
     * disconnected. EncoderCallback also calls this when a write fails.
     */
    static void postDisconnect(ProjectionHandler handler, ClientConnection conn) {
        Message msg = handler.obtainMessage(2, handler.startId, 0);
        Bundle args = new Bundle();
        args.putSerializable("destination", conn.destination);
        msg.setData(args);
        handler.sendMessage(msg);
    }

    @Override
    public void run() {
        HashSet<ClientConnection> watched = new HashSet<ClientConnection>();
        HashSet<ClientConnection> ended = new HashSet<ClientConnection>();
        ByteBuffer buffer = ByteBuffer.allocate(512);
        while (running) {
            ArrayList<ClientConnection> open;
            synchronized (handler.connections) {
                open = new ArrayList<ClientConnection>(handler.connections);
            }
            // Pruning both sets to the current snapshot drops connections the handler has already
            // removed, so neither set grows without bound.
            watched.retainAll(open);
            ended.retainAll(open);
            for (ClientConnection conn : open) {
                // Skipping connections in ended means each dropped receiver posts one disconnect,
                // even if the handler has not removed it yet.
                if (!conn.handshakeDone || ended.contains(conn)) continue;
                int read;
                try {
                    // add returns true only the first time, so each connection is switched to
                    // non-blocking once, and a read with nothing waiting returns 0 instead of
                    // stalling the loop.
                    if (watched.add(conn)) conn.setBlocking(false);
                    ((Buffer) buffer).clear();
                    read = conn.read(buffer);
                } catch (Exception e) {
                    // Any failure to read is treated like the receiver closing its end.
                    read = -1;
                }
                if (read < 0) {
                    ended.add(conn);
                    postDisconnect(handler, conn);
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // release() ends the loop
            }
        }
    }

    /**
     * The interrupt cuts the 200 ms sleep short, so the loop sees running is false without waiting
     * out the pause.
     */
    public void release() {
        running = false;
        interrupt();
    }
}
