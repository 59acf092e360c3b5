/*
 * Each test starts DeviceStandIn and then CommunicationService with service_command 1, and checks
 * nothing until the service's cache holds a 0037 status. Teardown stops the device and resets
 * Phone. Commands go out through the CommandHub singleton. Results are read back from
 * getDeviceStatus, from the cardvr168 preferences, and from the broadcasts Robolectric has
 * recorded. Phone.waitFor polls a condition and returns whether it came true, and that result is
 * asserted.
 */
package com.pelberix.CarDVR168;

import static com.pelberix.CarDVR168.Phone.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.jieli.lib.stream.tools.CommandHub;
import com.pelberix.CarDVR168.ui.service.CommunicationService;
import com.pelberix.CarDVR168.util.PreferencesHelper;
import com.pelberix.standin.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The service's status cache and the replies it stores, with the stand-in device answering. */
@RunWith(RobolectricTestRunner.class)
public class CommunicationServiceTest {
    private final DeviceStandIn device = new DeviceStandIn();
    private final CommandHub hub = CommandHub.getInstance();

    @Before
    public void setUp() throws Exception {
        device.start();
        app().startService(new Intent(app(), CommunicationService.class).putExtra("service_command", 1));
        // Setup fails here if the service never gets a 0037 status into its cache.
        assertTrue(Phone.waitFor(() -> status("0037") != null));
    }

    @After
    public void tearDown() {
        device.stop();
        Phone.reset();
    }

    /**
     * The cached first parameter for cmd, or null when nothing is cached.
     */
    private static String status(String cmd) {
        return CommunicationService.getInstance().getDeviceStatus(cmd);
    }

    /**
     * A string in the app's preferences file, or null when the key is absent.
     */
    private static String pref(String key) {
        return PreferencesHelper.getSharedPreferences(app()).getString(key, null);
    }

    /**
     * True if any broadcast recorded so far, in any test step, has this action.
     */
    private static boolean broadcast(String action) {
        return shadowOf(app()).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
    }

    @Test
    public void theCacheHoldsTheLatestFirstParameter() {
        device.setValue("2008", "0");
        hub.requestStatus("1", "2008");
        assertTrue(Phone.waitFor(() -> "0".equals(status("2008"))));
        // Sending a value does two things: the device's own value changes, and the cache follows
        // it.
        hub.sendCommand("1", "2008", "1");
        assertTrue(Phone.waitFor(() -> "1".equals(status("2008"))));
        assertEquals("1", device.value("2008"));
        // Pushes of 0014 and 0015 from the device are cached under 0027, with 0 and 1 as their
        // first parameters.
        device.push("0014", "0");
        assertTrue(Phone.waitFor(() -> "0".equals(status("0027"))));
        device.push("0015", "1");
        assertTrue(Phone.waitFor(() -> "1".equals(status("0027"))));
        // A 0004 push empties both cached entries and sends the player_reset_device broadcast.
        device.push("0004", "1");
        assertTrue(Phone.waitFor(() -> status("2008") == null && status("0027") == null));
        assertTrue(broadcast("com.pelberix.wificar.player_reset_device"));
    }

    @Test
    public void ssidAndPasswordRepliesAreStored() {
        device.setValue("0005", "168CarDVR-07");
        device.setValue("0006", "pass7777");
        // Requesting 0005 is enough; the password is checked afterwards without requesting 0006,
        // so it arrives as part of that exchange.
        hub.requestStatus("1", "0005");
        // The password is stored under the SSID itself as key, and also as cur_dev_pwd next to
        // cur_dev_ssid.
        assertTrue(Phone.waitFor(() -> "pass7777".equals(pref("168CarDVR-07"))));
        assertEquals("168CarDVR-07", pref("cur_dev_ssid"));
        assertEquals("pass7777", pref("cur_dev_pwd"));
        // When the device reports "0" as its password, it is stored as an empty string in both
        // places.
        device.setValue("0006", "0");
        hub.requestStatus("1", "0005");
        assertTrue(Phone.waitFor(() -> "".equals(pref("168CarDVR-07")) && "".equals(pref("cur_dev_pwd"))));
    }

    @Test
    public void theDeviceIdAndVideoListAreFetched() {
        // device_id matches 36 characters of lowercase hex and hyphens, and getDeviceUUID returns
        // the same value.
        assertTrue(Phone.waitFor(() -> pref("device_id") != null));
        assertTrue(pref("device_id").matches("[0-9a-f-]{36}"));
        assertEquals(pref("device_id"), MainApplication.getApplication().getDeviceUUID());
        // The list file is put on the device first, and then a 0041 push naming it leads to the
        // video_desc broadcast.
        device.putFile("videos.txt", "a.avi\n");
        device.push("0041", "0", "videos.txt");
        assertTrue(Phone.waitFor(() -> broadcast("com.pelberix.wificar.player_responding_video_desc_request")));
    }
}
