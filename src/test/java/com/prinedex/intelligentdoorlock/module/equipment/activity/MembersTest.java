/*
 * Follows a landlord adding a registered phone user to a room, making them an administrator,
 * changing their dates and removing them, under Robolectric against the cloud rule's server. The
 * test registers the second user through the server API, reads the landlord's first family and
 * room, and opens MyRoomActivity. Each following screen is built from the intent the previous
 * screen started. Every change is checked on screen with waitFor and on the server through
 * member(). member() depends on token and roomId, which the test sets first.
 */
package com.prinedex.intelligentdoorlock.module.equipment.activity;

import static com.prinedex.intelligentdoorlock.CloudServerRule.toastShown;
import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;

@RunWith(RobolectricTestRunner.class)
public class MembersTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * The second user's phone, used to register, search and find the record in member().
     */
    private static final String PHONE = "13900000001";
    private String token;
    private String roomId;

    @Test
    public void addPersonByPhoneThenChangeIdentityDatesAndDelete() throws IOException {
        token = cloud.signIn().getUserToken();
        cloud.post("/rest/hoteluser/sendCode.htm", "phone", PHONE, "catalog", "register");
        // The cloud rule's server returns the SMS code it sent to this phone.
        cloud.post("/rest/hoteluser/register.htm", "phone", PHONE, "code", cloud.server.smsCode(PHONE), "password", "654321");
        // The landlord's first family and the first room in it.
        String familyId = cloud.post("/rest/company/searchByStaff.htm", "userToken", token).getJSONArray("list").getJSONObject(0).getString("id");
        roomId = cloud.post("/rest/room/searchByStaff.htm", "userToken", token, "company", familyId).getJSONArray("list").getJSONObject(0).getString("id");
        // Both ids are passed as ints.
        MyRoomActivity room = Robolectric.buildActivity(MyRoomActivity.class, new Intent()
                .putExtra("roomId", Integer.parseInt(roomId)).putExtra("familyId", Integer.parseInt(familyId))).setup().get();
        waitFor(() -> ((TextView) room.findViewById(R.id.tv_name)).getText().toString().equals("客厅"));

        room.findViewById(R.id.iv_menu).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rl_personnel).performClick();
        Dialog people = ShadowDialog.getLatestDialog();
        RecyclerView members = people.findViewById(R.id.rcview);
        // Before the add, row 0 is the landlord.
        assertEquals("房东", row(members, 0, R.id.tv_type));

        people.findViewById(R.id.tv_add).performClick();
        AddPersonnelActivity add = Robolectric.buildActivity(AddPersonnelActivity.class, shadowOf(room).getNextStartedActivity()).setup().get();
        EditText search = add.findViewById(R.id.et_search);
        // The search runs as the text changes, with no button; an unregistered number gets the
        // not-found toast.
        search.setText("13900000009");
        waitFor(() -> toastShown("该用户不存在"));
        search.setText(PHONE);
        RecyclerView found = add.findViewById(R.id.rv_person_list);
        waitFor(() -> found.getAdapter().getItemCount() == 1);
        assertEquals("用户0001", row(found, 0, R.id.tv_name));
        // Tapping add on the found row opens a confirm dialog, and confirming it finishes the
        // screen.
        found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_add).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(add::isFinishing);
        waitFor(() -> members.getAdapter().getItemCount() == 2);
        assertEquals("用户0001", row(members, 1, R.id.tv_name));

        members.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The member screen is started for result, so it is taken from
        // getNextStartedActivityForResult.
        AdministratorsActivity person = Robolectric.buildActivity(AdministratorsActivity.class,
                shadowOf(room).getNextStartedActivityForResult().intent).setup().get();
        TextView identity = person.findViewById(R.id.identity);
        // A newly added member starts as tenant; the confirmed change makes them administrator,
        // stored as authCode 1.
        waitFor(() -> identity.getText().toString().equals("租户"));
        identity.performClick();
        confirmWithPhoneDigits();
        waitFor(() -> identity.getText().toString().equals("管理员"));
        assertEquals(1, member().getIntValue("authCode"));

        // Month 9 counts from 0, so the screen and the server show "2030-10-15".
        pickDate(person, R.id.rl_endtime, 2030, 9, 15);
        TextView end = person.findViewById(R.id.tv_end_time);
        waitFor(() -> end.getText().toString().equals("2030-10-15"));
        assertEquals("2030-10-15", member().getString("endDate"));

        // Month 2 is March, giving "2030-03-05".
        pickDate(person, R.id.rl_checktime, 2030, 2, 5);
        TextView begin = person.findViewById(R.id.tv_check_time);
        waitFor(() -> begin.getText().toString().equals("2030-03-05"));
        assertEquals("2030-03-05", member().getString("beginDate"));

        person.findViewById(R.id.delete).performClick();
        confirmWithPhoneDigits();
        waitFor(person::isFinishing);
        waitFor(() -> members.getAdapter().getItemCount() == 1);
        // After deletion only the landlord remains and the server has no record for the phone.
        assertNull(member());
    }

    /** Taps the date row and picks that day in its picker (month from 0). */
    private static void pickDate(AdministratorsActivity person, int row, int year, int month, int day) {
        person.findViewById(row).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) ((ViewGroup) shadowOf(picker).getView()).getChildAt(0)).updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void confirmWithPhoneDigits() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_phone)).setText("0000");
        dialog.findViewById(R.id.tv_confirm).performClick();
    }

    private static String row(RecyclerView rv, int position, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets the list bind its rows; an unbound position gives a null view holder.
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** The server's record of the second user in the room, or null. */
    private JSONObject member() {
        try {
            // post throws IOException, so it is wrapped as UncheckedIOException to keep callers
            // and assertions free of checked exceptions.
            for (Object o : cloud.post("/rest/roommanager/search.htm", "userToken", token, "room", roomId).getJSONArray("list")) {
                if (((JSONObject) o).getString("phone").equals(PHONE)) {
                    return (JSONObject) o;
                }
            }
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
