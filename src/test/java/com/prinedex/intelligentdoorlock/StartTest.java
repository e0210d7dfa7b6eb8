/*
 * Checks the start-up routing of the login screen under Robolectric with the local cloud server
 * running. With no saved user, the screen offers the register and login screens. With a saved
 * user, it forwards to the home screen, whose three tab fragments are all added at start and are
 * switched by hiding and showing them.
 */
package com.prinedex.intelligentdoorlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.equipment.EquipmentFragment;
import com.prinedex.intelligentdoorlock.module.find.FindFrgment;
import com.prinedex.intelligentdoorlock.module.login.LoginActivity;
import com.prinedex.intelligentdoorlock.module.login.activity.LoginsActivity;
import com.prinedex.intelligentdoorlock.module.login.activity.RegisterActivity;
import com.prinedex.intelligentdoorlock.module.main.activity.MainActivity;
import com.prinedex.intelligentdoorlock.module.my.MyFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    @Test
    public void loginScreenOffersLoginAndRegister() {
        // A saved user would make LoginActivity forward to the home screen, as the next test
        // shows; clearing it keeps the login screen open.
        UserBean.clearUserBean();
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        TextView register = activity.findViewById(R.id.tv_register);
        register.performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees the login
        // intent and the final null proves that the two clicks started nothing else.
        assertEquals(RegisterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.tv_login).performClick();
        assertEquals(LoginsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void savedUserOpensHomeWithThreeTabs() {
        // Saves the demo user with a fresh token, and that saved user is what makes LoginActivity
        // skip its own screen.
        cloud.signIn();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());

        // Built from the forwarded intent, so MainActivity receives whatever extras the login
        // screen passed on.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Fragment equipment = main.getSupportFragmentManager().findFragmentByTag("equipment");
        Fragment find = main.getSupportFragmentManager().findFragmentByTag("find");
        Fragment my = main.getSupportFragmentManager().findFragmentByTag("my");
        assertTrue(equipment instanceof EquipmentFragment && find instanceof FindFrgment && my instanceof MyFragment);
        // The equipment tab is the one shown at start; the other two fragments exist but are
        // hidden.
        assertFalse(equipment.isHidden());
        assertTrue(find.isHidden() && my.isHidden());

        main.findViewById(R.id.tab_my).performClick();
        // Fragment transactions run asynchronously, so idling lets the transaction from the tab
        // click take effect before visibility is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(my.isVisible());
        assertTrue(equipment.isHidden() && find.isHidden());
        main.findViewById(R.id.tab_find).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(find.isVisible() && my.isHidden());
    }
}
