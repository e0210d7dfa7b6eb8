/*
 * Robolectric tests for the family screens. The list in FamilyManagementActivity is checked with
 * its add dialog and picture choices. MyFamilyActivity is checked for rename, city, room
 * management and delete. Server answers are confirmed by reading the family back through `family`,
 * which needs `token` set by the test first. Other cases: the city left unchanged when the server
 * is stopped, 100-family pages with pull-down and pull-up, a refused 413 upload, and a reused row
 * that must not keep an earlier picture. `addDialog`, `uploadPhoto` and `pull` drive the views the
 * way a user would.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import static com.prinedex.intelligentdoorlock.CloudServerRule.toastShown;
import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.lljjcoder.style.citylist.bean.CityInfoBean;
import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.view.DefaultMapActivity;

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
public class FamiliesTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * Set at the start of each test. `family` uses it to query the server.
     */
    private String token;

    @Test
    public void newFamilyWithDefaultPictureThenRenameCityRoomsAndDelete() {
        token = cloud.signIn().getUserToken();
        FamilyManagementActivity list = Robolectric.setupActivity(FamilyManagementActivity.class);
        RecyclerView rv = list.findViewById(R.id.rcview);
        // The signed-in account starts with one family.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);

        Dialog add = addDialog(list, "新家");
        add.findViewById(R.id.rl_scene_picture).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.select_default).performClick();
        // The "default" choice starts DefaultMapActivity for a result. That real activity is built
        // from the same intent and its first picture tapped, and its result is handed back to the
        // list as the system would.
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(DefaultMapActivity.class.getName(), pick.intent.getComponent().getClassName());
        DefaultMapActivity map = Robolectric.buildActivity(DefaultMapActivity.class, pick.intent).setup().get();
        ((RecyclerView) map.findViewById(R.id.rv_default_map)).findViewHolderForAdapterPosition(0).itemView.performClick();
        shadowOf(list).receiveResult(pick.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        add.findViewById(R.id.tv_determine).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertTrue(toastShown("新建成功"));
        JSONObject family = family("新家");
        // The new family's logo is exactly the url the map screen returned.
        assertEquals(shadowOf(map).getResultIntent().getStringExtra("url"), family.getString("logo"));

        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The row click starts MyFamilyActivity, which is built from the intent the list started.
        MyFamilyActivity my = Robolectric.buildActivity(MyFamilyActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        my.findViewById(R.id.rl_family_name).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.et_username)).setText("度假屋");
        rename.findViewById(R.id.tv_confirm_modification).performClick();
        TextView name = my.findViewById(R.id.tv_family_name);
        waitFor(() -> name.getText().toString().equals("度假屋"));
        assertNotNull(family("度假屋"));

        my.findViewById(R.id.rl_family_location).performClick();
        ShadowActivity.IntentForResult city = shadowOf(my).getNextStartedActivityForResult();
        assertEquals(CityListSelectActivity.class.getName(), city.intent.getComponent().getClassName());
        CityInfoBean shanghai = new CityInfoBean();
        shanghai.setName("上海");
        // The city screen returns a CityInfoBean under "cityinfo". The server's address changes
        // first, then the label.
        shadowOf(my).receiveResult(city.intent, Activity.RESULT_OK, new Intent().putExtra("cityinfo", shanghai));
        waitFor(() -> "上海".equals(family("度假屋").getString("address")));
        assertEquals("上海", ((TextView) my.findViewById(R.id.tv_family_location)).getText().toString());

        my.findViewById(R.id.rl_room_management).performClick();
        Intent rooms = shadowOf(my).getNextStartedActivity();
        assertEquals(RoomManagementActivity.class.getName(), rooms.getComponent().getClassName());
        // Room management receives the family id as an int extra named "id".
        assertEquals(family.getIntValue("id"), rooms.getIntExtra("id", -1));

        my.findViewById(R.id.tv_delete).performClick();
        Dialog delete = ShadowDialog.getLatestDialog();
        ((EditText) delete.findViewById(R.id.et_phone)).setText("1234");
        delete.findViewById(R.id.tv_confirm).performClick();
        assertTrue(toastShown("号码错误"));
        ((EditText) delete.findViewById(R.id.et_phone)).setText("0000");
        delete.findViewById(R.id.tv_confirm).performClick();
        waitFor(my::isFinishing);
        assertTrue(toastShown("删除成功"));
        assertNull(family("度假屋"));
    }

    /** A new city that the server never got (it cannot be reached): the user is told and the label keeps the old city. */
    @Test
    public void cityNotSavedKeepsOldLabel() throws IOException {
        token = cloud.signIn().getUserToken();
        JSONObject family = cloud.post("/rest/company/searchByStaff.htm", "userToken", token).getJSONArray("list").getJSONObject(0);
        // Opened directly with the extras the list passes, so the label starts at the server's
        // address.
        MyFamilyActivity my = Robolectric.buildActivity(MyFamilyActivity.class, new Intent().putExtra("name", family.getString("name"))
                .putExtra("id", family.getIntValue("id")).putExtra("address", family.getString("address"))).setup().get();
        TextView location = my.findViewById(R.id.tv_family_location);
        assertEquals(family.getString("address"), location.getText().toString());
        // Stopped before the city is chosen, so only the save request fails.
        cloud.server.stop();
        my.findViewById(R.id.rl_family_location).performClick();
        CityInfoBean shanghai = new CityInfoBean();
        shanghai.setName("上海");
        shadowOf(my).receiveResult(shadowOf(my).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("cityinfo", shanghai));
        waitFor(() -> toastShown("网络连接失败"));
        assertEquals(family.getString("address"), location.getText().toString());
    }

    /** 100 families are one page: a new one without a picture lands on page 2, and pull down then pull up shows page 2 again. */
    @Test
    public void newFamilyWithoutPictureAndPagesAfterPullDown() throws IOException {
        token = cloud.signIn().getUserToken();
        // 99 new families plus the one the account starts with make 100, a full first page.
        for (int i = 2; i <= 100; i++) {
            cloud.post("/rest/company/create.htm", "userToken", token, "name", "家" + i);
        }
        FamilyManagementActivity list = Robolectric.setupActivity(FamilyManagementActivity.class);
        RecyclerView rv = list.findViewById(R.id.rcview);
        waitFor(() -> rv.getAdapter().getItemCount() == 100);
        addDialog(list, "无图之家").findViewById(R.id.tv_determine).performClick();
        waitFor(() -> toastShown("新建成功"));
        // A family created without a picture has an empty logo, not a missing one.
        assertEquals("", family("无图之家").getString("logo"));

        // A pull up loads page 2, giving 101 rows. A pull down reloads page 1 alone, giving 100.
        // Pulling up again must fetch page 2 anew, so the page counter restarted on refresh.
        pull(rv, -400);
        waitFor(() -> rv.getAdapter().getItemCount() == 101);
        pull(rv, 400);
        waitFor(() -> rv.getAdapter().getItemCount() == 100);
        pull(rv, -400);
        waitFor(() -> rv.getAdapter().getItemCount() == 101);
    }

    /** After a family with a picture, the next one's photo is too large (the server answers 413): the user is told, and that family goes without the earlier picture. */
    @Test
    public void refusedPhotoThenNextFamilyWithoutPicture() throws IOException {
        token = cloud.signIn().getUserToken();
        FamilyManagementActivity list = Robolectric.setupActivity(FamilyManagementActivity.class);
        RecyclerView rv = list.findViewById(R.id.rcview);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        Dialog first = addDialog(list, "有图之家");
        first.findViewById(R.id.rl_scene_picture).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.select_default).performClick();
        String picture = cloud.server.url() + "/images/scene1.png";
        // The result is given straight to the list, without DefaultMapActivity, with result code 1
        // and the url extra.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivityForResult().intent, 1, new Intent().putExtra("url", picture));
        first.findViewById(R.id.tv_determine).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(picture, family("有图之家").getString("logo"));

        Dialog second = addDialog(list, "无图之家");
        // 12 MiB of zeros, which the server refuses with 413.
        uploadPhoto(list, second, new byte[12 * 1024 * 1024]);
        assertTrue(toastShown("上传失败"));
        second.findViewById(R.id.tv_determine).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        // An empty logo means the first family's picture was not carried over to this one.
        assertEquals("", family("无图之家").getString("logo"));
    }

    /** A row bound to a family with a picture and at once to one without (as scrolling reuses rows) shows no picture once that first load is done. */
    @Test
    public void reusedRowKeepsNoEarlierPicture() throws IOException {
        token = cloud.signIn().getUserToken();
        String picture = cloud.server.url() + "/images/scene1.png";
        // 甲 and 丙 share one picture, 乙 has none. With the starting family they fill positions 0 to
        // 3.
        cloud.post("/rest/company/create.htm", "userToken", token, "name", "甲", "logo", picture);
        cloud.post("/rest/company/create.htm", "userToken", token, "name", "乙");
        cloud.post("/rest/company/create.htm", "userToken", token, "name", "丙", "logo", picture);
        FamilyManagementActivity list = Robolectric.setupActivity(FamilyManagementActivity.class);
        RecyclerView rv = list.findViewById(R.id.rcview);
        waitFor(() -> rv.getAdapter().getItemCount() == 4);
        // Lays out the rows so the holders for positions 1 and 3 exist.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder row = rv.findViewHolderForAdapterPosition(1);
        assertEquals("甲", ((TextView) row.itemView.findViewById(R.id.tv_name)).getText().toString());
        // Rebinding row 1 to 乙 straight away, while 甲's picture may still be loading, mimics a row
        // reused by scrolling.
        rv.getAdapter().bindViewHolder(row, 2);
        assertEquals("乙", ((TextView) row.itemView.findViewById(R.id.tv_name)).getText().toString());
        ImageView same = rv.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.iv_photo);
        // 丙 loads the same url. Once its picture shows, that load has ended, and row 1 must still
        // have no drawable.
        waitFor(() -> same.getDrawable() != null);
        waitFor(() -> ((ImageView) row.itemView.findViewById(R.id.iv_photo)).getDrawable() == null);
    }

    /** Taps the add dialog's picture, picks "from the album" and hands back a photo with that content; waits for the upload. */
    static void uploadPhoto(Activity activity, Dialog add, byte[] content) throws IOException {
        add.findViewById(R.id.rl_scene_picture).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_upload).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // The photo's content is written to a temp file and returned as a file Uri, as a picker's
        // result would be.
        File photo = File.createTempFile("photo", ".png");
        Files.write(photo.toPath(), content);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // Taken right after the result, so this is the loading dialog shown during the upload. The
        // method returns once it is hidden.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    static Dialog addDialog(Activity activity, String name) {
        // Opens the add dialog and types the name without confirming. The caller taps tv_determine
        // after any picture steps.
        activity.findViewById(R.id.tv_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_username)).setText(name);
        return dialog;
    }

    /** Scrolls the list to its end (dy < 0) or top and drags the SmartRefreshLayout around it by dy. */
    static void pull(RecyclerView rv, float dy) {
        // A negative dy scrolls to the last row and drags upward. Waiting until the list cannot
        // scroll further that way lets the refresh layout take the drag instead of the list.
        rv.scrollToPosition(dy < 0 ? rv.getAdapter().getItemCount() - 1 : 0);
        waitFor(() -> rv.canScrollVertically(dy < 0 ? 1 : -1) == false);
        View layout = (View) rv.getParent();
        long t = SystemClock.uptimeMillis();
        // The drag starts mid-height. For dy = -400 the finger moves 40 px up, then 400 px, and
        // lifts there.
        float y = layout.getHeight() / 2f;
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y + dy / 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y + dy, 0));
    }

    /** The server's family of that name as the user sees it, or null. */
    private JSONObject family(String name) {
        try {
            // Two pages of 100 cover up to 200 families, enough for the 101 this class creates.
            // The first family whose name matches is returned.
            for (String no : new String[]{"1", "2"}) {
                for (Object o : cloud.post("/rest/company/searchByStaff.htm", "userToken", token, "size", "100", "no", no).getJSONArray("list")) {
                    if (((JSONObject) o).getString("name").equals(name)) {
                        return (JSONObject) o;
                    }
                }
            }
            return null;
        } catch (IOException e) {
            // Rethrown unchecked so lambdas passed to waitFor can call this method.
            throw new UncheckedIOException(e);
        }
    }
}
