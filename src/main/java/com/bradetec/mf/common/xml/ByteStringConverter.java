package com.bradetec.mf.common.xml;

/**
 * Converts a bytes attribute to and from the text written in XML documents: two hexadecimal
 * digits per byte, e.g. {1, -1} as "01ff".
 */
public final class ByteStringConverter {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private ByteStringConverter() {
    }

    public static String getStringFromBytes(byte[] bytes) {
        StringBuffer buffer = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The mask drops the sign bits that >> copies in for negative bytes: -1 gives high
            // digit 15, written as f.
            buffer.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0f]);
            buffer.append(HEX_DIGITS[bytes[i] & 0x0f]);
        }
        return buffer.toString();
    }

    /**
     * @throws NumberFormatException if str has an odd length or a character that is not a
     *         hexadecimal digit
     */
    public static byte[] getBytesFromString(String str) {
        // An empty string gives an empty array.
        if (str.length() % 2 != 0) {
            throw new NumberFormatException("Bytes value '" + str + "' has an odd number of digits");
        }
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts upper and lower case, so "FF" reads like "ff", and it
            // returns -1 for anything else.
            int high = Character.digit(str.charAt(2 * i), 16);
            int low = Character.digit(str.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new NumberFormatException("Bytes value '" + str + "' is not hexadecimal");
            }
            // Values above 127 wrap to negative bytes: "ff" gives -1.
            bytes[i] = (byte)((high << 4) | low);
        }
        return bytes;
    }
}
