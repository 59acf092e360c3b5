/*
 * Transfers trip files in two separate jobs, each queued on one daemon worker thread, so a
 * download and an upload never overlap. A download logs in by FTP, lists the server's files, skips
 * names already in the trip folder or its "uploaded" subfolder, and saves the rest. An upload
 * POSTs every regular file of the trip folder and moves each one answered with 200 into
 * "uploaded". Both jobs report through the same sequence of callbacks: init, per-file progress, a
 * failure per bad file, all-success only when nothing failed, then finish. The device id must be
 * set by initRegisterInfo before an upload runs.
 */
package com.pelberix.CarDVR168.dvr;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.pelberix.CarDVR168.util.Dbug;
import com.pelberix.cyx_drive_sdk.dvr.DVRCSVUtil;
import com.pelberix.cyx_drive_sdk.dvr.OnDownloadFTPFileListener;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Moves trip data: downloads the device's trip files by FTP into the trip folder, and uploads the
 * files not yet sent to the trip-data server by HTTP. One worker thread does the transfers, one at
 * a time; every listener callback comes on the main thread.
 */
public class DVRCarManager {
    /**
     * Both broadcasts are sent with setPackage, so only this app's receivers get them.
     */
    public static final String ACTION_DOWNLOAD_FINISH = "com.pelberix.wificar.player_download_finish";
    public static final String ACTION_UPLOAD_FINISH = "com.pelberix.wificar.player_upload_finish";
    private static final String tag = "DVRCarManager";
    private static DVRCarManager instance;

