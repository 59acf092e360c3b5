/*
 * Presses MainActivity's Connect button against scan lists made with Phone.scan. It then reads
 * which network was last added and enabled in Robolectric's shadow WifiManager, together with its
 * key. Each test starts DeviceStandIn and the activity with its services running, and teardown
 * stops the device and resets Phone. Dialogs are found by fragment tag once pending transactions
 * have run. The connecting NotifyDialog is dismissed between attempts within one test.
 */
package com.pelberix.CarDVR168;

import static com.pelberix.CarDVR168.Phone.app;
import static com.pelberix.CarDVR168.Phone.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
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
import org.robolectric.shadows.ShadowToast;

/** How the Connect button picks and joins the dash-cam's network. */
@RunWith(RobolectricTestRunner.class)
public class ConnectChoicesTest {
    private final DeviceStandIn device = new DeviceStandIn();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        device.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.runServices();
    }

    @After
    public void tearDown() {
        device.stop();
        Phone.reset();
    }

    /**
     * Entries ending in WPA are joined with a password; entries without it are joined as open
     * networks, with the NONE key management.
     */
    private void connect(String... networks) {
        Phone.scan(networks);
        activity.findViewById(R.id.main_btn_connect).performClick();
        Phone.idle();
    }

    /**
     * Pending transactions are run first so that a dialog just committed can be found; the result
     * is null when no fragment has the tag.
     */
    private DialogFragment dialog(String tag) {
        activity.getFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The network last added and enabled, as "SSID key" (key: the password, or NONE). */
    private String joined() {
        // The first element of the pair is the network id. Quotes are stripped from the SSID and
        // the key, and if no network was ever enabled this line throws.
        WifiConfiguration c = shadowOf(wifi()).getWifiConfiguration(shadowOf(wifi()).getLastEnabledNetwork().first);
        return c.SSID.replace("\"", "") + " "
                + (c.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE) ? "NONE" : c.preSharedKey.replace("\"", ""));
    }

    /**
     * This needs inputPasswordDialog to be showing; it types into the field and presses OK.
     */
    private void typePassword(String password) {
        DialogFragment input = dialog("inputPasswordDialog");
        ((EditText) input.getDialog().findViewById(R.id.dialog_input_password_et)).setText(password);
        input.getDialog().findViewById(R.id.dialog_input_password_btn_ok).performClick();
        Phone.idle();
    }

    private void closeConnecting() {
        // Dismissed directly, because the connecting dialog stays on screen after the join.
        activity.getNotifyDialog().dismiss();
        Phone.idle();
    }

    @Test
    public void withoutADeviceNetworkOrWifiNothingIsJoined() {
        // If only a non-device network is in range, the no-device toast is shown.
        connect("HomeWiFi WPA");
        assertEquals("对不起，不存在168行车记录仪WiFi！", ShadowToast.getTextOfLatestToast());
        // With Wi-Fi off, a device network in range brings up the WiFiDisable dialog and nothing
        // is enabled.
        wifi().setWifiEnabled(false);
        connect("168CarDVR-01");
        assertTrue(dialog("WiFiDisable").getDialog().isShowing());
        assertNull(shadowOf(wifi()).getLastEnabledNetwork());
    }

    @Test
    public void oneNetworkIsJoinedOpenWithStoredDefaultOrAskedPassword() {
        // An open device network is joined with NONE, and the connecting dialog appears.
        connect("168CarDVR-01", "HomeWiFi");
        assertEquals("168CarDVR-01 NONE", joined());
        assertTrue("the connecting dialog", activity.getNotifyDialog().isShowing());
        assertEquals(280, activity.getNotifyDialog().getView().getWidth());   // 280dp at mdpi, the whole text
        closeConnecting();
        // A non-empty stored password for the SSID is used as it is.
        PreferencesHelper.putStringValue(app(), "168CarDVR-02", "secret99");
        connect("168CarDVR-02 WPA");
        assertEquals("168CarDVR-02 secret99", joined());
        closeConnecting();
        // With no stored password, a secured network is joined with 12345678 and nothing is asked.
        connect("wifi_camera_03 WPA");
        assertEquals("wifi_camera_03 12345678", joined());
        closeConnecting();
        // An empty stored password makes the app ask, and the typed password is joined.
        PreferencesHelper.putStringValue(app(), "168CarDVR-04", "");
        connect("168CarDVR-04 WPA");
        typePassword("typed1234");
        assertEquals("168CarDVR-04 typed1234", joined());
        closeConnecting();
        activity.connectDevice();                               // the redial of the stored device
        // The redial reuses the password typed above without asking again.
        assertEquals("168CarDVR-04 typed1234", joined());
    }

    @Test
    public void twoNetworksAreListedAndTheChoiceJoined() {
        // Two device networks give one row each in DeviceListDialog; the second row is clicked.
        connect("168CarDVR-01 WPA", "168CarDVR-02 WPA");
        ViewGroup rows = dialog("DeviceListDialog").getDialog().findViewById(R.id.dialog_device_list);
        assertEquals(2, rows.getChildCount());
        rows.getChildAt(1).performClick();
        Phone.idle();
        // The network chosen has no stored password, so it gets the same 12345678 default.
        assertEquals("168CarDVR-02 12345678", joined());
    }

    @Test
    public void theNetworkAlreadyJoinedOpensTheSocketAtOnce() {
        Phone.join("168CarDVR-01", NetworkInfo.State.CONNECTED);
        connect("168CarDVR-01 WPA");
        // A network that is already joined is not enabled again; instead the next started service
        // carries service_command 1.
        assertNull(shadowOf(wifi()).getLastEnabledNetwork());
        assertEquals(1, shadowOf(app()).peekNextStartedService().getIntExtra("service_command", -1));
        // The device receives 1 0037, and the state line then names the network.
        assertTrue(Phone.waitFor(() -> device.received().contains("1 0037")));
        TextView state = activity.findViewById(R.id.main_tv_state);
        assertTrue(Phone.waitFor(() -> state.getText().toString().equals("Connected to 168CarDVR-01")));
    }

    @Test
    public void searchWiFiBySettingAsksInsteadOfTheDefault() {
        Phone.scan("168CarDVR-01 WPA");
        // Unlike Connect, this asks for a password even when none is stored, instead of using the
        // default.
        activity.searchWiFiBySetting();
        typePassword("mine5678");
        assertEquals("168CarDVR-01 mine5678", joined());
    }

    @Test
    public void aWrongPasswordIsForgottenAndAskedAgain() {
        PreferencesHelper.putStringValue(app(), "168CarDVR-01", "wrong123");
        Phone.authenticationFailed(); // not the app's attempt: nothing happens
        assertNull(dialog("inputPasswordDialog"));
        connect("168CarDVR-01 WPA");
        assertEquals("168CarDVR-01 wrong123", joined());
        // After a failure of the app's own join, the stored password is removed, the error toast
        // is shown and the input dialog opens.
        Phone.authenticationFailed();
        assertNull(PreferencesHelper.getSharedPreferences(app()).getString("168CarDVR-01", null));
        assertEquals(app().getString(R.string.wifi_password_error), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog("inputPasswordDialog"));
        typePassword("right123");
        // The newly typed password is the one that is joined.
        assertEquals("168CarDVR-01 right123", joined());
    }
}
