/*
 * Robolectric tests for the lock screen, MyHomeActivity, talking to a door lock over BLE through
 * BleManager. `sent` finds the latest command the app wrote, matched by its leading bytes, and
 * `reply` feeds the lock's answer back as a notification. Tests wait for a command before
 * answering it, in the order the screen sends them. The first handshake is the clock sync, then
 * the battery query. After that the tests check the unlock command, result dialogs, the N lock's
 * user sync and record upload, and that repeated unlocks keep a single record poll. BleManager's
 * written-command list is a singleton that each test clears before opening the screen.
 * `lockScreen` builds the same intent the devices tab would.
 */
package com.prinedex.intelligentdoorlock.module.equipment;

import static com.prinedex.intelligentdoorlock.CloudServerRule.toastShown;
import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.clj.fastble.BleManager;
import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bluetooth.GlobalTool;
import com.prinedex.intelligentdoorlock.utils.BleDeviceUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private ActivityController<MyHomeActivity> screen;

    /** Leaves the lock screen, which stops its record polling, also when a test fails. */
    @After
    public void leaveLockScreen() {
        // Null when the test kept its controller in a local variable.
        if (screen != null) {
            screen.destroy();
        }
    }

    /** The devices tab's intent for the device at that position of the demo family (EquipmentFragment's extras). */
    static Intent lockScreen(CloudServerRule cloud, String token, int pos) throws Exception {
        // The first family's device list is read in server order, so pos 0 and pos 1 pick the demo
        // family's first and second device. The id and roomId are passed as Strings, while
        // familyId and equipmentpos are ints.
        int family = cloud.post("/rest/company/searchByStaff.htm", "userToken", token).getJSONArray("list").getJSONObject(0).getIntValue("id");
        JSONObject d = cloud.post("/rest/device/searchByStaff.htm", "userToken", token, "company", "" + family).getJSONArray("list").getJSONObject(pos);
        return new Intent(RuntimeEnvironment.getApplication(), MyHomeActivity.class).putExtra("familyId", family)
                .putExtra("equipmentpos", pos).putExtra("id", "" + d.getIntValue("id")).putExtra("roomId", "" + d.getIntValue("roomId"))
                .putExtra("name", d.getString("roomName")).putExtra("type", d.getString("type")).putExtra("bg_url", d.getString("roomLogo"));
    }

    /** The last command the app wrote to the lock that starts with these bytes, or null. */
    static byte[] sent(int... head) {
        // Every written command is checked and a later match overwrites an earlier one, so the
        // result is the most recent. Commands shorter than the head never match.
        byte[] found = null;
        // The list's monitor is held while iterating, which keeps the loop apart from any writer
        // that locks the same list.
        synchronized (BleManager.getInstance().getWritten()) {
            for (byte[] b : BleManager.getInstance().getWritten()) {
                boolean match = b.length >= head.length;
                for (int i = 0; i < head.length && match; i++) {
                    // Bytes are compared unsigned, so a head value such as 0x9E matches the stored
                    // byte -98.
                    match = (b[i] & 0xff) == head[i];
                }
                found = match ? b : found;
            }
        }
        return found;
    }

    /** The lock answers with these bytes through its notify characteristic. */
    static void reply(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            // Each int is narrowed to a byte, so 0x9E is sent as -98. Values above 0xFF would lose
            // their high bits.
            b[i] = (byte) bytes[i];
        }
        BleManager.getInstance().deliverNotify(b);
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one was dismissed. Waiting for non-null
        // after a dismiss therefore waits for a new dialog.
        return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.text)).getText().toString() : null;
    }

    /** After connecting: the lock confirms the clock sync and answers the battery query (80 %). */
    static void handshake() {
        // Each answer comes only after its command is seen. The battery query appears after the
        // clock confirmation.
        waitFor(() -> sent(0x00, 0x01) != null);
        reply(0x00, 0x01);                       // clock set
        waitFor(() -> sent(0x01, 0x02) != null); // battery asked
        reply(0x00, 0x02, 0x50);                 // 80 %
    }

    @Test
    public void bLockSyncsClockAndBatteryThenUnlocksWithTheServersCipher() throws Exception {
        String token = cloud.signIn().getUserToken();
        // Clearing the list keeps commands from earlier tests from satisfying `sent`. The RSSI set
        // here is later found on the server as signalNum.
        BleManager.getInstance().getWritten().clear();
        BleManager.getInstance().setRssi(-60);
        Intent intent = lockScreen(cloud, token, 0);
        ActivityController<MyHomeActivity> c = Robolectric.buildActivity(MyHomeActivity.class, intent).setup();
        MyHomeActivity a = c.get();

        waitFor(() -> sent(0x00, 0x01) != null);
        // Seven bytes become 14 hex characters. Dropping the 2-byte header leaves 10 digits, which
        // must read in decimal as the current Unix time in seconds, to within a minute.
        String clock = BleDeviceUtils.hex2str(sent(0x00, 0x01), 7).substring(4);
        assertTrue(Math.abs(Long.parseLong(clock) - System.currentTimeMillis() / 1000) < 60);
        handshake();
        View lock = a.findViewById(R.id.rl_doorlock);
        // The unlock control becomes enabled only after the handshake. By then the server has the
        // battery and signal values checked below.
        waitFor(lock::isEnabled);
        JSONObject device = cloud.post("/rest/device/view.htm", "userToken", token, "id", intent.getStringExtra("id"));
        assertEquals(80, device.getIntValue("powerNum"));
        assertEquals(-60, device.getIntValue("signalNum"));

        lock.performClick();
        waitFor(() -> sent(0x00, 0x00) != null);
        byte[] unlock = sent(0x00, 0x00);
        // The B-lock unlock is 13 bytes: byte 3 is the device's userNo, and byte 12 is the CRC-8
        // of bytes 2 to 11 written as hex.
        assertEquals(13, unlock.length);
        assertEquals(device.getIntValue("userNo"), unlock[3]);
        String body = BleDeviceUtils.hex2str(Arrays.copyOfRange(unlock, 2, 12), 10);
        assertEquals(GlobalTool.CheckCrc8(body, body.length()), BleDeviceUtils.hex2str(new byte[]{unlock[12]}, 1));

        // For this lock the two-byte answer counts as success. The N lock below decides by a third
        // byte.
        reply(0x00, 0x00);
        waitFor(() -> dialogText() != null);
        assertEquals(a.getString(R.string.success), dialogText());
        c.pause().stop().destroy();
    }

    @Test
    public void nLockSyncsUsersUnlocksWithUidAndUploadsRecords() throws Exception {
        String token = cloud.signIn().getUserToken();
        int family = cloud.post("/rest/company/searchByStaff.htm", "userToken", token).getJSONArray("list").getJSONObject(0).getIntValue("id");
        // A new room in the first family gets a second lock. That device is then at position 1 of
        // the family's device list.
        String room = cloud.post("/rest/room/create.htm", "userToken", token, "company", "" + family, "name", "卧室").getString("id");
        assertEquals(0, cloud.post("/rest/room/createSimple.htm", "userToken", token, "id", room, "uuid", "DL2024000004").getIntValue("code"));
        BleManager.getInstance().getWritten().clear();
        Intent intent = lockScreen(cloud, token, 1);
        ActivityController<MyHomeActivity> c = Robolectric.buildActivity(MyHomeActivity.class, intent).setup();
        MyHomeActivity a = c.get();

        handshake();
        waitFor(() -> sent(0x01, 0x10) != null); // NB signal asked
        // The 0x1F answer is what the server later shows as signalNum 31.
        reply(0x00, 0x10, 0x1F);
        waitFor(() -> sent(0x02, 0x11) != null); // the room's landlord written to the lock
        JSONObject member = cloud.post("/rest/roommanager/search.htm", "userToken", token, "room", room).getJSONArray("list").getJSONObject(0);
        // The uid is written as the 8 bytes after the 2-byte header of the 02 11 command.
        assertEquals(member.getString("uid"), BleDeviceUtils.hex2str(sent(0x02, 0x11), 10).substring(4));
        reply(0x00, 0x11);
        // The room's only member is the owner. The toast and syncState "success" come only after
        // the lock confirms.
        waitFor(() -> toastShown(member.getString("id") + "号同步成功"));
        assertEquals("success", cloud.post("/rest/roommanager/view.htm", "userToken", token, "id", member.getString("id")).getString("syncState"));
        assertEquals(31, cloud.post("/rest/device/view.htm", "userToken", token, "id", intent.getStringExtra("id")).getIntValue("signalNum"));

        View lock = a.findViewById(R.id.rl_doorlock);
        lock.performClick();
        waitFor(() -> sent(0x00, 0x00) != null);
        byte[] expected = {0x00, 0x00, 0x5A, 0x3C, (byte) 0x9E, 0x0B, 0x7D, 0x1F, 0x24, 0x68, 0x0F}; // uid + its CRC-8/MAXIM
        assertArrayEquals(expected, sent(0x00, 0x00));
        // A third byte of 0x00 brings the fail dialog. It is dismissed so the next dialogText wait
        // sees the new dialog, and 0x01 then brings success.
        reply(0x00, 0x00, 0x00);
        waitFor(() -> dialogText() != null);
        assertEquals(a.getString(R.string.fail), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        reply(0x00, 0x00, 0x01);
        waitFor(() -> dialogText() != null);
        assertEquals(a.getString(R.string.success), dialogText());

        waitFor(() -> sent(0x01, 0x05) != null); // records asked
        // One record from the lock. The wait below needs the upload to reach the server as exactly
        // one record.
        reply(0x00, 0x05, 0x00, 0x14, 0x18, 0x06, 0x0F, 0x0A, 0x1E, 0x00, 0x03, 0x00);
        waitFor(() -> {
            try {
                // The check wraps post's checked exception, which the lambda cannot throw, in an
                // AssertionError.
                return cloud.post("/rest/devicerecord/search.htm", "userToken", token, "device", intent.getStringExtra("id")).getIntValue("total") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        JSONObject record = cloud.post("/rest/devicerecord/search.htm", "userToken", token, "device", intent.getStringExtra("id")).getJSONArray("list").getJSONObject(0);
        assertEquals("2024-06-15 10:30:00 蓝牙开锁 成功", record.getString("addDate") + " " + record.getString("type") + " " + record.getString("state"));
        c.pause().stop().destroy();
    }

    @Test
    public void severalUnlocksKeepOneRecordPoll() throws Exception {
        String token = cloud.signIn().getUserToken();
        BleManager.getInstance().getWritten().clear();
        // Kept in the field so @After stops the polling whatever the outcome.
        screen = Robolectric.buildActivity(MyHomeActivity.class, lockScreen(cloud, token, 0)).setup();
        View lock = screen.get().findViewById(R.id.rl_doorlock);
        handshake();
        waitFor(lock::isEnabled); // the battery upload started the record poll
        for (int i = 0; i < 2; i++) {
            // Cleared each round, so `sent(0x00, 0x00)` sees this round's unlock and not the
            // previous one.
            BleManager.getInstance().getWritten().clear();
            lock.performClick();
            waitFor(() -> sent(0x00, 0x00) != null);
            reply(0x00, 0x00);
            waitFor(() -> toastShown("开锁成功") && dialogText() != null);
            ShadowDialog.getLatestDialog().dismiss();
        }
        Thread.sleep(1500); // a poll already under way may still ask once
        BleManager.getInstance().getWritten().clear();
        Thread.sleep(2700); // one poll asks every 1.3 s
        // 01 05 commands written during the second sleep. At one ask every 1.3 s, the 2.7 s window
        // holds at most 3, while a second poll running alongside would push the count past that.
        int asked = 0;
        synchronized (BleManager.getInstance().getWritten()) {
            for (byte[] b : BleManager.getInstance().getWritten()) {
                asked += b[0] == 0x01 && b[1] == 0x05 ? 1 : 0;
            }
        }
        assertTrue("records asked " + asked + " times", asked <= 3);
    }

    @Test
    public void nLockMarksEachUserSyncedOnlyWhenTheLockConfirmsIt() throws Exception {
        String token = cloud.signIn().getUserToken();
        String phone = "13900000002";
        cloud.post("/rest/hoteluser/sendCode.htm", "phone", phone, "catalog", "register");
        // Registers a second user with the SMS code the server issued. That user is added to the
        // new room below, so the lock must receive two users.
        String tenant = cloud.post("/rest/hoteluser/register.htm", "phone", phone, "code", cloud.server.smsCode(phone), "password", "654321").getString("id");
        int family = cloud.post("/rest/company/searchByStaff.htm", "userToken", token).getJSONArray("list").getJSONObject(0).getIntValue("id");
        String room = cloud.post("/rest/room/create.htm", "userToken", token, "company", "" + family, "name", "卧室").getString("id");
        cloud.post("/rest/room/createSimple.htm", "userToken", token, "id", room, "uuid", "DL2024000004");
        cloud.post("/rest/roommanager/create.htm", "userToken", token, "room", room, "userId", tenant);
        BleManager.getInstance().getWritten().clear();
        screen = Robolectric.buildActivity(MyHomeActivity.class, lockScreen(cloud, token, 1)).setup();
        View lock = screen.get().findViewById(R.id.rl_doorlock);
        handshake();
        waitFor(() -> sent(0x01, 0x10) != null);
        reply(0x00, 0x10, 0x1F);
        waitFor(() -> sent(0x02, 0x11) != null && sent(0x03, 0x11) != null); // landlord and tenant written
        // Both users have been written but none is confirmed yet, so the lock stays disabled and
        // no summary toast appears.
        assertFalse(lock.isEnabled());
        assertFalse(toastShown("人员同步成功"));

        // One confirmation for each written user. Each member must then get its own toast and a
        // syncState of "success", after which the lock is enabled.
        reply(0x00, 0x11);
        reply(0x00, 0x11);
        for (Object o : cloud.post("/rest/roommanager/search.htm", "userToken", token, "room", room).getJSONArray("list")) {
            String id = ((JSONObject) o).getString("id");
            waitFor(() -> toastShown(id + "号同步成功"));
            assertEquals("success", cloud.post("/rest/roommanager/view.htm", "userToken", token, "id", id).getString("syncState"));
        }
        assertTrue(lock.isEnabled());
    }
}
