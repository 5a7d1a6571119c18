package com.sytatra.airserverconnect.service;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class NtpTimestamps {
	final static BigInteger NTP_EPOCH_OFFSET = new BigInteger("2208988800000000000");
	final static BigInteger NANOS_PER_SECOND = BigInteger.valueOf(1000000000);
	final static BigInteger FRACTION_DIVISOR = BigInteger.valueOf(1953125);
	/**
	 * Adds the epoch offset, then splits into 32-bit seconds and fraction; frac * 2^32 / 10^9
	 * equals frac * 2^23 / 1953125, so 500,000,000 ns gives fraction 0x80000000.
	 */
	public static long toNtpTime(long ns) {
		BigInteger bi = BigInteger.valueOf(ns).add(NTP_EPOCH_OFFSET);
		BigInteger secs = bi.divide(NANOS_PER_SECOND);
		BigInteger frac = bi.mod(NANOS_PER_SECOND);
		return secs.shiftLeft(32).or(frac.shiftLeft(23).divide(FRACTION_DIVISOR)).longValue();
	}
	
	public ByteBuffer writeReply(ByteBuffer bb, long originTimestamp, long receiveTimestamp) {
		// Six longs rewrite all 48 bytes from position 0.
		bb.rewind();
		
		// header (version 4, server mode) and zero root delay
		bb.putLong(0x240102e800000000L);

		// zero root dispersion and reference identifier
		bb.putLong(0x41495250L);

		// no reference timestamp
		bb.putLong(0);

		// originate timestamp copied from the request
		bb.putLong(originTimestamp);

		// receive timestamp
		bb.putLong(toNtpTime(receiveTimestamp));

		// transmit timestamp
		bb.putLong(toNtpTime(System.nanoTime()));
		
		return bb;
	}
}
