/*
 * Robolectric tests for the main screen's devices tab against the cloud server that
 * CloudServerRule runs. They check the device and room counts, pull-down refresh and pull-up
 * paging, and the family-switch popup. They check the extras passed when the lock, room and
 * family-management screens are started. They also cover the weather line built from the located
 * city, and what happens when location permission is refused. CityGeocoder replaces the platform
 * Geocoder for every test here. Its static `found` and `asked` are shared state: the weather test
 * sets the address before each lookup and reads the call count afterwards.
 */
package com.prinedex.intelligentdoorlock.module.equipment;

import static com.prinedex.intelligentdoorlock.CloudServerRule.toastShown;
import static com.prinedex.intelligentdoorlock.CloudServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.prinedex.intelligentdoorlock.CloudServerRule;
import com.prinedex.intelligentdoorlock.R;
import com.prinedex.intelligentdoorlock.module.equipment.activity.FamilyManagementActivity;
import com.prinedex.intelligentdoorlock.module.equipment.activity.MyRoomActivity;
import com.prinedex.intelligentdoorlock.module.main.activity.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DevicesTabTest.CityGeocoder.class)
public class DevicesTabTest {

    /** The platform geocoder: every Geocoder finds the city set here. */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Static, so every Geocoder instance reads the same list. The empty default means a lookup
         * finds no address until a test assigns one.
         */
        static List<Address> found = Collections.emptyList();
        /**
         * Counts getFromLocation calls. It is never reset, so a test compares it against a
         * snapshot it took earlier, not against zero.
         */
        static int asked;

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as available, so a caller that checks isPresent first still goes
            // on to getFromLocation.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // The coordinates and max are ignored: each call returns whatever `found` holds at
            // that moment.
            asked++;
            return found;
        }
    }

    @Rule
    public CloudServerRule cloud = new CloudServerRule();

    /**
     * Generic findViewById, so the result is typed as TextView for the getText calls in the
     * assertions.
     */
    private static TextView text(MainActivity a, int id) {
        return a.findViewById(id);
    }

    /** Drags a finger dy pixels (down > 0) over the view and lets go. */
    private static void drag(View v, float dy) {
        // All four events share down time t and are 10 ms apart. For dy = 300 the finger goes down
        // at y 200, moves to 275 and then to 500, and lifts at 500. The small first step lets the
        // layout start tracking before the full move.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 200 + dy / 4, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 200 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 200 + dy, 0));
    }

    private static void tapItem(View recycler, int position) {
        // Runs main-looper tasks due within 100 ms so the list lays out rows for data that just
        // arrived. Otherwise findViewHolderForAdapterPosition could return null and the click
        // would throw.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        ((RecyclerView) recycler).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static View popup() {
        // The most recently shown popup of the application, which here is the family-switch popup
        // opened from rl_myhome.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void firstFamilyDevicesAndRooms_refreshPagesSwitchFamilyAndOpen() throws Exception {
        String token = cloud.signIn().getUserToken();
        // The signed-in account's first family and its first room. Their ids are compared later
        // with the extras of the started screens.
        int family = cloud.post("/rest/company/searchByStaff.htm", "userToken", token).getJSONArray("list").getJSONObject(0).getIntValue("id");
        int room = cloud.post("/rest/room/searchByStaff.htm", "userToken", token, "company", "" + family).getJSONArray("list").getJSONObject(0).getIntValue("id");
        // A second family with no devices or rooms, so switching to it must show zero counts.
        cloud.post("/rest/company/create.htm", "userToken", token, "name", "父母家");

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // The counts come from the server after the screen starts. The first family begins with
        // one device and one room.
        waitFor(() -> "1个设备".equals(text(main, R.id.tv_equipment).getText().toString())
                && "1个房间".equals(text(main, R.id.tv_room).getText().toString()));
        assertEquals("我的家", text(main, R.id.tv_myhome).getText().toString());

        // a lock bound meanwhile shows after a pull down; a pull up at the end finds no next page
        int bound = cloud.post("/rest/room/createSimple.htm", "userToken", token, "id", "" + room, "uuid", "DL2024000002").getIntValue("id");
        View devices = main.findViewById(R.id.srlayout1);
        // Dragging down refreshes the list and picks up the new lock. Dragging up asks for another
        // page, and the toast says there is none, so the count stays at two.
        drag(devices, 300);
        waitFor(() -> "2个设备".equals(text(main, R.id.tv_equipment).getText().toString()));
        drag(devices, -300);
        waitFor(() -> toastShown("已经到底了"));
        assertEquals("2个设备", text(main, R.id.tv_equipment).getText().toString());

        // Row 1 is the lock bound above, as the "id" extra shows. Here roomId travels as a String,
        // while the room screen below gets it as an int.
        tapItem(main.findViewById(R.id.rv_equipment), 1);
        Intent lock = shadowOf(main).getNextStartedActivity();
        assertEquals(MyHomeActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals(family, lock.getIntExtra("familyId", -1));
        assertEquals("" + room, lock.getStringExtra("roomId"));
        assertEquals("客厅", lock.getStringExtra("name"));
        assertEquals("B01", lock.getStringExtra("type"));
        assertEquals("" + bound, lock.getStringExtra("id"));

        // ll_room swaps the visible list: srlayout1 is hidden and srlayout2 is shown. ll_equipment
        // swaps them back.
        main.findViewById(R.id.ll_room).performClick();
        assertEquals(View.GONE, devices.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.srlayout2).getVisibility());
        tapItem(main.findViewById(R.id.rv_room), 0);
        Intent roomScreen = shadowOf(main).getNextStartedActivity();
        assertEquals(MyRoomActivity.class.getName(), roomScreen.getComponent().getClassName());
        assertEquals(room, roomScreen.getIntExtra("roomId", -1));
        assertEquals(family, roomScreen.getIntExtra("familyId", -1));
        main.findViewById(R.id.ll_equipment).performClick();
        assertEquals(View.VISIBLE, devices.getVisibility());

        main.findViewById(R.id.rl_myhome).performClick();
        // Popup row 1 is the second family. Its name shows at once, while the counts reload from
        // the server and become zero.
        tapItem(popup().findViewById(R.id.rcview), 1);
        assertEquals("父母家", text(main, R.id.tv_myhome).getText().toString());
        waitFor(() -> "0个设备".equals(text(main, R.id.tv_equipment).getText().toString())
                && "0个房间".equals(text(main, R.id.tv_room).getText().toString()));
        main.findViewById(R.id.rl_myhome).performClick();
        // The name in the popup opens family management, not a family switch.
        popup().findViewById(R.id.tv_name).performClick();
        assertEquals(FamilyManagementActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void weatherOfTheLocatedCity() {
        cloud.signIn();
        // Granted before the activity is built, so the screen locates itself instead of asking for
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Address shanghai = new Address(Locale.CHINA);
        shanghai.setLocality("上海市");
        CityGeocoder.found = Collections.singletonList(shanghai);
        // Built without setup, so the LocationManager can be primed with an enabled provider and a
        // last fix before the activity's lifecycle starts.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        // These coordinates only give the fix a value. CityGeocoder ignores them and returns
        // Shanghai.
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        LocationManager locations = (LocationManager) controller.get().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);

        MainActivity main = controller.setup().get();
        TextView weather = main.findViewById(R.id.tv_weathercondition);
        waitFor(() -> weather.getText().length() > 0);
        // Weather text and icon for Shanghai as the cloud server answers them. The icon is checked
        // through the resource its background drawable was created from.
        assertEquals("多云 28℃ | 空气优 PM2.5:18", weather.getText().toString());
        assertEquals(R.mipmap.o4, shadowOf(main.findViewById(R.id.iv_weather).getBackground()).getCreatedFromResId());

        // back on the screen, the new fix's address has no city: the weather stays, nothing is logged
        // without a message (that throws on a device) and no weather query goes out without a city
        CityGeocoder.found = Collections.singletonList(new Address(Locale.CHINA));
        // Snapshot of the lookup count, so the wait below sees the lookup that pause/resume
        // triggers.
        int asked = CityGeocoder.asked;
        controller.pause().resume();
        waitFor(() -> CityGeocoder.asked > asked);
        // Gives work done off the main thread time to post back, then runs what it posted before
        // the text is checked.
        SystemClock.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("多云 28℃ | 空气优 PM2.5:18", weather.getText().toString());
        // No entry under tag "zt" has a null message, and none starts with "Weather".
        assertTrue(ShadowLog.getLogsForTag("zt").stream().noneMatch(l -> l.msg == null || l.msg.startsWith("Weather")));

        // a city the weather service has nothing for leaves the line as it was
        Address lhasa = new Address(Locale.CHINA);
        lhasa.setLocality("拉萨市");
        CityGeocoder.found = Collections.singletonList(lhasa);
        controller.pause().resume();
        // The log message is the only sign that the city was queried and had no weather.
        waitFor(() -> ShadowLog.getLogsForTag("zt").stream().anyMatch(l -> l.msg != null && l.msg.contains("暂无该城市的天气")));
        assertEquals("多云 28℃ | 空气优 PM2.5:18", weather.getText().toString());
    }

    @Test
    public void withoutLocationPermissionItAsksAndARefusalIsShown() {
        cloud.signIn();
        // No permission was granted in this test, so starting the screen must request coarse
        // location, and only that.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_COARSE_LOCATION), java.util.Arrays.asList(asked.requestedPermissions));
        // Delivers the refusal straight to the activity as the system would after the dialog. The
        // toast follows and the weather line stays empty.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toastShown("请打开定位权限"));
        assertEquals("", ((TextView) main.findViewById(R.id.tv_weathercondition)).getText().toString());
    }
}
