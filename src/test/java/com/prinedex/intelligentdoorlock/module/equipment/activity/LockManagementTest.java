/*
 * These tests drive the lock's management screens under Robolectric against the cloud rule's
 * server. BLE traffic is watched as the list of written packets, and lock replies are injected as
 * notify bytes. Each test first calls openLock, which builds MyHomeActivity, waits for it to
 * connect and send its first packets, then clears the list so later checks see only what the
 * tested screen writes. Screens are built from lockIntent extras and clicked as a user would.
 * Results are checked through lastWritten's hex of the newest packet, lockSays replies, toasts and
 * the keys the server stores. The lock screen controller is shared state that leaveLockScreen
 * destroys after every test.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import static com.prinedex.intelligentdoorlock.CloudServerRule.toastShown;
import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.clj.fastble.BleManager;
import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.equipment.MyHomeActivity;
import com.prinedex.intelligentdoorlock.utils.BleDeviceUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** Device management, cards and fingerprints, passwords: the lock answers through MyHomeActivity's notify routing. */
@RunWith(RobolectricTestRunner.class)
public class LockManagementTest {

    /**
     * Supplies sign-in, post calls and the server state the tests assert on, as well as the static
     * toastShown and waitFor helpers.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * Set by openLock and replaced once inside fingerprintStaysWhenItsDeleteNeverReachedTheLock;
     * it stays null in a test that never opens the lock screen, which the null check in
     * leaveLockScreen allows for.
     */
    private ActivityController<MyHomeActivity> lockScreenController;

    /** Leaves the lock screen as a person does, which stops its record polling. */
    @After
    public void leaveLockScreen() {
        if (lockScreenController != null) {
            lockScreenController.destroy();
        }
    }

    /**
     * Packets sent to the lock: lastWritten reads the newest entry and openLock clears the list.
     * JUnit builds a new instance for each test, so this is fetched again per test.
     */
    private final List<byte[]> written = BleManager.getInstance().getWritten();

    /** An N lock bound in the demo user's room, its lock screen connected, and its device management screen open. */
    private DeviceManageActivity nLockManagement() throws Exception {
        // Each post returns a JSON object read by key; the existing device with id 1 gives the
        // room that the new lock is created in.
        String token = cloud.signIn().getUserToken();
        String room = cloud.post("/rest/device/view.htm", "userToken", token, "id", "1").getString("roomId");
        // The new device's id is used for both the lock screen and the management screen, so
        // replies routed by that lock screen reach the management screen.
        String id = cloud.post("/rest/room/createSimple.htm", "userToken", token, "id", room, "uuid", "DL2024000005").getString("id");
        openLock(id);
        // The uid extra overrides lockIntent's empty one and reappears after 00FF in the reset
        // packet checked in the first test.
        return Robolectric.buildActivity(DeviceManageActivity.class,
                lockIntent(id, "N").putExtra("uid", "0C4F8A2E6B1D9735")).setup().get();
    }