    /**
     * A single thread makes transfers run one after another in submission order; as a daemon it
     * does not keep the process alive.
     */
    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, tag);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Volatile because it is written on the caller's thread and read on the worker.
     */
    private volatile String mDeviceId;
    private volatile String mName;
    private volatile boolean isDownloading;
    private volatile boolean isUploading;

    public static synchronized DVRCarManager getInstance() {
        if (instance == null) {
            instance = new DVRCarManager();
        }
        return instance;
    }

    /**
     * Downloaded trip files wait here; uploaded ones move into its "uploaded" subfolder.
     */
    public static File getTripFolder() {
        // Built fresh on each call; the folder may not exist yet.
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/chainway/168cardev/trip");
    }

    /**
     * Records who uploads: the device id and the user name sent with every upload.
     */
    public void initRegisterInfo(String deviceId, String name, Context context) {
        // Without a device id, uploadHTTPFiles reports a failed init and sends nothing.
        mDeviceId = deviceId;
        mName = name;
    }

    public void setIsDownloading(boolean isDownloading) {
        this.isDownloading = isDownloading;
    }

    public void setIsUploading(boolean isUploading) {
        this.isUploading = isUploading;
    }

    /**
     * Downloads each file of the FTP server's root that the trip folder and its "uploaded"
     * subfolder don't hold yet into the trip folder. The System properties dvr.ftp.host /
     * dvr.ftp.port, when set, replace host and port.
     */
    public void downloadFTPFiles(String host, int port, String user, String password, String deviceId,
                                 OnDownloadFTPFileListener listener) {
        mWorker.execute(() -> {
            FTPClient ftp = new FTPClient();
            List<FTPFile> files = new ArrayList<>();
            File folder = getTripFolder();
            try {
                ftp.setConnectTimeout(10000);
                ftp.setDefaultTimeout(10000);
                // Integer.getInteger falls back to the passed port when the property is missing or
                // not a number.
                ftp.connect(System.getProperty("dvr.ftp.host", host), Integer.getInteger("dvr.ftp.port", port));
                // A refused login is thrown so that it takes the same failure path as a connection
                // error.
                if (!ftp.login(user, password)) {
                    throw new IOException("login refused: " + ftp.getReplyString());
                }
                ftp.enterLocalPassiveMode();
                // Binary mode keeps file bytes unchanged; passive mode is set before any data
                // transfer.
                ftp.setFileType(FTP.BINARY_FILE_TYPE);
                for (FTPFile file : ftp.listFiles()) {
                    // Skips by name alone: if "a.csv" sits in trip/uploaded, the server's "a.csv"
                    // is never fetched again.
                    if (file.isFile() && !new File(folder, file.getName()).exists()
                            && !new File(folder, "uploaded/" + file.getName()).exists()) {
                        files.add(file);
                    }
                }
            } catch (IOException e) {
                // Any failure up to the end of the listing reports init(0, false) and returns, so
                // no finish callback follows.
                Dbug.e(tag, "ftp login failed: " + e);
                close(ftp);
                post(() -> listener.onDownloadInit(0, false));
                return;
            }
            int count = files.size();
            post(() -> listener.onDownloadInit(count, true));
            // Created only after listing; the exists checks above are simply false while the
            // folder is missing.
            folder.mkdirs();
            int failed = 0;
            for (int i = 0; i < count; i++) {
                String name = files.get(i).getName();
                // Copies of count and i, which the posted lambdas need as effectively final
                // values.
                int index = i;
                post(() -> listener.onDownloadPrograss(name, count, index));
                File target = new File(folder, name);
                boolean ok;
                try (OutputStream out = new FileOutputStream(target)) {
                    ok = ftp.retrieveFile(name, out);
                } catch (IOException e) {
                    Dbug.e(tag, "ftp download " + name + " failed: " + e);
                    ok = false;
                }
                if (!ok) {
                    failed++;
                    // Deletes the partial file; left in place, it would pass the exists check and
                    // never be fetched again.
                    target.delete();
                    // The reply code of the last FTP command, handed to the failure callback.
                    int code = ftp.getReplyCode();
                    post(() -> listener.onDownloadFailed(code, count, index));
                }
            }
            // Callbacks run on the main looper in posting order, so finish always comes last, even
            // when count is 0.
            if (failed == 0) {
                post(() -> listener.onDownloadAllSuccess(count));
            }
            post(listener::onDownloadFinish);
            close(ftp);
        });
    }

    /**
     * Posts each trip file not yet uploaded to dvr.upload.url; a file answered with 200 moves into
     * the "uploaded" subfolder, so it is sent only once.
     */
    public void uploadHTTPFiles(DVRCSVUtil.OnUploadStrokeListener listener) {
        mWorker.execute(() -> {
            if (mDeviceId == null) {
                post(() -> listener.onUploadInit(0, false));
                return;
            }
            File folder = getTripFolder();
            // Only regular files count, so the "uploaded" subfolder itself is never sent.
            File[] files = folder.listFiles(File::isFile);
            if (files == null) {
                // A missing or unreadable folder lists as null and is treated as empty: init(0,
                // true), all-success(0), then finish.
                files = new File[0];
            }
            // Sorting by path gives a stable upload order by file name.
            Arrays.sort(files);
            int count = files.length;
            post(() -> listener.onUploadInit(count, true));
            File done = new File(folder, "uploaded");
            int failed = 0;
            for (int i = 0; i < count; i++) {
                File file = files[i];
                String name = file.getName();
                int index = i;
                post(() -> listener.onUploadPrograss(name, count, index));
                int code = upload(file);
                // Only exactly 200 counts as sent; any other status, and -1 from a failed request,
                // is reported as a failure and the file stays to be retried.
                if (code == 200) {
                    done.mkdirs();
                    file.renameTo(new File(done, name));
                } else {
                    failed++;
                    post(() -> listener.onUploadFailed(code, name, count, index));
                }
            }
            if (failed == 0) {
                post(() -> listener.onUploadAllSuccess(count));
            }
            post(listener::onUploadFinish);
        });
    }

    /**
     * One POST: the body is the file, the query names the device, the user and the file.
     * Answers the HTTP status, or -1 when the request could not be made.
     */
    private int upload(File file) {
        HttpURLConnection connection = null;
        try {
            // The query values are URL-encoded, and a null user name is sent as an empty value.
            String url = System.getProperty("dvr.upload.url", "http://127.0.0.1:8090/upload")
                    + "?device_id=" + URLEncoder.encode(mDeviceId, "UTF-8")
                    + "&user=" + URLEncoder.encode(mName == null ? "" : mName, "UTF-8")
                    + "&file=" + URLEncoder.encode(file.getName(), "UTF-8");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            // Sends a Content-Length equal to the file size and streams the body instead of
            // buffering it.
            connection.setFixedLengthStreamingMode(file.length());
            try (OutputStream out = connection.getOutputStream()) {
                Files.copy(file.toPath(), out);
            }
            return connection.getResponseCode();
        } catch (IOException e) {
            Dbug.e(tag, "upload " + file.getName() + " failed: " + e);
            return -1;
        } finally {
            // Runs on success and on failure alike.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public void sendFinishDownloadBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_DOWNLOAD_FINISH).setPackage(context.getPackageName()));
    }

    public void sendFinishUploadBroadcast(Context context) {
        context.sendBroadcast(new Intent(ACTION_UPLOAD_FINISH).setPackage(context.getPackageName()));
    }

    private static void post(Runnable runnable) {
        // A new main-looper Handler per call; posts still run in the order they were made.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void close(FTPClient ftp) {
        try {
            // Disconnect errors are only logged, so closing never interrupts the callbacks.
            if (ftp.isConnected()) {
                ftp.disconnect();
            }
        } catch (IOException e) {
            Dbug.w(tag, "ftp close: " + e);
        }
    }
}
