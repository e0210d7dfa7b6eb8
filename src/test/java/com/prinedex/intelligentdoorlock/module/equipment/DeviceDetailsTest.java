/*
 * Drives the lock details screen under Robolectric, against the local cloud server and a scripted
 * BLE link. The LockScreenTest helpers sent and reply are used: sent finds a written packet by its
 * first two bytes, and reply supplies the lock's answer. Most tests first open the lock screen for
 * a lock, complete its handshake, and then open details from there. The lock screen stays alive
 * until the After hook destroys it. The tests cover what the screen reads from the server and from
 * the lock, the random-code dialog, uploading a record, removing the lock, and a firmware upgrade
 * that is downloaded from the server and written to the lock in packets.
 */
package com.prinedex.intelligentdoorlock.module.equipment;

import static com.prinedex.intelligentdoorlock.CloudServerRule.toastShown;
import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static com.prinedex.intelligentdoorlock.module.equipment.LockScreenTest.handshake;
import static com.prinedex.intelligentdoorlock.module.equipment.LockScreenTest.lockScreen;
import static com.prinedex.intelligentdoorlock.module.equipment.LockScreenTest.reply;
import static com.prinedex.intelligentdoorlock.module.equipment.LockScreenTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.BleManager;
import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.module.equipment.activity.DeviceDetailsActivity;
import com.prinedex.intelligentdoorlock.module.equipment.activity.MyRoomActivity;
import com.prinedex.intelligentdoorlock.module.equipment.activity.UnlockingRecordActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailsTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    private String token;
    private MyHomeActivity home;
    /**
     * Kept so the After hook can destroy the lock screen; it is null until a test builds one.
     */
    private ActivityController<MyHomeActivity> lockScreenController;

    /** Leaves the lock screen as a person does, which stops its record polling. */
    @After
    public void leaveLockScreen() {
        // Null when a test fails before it builds the lock screen.
        if (lockScreenController != null) {
            lockScreenController.destroy();
        }
    }

    /** The demo user's B lock: lock screen connected and handshaken, then its details screen opened from there. */
    private DeviceDetailsActivity openDetails() throws Exception {
        token = cloud.signIn().getUserToken();
        // Empties the BLE write log so lookups through sent find only packets written from here
        // on, and none from an earlier test.
        BleManager.getInstance().getWritten().clear();
        lockScreenController = Robolectric.buildActivity(MyHomeActivity.class, lockScreen(cloud, token, 0)).setup();
        home = lockScreenController.get();
        // Completes the lock's handshake; the wait below uses the door-lock row becoming enabled
        // as its signal.
        handshake();
        waitFor(() -> home.findViewById(R.id.rl_doorlock).isEnabled());
        home.findViewById(R.id.tv_device_details).performClick();
        // The details screen is built from the intent the lock screen started, so it receives that
        // lock's extras.
        Intent next = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(DeviceDetailsActivity.class, next).setup().get();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsVersionChainPasswordRecordsAndRemoval() throws Exception {
        DeviceDetailsActivity a = openDetails();
        // Binding time and room name come from the server on another thread, so both must be
        // non-empty before they are checked.
        waitFor(() -> text(a, R.id.tv_binding_time).length() > 0 && text(a, R.id.tv_room_name).length() > 0);
        assertEquals("客厅", text(a, R.id.tv_room_name));
        assertEquals("DL2024000001", text(a, R.id.tv_equipmentid));
        assertEquals("AA:BB:CC:00:00:01", text(a, R.id.tv_equipmentmac));

        waitFor(() -> sent(0x01, 0x06) != null); // firmware version asked
        // Device management stays disabled until the lock has reported its settings, which the
        // following replies supply one at a time.
        assertFalse(a.findViewById(R.id.rl_device_management).isEnabled());
        // Version bytes 1, 2 and 3 are shown joined by dots as 1.2.3.
        reply(0x00, 0x06, 0x01, 0x02, 0x03);
        waitFor(() -> text(a, R.id.tv_autograph).equals("1.2.3"));
        reply(0x00, 0x03, 0x01);                 // anti-tamper on
        waitFor(() -> sent(0x01, 0x04) != null); // keep-open asked
        reply(0x00, 0x04, 0x00);
        // Becomes enabled only after both the anti-tamper answer and the keep-open answer have
        // arrived.
        waitFor(() -> a.findViewById(R.id.rl_device_management).isEnabled());

        a.findViewById(R.id.tv_random_code).performClick();
        // Waits for a dialog that already has its sixth digit view, so the whole code is in place
        // before it is read.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_6) != null);
        Dialog code = ShadowDialog.getLatestDialog();
        StringBuilder digits = new StringBuilder();
        for (int id : new int[]{R.id.tv_1, R.id.tv_2, R.id.tv_3, R.id.tv_4, R.id.tv_5, R.id.tv_6}) {
            digits.append(((TextView) code.findViewById(id)).getText());
        }
        assertTrue(digits.toString().matches("\\d{6}"));
        // Copy puts exactly the six digits shown onto the clipboard.
        code.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(digits.toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());

        waitFor(() -> sent(0x01, 0x05) != null); // the lock screen asks the lock for its records
        // One record from the lock; the app uploads it, so the server's count for this device
        // becomes one.
        reply(0x00, 0x05, 0x00, 0x14, 0x18, 0x06, 0x0F, 0x0A, 0x1E, 0x00, 0x03, 0x00);
        String id = a.getIntent().getStringExtra("id");
        // Polls the server from inside waitFor; the checked IOException from post is rethrown as
        // an AssertionError because a BooleanSupplier cannot throw it.
        waitFor(() -> {
            try {
                return cloud.post("/rest/devicerecord/search.htm", "userToken", token, "device", id).getIntValue("total") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        a.findViewById(R.id.rl_unlocking_record).performClick();
        // Built from the intent the details screen started, so the list shows this device's
        // records.
        UnlockingRecordActivity records = Robolectric.buildActivity(UnlockingRecordActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        RecyclerView list = records.findViewById(R.id.rcView);
        // The list loads from the server, and its single item is the record uploaded above.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        a.findViewById(R.id.tv_remove_device).performClick();
        Dialog remove = ShadowDialog.getLatestDialog();
        EditText phone = remove.findViewById(R.id.et_phone);
        // Any digits other than the last four of the signed-in phone number are refused with a
        // toast, and the dialog stays open.
        phone.setText("1234");
        remove.findViewById(R.id.tv_confirm).performClick();
        assertTrue(toastShown("号码错误"));
        phone.setText("0000");                   // last four digits of 13800000000
        remove.findViewById(R.id.tv_confirm).performClick();
        // The dialog closes once the server has confirmed the removal.
        waitFor(() -> !remove.isShowing());
        assertTrue(toastShown("删除成功"));
        // After the removal, the server answers a view of that device id with a non-zero code.
        assertNotEquals(0, cloud.post("/rest/device/view.htm", "userToken", token, "id", id).getIntValue("code"));
    }

    /** 书房's one lock is the family's second: opened from the room's screen, its details show that lock. */
    @Test
    public void detailsOfARoomsLockShowThatLock() throws Exception {
        token = cloud.signIn().getUserToken();
        int family = cloud.post("/rest/company/searchByStaff.htm", "userToken", token).getJSONArray("list").getJSONObject(0).getIntValue("id");
        // The new room's id comes back in the create reply.
        int study = cloud.post("/rest/room/create.htm", "userToken", token, "company", "" + family, "name", "书房").getIntValue("id");
        // Binds the second lock into the new room.
        cloud.post("/rest/room/createSimple.htm", "userToken", token, "id", "" + study, "uuid", "DL2024000002");
        MyRoomActivity room = Robolectric.buildActivity(MyRoomActivity.class,
                new Intent().putExtra("roomId", study).putExtra("familyId", family)).setup().get();
        RecyclerView devices = room.findViewById(R.id.rcView);
        waitFor(() -> devices.getAdapter().getItemCount() == 1);
        // Lets the RecyclerView lay out its row, so a view holder exists at position 0.
        shadowOf(Looper.getMainLooper()).idle();
        devices.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Opened from the room's intent with no handshake; the checks below expect the second
        // lock's uuid and MAC, not those of the first lock.
        lockScreenController = Robolectric.buildActivity(MyHomeActivity.class, shadowOf(room).getNextStartedActivity()).setup();
        home = lockScreenController.get();
        home.findViewById(R.id.tv_device_details).performClick();
        DeviceDetailsActivity a = Robolectric.buildActivity(DeviceDetailsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        waitFor(() -> text(a, R.id.tv_room_name).length() > 0);
        assertEquals("书房", text(a, R.id.tv_room_name));
        assertEquals("DL2024000002", text(a, R.id.tv_equipmentid));
        assertEquals("AA:BB:CC:00:00:02", text(a, R.id.tv_equipmentmac));
    }

    /** Publishes that firmware (version 4) for the B lock, opens its details and has the lock report version 1.0.3. */
    private DeviceDetailsActivity detailsWithNewerFirmware(byte[] firmware) throws Exception {
        // Set before openDetails, so the screen sees external storage as mounted from the start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Release number 4 is what the lock's reported version is compared against, as the 1.0.3
        // reply below shows.
        cloud.server.setRelease("B01", 4, firmware);
        DeviceDetailsActivity a = openDetails();
        waitFor(() -> sent(0x01, 0x06) != null);
        reply(0x00, 0x06, 0x01, 0x00, 0x03);     // version 1.0.3: 3 < 4
        waitFor(() -> text(a, R.id.tv_autograph).equals("1.0.3"));
        return a;
    }

    /** Taps the firmware row and waits for the upgrade dialog. */
    private static Dialog upgrade(DeviceDetailsActivity a) {
        // Remembers the dialog shown before, so a second call does not return the closed dialog of
        // the previous upgrade.
        Dialog before = ShadowDialog.getLatestDialog();
        a.findViewById(R.id.rl_autograph).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.bar) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Lets the upgrade run (the lock takes the packets one by one) until its dialog closes; returns the highest progress shown. */
    private static int runUntilClosed(Dialog upgrade) throws InterruptedException {
        ProgressBar bar = upgrade.findViewById(R.id.bar);
        // Capped at 20 seconds; the assertion after the loop fails if the dialog is still open by
        // then.
        long end = System.currentTimeMillis() + 20000;
        int seen = 0;
        while (upgrade.isShowing() && System.currentTimeMillis() < end) {
            // Runs one main-looper task at a time and samples the bar between tasks, so a progress
            // value that is shown only briefly is still seen.
            shadowOf(Looper.getMainLooper()).runOneTask();
            seen = Math.max(seen, bar.getProgress());
            // The pause lets the download and BLE threads post their next steps to the main
            // looper.
            Thread.sleep(5);
        }
        assertFalse(upgrade.isShowing());
        return seen;
    }

    @Test
    public void newerFirmwareIsDownloadedAndSentToTheLock() throws Exception {
        byte[] firmware = new byte[1000];
        int checksum = 0;
        for (int i = 0; i < firmware.length; i++) {
            // Each byte is i*7 cut to its low 8 bits, so i = 37 gives 259, stored as 3; the
            // checksum adds the bytes as unsigned values from 0 to 255.
            firmware[i] = (byte) (i * 7);
            checksum += firmware[i] & 0xff;
        }
        // a file of the same name that another app left in shared storage is not flashed
        java.io.File shared = new java.io.File(Environment.getExternalStorageDirectory(), "DoorLock/B01.bin");
        shared.getParentFile().mkdirs();
        java.nio.file.Files.write(shared.toPath(), new byte[1000]);
        DeviceDetailsActivity a = detailsWithNewerFirmware(firmware);

        // The server cuts off the next download of B01.bin after 400 bytes.
        cloud.server.breakNextDownload("B01.bin", 400); // the connection drops midway
        runUntilClosed(upgrade(a));
        assertTrue(toastShown("固件下载失败"));
        // A failed download writes no erase command to the lock.
        assertEquals(null, sent(0x16, 0x00));

        BleManager.getInstance().queueRead(new byte[]{0x0E, 0x18, 0x00, 0x01}); // the lock confirms the upgrade
        Dialog upgrade = upgrade(a);
        // Erase is the first command written once the download has succeeded.
        waitFor(() -> sent(0x16, 0x00) != null); // erase
        int seen = runUntilClosed(upgrade);
        assertTrue("progress shown: " + seen, seen > 0);

        List<byte[]> written = BleManager.getInstance().getWritten();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        boolean started = false;
        synchronized (written) {
            for (byte[] b : written) {
                // Keeps only the 20-byte writes that follow the first section start; 1000 bytes
                // fill exactly 50 such packets.
                if (started && b.length == 20) {
                    data.write(b, 0, 20);
                }
                started |= b.length == 10 && b[0] == 0x14; // section start: address, size, checksum
            }
        }
        // copyOf drops anything collected past the first 1000 bytes before the comparison.
        assertArrayEquals(firmware, java.util.Arrays.copyOf(data.toByteArray(), firmware.length));
        // then: upgrade with the file's length (1000 = 0x3E8) and checksum, low byte first
        assertArrayEquals(new byte[]{0x18, 0x13, (byte) 0xE8, 0x03, 0, 0, (byte) checksum, (byte) (checksum >> 8)},
                sent(0x18, 0x13));
    }

    /** A section's check that the lock does not answer, or a write that fails, ends the upgrade and closes its dialog. */
    @Test
    public void failedReadOrWriteEndsTheUpgrade() throws Exception {
        // 6000 bytes need a second section, and this test queues no read, so the check on the
        // first section goes unanswered.
        DeviceDetailsActivity a = detailsWithNewerFirmware(new byte[6000]); // more than one 5K section
        runUntilClosed(upgrade(a));
        assertEquals(null, sent(0x18, 0x13));    // no upgrade command after the unanswered section

        // Emptied so the final lookup sees only packets written during the second attempt.
        BleManager.getInstance().getWritten().clear();
        Dialog upgrade = upgrade(a);
        waitFor(() -> sent(0x16, 0x00) != null); // erase
        BleManager.getInstance().disconnectAllDevice(); // the lock goes out of range
        runUntilClosed(upgrade);
        // No section-start packet is written once the link has dropped after the erase.
        assertEquals(null, sent(0x14, 0x13));
    }
}
