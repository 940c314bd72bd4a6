/*
 * Serializes a 2-D point of doubles to and from a 16-byte array: x fills bytes 0–7 and y bytes
 * 8–15, each as the raw IEEE 754 bits of the double in big-endian order. toByteArray and
 * fromByteArray are inverses, so a point round-trips bit for bit, NaN payloads included.
 */
package com.quavoto.sleepbot.helpers.models;

import java.io.Serializable;

public class Point implements Serializable {
	private static final long serialVersionUID = -7526147553632397385L;

	/**
	 * Needs at least 16 bytes, or System.arraycopy throws; the one 8-byte buffer is reused, first
	 * for x and then for y.
	 */
	public static Point fromByteArray(byte[] b) {
		byte[] b0 = new byte[8];
		System.arraycopy(b, 0, b0, 0, 8);
		double x = toDouble(b0);
		System.arraycopy(b, 8, b0, 0, 8);
		double y = toDouble(b0);
		return new Point(x, y);
	}

	private static byte[] toByta(double data) {
		return toByta(Double.doubleToRawLongBits(data));
	}

	/**
	 * Writes the most significant byte first; for 1.0 the bits 0x3FF0000000000000 give 3F F0 00 00
	 * 00 00 00 00.
	 */
	private static byte[] toByta(long data) {
		return new byte[] {(byte) ((data >> 56) & 0xff), (byte) ((data >> 48) & 0xff),
				(byte) ((data >> 40) & 0xff), (byte) ((data >> 32) & 0xff), (byte) ((data >> 24) & 0xff),
				(byte) ((data >> 16) & 0xff), (byte) ((data >> 8) & 0xff), (byte) ((data >> 0) & 0xff),};
	}

	public static byte[] toByteArray(Point p) {
		byte[] b = new byte[16];
		byte[] tmp = toByta(p.x);
		System.arraycopy(tmp, 0, b, 0, tmp.length);
		tmp = toByta(p.y);
		System.arraycopy(tmp, 0, b, 8, tmp.length);
		return b;
	}

	// raw packing

	private static double toDouble(byte[] data) {
		if (data == null || data.length != 8)
			return 0x0;
		return Double.longBitsToDouble(toLong(data));
	}

	private static long toLong(byte[] data) {
		if (data == null || data.length != 8)
			return 0x0;
		return (long) ((long) (0x00FF & data[0]) << 56 | (long) (0x00FF & data[1]) << 48
				| (long) (0x00FF & data[2]) << 40 | (long) (0x00FF & data[3]) << 32
				| (long) (0x00FF & data[4]) << 24 | (long) (0x00FF & data[5]) << 16
				| (long) (0x00FF & data[6]) << 8 | (long) (0x00FF & data[7]) << 0);
	}

	public double x, y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
