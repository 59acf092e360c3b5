/*
 * Opens VideoPlayerActivity on files written to the player's folders and checks which recordings
 * it lists and plays, the times it shows, its full-screen handling, sharing and deleting. Files
 * are created at set lengths with RandomAccessFile, so size rules can be hit exactly. Helpers from
 * PlayerTest give the folders, clicks, toast text and played path.
 */
package com.pelberix.CarDVR168;

import static com.pelberix.CarDVR168.PlayerTest.click;
import static com.pelberix.CarDVR168.PlayerTest.dir;
import static com.pelberix.CarDVR168.PlayerTest.toast;
import static com.pelberix.CarDVR168.PlayerTest.uri;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.pelberix.CarDVR168.ui.activity.VideoPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;

/** The rules the player rests on: list, MP4 copy, times, screen, size limit, share targets, delete. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRulesTest {
    /**
     * Two names of equal length; A sorts before B, so in the list A is index 0 and B index 1.
     */
    private static final String A = "20240101120000A001", B = "20240101120100A002";

    private static File file(String sub, String name, long length) throws Exception {
        File file = new File(dir(sub), name);
        // setLength grows or shrinks the file to this length, so writing the same name again
        // changes its size in place.
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(length);
        }
        return file;
    }

    private static ActivityController<VideoPlayerActivity> open(String index) {
        // The extra is the index of the recording in the list, written as a string.
        return Robolectric.buildActivity(VideoPlayerActivity.class, new Intent().putExtra("video_file", index)).setup();
    }

    @After
    public void tearDown() {
        Phone.reset();
    }

    @Test
    public void listFilterMp4CopyAndShownTimes() throws Exception {
        file("video", A + ".AVI", 1);
        file("video", A + ".JPG", 1);
        File b = file("video", B + ".AVI", 1);
        // Neither the short name nor the JPG is listed: with index 1 on B, next reports the last
        // one.
        file("video", "short.AVI", 1);
        File mp4 = file("mp4", A + ".mp4", 1);
        VideoPlayerActivity player = open("1").get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(b.getPath(), uri(video));
        click(player, R.id.video_activity_im_next);
        assertEquals(player.getString(R.string.video_last_one), toast());
        click(player, R.id.video_activity_im_prev);
        // Going back to A plays its MP4 copy rather than the AVI, because a copy exists.
        assertEquals(mp4.getPath(), uri(video));

        shadowOf(video).setDuration(3725000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        SeekBar seekBar = player.findViewById(R.id.video_activity_seekbar);
        // 3,725,000 ms is 3725 s, that is 1 h 2 min 5 s, shown as 01:02:05; the seek bar's max is
        // the duration in ms.
        assertEquals(3725000, seekBar.getMax());
        assertEquals("01:02:05", ((TextView) player.findViewById(R.id.video_activity_tv_time2)).getText().toString());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        // Progress 61000 ms is 61 s, shown as 00:01:01 once the clock has moved 500 ms.
        Phone.later(500);
        assertEquals("00:01:01", ((TextView) player.findViewById(R.id.video_activity_tv_time1)).getText().toString());
    }

    @Test
    public void fullScreenRotationBackAndHomeKeepThePlace() throws Exception {
        file("video", A + ".AVI", 1);
        file("video", B + ".AVI", 1);
        ActivityController<VideoPlayerActivity> controller = open("1");
        click(controller.get(), R.id.video_display_fullscreen);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        click(controller.get(), R.id.video_activity_im_prev);
        ((VideoView) controller.get().findViewById(R.id.video_view)).seekTo(7000);
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        VideoPlayerActivity player = controller.get();
        VideoView video = player.findViewById(R.id.video_view);
        // After the configuration change the same AVI plays at the same position; A has no MP4
        // copy in this test.
        assertEquals(dir("video") + "/" + A + ".AVI", uri(video));
        assertEquals(7000, video.getCurrentPosition());
        // In full screen, back only returns to portrait and does not finish the screen.
        player.onBackPressed();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertFalse(player.isFinishing());

        player.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        Phone.idle();
        controller.pause().stop();
        // The position is reset while the screen is stopped; resuming puts back the 7 s.
        video.seekTo(0); // the surface is gone while away
        controller.restart().resume();
        assertEquals(7000, video.getCurrentPosition());
    }

    @Test
    public void sizeLimitOtherTargetsAndCancel() throws Exception {
        file("video", A + ".AVI", 1);
        // 10240 * 1024 = 10,485,760 bytes. At that size the first target gets the video_wjgd toast
        // and nothing starts; one byte less and it starts.
        File mp4 = file("mp4", A + ".mp4", 10240 * 1024);
        VideoPlayerActivity player = open("0").get();
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // The target's package is installed so the share can go to it.
        shadowOf(player.getPackageManager()).installPackage(weChat);
        click(player, R.id.video_activity_rl_share);
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_activity_ll_share).getVisibility());
        click(player, R.id.video_activity_ll_share_wx);
        assertEquals(player.getString(R.string.video_wjgd), toast());
        assertNull(shadowOf(Phone.app()).getNextStartedActivity());
        file("mp4", A + ".mp4", 10240 * 1024 - 1);
        click(player, R.id.video_activity_ll_share_wx);
        // This target is started directly by package, with no chooser.
        assertEquals("com.tencent.mm", shadowOf(Phone.app()).getNextStartedActivity().getPackage());

        String[] packages = {"com.facebook.katana", "com.twitter.android", "com.whatsapp", null};
        int[] ids = {R.id.video_activity_ll_share_facebook, R.id.video_activity_ll_share_twitter,
                R.id.video_activity_ll_share_whatsapp, R.id.video_activity_ll_share_other};
        // Each other target goes through a chooser. The inner intent names the package (none for
        // the last) and carries the MP4 copy's file Uri.
        for (int i = 0; i < ids.length; i++) {
            click(player, ids[i]);
            Intent chooser = shadowOf(player).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(packages[i], share.getPackage());
            assertEquals(Uri.fromFile(mp4), share.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        click(player, R.id.video_activity_btn_cancle);
        assertEquals(View.GONE, player.findViewById(R.id.video_activity_ll_share).getVisibility());
    }

    @Test
    public void deleteAsksThenRemovesRecordingThumbnailAndCopy() throws Exception {
        File a = file("video", A + ".AVI", 1), jpg = file("video", A + ".JPG", 1), mp4 = file("mp4", A + ".mp4", 1);
        File b = file("video", B + ".AVI", 1);
        VideoPlayerActivity player = open("0").get();
        Bitmap frame = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        // saveMyBitmap writes nothing while the photo folder is missing; once the folder exists,
        // the frame is saved as a non-empty JPG.
        player.saveMyBitmap(frame, A);                          // no photo folder: nothing saved
        File photo = new File(Environment.getExternalStorageDirectory(), "chainway/photo/" + A + ".JPG");
        assertFalse(photo.exists());
        photo.getParentFile().mkdirs();
        player.saveMyBitmap(frame, A);
        assertTrue(photo.length() > 0);
        click(player, R.id.video_activity_rl_del);
        // Cancel in the confirm dialog keeps every file and the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn2_rl_canale).performClick();
        assertTrue(a.exists() && jpg.exists() && mp4.exists());
        assertFalse(player.isFinishing());
        click(player, R.id.video_activity_rl_del);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn2_rl_ok).performClick();
        assertTrue(player.isFinishing());
        // OK finishes the screen and removes A's AVI, JPG and MP4, with the removal polled for; B
        // stays.
        assertTrue(Phone.waitFor(() -> !a.exists() && !jpg.exists() && !mp4.exists()));
        assertTrue(b.exists());
    }

    @Test
    @Config(qualifiers = "ru")
    public void russianHidesShare() throws Exception {
        file("video", A + ".AVI", 1);
        // Under the ru locale the share button is hidden.
        assertEquals(View.GONE, open("0").get().findViewById(R.id.video_activity_rl_share).getVisibility());
    }
}
