/*
 * Keeps the door lock currently connected over Bluetooth in a process-wide singleton and converts
 * between ASCII hex text and raw bytes. getBleDevice returns whatever was last set, or null before
 * any call to setBleDevice.
 */
package com.prinedex.intelligentdoorlock.utils;

import com.clj.fastble.data.BleDevice;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalTool;

/**
 * 保存当前连接的门锁，以及蓝牙数据转换
 */
public class BleDeviceUtils {

    private static final BleDeviceUtils instance = new BleDeviceUtils();

    private BleDevice bleDevice;

    private BleDeviceUtils() {
    }

    public static BleDeviceUtils getInstance() {
        return instance;
    }

    public BleDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(BleDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    /**
     * 十六进制字符（ASCII）数组转字节数组，每两个字符合成一个字节
     */
    public static byte[] hexToBytes(byte[] bytes) {
        // Two characters form one byte. An even index i gets shift 4 * ((i+1) % 2) = 4 (high
        // nibble) and an odd index gets shift 0 (low nibble), OR-ed into a zeroed buffer; for
        // example "3A" gives 0x03 << 4 | 0x0A = 0x3A.
        byte[] buff = new byte[bytes.length / 2];
        // 非十六进制字符沿用上一个有效值
        byte val = 0;
        for (int i = 0; i < bytes.length; i++) {
            int byteInt = bytes[i];
            if (byteInt >= 0x30 && byteInt <= 0x39) {
                byteInt = byteInt - 0x30;
                val = (byte) (byteInt & 0x0f);
            } else if (byteInt >= 0x61 && byteInt <= 0x66) {
                byteInt = byteInt - 0x61 + 10;//a-f
                val = (byte) (byteInt & 0x0f);
            } else if (byteInt >= 0x41 && byteInt <= 0x46) {
                byteInt = byteInt - 0x41 + 10;
                val = (byte) (byteInt & 0x0f);
            }
            buff[i / 2] |= val << (4 * ((i + 1) % 2));
        }
        return buff;
    }

    /**
     * 字节数组前 len 个字节转十六进制字符串
     */
    public static String hex2str(byte[] data, int len) {
        StringBuilder ret = new StringBuilder();
        // Stops at len or at the end of data, whichever comes first, so a len larger than the
        // array is tolerated.
        for (int i = 0; i < len && i < data.length; i++) {
            ret.append(GlobalTool.Hex2Str(data[i], 1));
        }
        return ret.toString();
    }
}
