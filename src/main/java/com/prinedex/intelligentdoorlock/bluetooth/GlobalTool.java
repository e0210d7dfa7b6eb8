/*
 * Builds check codes and hex text for lock commands.
 */
package com.prinedex.intelligentdoorlock.bluetooth;

/**
 * 蓝牙指令工具
 */
public class GlobalTool {

    /**
     * CRC-8/MAXIM 校验（多项式 0x31 反序 0x8C，初值 0，输入输出反转，结果不异或）
     *
     * @param hex 十六进制字符串指令
     * @param len 参与校验的字符个数（每两个字符为一个字节）
     * @return 两位大写十六进制校验码
     */
    public static String CheckCrc8(String hex, int len) {
        // Only whole bytes count. For example, len 5 on "0102AB" uses 2 bytes and drops the odd
        // trailing character, and an empty string gives "00".
        int count = Math.min(len, hex.length()) / 2;
        int crc = 0;
        for (int i = 0; i < count; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            // A character that is not a hex digit counts as 0.
            int b = ((high < 0 ? 0 : high) << 4) | (low < 0 ? 0 : low);
            crc ^= b;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x01) != 0) {
                    // For hex "01", crc starts at 01 and becomes 8C, 46, 23, 9D, C2, 61, BC and 5E
                    // over the eight shifts, giving "5E".
                    crc = (crc >>> 1) ^ 0x8C;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return String.format("%02X", crc & 0xFF);
    }

    /**
     * 字节转十六进制字符串
     *
     * @param data 字节
     * @param len  字节数，每个字节输出两位大写十六进制
     */
    public static String Hex2Str(byte data, int len) {
        StringBuilder sb = new StringBuilder(Integer.toHexString(data & 0xFF).toUpperCase());
        // Pads with leading zeros but never cuts: (byte)0x0A with len 1 gives "0A", and with len 0
        // gives "A".
        while (sb.length() < len * 2) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }
}
