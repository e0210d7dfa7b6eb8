package com.prinedex.intelligentdoorlock.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.prinedex.intelligentdoorlock.utils.BleDeviceUtils;

import org.junit.Test;

/** The rules the lock commands rest on (the add-password bytes are asserted through the screen in LockManagementTest). */
public class RulesTest {

    /**
     * The length counts hex digits: 18 digits are the 9 bytes of "123456789".
     */
    @Test
    public void crc8IsMaximOverTheFirstLenHexDigits() {
        // CRC-8/MAXIM check value: "123456789" (as hex text of its ASCII bytes) -> A1
        assertEquals("A1", GlobalTool.CheckCrc8("313233343536373839", 18));
        // Digits past the given length are ignored, so the trailing bytes do not change the
        // result.
        assertEquals("A1", GlobalTool.CheckCrc8("3132333435363738397F00", 18));
    }

    @Test
    public void hexTextAndBytesConvertBothWays() {
        byte[] bytes = {0x00, 0x20, 0x0A, (byte) 0xFF};
        // Parsing accepts both cases of hex digit. Printing always gives upper case for the number
        // of bytes asked, e.g. 2 gives "0020".
        assertArrayEquals(bytes, BleDeviceUtils.hexToBytes("00200aFF".getBytes()));
        assertEquals("00200AFF", BleDeviceUtils.hex2str(bytes, 4));
        assertEquals("0020", BleDeviceUtils.hex2str(bytes, 2));
        assertEquals("0A", GlobalTool.Hex2Str((byte) 0x0A, 1));
        // 0xFF prints as two digits, not as a sign-extended int.
        assertEquals("FF", GlobalTool.Hex2Str((byte) 0xFF, 1));
    }
}
