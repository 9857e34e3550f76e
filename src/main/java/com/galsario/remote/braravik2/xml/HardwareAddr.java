/*
 * Holds a six-byte hardware address, built either from raw bytes or from 12 hex digits. Its static
 * helpers convert between hex text and bytes, and toString renders the address as lowercase hex.
 */
package com.galsario.remote.braravik2.xml;

import java.util.Objects;

public class HardwareAddr {
	private final byte[] data;

	public HardwareAddr(byte[] data) {
		Objects.requireNonNull(data);
		// Exactly six bytes are accepted; any other length throws IllegalArgumentException.
		if (data.length != 6) {
			throw new IllegalArgumentException(data + " is not a valid mac addr");
		}
		// The caller's array is kept as is, not copied, so later changes to it show through.
		this.data = data;
	}

	public HardwareAddr(String stringMac) throws IllegalArgumentException {
		Objects.requireNonNull(stringMac);
		// Only the length is checked here. Non-hex characters surface from decodeHexString as
		// NumberFormatException.
		if (stringMac.length() != 12) {
			throw new IllegalArgumentException(stringMac + " is not a valid mac addr");
		}

		data = decodeHexString(stringMac);
	}

	/**
	 * @param str hex string, two digits per byte; a mac takes 12 digits.
	 * @return the bytes in the order they appear in the string
	 */
	public static byte[] decodeHexString(String str) {
		// An odd-length string drops its last character; for example, "abc" yields one byte.
		byte[] value = new byte[str.length() / 2];
		for (int i = 0; i < value.length; i++) {
			// Each pair of characters is parsed in base 16 and narrowed to a byte, so "ff" gives
			// 255, which is stored as -1.
			value[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
		}
		return value;
	}

	public static String encodeHexString(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < bytes.length; i++) {
			// Masking widens the byte to 0..255 before formatting, so -1 becomes 255 and prints as
			// "ff". Every byte yields exactly two lowercase digits.
			builder.append(String.format("%02x", 0xFF & bytes[i]));
		}
		return builder.toString();
	}

	@Override
	public String toString() {
		return encodeHexString(data);
	}
}
