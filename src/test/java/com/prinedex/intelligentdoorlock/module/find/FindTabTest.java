/*
 * Checks the find tab of MainActivity against the local server. For a user with families, the scan
 * row must start AddTotalDeviceActivity carrying the first family's id even after a second family
 * exists. For a user with no family, the devices tab and the find tab must each show the same
 * toast.
 */
package com.prinedex.intelligentdoorlock.module.find;

import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.equipment.activity.AddTotalDeviceActivity;
import com.prinedex.intelligentdoorlock.module.main.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FindTabTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    @Test
    public void scanOpensAddDeviceForTheFirstFamily() throws Exception {
        String token = cloud.signIn().getUserToken();
        // The first family's id is read before 父母家 is created, so the test can tell that scan
        // picks the first family and not the newest one.
        int first = cloud.post("/rest/company/searchByStaff.htm", "userToken", token).getJSONArray("list").getJSONObject(0).getIntValue("id");
        cloud.post("/rest/company/create.htm", "userToken", token, "name", "父母家");

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.tab_find).performClick();
        // A lambda can only capture effectively final locals, so a one-element array carries the
        // started intent out of the wait.
        Intent[] add = new Intent[1];
        // The scan row is clicked again on every check because the families may not have loaded
        // yet; a familyId extra of 0 (the default) counts as not loaded.
        waitFor(() -> {
            main.findViewById(R.id.rl_scan).performClick();
            add[0] = shadowOf(main).getNextStartedActivity();
            return add[0].getIntExtra("familyId", 0) != 0;
        });
        assertEquals(AddTotalDeviceActivity.class.getName(), add[0].getComponent().getClassName());
        assertEquals(first, add[0].getIntExtra("familyId", 0));
    }

    @Test
    public void aUserWithoutFamilyIsToldSo() throws Exception {
        String phone = "13900000001";
        cloud.post("/rest/hoteluser/sendCode.htm", "phone", phone, "catalog", "register");
        // The account is registered through the server's endpoints with the SMS code the server
        // recorded, so it owns no family.
        cloud.post("/rest/hoteluser/register.htm", "phone", phone, "code", cloud.server.smsCode(phone), "password", "654321");
        UserBean user = JSON.parseObject(cloud.server.user(phone).toJSONString(), UserBean.class);
        user.setUserToken(cloud.server.login(phone, "654321"));
        // Saving the bean built from the server's record, plus a fresh token, makes MainActivity
        // start as this user.
        UserBean.saveUserBean(user);

        Robolectric.setupActivity(MainActivity.class);
        // the devices tab and the find tab both say it
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        for (android.widget.Toast toast : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getShownToasts()) {
            assertEquals("你还没有建立家庭", ((android.widget.TextView) toast.getView().findViewById(android.R.id.message)).getText().toString());
        }
    }
}
