/*
 * Converts between byte arrays and hex for building and parsing frames; no method keeps any state.
 */
package com.fentavel.sdk.util;

/**
 * Hex and byte conversions for the reader's frames. Hex is written in lowercase, as the reader's
 * event codes are matched.
 */
public final class StringUtils {

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    private StringUtils() {
    }

    public static String convertBytesToHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking after the shift handles negative bytes: 0xab is -85, -85 >> 4 is -6, and -6
            // & 0x0F is 10, which gives 'a'; the low nibble 11 then gives 'b'.
            hex.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return hex.toString();
    }

    /**
     * Two bytes, high byte first: 2 gives {0x00, 0x02}.
     */
    public static byte[] intToBytes2Byte(int value) {
        // Only the low 16 bits survive: 65538 also gives {0x00, 0x02}, and -1 gives {0xff, 0xff}.
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    /**
     * "0a1B" gives {0x0a, 0x1b}; the hex must have an even length.
     */
    public static byte[] convertHexToBytes(String hex) {
        // The length is halved and rounded down, so an odd trailing digit is dropped ("abc" gives
        // {0xab}) and "" gives an empty array. A pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
