/*
 * Formats bytes and 16-bit words as uppercase hex text by looking each nibble up in one digit
 * table; bytes2hex forwards to BLEActivity's own formatter.
 */
package com.example.newbms.others;

import com.example.newbms.BLE.BLEActivity;

public class HexUtil {

    private static final String HEX = "0123456789ABCDEF";

    /**
     * Two uppercase hex digits plus a space for each of the first n bytes, as BLEActivity writes
     * them. For example, 55 AA becomes "55 AA ".
     */
    public static String bytes2hex(byte[] bytes, int n) {
        return BLEActivity.bytes2hex(bytes, n);
    }

    /**
     * Two uppercase hex digits, so 0x0A gives "0A" and (byte) 0xFF gives "FF".
     */
    public static String byte2hex(byte b) {
        // The mask is needed because shifting a byte keeps its sign: (byte) 0xF0 >> 4 is -1, and &
        // 0x0f turns that into 15, which gives 'F'.
        return "" + HEX.charAt((b >> 4) & 0x0f) + HEX.charAt(b & 0x0f);
    }

    /**
     * Two uppercase hex digits per byte with no separator. For example, 01 FF gives "01FF".
     */
    public static String bytes2hexStr(byte... bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(byte2hex(b));
        }
        return sb.toString();
    }

    /**
     * Each value as a 16-bit word of four uppercase hex digits plus a space. For example, 0x1234
     * and 5 give "1234 0005 ". Bits above the low 16 are dropped.
     */
    public static String int2hex(int[] data) {
        StringBuilder sb = new StringBuilder(data.length * 5);
        for (int value : data) {
            // Shifts of 12, 8, 4 and 0 pick the four nibbles from high to low; a negative value
            // such as -1 prints "FFFF".
            for (int shift = 12; shift >= 0; shift -= 4) {
                sb.append(HEX.charAt((value >> shift) & 0x0f));
            }
            sb.append(" ");
        }
        return sb.toString();
    }
}
