/*
 * Checks trip-file sync, where linear-acceleration readings sent to the app's listeners decide
 * when it downloads trip files from an FTP server over the device network and uploads them from
 * another network. connect() starts the device with 0026 answering uuid-7 and fills a temporary
 * card folder. It then starts both servers, registers the sensor and connects MainActivity to the
 * device with HomeWiFi also in range. Tests count finish broadcasts and 1 0034 1 lines, and
 * compare files byte for byte. tearDown resets the phone, stops the device and servers, and
 * deletes both folders.
 */
package com.pelberix.CarDVR168;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.widget.TextView;

import com.pelberix.CarDVR168.dvr.DVRCarManager;
import com.pelberix.CarDVR168.ui.activity.MainActivity;
import com.pelberix.CarDVR168.ui.service.BackgroundGetDeviceDataService;
import com.pelberix.CarDVR168.util.AppUtil;
import com.pelberix.CarDVR168.util.PreferenceUtils;
import com.pelberix.CarDVR168.util.PreferencesHelper;
import com.pelberix.standin.DeviceStandIn;
import com.pelberix.standin.TripServers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * Trip-data sync driven by the motion sensor (BackgroundGetDeviceDataService started by MainActivity),
 * with the stand-in device connected first, its trip files served by FTP and the upload server up.
 */
@RunWith(RobolectricTestRunner.class)
public class TripSyncTest {
    /**
     * The device SSID; WifiConfiguration stores it in quotes, as forget() allows for.
     */
    private static final String DEVICE = "168CarDVR-01";
    private final DeviceStandIn device = new DeviceStandIn();
    /**
     * Not final, because one test replaces it after stopping the servers.
     */
    private TripServers trips = new TripServers();
    private File card;
    private File server;
    private Sensor sensor;

