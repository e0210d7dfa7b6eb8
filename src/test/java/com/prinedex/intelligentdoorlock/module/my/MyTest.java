/*
 * Tests the Me tab and the screens behind it against the local server. These cover name, note and
 * avatar edits and logout in settings, a password change, real-name authentication with two
 * photos, refused oversized uploads, and the About screen's version check and privacy page. next
 * builds the activity that a screen just started, using the same intent. pickPhoto runs the
 * chooser, an ACTION_PICK result and the upload wait. download fetches an uploaded file from the
 * server's URL, so its bytes can be compared with what was picked. Each check looks at the screen,
 * the saved UserBean and the server's user record.
 */
package com.prinedex.intelligentdoorlock.module.my;

import static com.prinedex.intelligentdoorlock.CloudServerRule.toastShown;
import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.bean.UserBean;
import com.prinedex.intelligentdoorlock.module.login.LoginActivity;
import com.prinedex.intelligentdoorlock.module.login.activity.H5Activity;
import com.prinedex.intelligentdoorlock.module.main.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MyTest {

    private static final String PHONE = "13800000000";

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /** Starts the screen the activity just started (the intent it sent). */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The started class is checked first, so a wrong screen fails here rather than when
        // building.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the photo view, picks "from the album" and hands back a picture file with that content; waits for the upload. */
    private static void pickPhoto(Activity a, int viewId, String content) throws Exception {
        a.findViewById(viewId).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picture = File.createTempFile("album", ".jpg");
        Files.write(picture.toPath(), content.getBytes(StandardCharsets.UTF_8));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The newest dialog is read again on each check, and its hiding is taken as the end of the
        // upload.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static String download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is read as UTF-8 text, matching how pickPhoto wrote the picked
            // content.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Opens the name or note dialog of the settings screen and confirms that text. */
    private static void editInDialog(Activity a, int rowId, String text) {
        a.findViewById(rowId).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_username)).setText(text);
        dialog.findViewById(R.id.tv_confirm_modification).performClick();
    }

    @Test
    public void meTabSettingsEditAndLogout() throws Exception {
        cloud.signIn();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.tab_my).performClick();
        // The Me tab's fragment is found by its tag "my"; the name and note below are the demo
        // account's defaults.
        Fragment my = main.getSupportFragmentManager().findFragmentByTag("my");
        assertEquals("演示用户", ((TextView) my.getView().findViewById(R.id.tv_username)).getText().toString());
        assertEquals("欢迎使用智能门锁", ((TextView) my.getView().findViewById(R.id.tv_note)).getText().toString());
        my.getView().findViewById(R.id.rl_setting).performClick();
        MySettingActivity settings = next(main, MySettingActivity.class);
        assertEquals(PHONE, ((TextView) settings.findViewById(R.id.tv_account_number)).getText().toString());

        editInDialog(settings, R.id.rl_username, "张三");
        waitFor(() -> "张三".equals(((TextView) settings.findViewById(R.id.tv_username)).getText().toString()));
        editInDialog(settings, R.id.rl_autograph, "新的签名");
        waitFor(() -> "新的签名".equals(((TextView) settings.findViewById(R.id.tv_autograph)).getText().toString()));
        pickPhoto(settings, R.id.iv_headportrait, "avatar-picture");
        // The avatar URL appears in UserBean only after the server answers, so the server-side
        // checks follow this wait.
        waitFor(() -> !android.text.TextUtils.isEmpty(UserBean.getUserBean().getAvatar())); // the app saved the server's answer
        // Downloading the server's avatar URL must give back "avatar-picture", so the picked bytes
        // reached the server unchanged.
        assertEquals("avatar-picture", download(cloud.server.user(PHONE).getString("avatar")));
        assertEquals("张三", cloud.server.user(PHONE).getString("name"));
        assertEquals("新的签名", cloud.server.user(PHONE).getString("note"));
        assertEquals(cloud.server.user(PHONE).getString("avatar"), UserBean.getUserBean().getAvatar());
        assertEquals("张三", UserBean.getUserBean().getName());

        settings.findViewById(R.id.tv_logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Logout opens LoginActivity and leaves no saved user.
        assertNull(UserBean.getUserBean());
    }

    @Test
    public void changePasswordAndRealNameAuthentication() throws Exception {
        cloud.signIn();
        AccountSecurityActivity security = Robolectric.setupActivity(AccountSecurityActivity.class);
        security.findViewById(R.id.rl_account_password).performClick();
        ResetPasswordActivity reset = next(security, ResetPasswordActivity.class);
        reset.findViewById(R.id.tv_code).performClick();
        waitFor(() -> cloud.server.smsCode(PHONE) != null);
        ((EditText) reset.findViewById(R.id.et_code)).setText(cloud.server.smsCode(PHONE));
        ((EditText) reset.findViewById(R.id.et_newpwd1)).setText("secret99");
        ((EditText) reset.findViewById(R.id.et_newpwd2)).setText("secret99");
        reset.findViewById(R.id.tv_determine).performClick();
        waitFor(reset::isFinishing);
        // The password change is proven on the server: secret99 must log in.
        assertNotNull(cloud.server.login(PHONE, "secret99"));

        security.findViewById(R.id.rl_real_name_authentication).performClick();
        RealNameAuthenticationActivity auth = next(security, RealNameAuthenticationActivity.class);
        assertEquals(PHONE, ((TextView) auth.findViewById(R.id.tv_phone_number)).getText().toString());
        pickPhoto(auth, R.id.face, "portrait-side");
        pickPhoto(auth, R.id.national_emblem, "emblem-side");
        auth.findViewById(R.id.tv_code).performClick();
        // The wait also requires the code button to be disabled, so the countdown has started
        // before the code is typed.
        waitFor(() -> cloud.server.smsCode(PHONE) != null && !auth.findViewById(R.id.tv_code).isEnabled());
        ((EditText) auth.findViewById(R.id.et_real_name)).setText("张三");
        ((EditText) auth.findViewById(R.id.et_id_number)).setText("11010519491231002X");
        ((EditText) auth.findViewById(R.id.et_verification_code)).setText(cloud.server.smsCode(PHONE));
        auth.findViewById(R.id.tv_submit).performClick();
        waitFor(() -> cloud.server.user(PHONE).getIntValue("certification") == 1);
        // The test expects the emblem-side photo under front and the portrait side under back.
        assertEquals("emblem-side", download(cloud.server.user(PHONE).getString("front")));
        assertEquals("portrait-side", download(cloud.server.user(PHONE).getString("back")));
        assertEquals("张三", cloud.server.user(PHONE).getString("realName"));
    }

    @Test
    public void aPhotoTheServerRefusesIsReportedOnBothUploadScreens() throws Exception {
        cloud.signIn();
        // 12 × 1024 × 1024 ASCII characters make 12,582,912 bytes, over the server's limit.
        String tooLarge = "x".repeat(12 * 1024 * 1024); // over the server's limit: it answers 413, not JSON
        pickPhoto(Robolectric.setupActivity(MySettingActivity.class), R.id.iv_headportrait, tooLarge);
        assertTrue(toastShown("上传失败"));
        // After the refused upload the server's avatar is still empty.
        assertEquals("", cloud.server.user(PHONE).getString("avatar"));
        // Clearing the toasts makes the second check see only toasts from the authentication
        // screen.
        ShadowToast.reset();
        pickPhoto(Robolectric.setupActivity(RealNameAuthenticationActivity.class), R.id.face, tooLarge);
        assertTrue(toastShown("上传失败"));
    }

    @Test
    public void aboutVersionCheckAndPrivacyPolicy() {
        cloud.signIn();
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        about.findViewById(R.id.rlnew_version).performClick();
        // With no release set on the server, the check only logs an oldcode= line and no dialog
        // may appear.
        waitFor(() -> ShadowLog.getLogsForTag("zt").stream().anyMatch(l -> l.msg.startsWith("oldcode=")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        cloud.server.setRelease("com.prinedex.intelligentdoorlock", 12);
        about.findViewById(R.id.rlnew_version).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // once version 12 is installed, the same release is no longer offered
        android.app.AlertDialog offered = ShadowAlertDialog.getLatestAlertDialog();
        offered.dismiss();
        // Raising the installed version code to 12 should make release 12 no longer count as new.
        shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).setLongVersionCode(12);
        AboutActivity updated = Robolectric.setupActivity(AboutActivity.class);
        // Log lines counted before the click let the wait detect that this screen's check has run.
        long checks = ShadowLog.getLogsForTag("zt").stream().filter(l -> l.msg.startsWith("oldcode=")).count();
        updated.findViewById(R.id.rlnew_version).performClick();
        waitFor(() -> ShadowLog.getLogsForTag("zt").stream().filter(l -> l.msg.startsWith("oldcode=")).count() > checks);
        // The newest alert is still the dismissed one, so the second check showed no new dialog.
        assertSame(offered, ShadowAlertDialog.getLatestAlertDialog());

        about.findViewById(R.id.rl_privacy_policy).performClick();
        H5Activity h5 = next(about, H5Activity.class);
        // The privacy row must open H5Activity, and its WebView must load the fixed privacy page
        // URL.
        assertEquals("https://iot.doorlock-service.example/privacy.html", shadowOf((android.webkit.WebView) h5.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
