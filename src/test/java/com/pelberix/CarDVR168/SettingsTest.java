/*
 * Tests SettingActivity, reached from MainActivity's Settings button, against a simulated dash-cam
 * whose values, pushed replies and received command lines the test controls and reads. Every test
 * starts the device in setUp and builds MainActivity, connecting it as a user would when online,
 * then opens Settings through the intent MainActivity starts. The tests check several things: how
 * replies fill the rows, how picks and switches send values back, and the timing of the loading
 * and wait dialogs. They also cover name and password changes with their reconnection, offline
 * behaviour, and format and factory reset. tearDown stops the device, resets Phone and clears
 * MainActivity.CLEAN_ALL, which the format test sets.
 */
package com.pelberix.CarDVR168;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelberix.CarDVR168.ui.activity.MainActivity;
import com.pelberix.CarDVR168.ui.activity.SettingActivity;
import com.pelberix.CarDVR168.ui.service.CommunicationService;
import com.pelberix.CarDVR168.util.PreferencesHelper;
import com.pelberix.standin.DeviceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen opened from MainActivity (online: the stand-in dash-cam); then the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Picker option ids indexed by value: the option at index v stands for value v, so value 2 is
     * dialog_expouse__1 and value 4 is dialog_expouse_1.
     */
    private static final int[] OPTIONS = {R.id.dialog_expouse__3, R.id.dialog_expouse__2, R.id.dialog_expouse__1,
            R.id.dialog_expouse_0, R.id.dialog_expouse_1, R.id.dialog_expouse_2, R.id.dialog_expouse_3};
    /** The choice rows: a title, then the value's label. */
    private static final int[] ROWS = {R.id.setting_rl_loop_time, R.id.setting_rl_close, R.id.setting_rl_screensave,
            R.id.setting_rl_white, R.id.setting_rl_normall, R.id.setting_rl_hz, R.id.setting_rl_exposure, R.id.setting_rl_language};
    /**
     * Started fresh in setUp and stopped in tearDown.
     */
    private final DeviceStandIn device = new DeviceStandIn();
    /**
     * The SettingActivity under test, set by settings().
     */
    private SettingActivity s;
    /**
     * Uptime when the current wait dialog appeared; change() sets it, changed() resets it for the
     * combined dialog, and the 15 s wait is measured from it.
     */
    private long shown;

    @Before
    public void setUp() throws Exception {
        device.start();
    }

    @After
    public void tearDown() {
        device.stop();
        Phone.reset();
        // Set by a finished format; cleared so it does not carry into the next test.
        MainActivity.CLEAN_ALL = false;
    }

    /** MainActivity started (and connected as a user would), then its Settings button. */
    private void open(boolean online) {
        settings(main(online));
    }

    private ActivityController<MainActivity> main(boolean online) {
        // setup runs create, start and resume; runServices then runs the services the activity
        // started.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Phone.runServices();
        if (online) {
            Phone.scan("168CarDVR-01 WPA");
            main.get().findViewById(R.id.main_btn_connect).performClick();
            Phone.join("168CarDVR-01", NetworkInfo.State.CONNECTED);
            TextView state = main.get().findViewById(R.id.main_tv_state);
            // Waits for both the Connected label and a known 0027 status, so later steps see the
            // fetched device state.
            assertTrue(Phone.waitFor(() -> state.getText().toString().startsWith("Connected") && status("0027") != null));
        }
        return main;
    }

    private void settings(ActivityController<MainActivity> main) {
        // Opens Settings by replaying the intent the click started, pausing MainActivity before
        // building the new screen and stopping it after, in the order Android moves between
        // activities.
        main.get().findViewById(R.id.main_btn_setting).performClick();
        Intent intent = shadowOf(Phone.app()).getNextStartedActivity();
        main.pause();
        s = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        main.stop();
    }

    private String text(int id) {
        return ((TextView) s.findViewById(id)).getText().toString();
    }

    private TextView label(int row) {
        // The row's second child is its value label, after the title at index 0.
        return (TextView) ((ViewGroup) s.findViewById(row)).getChildAt(1);
    }

    private int image(int id) {
        // The resource the switch's current drawable was created from, compared with switch_on and
        // switch_off.
        return shadowOf(((ImageView) s.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private boolean selected(int id) {
        // A resolution choice counts as selected when its text is drawn in text_white.
        return ((TextView) s.findViewById(id)).getCurrentTextColor() == s.getResources().getColor(R.color.text_white);
    }

    private boolean toast(int text) {
        return s.getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    private static String status(String cmd) {
        // The status the app's communication service holds for cmd.
        return CommunicationService.getInstance().getDeviceStatus(cmd);
    }

    private static boolean offline() {
        return MainApplication.getApplication().getIsOffLineMode();
    }

    private long sent(String line) {
        // Counts exact matches only, so a line sent twice counts as two.
        return device.received().stream().filter(line::equals).count();
    }

    @Test
    public void settingsShowTheDeviceAndChangeIt() {
        // The four switch commands and 2000 start at 0, so every switch shows off and the 720
        // choice shows selected.
        for (String cmd : "2000 2008 3101 3100 3010".split(" ")) {
            device.setValue(cmd, "0");
        }
        open(true);
        // Right after the screen opens, the latest dialog is the loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        assertEquals(View.GONE, s.findViewById(R.id.setting_rl_warring).getVisibility());
        // 1003 is asked last: once it shows, every reply has been handled
        assertTrue(Phone.waitFor(() -> text(R.id.setting_tv_white).equals("Auto")));
        // Each of the 14 queries must have reached the device.
        for (String cmd : "50 2000 2008 3101 2002 2009 3010 3100 3001 3002 3008 3000 3006 1003".split(" ")) {
            assertTrue(cmd, device.received().contains("1 " + cmd));
        }
        String shown = "";
        for (int row : ROWS) {
            shown += label(row).getText() + "|";
        }
        // Labels in ROWS order for the default replies: loop time 1 min, then Off, Off, Auto,
        // Auto, 50Hz, exposure 0 and English.
        assertEquals("1 min|Off|Off|Auto|Auto|50Hz|0|English|", shown);
        int[] switches = {R.id.setting_im_sound, R.id.setting_im_shock, R.id.setting_im_beep, R.id.setting_im_play_detect};
        for (int id : switches) {
            assertEquals(R.mipmap.switch_off, image(id));
        }
        assertTrue(selected(R.id.setting_tv_7202) && !selected(R.id.setting_tv_vga2));
        // Name and password as the device reports them.
        assertEquals("168CarDVR-01 12345678", text(R.id.setting_tv_name) + " " + text(R.id.setting_tv_pwd));
        // Loading closes exactly 4 s after the last reply: still shown at 3999 ms, gone at 4000
        // ms.
        Phone.later(3999);
        assertTrue(loading.isShowing());
        Phone.later(1);
        assertFalse(loading.isShowing());
        // the device was recording (0027 "1")
        assertTrue(Phone.waitFor(() -> device.received().contains("1 0015 1")));

        // Each click turns its switch on in the view at once.
        for (int id : switches) {
            s.findViewById(id).performClick();
            assertEquals(R.mipmap.switch_on, image(id));
        }
        s.findViewById(R.id.setting_rl_language).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        // English is value 2, which is OPTIONS[2] (dialog_expouse__1); picking dialog_expouse_1,
        // value 4, shows Japanese and closes the picker.
        assertTrue(picker.findViewById(R.id.dialog_expouse__1).isSelected());
        picker.findViewById(R.id.dialog_expouse_1).performClick();
        assertFalse(picker.isShowing());
        assertEquals("Japanese", text(R.id.setting_tv_language));
        // Device values read in the order 3101, 2008, 3100, 3010, 3006: the four switches now at 1
        // and the language at 4, giving 11114.
        assertTrue(Phone.waitFor(() -> "11114".equals(device.value("3101") + device.value("2008")
                + device.value("3100") + device.value("3010") + device.value("3006"))));
        s.findViewById(R.id.left_imageview).performClick();
        // The back arrow finishes the activity.
        assertTrue(s.isFinishing());
    }

    /** Clicks every control but Back; returns how many. */
    private static int clickAll(View view) {
        // Depth first over the view tree, clicking a view with a listener before its children;
        // Back is skipped because it would finish the screen.
        int clicks = 0;
        if (view.hasOnClickListeners() && view.getId() != R.id.left_imageview) {
            view.performClick();
            clicks++;
        }
        // The instanceof check runs on every pass, so a plain View ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            clicks += clickAll(((ViewGroup) view).getChildAt(i));
        }
        return clicks;
    }

    @Test
    public void offlineEveryControlAsksToConnect() {
        open(false);
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_rl_warring).getVisibility());
        assertEquals("Not connected Not connected", text(R.id.setting_tv_name) + " " + text(R.id.setting_tv_pwd));
        // Nineteen clickable controls, each answered by one please_connect toast and no dialog.
        assertEquals(19, clickAll(s.getWindow().getDecorView()));
        assertEquals(19, ShadowToast.shownToastCount());
        assertTrue(toast(R.string.please_connect));
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** Back to the app while it redials: its dialog sent away with Back, Settings opened; once joined, every setting loads. */
    @Test
    public void openedWhileRedialingLoadsEverySettingOnceJoined() {
        ActivityController<MainActivity> main = main(true);
        // With the app cached in the background, stopping MainActivity must send 1 0034 1 exactly
        // once.
        Phone.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        main.pause().stop();
        assertTrue(Phone.waitFor(() -> sent("1 0034 1") == 1));
        // A second passes before the app is brought back to the foreground and MainActivity
        // restarts.
        Phone.later(1000);
        Phone.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        main.restart().resume();
        // The dialog MainActivity shows on return is dismissed with Back before Settings opens.
        main.get().getNotifyDialog().getDialog().onBackPressed();
        settings(main);
        // Still offline, so the warning row shows.
        assertEquals(View.VISIBLE, s.findViewById(R.id.setting_rl_warring).getVisibility());
        // Joining the device network must bring the app back online and run the full reload, shown
        // by 1003, the last query.
        Phone.join("168CarDVR-01", NetworkInfo.State.CONNECTED);
        assertTrue(Phone.waitFor(() -> device.received().contains("1 1003") && !offline()));
        assertEquals(View.GONE, s.findViewById(R.id.setting_rl_warring).getVisibility());
        s.findViewById(R.id.setting_rl_loop_time).performClick();             // 1 min, the device's value
        // The loop time picker marks OPTIONS[1], value 1.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(OPTIONS[1]).isSelected());
    }

    /** A reply shows its label and marks its row in the picker; a pick sends its value and shows its label. */
    @Test
    public void valuesAndLabelsMatchBothWays() {
        open(true);
        // Each entry is a four-character command, a space, then labels indexed by value; rows[r]
        // must describe the row ROWS[r].
        String[] rows = {"2002 |1 min|3 min|5 min", "3001 Off|10 s|20 s|30 s", "3002 Off|30 s|1 min|3 min",
                "1003 Auto|Daylight|Fluorescent|Incandescent|Cloudy", "2009 Off|Auto|High|Medium", "3008 50Hz|60Hz",
                "3000 -3|-2|-1|0|1|2|3", "3006 Simplified Chinese|Traditional Chinese|English|German|Japanese"};
        for (int r = 0; r < rows.length; r++) {
            String cmd = rows[r].substring(0, 4);
            String[] labels = rows[r].substring(5).split("\\|");
            // split keeps a leading empty string, so an empty first label means value 0 is
            // skipped; for 2002 the labels are empty, 1 min, 3 min, 5 min, and values 1 to 3 are
            // tested.
            int first = labels[0].isEmpty() ? 1 : 0;
            TextView label = label(ROWS[r]);
            for (int v = first; v < labels.length; v++) {
                // Fresh copies each pass, since the lambdas below need effectively final values.
                String value = "" + v, shown = labels[v];
                device.push(cmd, value);
                assertTrue(cmd + "=" + v, Phone.waitFor(() -> shown.equals("" + label.getText()) && value.equals(status(cmd))));
                s.findViewById(ROWS[r]).performClick();
                Dialog picker = ShadowDialog.getLatestDialog();
                assertTrue(picker.findViewById(OPTIONS[v]).isSelected());
                // Picks a different value: the last one when at the first tested value, else the
                // one before; for 2002, value 1 picks 3 (5 min) and value 2 picks 1.
                int pick = v == first ? labels.length - 1 : v - 1;
                picker.findViewById(OPTIONS[pick]).performClick();
                assertEquals(labels[pick], "" + label.getText());
                String sent = "" + pick;
                // The picked value must reach the device and come back into the app's status.
                assertTrue(Phone.waitFor(() -> sent.equals(device.value(cmd)) && sent.equals(status(cmd))));
            }
        }
        // the device holds 2000 "1" (VGA): only the 720 button changes it
        assertTrue(selected(R.id.setting_tv_vga2));
        // The already selected VGA sends nothing, the first 720 click sends 0 and the second sends
        // nothing again, so there is one 2000 line in all.
        s.findViewById(R.id.setting_ll_vga).performClick();
        s.findViewById(R.id.setting_ll_720).performClick();
        s.findViewById(R.id.setting_ll_720).performClick();
        assertTrue(selected(R.id.setting_tv_7202));
        assertTrue(Phone.waitFor(() -> "0".equals(status("2000"))));
        assertEquals(1, device.received().stream().filter(l -> l.startsWith("1 2000 ")).count());
    }

    @Test
    public void loadingClosesFourSecondsAfterTheLastOfThirteenReplies() {
        device.setValue("1003"); // the device leaves white balance unanswered
        open(true);
        Dialog loading = ShadowDialog.getLatestDialog();
        // Language showing English proves the other replies were handled.
        assertTrue(Phone.waitFor(() -> text(R.id.setting_tv_language).equals("English")));
        // Ten seconds on, the dialog still waits for the missing reply; its 4 s count starts only
        // once white balance is answered.
        Phone.later(10000);
        assertTrue(loading.isShowing());
        // White balance value 4 is Cloudy.
        device.push("1003", "4");
        assertTrue(Phone.waitFor(() -> text(R.id.setting_tv_white).equals("Cloudy")));
        Phone.later(3999);
        assertTrue(loading.isShowing());
        Phone.later(1);
        assertFalse(loading.isShowing());
    }

    private void change(int button, String tag, String name, String password) throws InterruptedException {
        // Opens the dialog registered under tag, fills in the name and password, then confirms.
        s.findViewById(button).performClick();
        // Lets the fragment transaction run before the lookup by tag.
        Phone.idle();
        Dialog d = ((DialogFragment) s.getFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) d.findViewById(R.id.dialog_modify_et_name)).setText(name);
        ((EditText) d.findViewById(R.id.dialog_modify_et_pwd)).setText(password);
        d.findViewById(R.id.dialog_modify_btn_ok).performClick();
        shown = SystemClock.uptimeMillis();   // a single dialog shows the wait dialog at once
        // the device answers at once: its replies are in before the app handles the first
        String last = password.isEmpty() ? "1 0005 " + name : "1 0006 " + password;
        while (!device.received().contains(last)) {
            Thread.sleep(10);
        }
        // A short pause so the app handles the replies before changed() checks.
        Thread.sleep(200);
    }

    /**
     * 0035 once the asked parts succeeded, the wait dialog for 15 s while the device restarts its
     * Wi-Fi, the search joins with the stored password; joined, the screen shows it. The combined
     * dialog also toasts its success and reloads every setting.
     */
    private void changed(long changes, String ssid, String password, boolean combined) {
        // changes is cumulative: the nth change in a test expects n lines of 1 0035 1.
        assertTrue(Phone.waitFor(() -> sent("1 0035 1") == changes));
        if (combined) {
            shown = SystemClock.uptimeMillis();   // its wait dialog comes once both replies are in
        }
        Dialog wait = ShadowDialog.getLatestDialog();
        // While the device restarts, the wait dialog is a ProgressDialog and the app is offline.
        assertTrue(wait instanceof ProgressDialog && wait.isShowing() && offline());
        // Only the combined dialog toasts sucess_mod.
        assertEquals(combined, toast(R.string.sucess_mod));
        // The phone loses the device network, then sees it under its new SSID.
        Phone.join(null, NetworkInfo.State.DISCONNECTED);
        Phone.scan(ssid + " WPA");
        // Moves on to 1 ms before 15 s past shown; if shown was 200 ms ago, that is 14799 ms. The
        // dialog is still up, and one more millisecond closes it.
        Phone.later(shown + 14999 - SystemClock.uptimeMillis());
        assertTrue(wait.isShowing());
        Phone.later(1);
        assertFalse(wait.isShowing());
        // The network last enabled must carry the new SSID and password; the quotes
        // WifiConfiguration puts around them are stripped.
        WifiConfiguration joined = shadowOf(Phone.wifi()).getWifiConfiguration(shadowOf(Phone.wifi()).getLastEnabledNetwork().first);
        assertEquals(ssid + " " + password, (joined.SSID + " " + joined.preSharedKey).replace("\"", ""));
        // Only lines received after the rejoin are checked: 1003 appears for combined changes and
        // not for single ones.
        int before = device.received().size();
        Phone.join(ssid, NetworkInfo.State.CONNECTED);
        assertTrue(Phone.waitFor(() -> !offline() && combined == device.received().subList(before, device.received().size()).contains("1 1003")));
        assertTrue(!combined || ShadowDialog.getLatestDialog().isShowing());
        // After the 4 s loading delay the screen shows the new password.
        Phone.later(4000);
        assertEquals(password, text(R.id.setting_tv_pwd));
    }

    @Test
    public void changeGoesOnOnlyWhenEveryAskedPartSucceeded() throws Exception {
        open(true);
        // Empty replies to 0005 and 0006 count as failures: each toasts its error, the app stays
        // online, and no 0035 is sent, as changed(1) below confirms.
        device.push("0005", "");
        assertTrue(Phone.waitFor(() -> toast(R.string.name_change_err)));
        device.push("0006", "");
        assertTrue(Phone.waitFor(() -> toast(R.string.pwd_change_err)));
        assertFalse(offline());

        // Password alone, then name alone, then three combined changes (name, password, both),
        // each keeping the values the earlier ones set.
        change(R.id.setting_btn_pwd, "ModifyDevicePasswordDialog", "", "Garage2024");
        changed(1, "168CarDVR-01", "Garage2024", false);
        change(R.id.setting_btn_name, "ModifyDeviceNameDialog", "168CarDVR-02", "");
        changed(2, "168CarDVR-02", "Garage2024", false);
        assertEquals("168CarDVR-02", text(R.id.setting_tv_name));
        change(R.id.setting_tv_change, "ModifyDeviceDialog", "168CarDVR-03", "");
        changed(3, "168CarDVR-03", "Garage2024", true);
        change(R.id.setting_tv_change, "ModifyDeviceDialog", "", "87654321");
        changed(4, "168CarDVR-03", "87654321", true);
        change(R.id.setting_tv_change, "ModifyDeviceDialog", "168CarDVR-04", "11112222");
        changed(5, "168CarDVR-04", "11112222", true);
        assertEquals(5, sent("1 0035 1"));
        assertEquals("168CarDVR-04 11112222", device.value("0005") + " " + device.value("0006"));
    }

    private Dialog confirm(int row) {
        s.findViewById(row).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void formatThenFactoryReset() {
        open(true);
        // Confirming the format shows a progress dialog; once MainActivity.CLEAN_ALL is set the
        // dialog has closed and 0010 was sent once.
        Dialog confirm = confirm(R.id.setting_rl_format);
        confirm.findViewById(R.id.dialog_btn2_rl_ok).performClick();
        Dialog formatting = ShadowDialog.getLatestDialog();
        assertTrue(formatting.isShowing() && !confirm.isShowing());
        assertTrue(Phone.waitFor(() -> MainActivity.CLEAN_ALL));
        assertFalse(formatting.isShowing());
        assertTrue(toast(R.string.format_success) && sent("1 0010 1") == 1);

        SharedPreferences prefs = PreferencesHelper.getSharedPreferences(Phone.app());
        // Cancel keeps the stored password; OK clears the stored SSID and password, sends 0035
        // once and goes offline.
        confirm(R.id.setting_rl_default).findViewById(R.id.dialog_btn2_rl_canale).performClick();
        assertEquals("12345678", prefs.getString("cur_dev_pwd", null));
        confirm(R.id.setting_rl_default).findViewById(R.id.dialog_btn2_rl_ok).performClick();
        assertFalse(prefs.contains("cur_dev_ssid") || prefs.contains("cur_dev_pwd"));
        assertTrue(Phone.waitFor(() -> sent("1 0035 1") == 1));
        // Counts joined as digits: 0600 and 0075 twice under each of the 1 and 2 prefixes, and 1
        // 0004 1 once.
        assertEquals("22221", "" + sent("1 0600") + sent("2 0600") + sent("1 0075") + sent("2 0075") + sent("1 0004 1"));
        assertTrue(toast(R.string.reset_success) && offline() && ShadowDialog.getLatestDialog().isShowing());
    }
}
