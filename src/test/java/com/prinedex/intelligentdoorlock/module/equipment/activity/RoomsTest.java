/*
 * Drives room management of the signed-in user's first family through Robolectric against the
 * cloud server of CloudServerRule, then checks both the screens and the server's room list. Each
 * test calls signIn first, because open and room read the token and familyId it stores. Rooms are
 * added through addDialog, and a photo comes in through a popup button, item 1 of a chooser list
 * and an ACTION_PICK result. A room is then looked up on the server by name. Two tests cover the
 * room screen (rename, delete, and a menu tap with the server stopped), one covers paging, and one
 * covers a refused upload.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import static com.prinedex.intelligentdoorlock.CloudServerRule.toastShown;
import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static com.prinedex.intelligentdoorlock.module.equipment.activity.FamiliesTest.addDialog;
import static com.prinedex.intelligentdoorlock.module.equipment.activity.FamiliesTest.pull;
import static com.prinedex.intelligentdoorlock.module.equipment.activity.FamiliesTest.uploadPhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    /**
     * JUnit makes a new test instance, and so a new rule, for each test method; every test
     * therefore gets its own cloud handle.
     */
    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * Both fields stay null until signIn runs. familyId is kept as text because it is posted as a
     * form value, and it is parsed to int wherever an intent extra needs it.
     */
    private String token;
    private String familyId;

    @Test
    public void newRoomWithPhotoThenDevicesRenameAndDelete() throws IOException {
        signIn();
        RoomManagementActivity list = open();
        RecyclerView rv = list.findViewById(R.id.rcview);
        // The family already has one room before anything is added; menuBeforeRoomLoaded looks
        // that room up as 客厅.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);

        Dialog add = addDialog(list, "卧室");
        add.findViewById(R.id.rl_scene_picture).performClick();
        // Tapping the picture row opens a popup window, and its add_upload button opens the
        // chooser dialog.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_upload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Item 1 of the chooser is expected to start an album pick for a result, so the action
        // must be ACTION_PICK.
        ShadowActivity.IntentForResult album = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        File photo = File.createTempFile("room", ".png");
        // The file is only seven bytes; it begins like a PNG header and has three filler bytes
        // after it.
        Files.write(photo.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        shadowOf(list).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The newest dialog after the result arrives is taken to be the upload's loading dialog.
        // Confirming only after it hides makes the room get created once the upload has answered,
        // so the room can carry the uploaded logo.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
        add.findViewById(R.id.tv_determine).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // The logo is expected to be a URL under the server's /files/ path, not the local file
        // URI.
        assertTrue(room("卧室").getString("logo").startsWith(cloud.server.url() + "/files/"));

        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The room screen is built from the intent the list just started, so it gets the extras
        // the list put there.
        MyRoomActivity my = Robolectric.buildActivity(MyRoomActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        RecyclerView devices = my.findViewById(R.id.rcView);
        waitFor(() -> devices.getAdapter().getItemCount() == 1);
        // Running pending main-looper work first lets the device row get bound before its tv_type
        // text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("设备型号:B01", ((TextView) devices.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_type)).getText().toString());

        my.findViewById(R.id.iv_menu).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        details.findViewById(R.id.rl_room_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_username)).setText("大客厅");
        // The rename goes through the details dialog, which stays open, so the same details dialog
        // is used again for delete below.
        rename.findViewById(R.id.tv_confirm_modification).performClick();
        TextView name = my.findViewById(R.id.tv_name);
        waitFor(() -> name.getText().toString().equals("大客厅"));
        assertNotNull(room("大客厅"));

        details.findViewById(R.id.tv_delete_room).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        ((EditText) delete.findViewById(R.id.et_phone)).setText("1234");
        delete.findViewById(R.id.tv_confirm).performClick();
        // The same delete dialog stays usable after a wrong code: 1234 is refused with 号码错误 and no
        // room is removed.
        assertTrue(toastShown("号码错误"));
        ((EditText) delete.findViewById(R.id.et_phone)).setText("0000");
        delete.findViewById(R.id.tv_confirm).performClick();
        // A correct code (0000) ends with the room screen finishing and a success toast, and the
        // renamed room is gone from the server.
        waitFor(my::isFinishing);
        assertTrue(toastShown("删除成功"));
        assertNull(room("大客厅"));
    }

    /** 100 rooms are one page: a new one without a picture lands on page 2, and pull down then pull up shows page 2 again. */
    @Test
    public void newRoomWithoutPictureAndPagesAfterPullDown() throws IOException {
        signIn();
        // i runs from 2 to 100, so 99 rooms are made; with the one already there the family has
        // exactly 100, one full page, and the list shows 100 rows.
        for (int i = 2; i <= 100; i++) {
            cloud.post("/rest/room/create.htm", "userToken", token, "company", familyId, "name", "房间" + i);
        }
        RoomManagementActivity list = open();
        RecyclerView rv = list.findViewById(R.id.rcview);
        waitFor(() -> rv.getAdapter().getItemCount() == 100);
        // Confirming without picking a picture makes room 101, and its logo on the server is
        // expected to be the empty string.
        addDialog(list, "无图房间").findViewById(R.id.tv_determine).performClick();
        waitFor(() -> room("无图房间") != null);
        assertEquals("", room("无图房间").getString("logo"));

        // The first pull brings the list to 101 rows, with page 2 appended. The opposite pull cuts
        // it back to the first 100, and pulling again must load page 2 once more after that reset.
        pull(rv, -400);
        waitFor(() -> rv.getAdapter().getItemCount() == 101);
        pull(rv, 400);
        waitFor(() -> rv.getAdapter().getItemCount() == 100);
        pull(rv, -400);
        waitFor(() -> rv.getAdapter().getItemCount() == 101);
    }

    /** After a room with a picture, the next one's photo is too large (the server answers 413): the user is told, and that room goes without the earlier picture. */
    @Test
    public void refusedPhotoThenNextRoomWithoutPicture() throws IOException {
        signIn();
        RoomManagementActivity list = open();
        RecyclerView rv = list.findViewById(R.id.rcview);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        Dialog first = addDialog(list, "卧室");
        // The first photo upload must succeed, so that the second room can show whether that
        // earlier logo carries over.
        uploadPhoto(list, first, new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        first.findViewById(R.id.tv_determine).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertTrue(room("卧室").getString("logo").startsWith(cloud.server.url() + "/files/"));

        Dialog second = addDialog(list, "书房");
        // 12 × 1024 × 1024 = 12,582,912 zero bytes is what the server answers with 413.
        uploadPhoto(list, second, new byte[12 * 1024 * 1024]);
        assertTrue(toastShown("上传失败"));
        second.findViewById(R.id.tv_determine).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        // Confirming after the failed upload still creates the room, and its logo is empty rather
        // than the first room's URL.
        assertEquals("", room("书房").getString("logo"));
    }

    /** The room's screen when the server cannot be reached: the menu waits for the room rather than crash. */
    @Test
    public void menuBeforeRoomLoaded() throws IOException {
        signIn();
        // The room id is read while the server still runs; the screen is then opened with that id
        // after the server stops.
        int roomId = room("客厅").getIntValue("id");
        cloud.server.stop();
        MyRoomActivity my = Robolectric.buildActivity(MyRoomActivity.class, new Intent()
                .putExtra("roomId", roomId).putExtra("familyId", Integer.parseInt(familyId))).setup().get();
        my.findViewById(R.id.iv_menu).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // No dialog may appear, because the menu tap finds no loaded room.
        assertNull(ShadowDialog.getLatestDialog());
    }

    private void signIn() throws IOException {
        token = cloud.signIn().getUserToken();
        // familyId is the id of the first entry in the staff's family list, read as a string for
        // the form posts.
        familyId = cloud.post("/rest/company/searchByStaff.htm", "userToken", token).getJSONArray("list").getJSONObject(0).getString("id");
    }

    /** Opens room management of the demo family as MyFamilyActivity does. */
    private RoomManagementActivity open() {
        // The family id goes in the "id" extra as an int.
        return Robolectric.buildActivity(RoomManagementActivity.class, new Intent().putExtra("id", Integer.parseInt(familyId))).setup().get();
    }

    /** The server's room of that name in the demo family, or null. */
    private JSONObject room(String name) {
        try {
            // Only pages 1 and 2 of size 100 are searched, so a room is found only among the first
            // 200. That is enough for room 101 of the paging test, which sits on page 2. The first
            // match by name wins.
            for (String no : new String[]{"1", "2"}) {
                for (Object o : cloud.post("/rest/room/searchByStaff.htm", "userToken", token, "company", familyId, "size", "100", "no", no).getJSONArray("list")) {
                    if (((JSONObject) o).getString("name").equals(name)) {
                        return (JSONObject) o;
                    }
                }
            }
            return null;
        } catch (IOException e) {
            // Wrapping the checked IOException lets room be called inside the lambdas passed to
            // waitFor without declaring it.
            throw new UncheckedIOException(e);
        }
    }
}
