package com.pelberix.CarDVR168;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelberix.CarDVR168.base.BaseActivity;
import com.pelberix.CarDVR168.ui.activity.MainActivity;
import com.pelberix.CarDVR168.ui.activity.SettingActivity;
import com.pelberix.CarDVR168.ui.dialog.NotifyDialog;
import com.pelberix.CarDVR168.ui.service.CommunicationService;
import com.pelberix.standin.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Device events on the screens (BaseActivity), disconnect, background and back, the screens' helpers. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {
    private final DeviceStandIn device = new DeviceStandIn();

    @Before
    public void setUp() throws Exception {
        device.start();
    }

    @After
    public void tearDown() {
        device.stop();
        Phone.reset();
    }

    /** The text of the NotifyDialog shown under this tag, or null. */
    private static String dialog(BaseActivity screen, String tag) {
        // The screens keep NotifyDialogs in the framework fragment manager, not the support one. A
        // fragment that exists but is not showing counts as no dialog.
        NotifyDialog d = (NotifyDialog) screen.getFragmentManager().findFragmentByTag(tag);
        return d == null || !d.isShowing() ? null
                : ((TextView) d.getDialog().findViewById(R.id.dialog_notify_tv_content)).getText().toString();
    }

    /** The commands the screens sent to CommunicationService since the last call. */
    private static List<Integer> serviceCommands() {
        List<Integer> list = new ArrayList<>();
        // Each call empties the queue, so a later call sees only services started after it; an
        // intent without the extra gives -1.
        for (Intent i; (i = shadowOf(Phone.app()).getNextStartedService()) != null; ) {
            list.add(i.getIntExtra("service_command", -1));
        }
        return list;
    }

    private static String state(MainActivity main) {
        return ((TextView) main.findViewById(R.id.main_tv_state)).getText().toString();
    }

    /** Runs one of BaseActivity's protected helpers, as a screen does. */
    private static void call(BaseActivity screen, String name) throws Exception {
        // The method is looked up on BaseActivity itself with no parameters, so only methods
        // declared there can be called; setAccessible lets the protected ones run.
        Method m = BaseActivity.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(screen);
    }

    private static String toastView() {
        // The toast carries its own view; the text is read from that view's first child.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }

    @Test
    public void connectionErrorsShowTheirTextAndTheButtonSearchesAgain() throws Exception {
        DeviceStandIn gone = new DeviceStandIn();
        gone.start();
        gone.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.runServices();
        Phone.scan("168CarDVR-01 WPA");
        main.findViewById(R.id.main_btn_connect).performClick();
        Phone.join("168CarDVR-01", NetworkInfo.State.CONNECTED);
        assertTrue(Phone.waitFor(() -> dialog(main, "ConnectionErrorNotify") != null));
        assertEquals(main.getString(R.string.connect_failed), dialog(main, "ConnectionErrorNotify"));

        // The error code is fed straight to the running service; the dialog under the same tag
        // then shows the timeout text.
        Phone.service(CommunicationService.class).onError(2);
        Phone.idle();
        assertEquals(main.getString(R.string.connection_timeout), dialog(main, "ConnectionErrorNotify"));

        // Drains earlier service starts so the check below sees only the commands sent by the
        // dialog's button.
        serviceCommands();
        ((NotifyDialog) main.getFragmentManager().findFragmentByTag("ConnectionErrorNotify")).getDialog()
                .findViewById(R.id.dialog_notify_btn).performClick();
        Phone.idle();
        assertNull(dialog(main, "ConnectionErrorNotify"));
        // The button sends command 2 and then 1 to the service, in that order.
        assertEquals(List.of(2, 1), serviceCommands());
    }

    @Test
    public void sdCardRearCameraAndUsbModeOnTheSettingsScreen() throws Exception {
        ActivityController<MainActivity> main = DeviceWifiOffTest.connect(device, 2);
        main.get().findViewById(R.id.main_btn_setting).performClick();
        // MainActivity is paused and stopped as when the settings screen covers it. The settings
        // screen is built from the intent MainActivity started.
        main.pause().stop();
        ActivityController<SettingActivity> settingScreen = Robolectric.buildActivity(SettingActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        SettingActivity setting = settingScreen.get();   // opened while the device records (0027 "1")
        MainApplication app = MainApplication.getApplication();

        // getSdcardState follows 0011: "0" clears it and "1" sets it again.
        device.push("0011", "0");
        assertTrue(Phone.waitFor(() -> !app.getSdcardState()));
        device.push("0011", "1");
        assertTrue(Phone.waitFor(app::getSdcardState));
        device.push("0063", "1");
        assertTrue(Phone.waitFor(app::getRealCamera));
        device.push("0063", "0");
        assertTrue(Phone.waitFor(() -> !app.getRealCamera()));
        device.push("0063", "1");
        device.push("0063", "3");
        // After "1" then "3", the stored status is awaited first so both pushes are known to be
        // handled before getRealCamera is checked; "3" leaves it false.
        assertTrue(Phone.waitFor(() -> CommunicationService.getInstance().getDeviceStatus("0063").equals("3")));
        assertFalse(app.getRealCamera());

        // 0001 "10" opens the dialog under mUsbModeDialog, "0" closes it, and "10" opens it again.
        device.push("0001", "10");
        assertTrue(Phone.waitFor(() -> dialog(setting, "mUsbModeDialog") != null));
        assertEquals(setting.getString(R.string.device_in_usb_mode), dialog(setting, "mUsbModeDialog"));
        device.push("0001", "0");
        assertTrue(Phone.waitFor(() -> dialog(setting, "mUsbModeDialog") == null));
        device.push("0001", "10");
        assertTrue(Phone.waitFor(() -> dialog(setting, "mUsbModeDialog") != null));
        ((NotifyDialog) setting.getFragmentManager().findFragmentByTag("mUsbModeDialog")).getDialog()
                .findViewById(R.id.dialog_notify_btn).performClick();   // Cancel: the app exits
        // The cancel button makes the app ask for its service to stop. runServices carries out the
        // stop, so no service is left and the app is offline.
        Phone.runServices();
        assertNull(Phone.service(CommunicationService.class));
        assertTrue(setting.isFinishing() && app.getIsOffLineMode());
        settingScreen.pause().stop().destroy();
    }

    @Test
    public void rejectionAlertsAndDisconnects() throws Exception {
        MainActivity main = DeviceWifiOffTest.connect(device, 2).get();
        // 0029 "-2" makes the app send 1 0034 1, raise the rejection alert and show the offline
        // text.
        device.push("0029", "-2");
        assertTrue(Phone.waitFor(() -> device.received().contains("1 0034 1")));
        assertEquals(main.getString(R.string.reject_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(main.getString(R.string.main_offline), state(main));
    }

    @Test
    public void encryptionTimeoutDisconnectsAndQuitExits() throws Exception {
        device.setEncryptionReply(false);
        MainActivity main = DeviceWifiOffTest.connect(device, 1).get();
        // Without the encryption reply, moving the clock 7 s ends the wait, and the app
        // disconnects with the fixed toast.
        Phone.later(7000);
        assertTrue(Phone.waitFor(() -> device.received().contains("1 0034 1")));
        assertEquals("连接失败，请检查设备型号！", ShadowToast.getTextOfLatestToast());
        assertEquals(main.getString(R.string.main_offline), state(main));

        // idle delivers the quit broadcast, and runServices carries out the service stop it
        // requests.
        main.sendBroadcast(new Intent("com.pelberix.wificar.player_quit_application"));
        Phone.idle();
        Phone.runServices();
        assertNull(Phone.service(CommunicationService.class));
        assertTrue(main.isFinishing());
    }

    @Test
    public void disconnectAndBackgroundDropTheLinkAndResumeRedials() throws Exception {
        // The home network is saved before connecting, so its id is known when the app later
        // enables it again.
        WifiConfiguration home = new WifiConfiguration();
        home.SSID = "\"HomeWiFi\"";
        int homeId = Phone.wifi().addNetwork(home);
        ActivityController<MainActivity> main = DeviceWifiOffTest.connect(device, 2);
        assertEquals("1", CommunicationService.getInstance().getDeviceStatus("0027"));

        // Marked cached and stopped, the screen drops the link: 1 0034 1 is sent and the 0027
        // status is cleared.
        Phone.setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        main.pause().stop();
        assertTrue(Phone.waitFor(() -> device.received().contains("1 0034 1")));
        assertNull(CommunicationService.getInstance().getDeviceStatus("0027"));
        // A second later, only the home network is left among saved networks and it is the one
        // last enabled, so the dash-cam's saved network was removed.
        Phone.later(1000);
        assertEquals(1, Phone.wifi().getConfiguredNetworks().size());
        assertEquals(homeId, (int) shadowOf(Phone.wifi()).getLastEnabledNetwork().first);

        Phone.setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Back in the foreground, the app saves the dash-cam again with its SSID and key in
        // quotes, at index 1 after the home network, and enables it.
        main.restart().resume();
        WifiConfiguration redial = Phone.wifi().getConfiguredNetworks().get(1);
        assertEquals("\"168CarDVR-01\"", redial.SSID);
        assertEquals("\"12345678\"", redial.preSharedKey);
        assertEquals(redial.networkId, (int) shadowOf(Phone.wifi()).getLastEnabledNetwork().first);
        Phone.join("168CarDVR-01", NetworkInfo.State.CONNECTED);
        assertTrue(Phone.waitFor(() -> state(main.get()).startsWith("Connected")));

        // Commands already received are counted so the next check looks only at what
        // disconnectDevice_self sends.
        int sent = device.received().size();
        main.get().disconnectDevice_self();
        Phone.later(10);
        assertTrue(Phone.waitFor(() -> device.received().subList(sent, device.received().size()).contains("1 0034 1")));
        assertEquals(1, Phone.wifi().getConfiguredNetworks().size());
        // A manual disconnect ends as the background one did: the dash-cam network is removed and
        // the home network enabled again.
        assertEquals(homeId, (int) shadowOf(Phone.wifi()).getLastEnabledNetwork().first);
    }

    @Test
    public void waitDialogTimesOutAndTheScreensHelpersWork() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        // The last child of the decor view is a visible tint in default_title_color.
        View tint = decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(View.VISIBLE, tint.getVisibility());
        assertEquals(main.getColor(R.color.default_title_color), ((ColorDrawable) tint.getBackground()).getColor());

        call(main, "showProcessDialog");
        call(main, "checkNetTimeOut");
        Dialog wait = ShadowDialog.getLatestDialog();
        // The wait dialog is still up after 29 s and gone after 30 s, with a toast, so its timeout
        // lies between the two.
        Phone.later(29000);
        assertTrue(wait.isShowing());
        Phone.later(1000);
        assertFalse(wait.isShowing());
        assertEquals("网络延迟或无法连接网络！", ShadowToast.getTextOfLatestToast());

        call(main, "connectSuccess");
        assertEquals(main.getString(R.string.connect_success_toast), toastView());
        call(main, "connectError");
        assertEquals(main.getString(R.string.connect_cancel_toast), toastView());

        Fragment fragment = new Fragment();
        main.changeFragment(android.R.id.content, fragment);
        // A fragment transaction commit is carried out later on the main looper, so the looper
        // runs before the fragment and back-stack entry are checked.
        Phone.idle();
        assertTrue(fragment.isAdded());
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());

        File dir = Files.createTempDirectory("cache").toFile();
        assertTrue(new File(dir, "a/b").mkdirs() && new File(dir, "a/b/c.JPG").createNewFile() && new File(dir, "d").createNewFile());
        // delete removes nested folders and files, then the given folder itself.
        BaseActivity.delete(dir);
        assertFalse(dir.exists());
    }
}
