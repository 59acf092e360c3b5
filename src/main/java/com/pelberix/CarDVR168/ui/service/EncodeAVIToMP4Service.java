package com.pelberix.CarDVR168.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pelberix.CarDVR168.util.Dbug;
import com.pelberix.CarDVR168.util.PreferencesHelper;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.FFmpegFrameRecorder;
import org.bytedeco.javacv.Frame;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Converts queued recordings into MP4 copies (H.264) in <external>/chainway/168cardev/mp4, one
 * after another on a worker thread. Each finished file is announced with the
 * "action_encording_success" broadcast; the service stops itself when the queue is empty.
 */
public class EncodeAVIToMP4Service extends Service {
    private static final String tag = "EncodeAVIToMP4Service";
    /** Filled by addEncodeAVI before startService, drained by the worker. */
    private static final Queue<String> encodeQueue = new ConcurrentLinkedQueue<>();
    private static boolean isEncoding = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** Queues a recording for conversion; call startService afterwards. */
    public static void addEncodeAVI(String path) {
        encodeQueue.offer(path);
    }

    /** True while the worker is converting. */
    public static synchronized boolean getIsEncoding() {
        return isEncoding;
    }

    /** Takes the next queued path; when none is left, encoding ends (under the same lock). */
    private static synchronized String nextPath() {
        String path = encodeQueue.poll();
        if (path == null) {
            isEncoding = false;
        }
        return path;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (EncodeAVIToMP4Service.class) {
            if (isEncoding) {
                // The running worker picks up the newly queued file.
                return START_NOT_STICKY;
            }
            isEncoding = true;
        }
        new Thread(() -> {
            String path;
            while ((path = nextPath()) != null) {
                encodeFile(path);
            }
            mHandler.post(() -> {
                // A new start may have begun another worker meanwhile.
                if (!getIsEncoding()) {
                    stopSelf();
                }
            });
        }, tag).start();
        return START_NOT_STICKY;
    }

    private void encodeFile(String path) {
        // The player's progress window counts from this moment (one point per 600 ms).
        PreferencesHelper.putLongValue(this, "time_updata_sucess", System.currentTimeMillis());
        String name = new File(path).getName();
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/chainway/168cardev/mp4");
        dir.mkdirs();
        File out = new File(dir, name.substring(0, name.lastIndexOf(".")) + ".mp4");
        // Written under a temporary name: the player takes any existing .mp4 as finished.
        File part = new File(dir, out.getName() + ".part");
        Dbug.i(tag, "encode " + path + " -> " + out);
        try {
            encode(path, part.getAbsolutePath());
            if (!part.renameTo(out)) {
                throw new IllegalStateException("rename failed: " + part);
            }
            Dbug.i(tag, "encode done " + out);
            mHandler.post(() -> sendBroadcast(new Intent("action_encording_success").setPackage(getPackageName())));
        } catch (Exception e) {
            Dbug.e(tag, "encode failed " + path + ": " + e);
            part.delete();
        }
    }

    /** Re-encodes src into an MP4 (H.264, YUV420P, same size and frame rate, audio kept). */
    private static void encode(String src, String dst) throws Exception {
        // FFmpeg's own log (e.g. a warning per MJPEG frame) is kept to errors.
        avutil.av_log_set_level(avutil.AV_LOG_ERROR);
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(src);
        grabber.start();
        FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(dst, grabber.getImageWidth(),
                grabber.getImageHeight(), grabber.getAudioChannels());
        try {
            recorder.setFormat("mp4");
            recorder.setVideoCodec(avcodec.AV_CODEC_ID_H264);
            recorder.setPixelFormat(avutil.AV_PIX_FMT_YUV420P);
            recorder.setFrameRate(grabber.getFrameRate());
            if (grabber.getAudioChannels() > 0) {
                recorder.setSampleRate(grabber.getSampleRate());
            }
            recorder.start();
            Frame frame;
            while ((frame = grabber.grab()) != null) {
                recorder.record(frame);
            }
            recorder.stop();
        } finally {
            recorder.release();
            grabber.release();
        }
    }
}
