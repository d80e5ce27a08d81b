package com.bradetec.mtstorage.impl;

/**
 * The big-endian short, int and long access of the replication utilities, under the name the
 * storage classes use, and the 3-byte numbers of the log page headers.
 */
final class BitUtil extends com.bradetec.mtstorage.replication.util.BitUtil {

    private BitUtil() {
    }

    /**
     * Reads an unsigned 3-byte number, most significant byte first.
     */
    static int getInt3Bytes(byte[] buffer, int offset) {
        // & 0xFF stops sign extension, so the result is 0 to 16777215. For example, bytes 0x01
        // 0x02 0x03 read as 66051.
        return ((buffer[offset] & 0xFF) << 16) | ((buffer[offset + 1] & 0xFF) << 8) | (buffer[offset + 2] & 0xFF);
    }

    /**
     * Writes the low 3 bytes of value, most significant byte first.
     */
    static void putInt3Bytes(byte[] buffer, int offset, int value) {
        // Bits above the low 24 are dropped. Writing 16777216 stores three zero bytes.
        buffer[offset] = (byte)(value >>> 16);
        buffer[offset + 1] = (byte)(value >>> 8);
        buffer[offset + 2] = (byte)value;
    }
}
