/*
 * Packs and unpacks fixed-width little-endian fields in byte arrays; the gateway record classes
 * inherit these helpers to build and parse their binary layouts. Writers do nothing when the field
 * would not fit. Readers go through getRangeBytes and fall back to 0 or an empty string when the
 * range is out of bounds. Strings are stored as zero-padded fields and read back up to the first
 * zero byte.
 */
package com.p2p.pppp_api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class JswGatewayBase {
	/**
	 * Encodes the string with the platform default charset and copies at most len bytes. A value
	 * of exactly len bytes leaves no zero terminator; a shorter one relies on the rest of the
	 * buffer already being zero.
	 */
	public static void setBytesOfString(byte[] data, int index, String value, int len) {
		if (data != null && index + len <= data.length) {
			byte[] bytes = value.getBytes();
			System.arraycopy(bytes, 0, data, index, bytes.length > len ? len : bytes.length);
		}
	}
	/**
	 * Low byte first: 513 (0x0201) becomes 01 02 00 00.
	 */
	public static void setBytesOfInt(byte[] data, int index, int value) {
		if (data != null && index + 4 <= data.length) {
			data[index + 0] = (byte) (value & 0xff);
			data[index + 1] = (byte) (value >> 0x08 & 0xff);
			data[index + 2] = (byte) (value >> 0x10 & 0xff);
			data[index + 3] = (byte) (value >> 0x18 & 0xff);
		}
	}
	public static void setBytesOfShort(byte[] data, int index, short value) {
		if (data != null && index + 2 <= data.length) {
			data[index + 0] = (byte) (value & 0xff);
			data[index + 1] = (byte) (value >> 0x08 & 0xff);
		}
	}
	/**
	 * Stores the IEEE 754 bit pattern, lowest byte first, so bytesToDouble can read it back
	 * through a little-endian buffer.
	 */
	public static void setBytesOfDouble(byte[] data, int index, double value) {
		if (data != null && index + 8 <= data.length) {
			long bits = Double.doubleToLongBits(value);
			for (int i = 0; i < 8; i++) {
				data[index + i] = (byte) (0xffL & (bits >> (i * 8)));
			}
		}
	}
	/**
	 * Returns a copy, or null when len is zero or negative or start + len runs past the end; every
	 * reader below relies on that null.
	 */
	public static byte[] getRangeBytes(byte[] data, int start, int len) {
		if (len > 0 && (data.length >= (start + len))) {
			byte[] re = new byte[len];
			System.arraycopy(data, start, re, 0, len);
			return re;
		}

		return null;
	}
	public static String bytesToString(byte[] data, int start, int len) {
		String re = "";
		byte[] tmpBytes = getRangeBytes(data, start, len);
		if (tmpBytes != null) {
			int i = 0;
			// i stops at the first zero byte or at the end, so the bytes 'a','b',0,'x' yield "ab".
			for (i = 0; i < tmpBytes.length; i++) {
				if (tmpBytes[i] == 0x00) {
					break;
				}
			}
			if (i == 0) {
				re = "";
			} else {
				re = new String(tmpBytes, 0, i);
			}

		}
		return re;
	}
	/**
	 * Uses only the first four bytes of the range, even if len is larger. For example 01 02 00 00
	 * gives 513, and a null range gives 0.
	 */
	public static int bytesToInt(byte[] data, int start, int len) {
		int re = 0;
		byte[] tmpBytes = getRangeBytes(data, start, len);
		if (tmpBytes == null) {
			re = 0;
		} else if (tmpBytes.length >= 4) {
			re = (tmpBytes[3] & 0xFF) << 24 | (tmpBytes[2] & 0xFF) << 16 | (tmpBytes[1] & 0xFF) << 8 | (tmpBytes[0] & 0xFF);
		}
		return re;
	}
	/**
	 * Same byte order as bytesToInt, but each byte is widened to long before shifting, so the
	 * result is unsigned: FF FF FF FF gives 4294967295, not -1.
	 */
	public static long bytesToLong(byte[] data, int start, int len) {
		long re = 0;
		byte[] tmpBytes = getRangeBytes(data, start, len);
		if (tmpBytes == null) {
			re = 0;
		} else if (tmpBytes.length >= 4) {
			re = (long) (tmpBytes[3] & 0xFF) << 24 | (long) (tmpBytes[2] & 0xFF) << 16 | (long) (tmpBytes[1] & 0xFF) << 8 | (long) (tmpBytes[0] & 0xFF);
		}
		return re;
	}
	public static double bytesToDouble(byte[] data, int start, int len) {
		double re = 0;
		byte[] tmpBytes = getRangeBytes(data, start, len);
		if (tmpBytes == null) {
			re = 0;
		} else {
			// Low byte first, as setBytesOfDouble writes it.
			final ByteBuffer buffer = ByteBuffer.wrap(tmpBytes).order(ByteOrder.LITTLE_ENDIAN);
			re = buffer.getDouble();
		}
		return re;
	}
	/**
	 * Two bytes, low first; the short cast keeps the sign, so FF FF gives -1.
	 */
	public static short bytesToShort(byte[] data, int start, int len) {
		short re = 0;
		byte[] tmpBytes = getRangeBytes(data, start, len);
		if (tmpBytes == null) {
			re = 0;
		} else if (tmpBytes.length >= 2) {
			re = (short) (((tmpBytes[1] & 0xff) << 8) | (tmpBytes[0] & 0xff));
		}
		return re;
	}
	public JswGatewayBase() {
		super();
	}

}
