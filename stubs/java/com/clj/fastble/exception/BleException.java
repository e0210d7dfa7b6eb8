// Stand-in for FastBLE (com.clj.fastble.exception.BleException): why a Bluetooth operation failed.
package com.clj.fastble.exception;

/**
 * This is a concrete class here; in FastBLE, BleException is abstract and failures arrive as its
 * subclasses.
 */
public class BleException {

    public static final int ERROR_CODE_NOT_CONNECTED = 101;
    public static final int ERROR_CODE_NO_DATA = 102;
    public static final int ERROR_CODE_BAD_ADDRESS = 103;

    private final int code;
    private final String description;

    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
