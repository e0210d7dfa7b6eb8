/*
 * Initialises the shared utility and BLE libraries once per process, and holds the current lock
 * and its connection flag for other components to read.
 */
package com.prinedex.intelligentdoorlock.application;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.clj.fastble.BleManager;
import com.clj.fastble.data.BleDevice;

/**
 * 应用入口：初始化第三方库，保存全局蓝牙连接状态
 */
public class CollieryApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null before the application has been created.
     */
    private static CollieryApplication instance;

    private BleDevice globalBlueDevice;// 当前连接的门锁
    /**
     * Volatile so a value set on one thread is seen by another thread calling isConnect_status,
     * without locking.
     */
    private volatile boolean connect_status;// 蓝牙是否连接（OTA线程读取）

    public static CollieryApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Utils.init(this);
        BleManager.getInstance().init(this);
    }

    public void setGlobalBlueDevice(BleDevice bleDevice) {
        this.globalBlueDevice = bleDevice;
    }

    public void setGlobalBleConnect(boolean connect) {
        this.connect_status = connect;
    }

    public boolean isConnect_status() {
        return connect_status;
    }
}
