/*
 * Holds a 2-D point of doubles and converts it to and from a 16-byte array. x's IEEE 754 bits
 * occupy bytes 0–7 and y's bytes 8–15, each big-endian.
 */
package com.quavoto.sleepbot.models;

import java.io.Serializable;

public class Point implements Serializable {
	private static final long serialVersionUID = -7526147553632397385L;

	public double x;
    
    public double y;

    /**
     * Needs at least 16 bytes; a shorter array makes System.arraycopy throw
     * IndexOutOfBoundsException. The 8-byte buffer is reused for y after x is decoded.
     */
    public static Point fromByteArray(byte [] data) {
		byte [] x_byte = new byte [8];
		System.arraycopy(data, 0, x_byte, 0, 8);
		double x = toDouble(x_byte);

		System.arraycopy(data, 8, x_byte, 0, 8);
		double y = toDouble(x_byte);

		return new Point(x,y);
	}
	
	
	/**
	 * Raw bits keep NaN payloads unchanged. Example: 1.0 has bits 0x3FF0000000000000, written as
	 * 3F F0 00 00 00 00 00 00.
	 */
	private static byte [] toByta(double data) {
    	return toByta(Double.doubleToRawLongBits(data));
    }
	
	private static byte[] toByta(long data) {
        return new byte[] {
            (byte)((data >> 56) & 0xff),
            (byte)((data >> 48) & 0xff),
            (byte)((data >> 40) & 0xff),
            (byte)((data >> 32) & 0xff),
            (byte)((data >> 24) & 0xff),
            (byte)((data >> 16) & 0xff),
            (byte)((data >> 8) & 0xff),
            (byte)((data >> 0) & 0xff),
        };
    }
	
	public static byte [] toByteArray(Point point) {
		byte [] ret = new byte [16];
		System.arraycopy(toByta(point.x), 0, ret, 0, 8);
		System.arraycopy(toByta(point.y), 0, ret, 8, 8);
		
		return ret;
	}
	
	private static double toDouble(byte[] data) {
        // A null array, or one of any length other than 8, decodes as 0.0 instead of throwing.
        if (data == null || data.length != 8) return 0x0;
        return Double.longBitsToDouble(toLong(data));
    }

    private static long toLong(byte[] data) {
        if (data == null || data.length != 8) return 0x0;
        // Big-endian byte order
        return (long)(
                (0xff & (long)data[0]) << 56  |
                (0xff & (long)data[1]) << 48  |
                (0xff & (long)data[2]) << 40  |
                (0xff & (long)data[3]) << 32  |
                (0xff & (long)data[4]) << 24  |
                (0xff & (long)data[5]) << 16  |
                (0xff & (long)data[6]) << 8   |
                (0xff & (long)data[7]) << 0
        );
    }
    
	public Point(double x, double y) {
		this.x =x;
		this.y =y;
	}
}