    @Before
    public void connect() throws Exception {
        // The 0026 reply carries the id the app stores as device_id and later sends at the head of
        // each upload.
        device.setValue("0026", "1", "uuid-7");
        device.start();
        card = Files.createTempDirectory("card").toFile();
        server = Files.createTempDirectory("server").toFile();
        Files.write(new File(card, "T20240101.csv").toPath(), "trip,1\n".getBytes());
        // A binary file holding a CR LF pair and byte 255, so the byte-for-byte check catches any
        // text-mode change in transfer.
        Files.write(new File(card, "T20240102.bin").toPath(), new byte[]{0, 1, 13, 10, (byte) 255});
        trips.startFtp(card);
        trips.startUpload(server);
        // Registered before MainActivity starts, so the app can find the sensor when it
        // subscribes.
        sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION);
        shadowOf((SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.runServices();
        // Both networks in range: the device to connect to now, HomeWiFi for going offline later.
        Phone.scan(DEVICE + " WPA", "HomeWiFi WPA");
        main.findViewById(R.id.main_btn_connect).performClick();
        Phone.join(DEVICE, NetworkInfo.State.CONNECTED);
        TextView state = main.findViewById(R.id.main_tv_state);
        assertTrue(Phone.waitFor(() -> state.getText().toString().startsWith("Connected")));
        assertEquals("uuid-7", PreferencesHelper.getSharedPreferences(main).getString("device_id", null));
    }

    @After
    public void tearDown() {
        Phone.reset();
        device.stop();
        trips.stop();
        AppUtil.deleteFile(card);
        AppUtil.deleteFile(server);
    }

    @Test
    public void downloadsTripFilesWhenMovingOnlineAndUploadsThemOffline() throws Exception {
        // Six readings of 3: the five are judged when the sixth arrives, which starts the download
        // while online.
        readings(3, 3, 3, 3, 3, 3);
        assertTrue(Phone.waitFor(() -> sent(DVRCarManager.ACTION_DOWNLOAD_FINISH) == 1));
        // Every card file must now be in the trip folder, byte for byte.
        assertSameFiles(card, DVRCarManager.getTripFolder());
        assertTrue(PreferenceUtils.getLong(Phone.app(), "download_cardev_time", 0) > 0);

        Phone.join("HomeWiFi", NetworkInfo.State.CONNECTED);    // offline
        readings(3, 3, 3, 3, 3);                                // with the sixth above: a new window
        assertTrue(Phone.waitFor(() -> sent(DVRCarManager.ACTION_UPLOAD_FINISH) == 1));
        assertSameFiles(card, server);
        // The upload body starts with the stored device id.
        assertTrue(trips.uploads().get(0).startsWith("device_id=uuid-7&"));
        assertTrue(PreferenceUtils.getLong(Phone.app(), "upload_cardev_time", 0) > 0);
    }

    @Test
    public void fiveReadingsAreJudgedWhenTheSixthArrivesAndDroppedWhileJoining() {
        // Cached importance puts the app in the background.
        Phone.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Phone.join("HomeWiFi", NetworkInfo.State.CONNECTED);    // offline: a trigger joins the device
        // Clears any device network already configured, so later forget() results show only new
        // joins.
        forget();
        readings(3, 3, 3, 3, 3);
        assertFalse(forget());                                  // five: not judged yet
        readings(3);
        assertTrue(forget());                                   // [3,3,3,3,3] at the sixth
        readings(3, 3, 3, 3, 3, 3, 3, 3, 3, 3);
        assertFalse(forget());                                  // dropped while the join is under way
        Phone.join(DEVICE, NetworkInfo.State.CONNECTING);
        readings(3, 3, 3, 3, 3, 3);
        assertFalse(forget());                                  // still dropped while it is connecting
        Phone.join("HomeWiFi", NetworkInfo.State.CONNECTED);    // the join ends
        readings(2, 4, 2, 4, 3);
        assertTrue(forget());                                   // [3,2,4,2,4]: steps of 2 at 2 or more
        Phone.join("HomeWiFi", NetworkInfo.State.CONNECTED);
        readings(3, 1.9, 3, 3, 3);
        assertFalse(forget());                                  // [3,3,1.9,3,3]: one under 2
        readings(3, 5.5, 5.5, 5.5, 3);
        assertFalse(forget());                                  // [3,3,5.5,5.5,5.5]: a jump of 2.5
    }

    @Test
    public void inTheBackgroundTheDeviceIsJoinedDownloadedDisconnectedAndUploaded() throws Exception {
        // In the background a download is followed by dropping the link (1 0034 1) and going
        // offline; the upload comes 4 s later.
        Phone.setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        readings(3, 3, 3, 3, 3, 3);                             // online: downloaded, link dropped
        assertTrue(Phone.waitFor(() -> sent(DVRCarManager.ACTION_DOWNLOAD_FINISH) == 1 && drops() == 1));
        assertSameFiles(card, DVRCarManager.getTripFolder());
        assertTrue(MainApplication.getApplication().getIsOffLineMode());
        assertEquals(0, sent(DVRCarManager.ACTION_UPLOAD_FINISH));
        Phone.later(4000);                                      // uploaded 4 s later
        assertTrue(Phone.waitFor(() -> sent(DVRCarManager.ACTION_UPLOAD_FINISH) == 1));
        assertSameFiles(card, server);

        forget();
        Phone.scan("HomeWiFi WPA");
        readings(3, 3, 3, 3, 3);
        assertFalse(forget());                                  // offline, the device not in the scan
        Phone.scan(DEVICE + " WPA", "HomeWiFi WPA");
        joinAndReportIn();                                      // in the scan: joined, then the chain
        assertTrue(Phone.waitFor(() -> sent(DVRCarManager.ACTION_DOWNLOAD_FINISH) == 2 && drops() == 2));
        Phone.later(4000);
        assertTrue(Phone.waitFor(() -> sent(DVRCarManager.ACTION_UPLOAD_FINISH) == 2));
        assertEquals(2, trips.uploads().size());                // the files already sent are not fetched again
        // A third file is added on the card; only it is expected to travel.
        Files.write(new File(card, "T20240103.csv").toPath(), "trip,3\n".getBytes());
        joinAndReportIn();                                      // only the new file comes and goes
        assertTrue(Phone.waitFor(() -> sent(DVRCarManager.ACTION_DOWNLOAD_FINISH) == 3 && drops() == 3));
        Phone.later(4000);
        assertTrue(Phone.waitFor(() -> sent(DVRCarManager.ACTION_UPLOAD_FINISH) == 3));
        assertEquals(3, trips.uploads().size());
        assertTrue(trips.uploads().get(2).endsWith("file=T20240103.csv"));

        // A symbolic link to a missing file cannot be read, so this round fails.
        Files.createSymbolicLink(new File(card, "T20240104.csv").toPath(), new File(card, "gone").toPath());
        joinAndReportIn();                                      // a file fails: link dropped, flag released
        assertTrue(Phone.waitFor(() -> sent(DVRCarManager.ACTION_DOWNLOAD_FINISH) == 4 && drops() == 4));
        // With FTP stopped the next round fails too, yet the link is still dropped.
        trips.stop();
        joinAndReportIn();                                      // FTP down: link dropped, flag released
        assertTrue(Phone.waitFor(() -> drops() == 5));
        // Five more readings still join the device: the transfer flag was released after both
        // failures.
        readings(3, 3, 3, 3, 3);
        assertTrue(forget());
    }

    @Test
    public void oneTransferAtATimeAndAFailedStartReleasesTheFlag() throws Exception {
        // FTP is stopped before the first window, so that download fails to start; the servers
        // then restart on a new TripServers.
        trips.stop();
        readings(3, 3, 3, 3, 3, 3);                             // FTP down: the download fails to start
        trips = new TripServers();
        trips.startFtp(card);
        trips.startUpload(server);
        // two windows at a time: the second finds the first one's transfer running
        assertTrue(Phone.waitFor(() -> {
            if (sent(DVRCarManager.ACTION_DOWNLOAD_FINISH) > 0) {
                return true;
            }
            readings(3, 3, 3, 3, 3, 3, 3, 3, 3, 3);
            return false;
        }));
        assertEquals(0, drops());                               // the foreground keeps the link
        Phone.join("HomeWiFi", NetworkInfo.State.CONNECTED);
        readings(3, 3, 3, 3, 3);                                // an upload queued after any download
        assertTrue(Phone.waitFor(() -> sent(DVRCarManager.ACTION_UPLOAD_FINISH) == 1));
        assertEquals(1, sent(DVRCarManager.ACTION_DOWNLOAD_FINISH));
        // Both card files are uploaded after the single download.
        assertEquals(2, trips.uploads().size());
    }

    @Test
    public void fileHelpersNameCreateAndAppend() throws Exception {
        // format returns the current time in the pattern, or null for a null pattern or one it
        // rejects, such as a lone quote.
        assertTrue(BackgroundGetDeviceDataService.format("yyyyMMddHHmmss").matches("\\d{14}"));
        assertNull(BackgroundGetDeviceDataService.format(null));
        assertNull(BackgroundGetDeviceDataService.format("'"));   // a pattern it rejects
        File file = new File(card, "sensor.txt");
        BackgroundGetDeviceDataService.createFile(file.getPath());
        assertTrue(file.exists());
        BackgroundGetDeviceDataService.writeDataToFile(file.getPath(), "1.5");
        BackgroundGetDeviceDataService.writeDataToFile(file.getPath(), "2.5");
        // A second createFile keeps the existing content, so both appended lines remain.
        BackgroundGetDeviceDataService.createFile(file.getPath());
        assertEquals(List.of("1.5", "2.5"), Files.readAllLines(file.toPath()));
        // createFile does not make missing parent folders.
        BackgroundGetDeviceDataService.createFile(card + "/none/sensor.txt");
        assertFalse(new File(card, "none/sensor.txt").exists());
    }

    /** Forgets the device network; true if it had been joined. */
    private static boolean forget() {
        boolean found = false;
        for (WifiConfiguration config : Phone.wifi().getConfiguredNetworks()) {
            // WifiConfiguration keeps the SSID in double quotes.
            if (config.SSID.equals("\"" + DEVICE + "\"")) {
                // The || true makes found true on any match whatever removeNetwork returns, while
                // the removal still runs first.
                found = Phone.wifi().removeNetwork(config.networkId) || true;
            }
        }
        return found;
    }

    /** A window while offline joins the device network; the device then reports in. */
    private void joinAndReportIn() {
        // Five readings while offline must make the app configure the device network; it is then
        // forgotten and the join reported as connected.
        readings(3, 3, 3, 3, 3);
        assertTrue(forget());
        Phone.join(DEVICE, NetworkInfo.State.CONNECTED);
    }

    /** Times the device was told the link is dropped. */
    private int drops() {
        // Counted over every line the device received in the test.
        return Collections.frequency(device.received(), "1 0034 1");
    }

    private void readings(double... magnitudes) {
        SensorManager manager = (SensorManager) Phone.app().getSystemService(Context.SENSOR_SERVICE);
        for (double m : magnitudes) {
            // Each magnitude becomes an event with values m, 0, 0 on the registered sensor, so its
            // vector length is m.
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setValues(new float[]{(float) m, 0, 0}).setTimestamp(1).build());
        }
    }

    private static int sent(String action) {
        int n = 0;
        // Counts over all broadcasts since the test began, so successive rounds see 1, 2, 3.
        for (Intent intent : shadowOf(Phone.app()).getBroadcastIntents()) {
            n += action.equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    private static void assertSameFiles(File expected, File actual) throws Exception {
        // Only files in expected are checked: extra files in actual are ignored, and a missing one
        // fails when it is read.
        for (File file : expected.listFiles()) {
            assertArrayEquals(file.getName(), Files.readAllBytes(file.toPath()),
                    Files.readAllBytes(new File(actual, file.getName()).toPath()));
        }
    }
}
