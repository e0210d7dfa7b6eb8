/*
 * Exercises the login, code-login, register and forgot-password screens against the local server.
 * The demo account PHONE uses password 123456 and is named 演示用户. @Before clears the saved user, so
 * each test starts signed out. type fills a field, getCode gets an SMS code through the screen's
 * button, and loginByPassword does a full password login and returns the intent of the screen that
 * comes next. The tests check toasts for bad input, the saved UserBean after login, and the
 * server's view of the password afterwards.
 */
package com.prinedex.intelligentdoorlock.module.login;

import static com.prinedex.intelligentdoorlock.CloudServerRule.toastShown;
import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.login.activity.ForgetpwdActivity;
import com.prinedex.intelligentdoorlock.module.login.activity.LoginsActivity;
import com.prinedex.intelligentdoorlock.module.login.activity.RegisterActivity;
import com.prinedex.intelligentdoorlock.module.main.activity.MainActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String PHONE = "13800000000";

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    @Before
    public void signedOut() {
        // Without this, a saved user would make LoginActivity go straight to MainActivity, which
        // is what the restart check relies on.
        UserBean.clearUserBean();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks "get code" and returns the code the server's SMS gateway sent. */
    private String getCode(Activity a, String phone) {
        type(a, R.id.et_phone, phone);
        a.findViewById(R.id.tv_code).performClick();
        // The wait needs both a code on the server and a disabled button, meaning the countdown
        // has begun; the code is read only after that.
        waitFor(() -> cloud.server.smsCode(phone) != null && !a.findViewById(R.id.tv_code).isEnabled());
        return cloud.server.smsCode(phone);
    }

    /** Logs in by password on LoginsActivity; returns the intent of the screen it opens. */
    private Intent loginByPassword(String phone, String password) {
        LoginsActivity a = Robolectric.setupActivity(LoginsActivity.class);
        type(a, R.id.et_phone, phone);
        type(a, R.id.et_pwd, password);
        a.findViewById(R.id.tv_login).performClick();
        // The screen finishes on success, so waiting for that comes before reading the next
        // intent.
        waitFor(a::isFinishing);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void passwordLoginOpensHomeAndSurvivesRestart() {
        Intent next = loginByPassword(PHONE, "123456");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        UserBean saved = UserBean.getUserBean();
        assertEquals(PHONE, saved.getPhone());
        assertEquals("演示用户", saved.getName());
        assertNotNull(saved.getUserToken());

        LoginActivity restarted = Robolectric.setupActivity(LoginActivity.class);
        // On a fresh start with a saved user, LoginActivity is expected to forward to
        // MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(restarted).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passwordLoginRefusesBadInput() {
        LoginsActivity a = Robolectric.setupActivity(LoginsActivity.class);
        // Each row holds phone, password and expected toast. The second row's phone has only 10
        // digits, so it fails the format check.
        String[][] cases = {{"", "123456", "手机号不能为空"}, {"1380000000", "123456", "请输入正确的手机号"}, {PHONE, "", "密码不能为空"}};
        for (String[] c : cases) {
            type(a, R.id.et_phone, c[0]);
            type(a, R.id.et_pwd, c[1]);
            a.findViewById(R.id.tv_login).performClick();
            assertTrue(toastShown(c[2]));
        }
        // After the loop the phone field still holds PHONE from the last row, so this is a correct
        // phone with a wrong password. The server must refuse it, and the screen must stay open
        // with nothing started.
        type(a, R.id.et_pwd, "654321");
        a.findViewById(R.id.tv_login).performClick();
        waitFor(() -> toastShown("手机号或密码错误"));
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void codeLoginWithCountdown() {
        LoginsActivity a = Robolectric.setupActivity(LoginsActivity.class);
        a.findViewById(R.id.tv_codelogin).performClick();
        String code = getCode(a, PHONE);
        // While counting down, the code button shows digits followed by s, such as 60s.
        assertTrue(((TextView) a.findViewById(R.id.tv_code)).getText().toString().matches("\\d+s"));
        type(a, R.id.et_code, code);
        a.findViewById(R.id.tv_login).performClick();
        waitFor(a::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(PHONE, UserBean.getUserBean().getPhone());
    }

    @Test
    public void registerThenLogIn() {
        RegisterActivity a = Robolectric.setupActivity(RegisterActivity.class);
        String phone = "13912345678";
        type(a, R.id.et_code, getCode(a, phone));
        type(a, R.id.et_pwd1, "abc123");
        type(a, R.id.et_pwd2, "abc123");
        a.findViewById(R.id.tv_register).performClick();
        waitFor(a::isFinishing);
        assertTrue(toastShown("注册成功"));
        assertEquals(MainActivity.class.getName(), loginByPassword(phone, "abc123").getComponent().getClassName());
        assertEquals(phone, UserBean.getUserBean().getPhone());
    }

    @Test
    public void forgotPasswordThenLogIn() {
        LoginsActivity login = Robolectric.setupActivity(LoginsActivity.class);
        login.findViewById(R.id.tv_forgetpwd).performClick();
        Intent forget = shadowOf(login).getNextStartedActivity();
        assertEquals(ForgetpwdActivity.class.getName(), forget.getComponent().getClassName());
        ForgetpwdActivity a = Robolectric.buildActivity(ForgetpwdActivity.class, forget).setup().get();
        type(a, R.id.et_code, getCode(a, PHONE));
        type(a, R.id.et_pwd1, "newpass1");
        // Differing passwords are refused with 两次密码不一致; the screen stays open, and the corrected
        // pair is then submitted.
        type(a, R.id.et_pwd2, "newpass2");
        a.findViewById(R.id.tv_reset).performClick();
        assertTrue(toastShown("两次密码不一致"));
        type(a, R.id.et_pwd2, "newpass1");
        a.findViewById(R.id.tv_reset).performClick();
        waitFor(a::isFinishing);
        // The old password 123456 must no longer log in (the server's login gives null), while the
        // new one reaches MainActivity.
        assertNull(cloud.server.login(PHONE, "123456"));
        assertEquals(MainActivity.class.getName(), loginByPassword(PHONE, "newpass1").getComponent().getClassName());
    }
}
