// Stand-in for FastBLE (com.clj.fastble.data.BleDevice): a lock the stand-in BleManager connected to.
package com.clj.fastble.data;

public class BleDevice {

    private final String mac;

    public BleDevice(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    @Override
    public String toString() {
        return "BleDevice{" + mac + "}";
    }
}
