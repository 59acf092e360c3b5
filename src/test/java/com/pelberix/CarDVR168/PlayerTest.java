/*
 * Connects MainActivity to a simulated dash-cam by scanning, clicking Connect and joining its
 * network, then writes two real MJPEG AVI recordings into the app's video folder and opens
 * VideoPlayerActivity from the intent MainActivity starts. The single test walks play, pause,
 * previous and next. It then opens the share panel, which takes the app offline before the
 * AVI-to-MP4 service runs. It ends by decoding the MP4 and checking the share intent. Static
 * helpers build the folders and files, and tearDown stops the device and resets Phone after each
 * test.
 */
package com.pelberix.CarDVR168;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelberix.CarDVR168.ui.activity.MainActivity;
import com.pelberix.CarDVR168.ui.activity.VideoPlayerActivity;
import com.pelberix.CarDVR168.ui.service.EncodeAVIToMP4Service;
import com.pelberix.CarDVR168.util.PreferenceUtils;
import com.pelberix.standin.DeviceStandIn;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.ByteBuffer;

/** Play, delete and share recordings, and convert AVI to MP4, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * The device the app talks to, started inside the test and stopped in tearDown, so each test
     * gets a fresh one.
     */
    private final DeviceStandIn device = new DeviceStandIn();

    static File dir(String sub) {
        // The folder for sub under external storage; mkdirs also makes missing parents, and its
        // false result for an existing folder is ignored, so repeated calls are fine.
        File dir = new File(Environment.getExternalStorageDirectory(), "chainway/168cardev/" + sub);
        dir.mkdirs();
        return dir;
    }

    /** A real recording: ten tiny MJPEG frames in an AVI, as the dash-cam writes them. */
    static File avi(String name) throws Exception {
        File file = new File(dir("video"), name);
        // Written into the video folder so the player finds it by name: 32x24 pixels, and the last
        // argument 0 gives the file no audio channels.
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(file, 32, 24, 0);
        recorder.setFormat("avi");
        recorder.setVideoCodec(avcodec.AV_CODEC_ID_MJPEG);
        // YUVJ420P is the full-range pixel format that FFmpeg's MJPEG encoder accepts.
        recorder.setPixelFormat(avutil.AV_PIX_FMT_YUVJ420P);
        recorder.setFrameRate(10);
        recorder.start();
        // One 8-bit, 3-channel frame is reused; its buffer is refilled before each record call.
        Frame frame = new Frame(32, 24, Frame.DEPTH_UBYTE, 3);
        for (int i = 0; i < 10; i++) {
            ByteBuffer pixels = (ByteBuffer) frame.image[0];
            // Each byte gets i*20+j wrapped to a byte, so every frame differs; for example frame
            // 9, byte 300 gives 480, stored as 224 (-32 signed).
            for (int j = 0; j < pixels.capacity(); j++) pixels.put(j, (byte) (i * 20 + j));
            recorder.record(frame);
        }
        // stop finishes writing the file and release frees the native encoder; only after this is
        // the file complete for the player and the grabber.
        recorder.stop();
        recorder.release();
        return file;
    }

    static String uri(VideoView view) {
        // The URI last handed to the shadowed VideoView, as a string, which the test compares with
        // file paths.
        return shadowOf(view).getVideoURIString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @After
    public void tearDown() {
        // The device is stopped and Phone reset after every test so their state does not carry
        // into the next one.
        device.stop();
        Phone.reset();
    }

    @Test
    public void playAndShareThroughWeChatAfterConverting() throws Exception {
        // The device must be listening before MainActivity tries to connect.
        device.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Scan result first, then the Connect click, then the join reported, in the order a phone
        // would see them.
        Phone.scan("168CarDVR-01 WPA");
        click(main, R.id.main_btn_connect);
        Phone.join("168CarDVR-01", NetworkInfo.State.CONNECTED);
        TextView state = main.findViewById(R.id.main_tv_state);
        assertTrue(Phone.waitFor(() -> state.getText().toString().startsWith("Connected")));
        File first = avi("20240101120000A001.AVI");
        File second = avi("20240101120100A002.AVI");
        // A JPG named like the first recording sits in the same folder; next from the second
        // recording still reports the last one, so it is not counted as a video.
        new File(dir("video"), "20240101120000A001.JPG").createNewFile();

        click(main, R.id.main_btn_video);
        // MainActivity's intent is replayed by hand to build the player, since Robolectric does
        // not launch activities itself.
        Intent open = shadowOf(Phone.app()).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, open).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(first.getPath(), uri(video));
        // Preparation is fired by hand; the player starts playback from its prepared listener.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        click(player, R.id.video_activity_im_play);
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        click(player, R.id.video_activity_im_play);
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // At the first recording previous only toasts; next then moves to the second, where a
        // further next toasts instead of moving.
        click(player, R.id.video_activity_im_prev);
        assertEquals(player.getString(R.string.video_first_one), toast());
        click(player, R.id.video_activity_im_next);
        assertEquals(second.getPath(), uri(video));
        click(player, R.id.video_activity_im_next);
        assertEquals(player.getString(R.string.video_last_one), toast());
        // Back to the first recording, so the MP4 made below is named after it.
        click(player, R.id.video_activity_im_prev);

        // The share panel frees the network: the device is told to close (0034).
        click(player, R.id.video_activity_rl_share);
        assertTrue(Phone.waitFor(() -> device.received().contains("1 0034 1")));
        assertTrue(MainApplication.getApplication().getIsOffLineMode());
        click(player, R.id.video_activity_ll_share_wx);
        // Confirms the conversion; the dialog shown after it is the progress dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn2_rl_ok).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Runs the services just started, so encoding is under way.
        Phone.runServices();
        assertTrue(EncodeAVIToMP4Service.getIsEncoding());
        // A share click while encoding shows a popup window.
        click(player, R.id.video_activity_ll_share_wx);
        PopupWindow window = shadowOf(Phone.app()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        File mp4 = new File(dir("mp4"), "20240101120000A001.mp4");
        EncodeAVIToMP4Service encoder = Phone.service(EncodeAVIToMP4Service.class);
        // Conversion is over once the service has stopped itself and the progress dialog is gone.
        assertTrue(Phone.waitFor(() -> shadowOf(encoder).isStoppedBySelf() && !progress.isShowing()));
        assertFalse(EncodeAVIToMP4Service.getIsEncoding());
        // The service stores a positive time under the key time_updata_sucess when it finishes.
        assertTrue(PreferenceUtils.getLong(player, "time_updata_sucess", 0L) > 0);
        assertEquals(player.getString(R.string.video_bmwc), toast());
        // One second later the popup is gone.
        Phone.later(1000);
        assertFalse(window.isShowing());
        // Decodes the MP4 and counts its frames: all ten written frames must survive the
        // conversion.
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(mp4);
        grabber.start();
        int frames = 0;
        while (grabber.grabImage() != null) frames++;
        grabber.release();
        assertEquals(10, frames);

        // Once a package named com.tencent.mm is installed, the share click starts an intent
        // addressed to it that carries the MP4's file URI.
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        shadowOf(player.getPackageManager()).installPackage(weChat);
        click(player, R.id.video_activity_ll_share_wx);
        Intent send = shadowOf(Phone.app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", send.getPackage());
        assertEquals(Uri.fromFile(mp4), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
