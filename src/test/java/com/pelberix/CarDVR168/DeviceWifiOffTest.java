package com.pelberix.CarDVR168;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.TextView;

import com.pelberix.CarDVR168.ui.activity.MainActivity;
import com.pelberix.CarDVR168.ui.service.CommunicationService;
import com.pelberix.CarDVR168.util.PreferencesHelper;
import com.pelberix.standin.DeviceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Collections;

/** The dash-cam turns its Wi-Fi off while the app is connected; the alert's button releases the app. */
@RunWith(RobolectricTestRunner.class)
public class DeviceWifiOffTest {
    private final DeviceStandIn device = new DeviceStandIn();

    @After
    public void tearDown() {
        device.stop();
        Phone.reset();
    }

    /** MainActivity connected as a user connects it; the device has had `requests` 0037s (2 once the version is read). */
    static ActivityController<MainActivity> connect(DeviceStandIn device, int requests) throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.runServices();
        Phone.scan("168CarDVR-01 WPA", "HomeWiFi WPA");
        main.get().findViewById(R.id.main_btn_connect).performClick();
        Phone.join("168CarDVR-01", NetworkInfo.State.CONNECTED);
        TextView state = main.get().findViewById(R.id.main_tv_state);
        // The count of "1 0037" must equal requests exactly. If more arrive, the condition stays
        // false and waitFor gives up after 5 s.
        assertTrue(Phone.waitFor(() -> state.getText().toString().startsWith("Connected")
                && MainApplication.getApplication().getDeviceUUID() != null
                && Collections.frequency(device.received(), "1 0037") == requests
                && CommunicationService.getInstance().getDeviceStatus("0027") != null));
        Thread.sleep(100); // its answer to the last 0037 goes out before anything pushed later
        return main;
    }

    @Test
    public void deviceWifiOffAlertReleasesTheApp() throws Exception {
        device.start();
        MainActivity main = connect(device, 2).get();
        MainApplication app = MainApplication.getApplication();
        // A folder under the device UUID is made with one file in it, so its removal can be seen
        // later.
        File thumbs = new File(Environment.getExternalStorageDirectory(), "chainway/" + app.getDeviceUUID() + "/thumb");
        assertTrue(thumbs.mkdirs() && new File(thumbs, "a.JPG").createNewFile());
        assertTrue(PreferencesHelper.getSharedPreferences(app).contains("device_version_msg"));

        // 0030 "1" raises the alert with device_is_disabled_wifi and puts the app offline before
        // the button is pressed.
        device.push("0030", "1");
        assertTrue(Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.device_is_disabled_wifi), shadowOf(alert).getMessage().toString());
        assertTrue(app.getIsOffLineMode());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clock is moved 1 s, and the service stop the app asked for is carried out.
        Phone.later(1000);
        Phone.runServices();

        // Afterwards the device has 1 0034 1, the service is no longer initialised, and the screen
        // finishes. No saved networks remain, and the folder and the saved version are gone.
        assertTrue(Phone.waitFor(() -> device.received().contains("1 0034 1")));
        assertFalse(CommunicationService.getIsInitService());
        assertTrue(main.isFinishing());
        assertTrue(Phone.wifi().getConfiguredNetworks().isEmpty());
        assertFalse(thumbs.exists());
        assertFalse(PreferencesHelper.getSharedPreferences(app).contains("device_version_msg"));
        assertTrue(app.getIsOffLineMode());
    }
}
