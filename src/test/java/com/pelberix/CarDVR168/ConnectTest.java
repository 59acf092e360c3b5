package com.pelberix.CarDVR168;

import static com.pelberix.CarDVR168.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.pelberix.CarDVR168.ui.activity.MainActivity;
import com.pelberix.CarDVR168.util.PreferencesHelper;
import com.pelberix.standin.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;

/** Connect on the start screen joins the dash-cam and runs the device session. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final DeviceStandIn device = new DeviceStandIn();
    private MainActivity activity;
    private TextView state;

    @Before
    public void setUp() throws Exception {
        device.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity only asks for its services; they are created and started here, and the
        // connection would never run without this step.
        Phone.runServices();
        state = activity.findViewById(R.id.main_tv_state);
    }

    @After
    public void tearDown() {
        device.stop();
        Phone.reset();
    }

    /**
     * The scan lists the dash-cam as a secured network next to a home network, and the click
     * starts the connect flow. join then reports the phone as connected to the dash-cam and drains
     * the main looper.
     */
    private void connect() {
        Phone.scan("168CarDVR-01 WPA", "HomeWiFi WPA");
        activity.findViewById(R.id.main_btn_connect).performClick();
        Phone.join("168CarDVR-01", NetworkInfo.State.CONNECTED);
    }

    private static String pref(String key) {
        return PreferencesHelper.getSharedPreferences(app()).getString(key, null);
    }

    /**
     * Broadcasts pile up for the whole test, so this is true if any one sent so far carries the
     * action.
     */
    private static boolean broadcast(String action) {
        return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void connectFromTheStartScreen() throws Exception {
        connect();
        assertTrue(Phone.waitFor(() -> state.getText().toString().equals("Connected to 168CarDVR-01")));
        assertFalse(MainApplication.getApplication().getIsOffLineMode());
        assertTrue(Phone.waitFor(() -> "V1.0.0".equals(pref("device_version_msg"))));
        List<String> sent = device.received();
        // Right after connecting, the device has had 0027 but not yet 0063; on failure the message
        // shows the whole list.
        assertTrue(sent.toString(), sent.contains("1 0027") && !sent.contains("1 0063"));
        // The prefix "1 0040 " is seven characters, so the rest is the phone's time; get() throws
        // if no such command was sent.
        String time = sent.stream().filter(s -> s.startsWith("1 0040 ")).findFirst().get().substring(7);
        long at = new SimpleDateFormat("yyyy MM dd HH mm ss").parse(time).getTime();
        // The time sent must lie within a minute of the test's clock.
        assertTrue(time, Math.abs(System.currentTimeMillis() - at) < 60_000);
        // 0063 goes out only after a delay on the main looper, so the fake clock is moved on 4 s
        // before waiting for it.
        Phone.later(4000);
        assertTrue(Phone.waitFor(() -> device.received().contains("1 0063")));
        Phone.later(3000);
        assertFalse(broadcast("com.pelberix.wificar.player_get_encryption_error"));
    }

    @Test
    public void inTheBackgroundTheSuccessIsBroadcast() {
        connect();
        // With the process marked cached, the success goes out as a broadcast and the state text
        // stays offline.
        Phone.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertTrue(Phone.waitFor(() -> broadcast("com.pelberix.wificar.player_device_connection_success")));
        assertEquals(app().getString(R.string.main_offline), state.getText().toString());
    }

    @Test
    public void withoutTheEncryptionReplyTheScreenDisconnects() {
        device.setEncryptionReply(false);
        connect();
        // Waits until the encryption request reached the device and the screen already says
        // Connected.
        assertTrue(Phone.waitFor(() -> device.received().contains("0002 0599 0008 CHAINWAY")
                && state.getText().toString().startsWith("Connected")));
        // With no reply, moving the clock 7 s runs out the wait. The app then broadcasts the
        // error, shows the fixed toast, goes offline, sends 1 0034 1 and saves no version.
        Phone.later(7000);
        assertTrue(broadcast("com.pelberix.wificar.player_get_encryption_error"));
        assertEquals("连接失败，请检查设备型号！", ShadowToast.getTextOfLatestToast());
        assertEquals(app().getString(R.string.main_offline), state.getText().toString());
        assertTrue(Phone.waitFor(() -> device.received().contains("1 0034 1")));
        assertNull(pref("device_version_msg"));
    }

    @Test
    public void aRejectingDeviceRaisesTheAlert() {
        device.setRejecting(true);
        connect();
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing() && shadowOf(alert).getMessage().toString().equals(app().getString(R.string.reject_connection)));
    }
}
