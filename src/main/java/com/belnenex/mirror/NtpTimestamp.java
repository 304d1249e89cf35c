/*
 * Holds an NTP timestamp as unsigned 32-bit seconds since 1900 plus a 32-bit binary fraction of a
 * second. It converts to and from milliseconds, doubles, Dates and eight bytes at a buffer offset.
 * setMillis expects a count already based on 1900; only setNow adds the 1970 offset and only
 * toDate removes it.
 */
package com.belnenex.mirror;

import java.nio.ByteBuffer;
import java.util.Date;

public class NtpTimestamp {
	private long seconds;
	private long fraction;

	private NtpTimestamp() {

	}

	/**
	 * Scratch instance reused by nowSeconds and readSeconds. Each call overwrites its fields
	 * before reading them back.
	 */
	private static NtpTimestamp shared = new NtpTimestamp();

	// in seconds
	public static double nowSeconds() {
		shared.setNow();
		return shared.toDouble();
	}

	// in seconds
	public static double readSeconds(ByteBuffer buffer, int offset) {
		shared.readFrom(buffer, offset);
		return shared.toDouble();
	}

	// in millis
	public static NtpTimestamp fromMillis(long millis) {
		NtpTimestamp ret = new NtpTimestamp();
		ret.setMillis(millis);
		return ret;
	}

	public static NtpTimestamp fromNow() {
		NtpTimestamp ret = new NtpTimestamp();
		ret.setNow();
		return ret;
	}

	public static NtpTimestamp fromBuffer(ByteBuffer buffer, int offset) {
		NtpTimestamp ret = new NtpTimestamp();
		ret.readFrom(buffer, offset);
		return ret;
	}

	public void setMillis(long millis) {
		seconds = millis / 1000;
		double fractionInSecond = (millis % 1000) / 1000.0;
		// The fraction is the millisecond remainder scaled to 2^32, e.g. 250 ms gives 0.25 *
		// 4294967296 = 1073741824.
		fraction = (long) (fractionInSecond * 0x1_0000_0000L);
	}

	public void setNow() {
		// 2208988800000 ms is the gap between the 1900 NTP epoch and the 1970 Unix epoch.
		long millis = System.currentTimeMillis() + 2208988800000L;
		setMillis(millis);
	}

	public void readFrom(ByteBuffer buffer, int offset) {
		// Masking turns each signed int read from the buffer into its unsigned 32-bit value.
		seconds = 0x0FFFFFFFFL & buffer.getInt(offset);
		fraction = 0x0FFFFFFFFL & buffer.getInt(offset + 4);
	}

	public long toMillis() {
		// The fraction scales back to milliseconds with truncation, e.g. 1073741824 * 1000 / 2^32
		// = 250.
		return seconds * 1000L + (fraction * 1000L) / 0x100000000L;
	}

	public void writeTo(ByteBuffer buffer, int offset) {
		buffer.putInt(offset, (int) seconds);
		buffer.putInt(offset + 4, (int) fraction);
	}

	public Date toDate() {
		return new Date(toMillis() - 2208988800000L);
	}

	public double toDouble() { // in second and still with 1900 as beginning
		return seconds + fraction / ((double) 0x100000000L);
	}
}
