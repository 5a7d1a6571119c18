/*
 * Answers NTP time requests on UDP port 7010. onCreate binds the socket and publishes its port in
 * SessionState.ntpPort. onHandleIntent then runs a blocking receive loop on the worker thread,
 * replying in place to each recognised request with timestamps from NtpTimestamps. onDestroy
 * closes the socket, which fails the pending receive and ends the loop.
 */
package com.sytatra.airserverconnect.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.sytatra.airserverconnect.media.NetUtils;
import com.sytatra.airserverconnect.media.SessionState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AirPlayNtpService extends IntentService {

	private DatagramSocket socket;
	private NtpTimestamps timestamps = new NtpTimestamps();

	public AirPlayNtpService() {
		super("AirPlayNtpService");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		try {
			socket = new DatagramSocket(7010);
		} catch (SocketException e) {
			Log.e("AirPlayNtpService", "Error binding to UDP socket 7010", e);
			// Binding failed, so the socket stays null and the receive loop exits at once.
			stopSelf();
			return;
		}

		SessionState.ntpPort = socket.getLocalPort();
		Log.i("AirPlayNtpService", "listening on UDP " + socket.getLocalPort());
		// onHandleIntent is called after this (ie, async)
	}

	@Override
	public void onDestroy() {
		if (socket != null)
			socket.close();
		super.onDestroy();
	}

	// loop is until socket.close() is called from onDestroy() above
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("AirPlayNtpService", "listener loop starting");
		// One 48-byte buffer is reused for every request and its reply, so each packet is handled
		// fully before the next receive.
		byte data[] = new byte[48];
		while (socket != null && !socket.isClosed()) {
			DatagramPacket packet = new DatagramPacket(data, data.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				// Closing the socket from onDestroy surfaces here; that case is not logged, and
				// continuing lets the loop condition stop the loop.
				if (!"Socket closed".equals(e.getMessage())) {
					Log.e("AirPlayNtpService", "Error receiving UDP data", e);
				}
				continue;
			}
			final long receiveTime = System.nanoTime();

			ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);
			final long header = buffer.getLong();
			((Buffer) buffer).position(40);
			final long originTimestamp = buffer.getLong();
			if ((header == 0x2300000000000000L) && (originTimestamp != 0)) {
				timestamps.writeReply(buffer, originTimestamp, receiveTime);

				try {
					// receive filled in the sender's address, so sending the same packet replies
					// to whoever asked.
					socket.send(packet);
				} catch (IOException e) {
					Log.e("AirPlayNtpService", "Error sending UDP data", e);
					continue;
				}
			} else {
				Log.w("AirPlayNtpService", "received unknown data: " + NetUtils.bytesToHex(data));
			}
		}
		Log.i("AirPlayNtpService", "listener loop stopped");
	}
}
