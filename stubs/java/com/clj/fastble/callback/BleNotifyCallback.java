// Stand-in for FastBLE (com.clj.fastble.callback.BleNotifyCallback): notifications of a characteristic.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleNotifyCallback {

    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    /** A value the device sent. */
    public abstract void onCharacteristicChanged(byte[] data);
}
