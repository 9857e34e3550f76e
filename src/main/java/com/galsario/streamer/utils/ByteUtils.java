/*
 * Converts between byte arrays and hex strings, UTF-8 text and fixed-width integers, and generates
 * random lower-case alphanumeric strings. The integer readers and writers share the static
 * bigEndian flag, so changing it switches byte order for every caller at once.
 */
package com.galsario.streamer.utils;

import java.nio.charset.Charset;
import java.util.Random;

public class ByteUtils {
    private static final String HEX_DIGITS = "0123456789ABCDEF";

    /**
     * Looks up the high and low nibble in HEX_DIGITS; masking with 0x0f undoes sign extension, so
     * byte -1 becomes "FF".
     */
    private static void appendHexByte(StringBuffer sb, byte b) {
        sb.append(HEX_DIGITS.charAt((b >> 4) & 0x0f));
        sb.append(HEX_DIGITS.charAt(b & 0x0f));
    }

    public static String toHex(byte[] bytes) {
        // A null array gives an empty string rather than an exception.
        if (bytes == null)
            return "";

        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
            appendHexByte(sb, bytes[i]);

        return sb.toString();
    }

    public static String stringToHex(String s) {
        return toHex(s.getBytes());
    }

    /**
     * When false, the default, the *LE readers and the *ToBytes writers use little-endian order;
     * when true they use big-endian. readIntBE ignores it.
     */
    static public boolean bigEndian = false;
    /**
     * Reads four bytes from offset, which must leave four bytes in the array. Example: 01 02 03 04
     * gives 0x04030201 with bigEndian false and 0x01020304 with it true.
     */
    public static int readIntLE(byte[] buffer, int offset) {
        int v = 0;

        for (int i=offset; i < offset+4; i++) {
            if ( bigEndian )
                v = (v << 8) | (buffer[i]&0xff);
            else
                v += ((long) (buffer[i]&0xff) << (i-offset)*8);
        }

        return v;
    }

    public static long readLongLE(byte[] buffer, int offset) {
        long v = 0;

        for (int i=offset; i < offset+8; i++) {
            if ( bigEndian )
                v = (v << 8) | (buffer[i]&0xff);
            else
                v += ((long) (buffer[i]&0xff) << (i-offset)*8);
        }

        return v;
    }

    /**
     * The result is signed: little-endian bytes FF 7F give 0x7FFF, while 00 80 give -32768.
     */
    public static short readShortLE(byte[] buffer, int offset) {
        short v = 0;

        for (int i=offset; i < offset+2; i++) {
            if ( bigEndian )
                v = (short)((v << 8) | (buffer[i]&0xff));
            else
                v |= ((buffer[i]&0xff) << (i-offset)*8);
        }

        return v;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String bytesToUtf8(byte[] bytes) {
        return new String(bytes, UTF8);
    }

    public static String bytesToUtf8Range(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, UTF8);
    }

    public static byte[] utf8Bytes(String string) {
        return string.getBytes(UTF8);
    }

    public static class RandomString {
        /**
         * 36 characters: ten digits, then a to z.
         */
        private static final char[] ALPHABET;

        static {
            StringBuilder sb = new StringBuilder();
            for (char i='0'; i<='9'; i++)
                sb.append(i);
            for (char i='a'; i<='z'; i++)
                sb.append(i);
            ALPHABET = sb.toString().toCharArray();
        }

        private final Random random;
        /**
         * One buffer per instance is refilled by each nextString call; the returned String is a
         * copy, so earlier results stay unchanged.
         */
        private final char[] buffer;

        public RandomString(int length) {
            if(length < 1)
                throw new IllegalArgumentException("length < 1: " + length);

            this.random = new Random();
            this.buffer = new char[length];
        }

        public String nextString() {
            for(int i=0; i < buffer.length; i++)
                buffer[i] = ALPHABET[random.nextInt(ALPHABET.length)];
            return new String(buffer);
        }
    };

    public static int readIntBE(byte[] buffer, int offset) {
        int v = 0;

        for (int i=offset; i < offset+4; i++)
            v = (v << 8) | (buffer[i]&0xff);

        return v;
    }

    /**
     * Parses two hex digits per byte, in either case; an odd trailing digit is dropped and a
     * non-hex pair throws NumberFormatException. Example: "0aFF" gives {0x0A, (byte) 0xFF}.
     */
    public static byte[] hexToBytes(String a) throws Exception {
        byte[] result = new byte[a.length()/2];
        for (int a_i = 0; a_i < result.length; a_i++) {
            result[a_i] = Integer.valueOf(a.substring(a_i*2, a_i*2+2), 16).byteValue();
        }

        return result;
    }

    public static String hexToString(String a) throws Exception {
        return new String(hexToBytes(a));
    }

    /**
     * Example: 0x01020304 becomes {04, 03, 02, 01} with bigEndian false and {01, 02, 03, 04} with
     * it true.
     */
    public static byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        for (int i=0; i<4; ++i)
        {
            if ( bigEndian )
                bytes[i] = (byte)(value >>> (32-(i+1)*8));
            else
                bytes[i] = (byte)(value >>> (i*8));
        }
        return bytes;
    }

    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        for (int i=0; i<8; ++i)
        {
            if ( bigEndian )
                bytes[i] = (byte)(value >>> (64-(i+1)*8));
            else
                bytes[i] = (byte)(value >>> (i*8));
        }
        return bytes;
    }

    public static byte[] shortToBytes(short value) {
        byte[] bytes = new byte[2];
        for (int i=0; i<2; ++i)
        {
            if ( bigEndian )
                bytes[i] = (byte)(value >>> (16-(i+1)*8));
            else
                bytes[i] = (byte)(value >>> (i*8));
        }
        return bytes;
    }
}