    @Test
    public void deviceManagementSwitchesFollowTheLockAndResetNeedsThePhone() throws Exception {
        DeviceManageActivity screen = nLockManagement();
        // Hidden because lockIntent gave this lock the type extra "N01".
        assertEquals(View.GONE, screen.findViewById(R.id.rl_key).getVisibility());

        // Each pair is a switch view and its command byte; for anti-tamper, 0x03 formats to
        // "000301" when on and "000300" when off.
        int[][] switches = {{R.id.switch_anti_tamper, 0x03}, {R.id.switch_keep_on, 0x04}};
        for (int[] s : switches) {
            Switch sw = screen.findViewById(s[0]);
            sw.performClick();
            assertEquals(String.format("00%02X01", s[1]), lastWritten());
            // The echoed on state lets the second click go out as off rather than on again.
            lockSays(0x00, s[1], 0x01);
            sw.performClick();
            assertEquals(String.format("00%02X00", s[1]), lastWritten());
        }
        // The NB switch writes only after its dialog is confirmed; code 0x12 gives "001201".
        screen.findViewById(R.id.switch_nb_active).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals("001201", lastWritten());
        lockSays(0x00, 0x12, 0x01);
        screen.findViewById(R.id.switch_nb_active).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals("001200", lastWritten());

        screen.findViewById(R.id.tv_reset).performClick();
        Dialog reset = ShadowDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.et_phone_4)).setText("1234");
        reset.findViewById(R.id.tv_confirm).performClick();
        assertTrue(toastShown("手机号后4位输入错误"));
        // The newest packet is still the last NB off packet, so the wrong digits sent nothing.
        assertEquals("001200", lastWritten());
        ((EditText) reset.findViewById(R.id.et_phone_4)).setText("0000");
        reset.findViewById(R.id.tv_confirm).performClick();
        assertEquals("00FF0C4F8A2E6B1D9735B7", lastWritten());
        assertFalse(reset.isShowing());

        // No lock screen is opened for this B lock; only the key row's visibility and navigation
        // are checked.
        DeviceManageActivity bLock = Robolectric.buildActivity(DeviceManageActivity.class, lockIntent("1", "B")).setup().get();
        assertEquals(View.VISIBLE, bLock.findViewById(R.id.rl_key).getVisibility());
        bLock.findViewById(R.id.rl_key).performClick();
        Intent keys = shadowOf(bLock).getNextStartedActivity();
        assertEquals(KeyManageActivity.class.getName(), keys.getComponent().getClassName());
        assertEquals("B", keys.getStringExtra("typeS"));
    }

    @Test
    public void deviceManagementSwitchesShowWhatTheLockHasAndFailuresAreTold() throws Exception {
        DeviceManageActivity screen = nLockManagement();
        Switch antiTamper = screen.findViewById(R.id.switch_anti_tamper);
        Switch keepOn = screen.findViewById(R.id.switch_keep_on);
        Switch nb = screen.findViewById(R.id.switch_nb_active);

        // An unprompted notify checks the switch and sends nothing, so the list stays empty.
        lockSays(0x00, 0x04, 0x01); // kept open at the lock itself
        assertTrue(keepOn.isChecked());
        assertTrue(written.isEmpty());
        keepOn.performClick();
        assertEquals("000400", lastWritten());
        // The refusal leaves the switch checked and triggers no resend; the count stays at the one
        // off packet.
        lockSays(0x00, 0x04, 0x01); // the lock refuses and stays open
        assertTrue(keepOn.isChecked());
        assertEquals(1, written.size());
        keepOn.performClick();
        assertEquals("000400", lastWritten());

        antiTamper.performClick();
        // Counting the writes: two keep-on off packets plus this anti-tamper on and off pair make
        // four, and cancelling the NB dialog below adds none.
        antiTamper.performClick(); // off again before the lock answers
        assertEquals("000300", lastWritten());
        nb.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertFalse(nb.isChecked());
        assertEquals(4, written.size());

        // With no device connected the write fails, so the toast appears and the switch returns to
        // unchecked.
        BleManager.getInstance().disconnectAllDevice(); // out of range
        antiTamper.performClick();
        waitFor(() -> toastShown("操作失败"));
        assertFalse(antiTamper.isChecked());
        screen.findViewById(R.id.tv_reset).performClick();
        Dialog reset = ShadowDialog.getLatestDialog();
        ((EditText) reset.findViewById(R.id.et_phone_4)).setText("0000");
        reset.findViewById(R.id.tv_confirm).performClick();
        // Reset fails with its own toast, as no device is connected.
        waitFor(() -> toastShown("恢复出厂设置失败"));
    }

    @Test
    public void cardsAndFingerprintsAreEnrolledNamedAndDeleted() throws Exception {
        openLock("1");
        // Seeds a card (type 2) with key id 10, so the card list opens with one row.
        cloud.post("/rest/devicekey/create.htm", "userToken", token(), "device", "1", "keyId", "10", "type", "2", "Name", "门卡一");
        KeyManageActivity screen = Robolectric.buildActivity(KeyManageActivity.class, lockIntent("1", "B")).setup().get();

        screen.findViewById(R.id.rl_card).performClick();
        RecyclerView cards = listDialog();
        assertEquals("门卡一", itemText(cards, 0, R.id.tv_finger));
        ((View) cards.getParent()).findViewById(R.id.tv_add_finger).performClick();
        assertEquals("022002015C", lastWritten());
        // The last byte of the reply, 3, is the key id the server holds for the named card at the
        // end.
        lockSays(0x00, 0x20, 0x02, 0x00, 0x03);
        Dialog found = ShadowDialog.getLatestDialog();
        // The same dialog is used again after the name is filled in, so this first confirm leaves
        // it open for the name.
        found.findViewById(R.id.tv_confirm).performClick();
        ((EditText) found.findViewById(R.id.et_card_name)).setText("门卡二");
        found.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> cards.getAdapter().getItemCount() == 2);
        // Row 0 is the seeded card, so its key id 10 goes into the delete packet.
        cards.getChildAt(0).performLongClick();
        assertEquals("032002000A0F", lastWritten()); // key id 10 goes to the lock as 0x0A
        waitFor(() -> toastShown("删除卡片成功"));

        screen.findViewById(R.id.rl_finger).performClick();
        RecyclerView fingers = listDialog();
        View add = ((View) fingers.getParent()).findViewById(R.id.tv_add_finger);
        add.performClick();
        // Starting fingerprint enrolment writes one packet; cancelling its dialog writes another,
        // checked next.
        assertEquals("02200001CD", lastWritten());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
        assertEquals("0220000093", lastWritten());
        add.performClick();
        // The reply ends in 0x05, which becomes the fingerprint's key id; the same 05 appears in
        // its delete packet below.
        lockSays(0x00, 0x20, 0x0A, 0x00, 0x05);
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.et_input_finger_name)).setText("拇指");
        name.findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> fingers.getAdapter().getItemCount() == 1);
        assertEquals("拇指", itemText(fingers, 0, R.id.tv_finger));
        fingers.getChildAt(0).performLongClick();
        assertEquals("032000000501", lastWritten());
        lockSays(0x00, 0x20, 0x00);
        waitFor(() -> toastShown("删除指纹成功"));

        // Only the card named in this test, with key id 3, remains: the seeded card and the
        // fingerprint are gone from the server.
        JSONArray keys = cloud.post("/rest/devicekey/search.htm", "device", "1").getJSONArray("list");
        assertEquals(1, keys.size());
        assertEquals("门卡二", keys.getJSONObject(0).getString("name"));
        assertEquals(3, keys.getJSONObject(0).getIntValue("keyId"));
    }

    @Test
    public void fingerprintStaysWhenItsDeleteNeverReachedTheLock() throws Exception {
        openLock("1");
        cloud.post("/rest/devicekey/create.htm", "userToken", token(), "device", "1", "keyId", "5", "type", "0", "Name", "拇指");
        KeyManageActivity screen = Robolectric.buildActivity(KeyManageActivity.class, lockIntent("1", "B")).setup().get();
        screen.findViewById(R.id.rl_finger).performClick();
        RecyclerView fingers = listDialog();
        assertEquals("拇指", itemText(fingers, 0, R.id.tv_finger));
        BleManager.getInstance().disconnectAllDevice(); // out of range
        fingers.getChildAt(0).performLongClick();
        waitFor(() -> toastShown("删除指纹失败"));

        // Rebuilding the lock screen makes it connect and write again, which the wait on the
        // written list detects.
        lockScreenController.destroy(); // back in range: the lock screen connects again
        lockScreenController = Robolectric.buildActivity(MyHomeActivity.class, new Intent().putExtra("id", "1")).setup();
        waitFor(() -> !written.isEmpty());
        lockSays(0x00, 0x20, 0x00); // the lock confirms another job
        // The pause and idle give any pending handler a chance to act before the toast and server
        // checks.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(toastShown("删除指纹成功"));
        assertEquals(1, cloud.post("/rest/devicekey/search.htm", "device", "1").getJSONArray("list").size());
    }

    @Test
    public void passwordsAreListedAddedAndDeleted() throws Exception {
        openLock("1");
        cloud.post("/rest/devicekey/create.htm", "userToken", token(), "device", "1", "keyId", "12", "type", "1", "Name", "旧密码");
        // Kept as a controller so the list can be paused while the add screens run, then resumed
        // to reload.
        ActivityController<PasswordListActivity> list = Robolectric.buildActivity(PasswordListActivity.class, lockIntent("1", "B")).setup();
        RecyclerView rv = list.get().findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("旧密码", itemText(rv, 0, R.id.tv_psw_name));
        list.get().findViewById(R.id.tv_add_password).performClick();
        // The same started intent builds both add screens.
        Intent add = shadowOf(list.get()).getNextStartedActivity();
        list.pause();

        AddPasswordActivity normal = Robolectric.buildActivity(AddPasswordActivity.class, add).setup().get();
        enter(normal, "123456", "123456");
        assertEquals("022001123456000006000000000000", lastWritten());
        // The reply ends in 0x0B, so the password named next is stored with key id 11.
        lockSays(0x00, 0x20, 0x01, 0x00, 0x0B);
        nameIt("家人");
        waitFor(normal::isFinishing);

        AddPasswordActivity periodic = Robolectric.buildActivity(AddPasswordActivity.class, add).setup().get();
        ((Spinner) periodic.findViewById(R.id.sp_psw_type)).setSelection(1);
        enter(periodic, "1234567890", "1234567890");
        assertEquals("02200112345678900A010008002000", lastWritten());
        lockSays(0x00, 0x20, 0x01, 0x00, 0x03);
        nameIt("保洁");
        waitFor(periodic::isFinishing);

        list.resume();
        // After resuming, the list holds three rows: the seeded password and the two new ones.
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals("周期密码", itemText(rv, 2, R.id.tv_psw_type));
        rv.getChildAt(0).performLongClick();
        assertEquals("032001000C36", lastWritten()); // key id 12 goes to the lock as 0x0C
        lockSays(0x00, 0x20, 0x00);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);

        // The server lists the two remaining passwords in the order they were added.
        JSONArray keys = cloud.post("/rest/devicekey/search.htm", "device", "1").getJSONArray("list");
        assertEquals(2, keys.size());
        assertEquals("家人", keys.getJSONObject(0).getString("name"));
        assertEquals(11, keys.getJSONObject(0).getIntValue("keyId"));
        assertEquals(0, keys.getJSONObject(0).getIntValue("passwordType"));
        assertEquals("保洁", keys.getJSONObject(1).getString("name"));
        assertEquals(1, keys.getJSONObject(1).getIntValue("passwordType"));
    }

    @Test
    public void addPasswordRefusesBadInput() {
        openLock("1");
        AddPasswordActivity screen = Robolectric.buildActivity(AddPasswordActivity.class, lockIntent("1", "B")).setup().get();
        enter(screen, "", "");
        assertTrue(toastShown("请填写密码"));
        enter(screen, "123456", "123457");
        assertTrue(toastShown("两次输入的密码不一致"));
        enter(screen, "12345", "12345");
        assertTrue(toastShown("请输入密码长度在6-10之间"));

        ((Spinner) screen.findViewById(R.id.sp_psw_type)).setSelection(1);
        // Sets the start to 21:00; the end time the screen holds is not later than that, so the
        // time check fails.
        screen.findViewById(R.id.rl_start).performClick();
        Dialog start = ShadowDialog.getLatestDialog();
        ((TimePicker) start.findViewById(R.id.timepicker)).setHour(21);
        start.findViewById(R.id.tv_confirm_d).performClick();
        enter(screen, "123456", "123456");
        assertTrue(toastShown("请调整结束时间，结束时间必须大于开始时间"));
        // None of the four attempts reached the lock.
        assertEquals(0, written.size());
    }

    @Test
    public void addPasswordTakesAShortLockReplyBeforeNaming() {
        openLock("1");
        Robolectric.buildActivity(AddPasswordActivity.class, lockIntent("1", "B")).setup();
        ShadowLog.clear();
        lockSays(0x00, 0x20, 0x00);
        assertTrue(ShadowLog.getLogsForTag("EventBus").isEmpty());
    }

    /** Opens the lock screen as the devices tab does: it connects, and routes the lock's replies to the screens. */
    private void openLock(String id) {
        // Clearing the BleDevice lets the wait pass only once this new lock screen has connected.
        cloud.signIn();
        BleDeviceUtils.getInstance().setBleDevice(null);
        written.clear();
        lockScreenController = Robolectric.buildActivity(MyHomeActivity.class, new Intent().putExtra("id", id)).setup();
        waitFor(() -> BleDeviceUtils.getInstance().getBleDevice() != null && !written.isEmpty());
        // Clearing again drops the lock screen's own connection packets.
        written.clear();
    }

    private static Intent lockIntent(String id, String typeS) {
        // The type extra is typeS with "01" appended, so "B" gives "B01"; uid is empty unless the
        // caller overrides it.
        return new Intent().putExtra("id", id).putExtra("uid", "").putExtra("type", typeS + "01").putExtra("typeS", typeS);
    }

    private static void lockSays(int... reply) {
        // Each int keeps only its low byte, so 0x0A arrives as the single byte 10.
        byte[] data = new byte[reply.length];
        for (int i = 0; i < reply.length; i++) {
            data[i] = (byte) reply[i];
        }
        BleManager.getInstance().deliverNotify(data);
        // Runs the main-looper work the reply started, so the screens have acted before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastWritten() {
        // Idling first records writes still queued on the main looper; with nothing written,
        // get(-1) throws.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder hex = new StringBuilder();
        for (byte b : written.get(written.size() - 1)) {
            // Two upper-case hex digits per byte. Formatter adds 256 to a negative Byte, so (byte)
            // 0xFF prints "FF", not a signed value.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static void enter(AddPasswordActivity screen, String password, String again) {
        ((EditText) screen.findViewById(R.id.et_password)).setText(password);
        ((EditText) screen.findViewById(R.id.et_password_repeat)).setText(again);
        // Confirm runs the screen's checks and writes the password packet only when they pass.
        screen.findViewById(R.id.tv_confirm).performClick();
    }

    private static void nameIt(String name) {
        // The password naming dialog uses the same name field id as the fingerprint naming dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_input_finger_name)).setText(name);
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    private static RecyclerView listDialog() {
        // Waits until the latest dialog is shown and holds a list, because the row click may open
        // it later.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rv) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog().findViewById(R.id.rv);
    }

    private static String itemText(RecyclerView rv, int position, int textId) {
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts laid-out children, which match adapter positions only while the list
        // sits at its top.
        return ((TextView) rv.getChildAt(position).findViewById(textId)).getText().toString();
    }

    private static String token() {
        // The token of the user that the cloud rule signed in.
        return UserBean.getUserBean().getUserToken();
    }
}
