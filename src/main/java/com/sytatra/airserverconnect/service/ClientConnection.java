package com.sytatra.airserverconnect.service;

import android.content.Context;
import android.util.Log;

import com.sytatra.airserverconnect.discovery.Destination;
import com.sytatra.airserverconnect.media.NetUtils;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ClientConnection {

	// debug TAG
	private static String TAG = ClientConnection.class.getSimpleName();

	// read/write channel for NIO
	private SocketChannel channel;

	public boolean closed = false;

	public boolean hasError = false;
	// Android network interface (eg, "wlan0", etc)
	NetworkInterface networkInterface = null;

	public boolean connected = false;

	public Destination destination;

	// Set by setStreaming once POST /stream is sent: SessionWorker then watches the connection.
	public volatile boolean handshakeDone = false;

	// False until the connection has had the codec config and a key frame (EncoderCallback).
	public volatile boolean streaming = false;

	public ClientConnection(Destination destination) {
		this.destination = destination;
	}

	public int send(String data) throws IOException {
		if(data == null){
			// Null data is not sent and returns -1.
			return -1;
		}

		String fString = "%s->[%s]->%s";
		System.out.format(fString, "\u001b[36m", this.destination.host, data);
		System.out.println("\u001b[0m ");

		return this.writeFully(ByteBuffer.wrap(data.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Write all bytes to the server in blocking mode and fail after too many write attempts
	 *
	 * @param buffer the buffer to write to the channel
	 * @return write size
	 * @throws IOException in case write failed or timed out
	 */
	public int writeFully(ByteBuffer buffer) throws IOException {

		// An empty buffer returns 0 without touching the channel.
		final int bufferSize = buffer.remaining();

		if (bufferSize == 0)
			return 0;

		// mark and reset restore the caller's position, both on success and when the write gives
		// up.
		buffer.mark();

		int totalWritten = 0;
		for (int attempt = 1; buffer.hasRemaining(); attempt++) {
			if(attempt > 1) {
				// Up to 10 write calls, 50 ms apart; if bytes remain after the tenth, the
				// connection is closed and IOException thrown.
				if (attempt > 10) {
					Log.v(TAG, "written: " + totalWritten + ", attempt: " + attempt + ", remaining: " + buffer.remaining());
					buffer.reset();
					this.close();
					throw new IOException("Socket appears to be jammed");
				} else {
					// allow time for write to complete
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// An interrupt only cuts the wait short; retries continue.
						e.printStackTrace();
					}
				}
			}

			// write to channel; once the connection is closed, the write fails with IOException
			SocketChannel open = channel;
			if (open == null)
				throw new IOException("Connection closed");
			totalWritten += open.write(buffer);

		}

		buffer.reset();
		return totalWritten;
	}

	/**
	 * Closes the connection
	 *
	 */
	public synchronized void close() {
		Log.d(TAG, "shutting down " + this.destination);

		if (channel != null) {
			try {
				channel.close();
			} catch (Exception ignore) {
			} finally {
				// Cleared even if close throws, so later calls do nothing.
				channel = null;
			}
		}
	}

	public void setBlocking(boolean block) {
		try {
			Log.v(TAG, "switching to blocking mode: " + block);
			channel.configureBlocking(block);
		} catch (IOException e) {
			Log.e(TAG, "error setting configureBlocking to " + block);
		}
	}

	public boolean connect(Context context, ArrayList<InetAddress> inetAddresses, int port) {
		// Tries each address in order and keeps the first that connects; an empty list or all
		// failures return false.
		for (InetAddress inetAddress : inetAddresses) {
			try {
				if (inetAddress instanceof Inet6Address) {
					// IPv6 addresses get the Wi-Fi interface as scope, looked up once and reused.
					if (networkInterface == null) {
						networkInterface = NetUtils.getWifiInterface(context);
					}
					inetAddress = NetUtils.withScope((Inet6Address) inetAddress, networkInterface);
				}

				// open socket channel and connect
				InetSocketAddress remote = new InetSocketAddress(inetAddress, port);
				channel = SocketChannel.open();
				channel.configureBlocking(true);
				channel.socket().setTcpNoDelay(true);
				channel.socket().setSendBufferSize(1024 * 1024);
				Log.d(TAG, "sendbufferSize: " + channel.socket().getSendBufferSize());
				channel.socket().setKeepAlive(true);
				channel.socket().setSoTimeout(1000);
				channel.socket().connect(remote, 5000);
				this.connected = true;
				return true;
			} catch (IOException e) {
				Log.e(TAG, "Error connecting to address: " + inetAddress + ", port: " + port, e);
				// the failed attempt's channel is closed before the next address gets a new one
				this.close();
			}
		}

		return false;
	}

	public void setStreaming(boolean streaming) {
		this.streaming = streaming;
		this.handshakeDone = true;
	}

	// always reports connected
	public int getState() {
		return 1;
	}

	public int read(ByteBuffer buffer) throws IOException {
		// A closed connection reads like end of stream.
		return (this.channel == null) ? -1 : this.channel.read(buffer);
	}

	/**
	 * Reads from the channel and returns the buffer contents as UTF-8, or null if nothing was read
	 *
	 */
	public String readString(ByteBuffer buffer) throws IOException {
		int bytesRead = channel.read(buffer);
		// Zero bytes and end of stream both return null.
		if (bytesRead < 1) {
			return null;
		}

		// Decodes from index 0 to the current position, so earlier contents are included unless
		// the buffer is cleared between reads; needs an array-backed buffer.
		String read = new String(buffer.array(), 0, buffer.position(), StandardCharsets.UTF_8);

		String fString = "%s<-[%s]<-%s";
		System.out.format(fString, "\u001b[34m", this.destination.host, read);
		System.out.println("\u001b[0m ");

		return read;
	}


}
