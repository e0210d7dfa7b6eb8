/*
 * Covers adding a lock to a family through both add screens, running against the local cloud
 * server: the screen opened for one room, and the screen with a room picker. Each test signs the
 * demo user in and reads the ids of the first family and its first room from the server. It then
 * drives the screen and asks the server which room, if any, the lock ended up bound to. The scan
 * path is covered by feeding synthetic NV21 frames straight into
 * ScanQRcodeActivity.onPreviewFrame. Refusals shown as toasts are also checked, including a denied
 * camera permission.
 */
package com.prinedex.intelligentdoorlock.module.equipment;

import static com.prinedex.intelligentdoorlock.CloudServerRule.toastShown;
import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.module.equipment.activity.AddDeviceActivity;
import com.prinedex.intelligentdoorlock.module.equipment.activity.AddTotalDeviceActivity;
import com.prinedex.intelligentdoorlock.view.ScanQRcodeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * Filled by signIn and used by every server query made after it.
     */
    private String token;
    private int family;
    private int room;

    private void signIn() throws Exception {
        token = cloud.signIn().getUserToken();
        // Takes the first family in the user's list and then the first room in that family; later
        // assertions expect that first room to be named 客厅.
        family = cloud.post("/rest/company/searchByStaff.htm", "userToken", token).getJSONArray("list").getJSONObject(0).getIntValue("id");
        room = cloud.post("/rest/room/searchByStaff.htm", "userToken", token, "company", "" + family).getJSONArray("list").getJSONObject(0).getIntValue("id");
    }

    /** The server's room name of the lock with that uuid in the family, or null when it is not bound there. */
    private String roomOf(String uuid) throws Exception {
        for (Object o : cloud.post("/rest/device/searchByStaff.htm", "userToken", token, "company", "" + family).getJSONArray("list")) {
            if (uuid.equals(((JSONObject) o).getString("uuid"))) {
                return ((JSONObject) o).getString("roomName");
            }
        }
        return null;
    }

    private static AddDeviceActivity fromRoom(int room) {
        // Opens the room-bound add screen with only a roomId extra, so no picker is involved;
        // setup runs it up to visible.
        return Robolectric.buildActivity(AddDeviceActivity.class, new Intent().putExtra("roomId", room)).setup().get();
    }

    private static void add(Activity a, String uuid) {
        ((EditText) a.findViewById(R.id.et_add)).setText(uuid);
        a.findViewById(R.id.tv_add).performClick();
    }

    @Test
    public void addByUuidInTheRoomChosenFromThePicker() throws Exception {
        signIn();
        // Adds a second room so the picker has two entries to choose from.
        cloud.post("/rest/room/create.htm", "userToken", token, "company", "" + family, "name", "卧室");
        AddTotalDeviceActivity a = Robolectric.buildActivity(AddTotalDeviceActivity.class, new Intent().putExtra("familyId", family)).setup().get();
        TextView picker = a.findViewById(R.id.spinner);
        // The picker's rooms load from the server asynchronously; waiting until the first room's
        // name shows means the list is in place before the picker is opened.
        waitFor(() -> "客厅".equals(picker.getText().toString()));

        picker.performClick();
        // Gives the popup time to appear and its RecyclerView time to lay out, so a view holder
        // exists at position 1.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        RecyclerView rooms = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.rcview);
        // Position 1 is the room created above, after the default room at position 0, as the next
        // assertion confirms.
        rooms.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("卧室", picker.getText().toString());

        add(a, "DL2024000002");
        // The add request completes on an OkHttp thread, so the main looper is pumped until the
        // screen finishes on success.
        waitFor(a::isFinishing);
        assertTrue(toastShown("添加成功"));
        assertEquals("卧室", roomOf("DL2024000002"));
    }

    @Test
    public void scannedCodeFromARoomAddsTheLock() throws Exception {
        signIn();
        AddDeviceActivity a = fromRoom(room);
        a.findViewById(R.id.scancode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanQRcodeActivity.class.getName(), scan.intent.getComponent().getClassName());

        // Granted before the scanner is built, so init skips the request and onResume opens the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ScanQRcodeActivity scanner = Robolectric.buildActivity(ScanQRcodeActivity.class, scan.intent).setup().get();
        int size = 240;
        // This camera handle only carries the 240x240 preview size, which onPreviewFrame reads to
        // size its luminance source.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(size, size);
        camera.setParameters(parameters);
        // An NV21 frame: 240*240 = 57600 luminance bytes followed by 28800 chroma bytes, 86400
        // bytes in all.
        byte[] frame = new byte[size * size * 3 / 2];
        // A uniform grey frame holds no code, so decoding fails and the scanner keeps running.
        java.util.Arrays.fill(frame, (byte) 200);
        scanner.onPreviewFrame(frame, camera);
        assertFalse("a frame without a code keeps scanning", scanner.isFinishing());
        BitMatrix code = new QRCodeWriter().encode("prinedex/DL2024000003", BarcodeFormat.QR_CODE, size, size);
        // Overwrites only the luminance plane, with 0 for dark modules and 255 elsewhere; the
        // chroma bytes stay at 200 and are not read.
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                frame[y * size + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        scanner.onPreviewFrame(frame, camera);
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("prinedex/DL2024000003", shadowOf(scanner).getResultIntent().getStringExtra("content"));

        // Hands the scanner's result back against the original request, so the add screen's result
        // handler runs.
        shadowOf(a).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The add screen keeps only the part of the scanned text that follows the slash.
        assertEquals("DL2024000003", ((EditText) a.findViewById(R.id.et_add)).getText().toString());
        a.findViewById(R.id.tv_add).performClick();
        waitFor(a::isFinishing);
        // A lock added from a room's screen is bound to that room, here the family's first room.
        assertEquals("客厅", roomOf("DL2024000003"));
    }

    /** A code that holds only the lock's uuid, with no "/", fills in that uuid on both add screens. */
    @Test
    public void scannedCodeWithoutSlashIsTheUuid() throws Exception {
        signIn();
        Intent scanned = new Intent().putExtra("content", "DL2024000003");
        // Runs the same check on the room-bound screen and on the picker screen.
        for (Activity a : new Activity[]{fromRoom(room),
                Robolectric.buildActivity(AddTotalDeviceActivity.class, new Intent().putExtra("familyId", family)).setup().get()}) {
            a.findViewById(R.id.scancode).performClick();
            // The result is built directly instead of by scanning, and the request's own intent is
            // passed so the request code matches.
            shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, scanned);
            assertEquals("DL2024000003", ((EditText) a.findViewById(R.id.et_add)).getText().toString());
        }
    }

    @Test
    public void refusalsAreShownAndTheScreenStays() throws Exception {
        signIn();
        AddDeviceActivity a = fromRoom(room);
        // Three refusals in a row on one screen: an empty uuid, a uuid the server does not know,
        // and the demo user's lock that is already bound.
        add(a, "");
        waitFor(() -> toastShown("设备编号不能为空"));
        add(a, "DL2024009999");
        waitFor(() -> toastShown("设备不存在"));
        add(a, "DL2024000001");
        waitFor(() -> toastShown("该设备已被绑定"));
        // None of the refusals closes the add screen.
        assertFalse(a.isFinishing());

        // Denied from the start, so the scanner's init goes through XXPermissions to request it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ScanQRcodeActivity scanner = Robolectric.setupActivity(ScanQRcodeActivity.class);
        // Lets the permission request be issued before it is read back.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        // Answers the request as a refusal, which reaches the noPermission callback that shows a
        // toast and finishes.
        scanner.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toastShown("请打开相机权限"));
        assertTrue(scanner.isFinishing());
    }
}
