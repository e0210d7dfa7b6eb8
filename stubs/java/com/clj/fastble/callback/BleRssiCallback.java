// Stand-in for FastBLE (com.clj.fastble.callback.BleRssiCallback): the outcome of reading the signal strength.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleRssiCallback {

    public abstract void onRssiFailure(BleException exception);

    public abstract void onRssiSuccess(int rssi);
}
