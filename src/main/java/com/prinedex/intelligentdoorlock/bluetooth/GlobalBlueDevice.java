package com.prinedex.intelligentdoorlock.bluetooth;

/**
 * 门锁的 GATT 服务与特征值 UUID
 * B、N 两类门锁使用同一组 UUID：服务 0001，写 0002，通知 0003
 */
public class GlobalBlueDevice {

    /**
     * These use the Bluetooth base UUID, with the short ids 0001 to 0003.
     */
    public static final String SERVICE_UUID = "00000001-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_WRITE_UUID = "00000002-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_NOTIFY_UUID = "00000003-0000-1000-8000-00805f9b34fb";

    /**
     * @param typeS 设备类型首字母 "B" 或 "N"
     */
    public static String getSERVICE_UUID(String typeS) {
        // typeS is not read, so any value, null included, returns the same UUID.
        return SERVICE_UUID;
    }

    /**
     * @param typeS 设备类型首字母 "B" 或 "N"
     */
    public static String getCHARACTERISTIC_WRITE_UUID(String typeS) {
        return CHARACTERISTIC_WRITE_UUID;
    }
}
