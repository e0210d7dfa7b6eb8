// Stand-in for FastBLE (com.clj.fastble.BleManager): a plain stand-in for the lock's Bluetooth link.
// connect() succeeds for any well-formed MAC; write() keeps the bytes (getWritten()) and reports
// success; notify() registers the callback; readRssi() reports the set signal strength; read()
// answers with a reply handed over by queueRead(). It invents no lock replies: a test or run makes
// the lock "answer" with deliverNotify(). Callbacks run on the main looper. Operations on a device
// that is not connected fail with BleException.ERROR_CODE_NOT_CONNECTED.
package com.clj.fastble;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleRssiCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BleManager {

    private static final BleManager INSTANCE = new BleManager();

    private Application application;
    private final Map<String, BleDevice> devices = new LinkedHashMap<>();
    private final Map<String, BleGattCallback> gattCallbacks = new LinkedHashMap<>();
    private final Map<String, BleNotifyCallback> notifyCallbacks = new LinkedHashMap<>();
    private final List<byte[]> written = Collections.synchronizedList(new ArrayList<>());
    private final Deque<byte[]> readReplies = new ArrayDeque<>();
    private int rssi = -60;

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        this.application = app;
    }

    public synchronized void connect(String mac, BleGattCallback callback) {
        post(callback::onStartConnect);
        if (mac == null || !mac.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            BleDevice device = new BleDevice(mac);
            post(() -> callback.onConnectFail(device, new BleException(BleException.ERROR_CODE_BAD_ADDRESS, "无效的设备地址: " + mac)));
            return;
        }
        String key = mac.toUpperCase(Locale.ROOT);
        BleDevice device = devices.containsKey(key) ? devices.get(key) : new BleDevice(key);
        devices.put(key, device);
        gattCallbacks.put(key, callback);
        post(() -> callback.onConnectSuccess(device, null, 0));
    }

    /** Ends every connection: each one's callback hears onDisConnected(true, ...). */
    public synchronized void disconnectAllDevice() {
        for (Map.Entry<String, BleGattCallback> entry : gattCallbacks.entrySet()) {
            BleDevice device = devices.get(entry.getKey());
            BleGattCallback callback = entry.getValue();
            post(() -> callback.onDisConnected(true, device, null, 0));
        }
        devices.clear();
        gattCallbacks.clear();
        notifyCallbacks.clear();
    }

    public synchronized void notify(BleDevice device, String serviceUuid, String notifyUuid, BleNotifyCallback callback) {
        if (!isConnected(device)) {
            post(() -> callback.onNotifyFailure(notConnected()));
            return;
        }
        notifyCallbacks.put(device.getMac() + "/" + serviceUuid + "/" + notifyUuid, callback);
        post(callback::onNotifySuccess);
    }

    public synchronized void write(BleDevice device, String serviceUuid, String writeUuid, byte[] data, BleWriteCallback callback) {
        if (!isConnected(device)) {
            post(() -> callback.onWriteFailure(notConnected()));
            return;
        }
        if (data == null || data.length == 0) {
            post(() -> callback.onWriteFailure(new BleException(BleException.ERROR_CODE_NO_DATA, "数据为空")));
            return;
        }
        byte[] copy = data.clone();
        written.add(copy);
        // Always reports one packet of one, whatever the length; FastBLE by default splits data
        // over 20 bytes into packets and calls back once per packet.
        post(() -> callback.onWriteSuccess(1, 1, copy));
    }

    public synchronized void read(BleDevice device, String serviceUuid, String readUuid, BleReadCallback callback) {
        if (!isConnected(device)) {
            post(() -> callback.onReadFailure(notConnected()));
            return;
        }
        byte[] reply = readReplies.poll();
        if (reply == null) {
            post(() -> callback.onReadFailure(new BleException(BleException.ERROR_CODE_NO_DATA, "设备没有返回数据")));
        } else {
            post(() -> callback.onReadSuccess(reply));
        }
    }

    public synchronized void readRssi(BleDevice device, BleRssiCallback callback) {
        if (!isConnected(device)) {
            post(() -> callback.onRssiFailure(notConnected()));
            return;
        }
        int value = rssi;
        post(() -> callback.onRssiSuccess(value));
    }

    // ---- the device's side, for tests and runs ----

    /** Every byte array written so far, in order (live list: tests may clear it). */
    public List<byte[]> getWritten() {
        return written;
    }

    /** The lock sends data: every registered notify callback gets it on the main thread. */
    public synchronized void deliverNotify(byte[] data) {
        for (BleNotifyCallback callback : new ArrayList<>(notifyCallbacks.values())) {
            post(() -> callback.onCharacteristicChanged(data.clone()));
        }
    }

    /** The value the next read() returns (one reply per read, in order). */
    public synchronized void queueRead(byte[] data) {
        readReplies.add(data.clone());
    }

    /** The signal strength readRssi() reports (-60 unless set). */
    public synchronized void setRssi(int rssi) {
        this.rssi = rssi;
    }

    private boolean isConnected(BleDevice device) {
        return device != null && device.getMac() != null && devices.containsKey(device.getMac());
    }

    private static BleException notConnected() {
        return new BleException(BleException.ERROR_CODE_NOT_CONNECTED, "设备未连接");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
