/*
 * Runs the whole app under Robolectric against DeviceStandIn and TripServers, whose FTP and upload
 * folders are fresh temporary directories. MainActivity is built through setup() and its services
 * are run before the first print. After that, Phone provides a scan, Connect is clicked and the
 * join is reported, and the view tree is printed again once the state line reads Connected. The
 * print only walks views that are visible, and it indents each level by two spaces.
 */
package com.pelberix.CarDVR168;

import android.content.res.Resources;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelberix.CarDVR168.ui.activity.MainActivity;
import com.pelberix.standin.DeviceStandIn;
import com.pelberix.standin.TripServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/**
 * The start (not a test: `mvn -q test -Dtest=AppStart`): the stand-in dash-cam and trip servers on
 * this machine, MainActivity launched, connected as a user would, and its screen printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        DeviceStandIn device = new DeviceStandIn();
        device.start();
        TripServers trips = new TripServers();
        trips.startFtp(Files.createTempDirectory("trips").toFile());
        trips.startUpload(Files.createTempDirectory("uploads").toFile());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the services that the activity started during its setup.
        Phone.runServices();
        System.out.println("== MainActivity, started");
        print(activity.getWindow().getDecorView(), "");

        // Each entry is an SSID, optionally followed by its security; the scan holds one device
        // network and one home network.
        Phone.scan("168CarDVR-01 WPA", "HomeWiFi WPA");
        activity.findViewById(R.id.main_btn_connect).performClick();
        // The join is reported as CONNECTED, which lets the state line go on to "Connected".
        Phone.join("168CarDVR-01", NetworkInfo.State.CONNECTED);
        TextView state = activity.findViewById(R.id.main_tv_state);
        // Polls until the state text starts with "Connected"; the second print only happens after
        // that.
        Phone.waitFor(() -> state.getText().toString().startsWith("Connected"));
        System.out.println("== MainActivity, after Connect");
        print(activity.getWindow().getDecorView(), "");
        device.stop();
        trips.stop();
    }

    private static void print(View view, String indent) {
        // A view that is not VISIBLE is skipped together with everything below it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        try {
            // An id without a resource entry name is left blank instead of stopping the print.
            id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Resources.NotFoundException ignored) {
        }
        // TextView subclasses such as Button print their text as well, in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
