package com.prinedex.intelligentdoorlock;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.prinedex.intelligentdoorlock.bean.UserBean;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import cloud.DoorLockCloudServer;

/** Starts the cloud-server stand-in on 127.0.0.1 and points the app's HTTP client at it. */
public class CloudServerRule extends ExternalResource {

    public final DoorLockCloudServer server = new DoorLockCloudServer();

    @Override
    protected void before() {
        // Port 0 lets the system pick a free port, and url() reports the port that was chosen.
        server.start(0);
        // The app's HTTP client reads this property. after() clears it before stopping the server,
        // so it cannot leak into the next test.
        System.setProperty("doorlock.server", server.url());
    }

    @Override
    protected void after() {
        System.clearProperty("doorlock.server");
        server.stop();
    }

    /** Signs the demo user in as the login screens do: the server's reply saved as the UserBean. */
    public UserBean signIn() {
        // The user JSON is converted to UserBean the way the login screens store it. The token
        // comes from a real login of the same demo number.
        UserBean user = com.alibaba.fastjson.JSON.parseObject(server.user("13800000000").toJSONString(), UserBean.class);
        user.setUserToken(server.login("13800000000", "123456"));
        UserBean.saveUserBean(user);
        return user;
    }

    /** Posts a form (key, value, key, value, ...) to the stand-in as plain HTTP; returns its JSON answer. */
    public com.alibaba.fastjson.JSONObject post(String path, String... form) throws java.io.IOException {
        okhttp3.FormBody.Builder body = new okhttp3.FormBody.Builder();
        // The form is read in key/value pairs. An odd count throws on the last key.
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        okhttp3.Request request = new okhttp3.Request.Builder().url(server.url() + path).post(body.build()).build();
        // try-with-resources closes the response once its body has been read.
        try (okhttp3.Response response = HTTP.newCall(request).execute()) {
            return com.alibaba.fastjson.JSON.parseObject(response.body().string());
        }
    }

    private static final okhttp3.OkHttpClient HTTP = new okhttp3.OkHttpClient();

    /**
     * Whether a toast with that text was shown during this test (utilcode's ToastUtils draws its
     * own view). Not just the latest: a screen left open by an earlier test may still toast.
     */
    public static boolean toastShown(String text) {
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // The toast's text is found through its message view. contentEquals compares the text
            // itself, whatever CharSequence type it is.
            if (text.contentEquals(((TextView) toast.getView().findViewById(android.R.id.message)).getText())) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds (answers arrive from OkHttp's threads). */
    public static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 seconds. Each pass idles the main looper first, so callbacks posted
        // from OkHttp threads get to run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
