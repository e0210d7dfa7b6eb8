/*
 * Lets components bound through LocalBinder write to, read from and disconnect the current lock,
 * and reports each outcome as a broadcast limited to this app's package. Writes go to the write
 * characteristic and reads to the notify one, both under the same service UUID. Failures are only
 * logged, so a receiver waiting for a write or read broadcast hears nothing when one fails.
 */
package com.prinedex.intelligentdoorlock.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.prinedex.intelligentdoorlock.application.CollieryApplication;
import com.prinedex.intelligentdoorlock.utils.BleDeviceUtils;

/**
 * 固件升级用的蓝牙服务：向当前连接的门锁写入、读取数据，结果以 com.bluetooth.ble.* 广播发出
 */
public class BleService extends Service {

    public static final String ACTION_GATT_DISCONNECTED = "com.bluetooth.ble.GATT_DISCONNECTED";
    public static final String ACTION_DATA_READ = "com.bluetooth.ble.ACTION_DATA_READ";
    public static final String ACTION_DATA_WRITE = "com.bluetooth.ble.ACTION_DATA_WRITE";

    /**
     * Returned from onBind so bound callers in this process can call getService and use the
     * methods directly.
     */
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * 写数据，写入成功后发出 ACTION_DATA_WRITE（value 为已写包序号，data 为写入的数据）
     *
     * @param data      要写入的数据
     * @param isReceive 当前是否处于接收阶段（由广播接收方决定是否随后调用 receiveData）
     */
    public void sendData(byte[] data, boolean isReceive) {
        BleDevice device = BleDeviceUtils.getInstance().getBleDevice();
        // With no lock held by BleDeviceUtils, the call logs and returns without any broadcast.
        if (device == null) {
            Log.e("蓝牙", "BleService sendData 设备未连接");
            return;
        }
        BleManager.getInstance().write(
                device,
                GlobalBlueDevice.SERVICE_UUID,
                GlobalBlueDevice.CHARACTERISTIC_WRITE_UUID,
                data,
                new BleWriteCallback() {
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        // FastBle may split long data into packets and call this once per packet,
                        // so one sendData can produce several broadcasts, each with its own index.
                        broadcast(ACTION_DATA_WRITE, current, justWrite);
                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        Log.e("蓝牙", "BleService sendData 失败" + exception);
                    }
                });
    }

    /**
     * 读取门锁的回复，读到后发出 ACTION_DATA_READ（data 为读到的数据）
     */
    public void receiveData() {
        BleDevice device = BleDeviceUtils.getInstance().getBleDevice();
        if (device == null) {
            Log.e("蓝牙", "BleService receiveData 设备未连接");
            return;
        }
        // This is a plain read of the notify characteristic, not a subscription, so each reply
        // needs its own receiveData call.
        BleManager.getInstance().read(
                device,
                GlobalBlueDevice.SERVICE_UUID,
                GlobalBlueDevice.CHARACTERISTIC_NOTIFY_UUID,
                new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] data) {
                        // value carries the byte count of the data read.
                        broadcast(ACTION_DATA_READ, data.length, data);
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        Log.e("蓝牙", "BleService receiveData 失败" + exception);
                    }
                });
    }

    /**
     * 断开门锁连接
     */
    public void disconnectDevice() {
        // Drops every connection BleManager holds, not only the lock's.
        BleManager.getInstance().disconnectAllDevice();
        BleDeviceUtils.getInstance().setBleDevice(null);
        // The null check covers the time before the application's onCreate has run.
        if (CollieryApplication.getInstance() != null) {
            CollieryApplication.getInstance().setGlobalBleConnect(false);
        }
        Intent intent = new Intent(ACTION_GATT_DISCONNECTED);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcast(String action, int value, byte[] data) {
        Intent intent = new Intent(action);
        // The extras value and data carry the int and byte array given, and setPackage limits
        // delivery to this app.
        intent.setPackage(getPackageName());
        intent.putExtra("value", value);
        intent.putExtra("data", data);
        sendBroadcast(intent);
    }
}
