// Stand-in for FastBLE (com.clj.fastble.callback.BleReadCallback): the outcome of a read.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

public abstract class BleReadCallback {

    public abstract void onReadSuccess(byte[] data);

    public abstract void onReadFailure(BleException exception);
}
