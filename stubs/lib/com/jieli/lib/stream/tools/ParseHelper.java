/*
 * Replacement for the device client library's ParseHelper (com.jieli.lib.stream): a small working
 * version written from its callers. Fetches the device's text files over HTTP
 * (http://<dvr.device.host>:<dvr.device.http.port>/<name>, defaults 192.168.1.1 and 8080) and keeps
 * what they say; also keeps the device values the service hands it.
 */
package com.jieli.lib.stream.tools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jieli.lib.stream.util.ICommon;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class ParseHelper implements ICommon {
    private static ParseHelper instance;
    /** The UI description file, as key=value pairs. */
    private volatile Map<String, String> mDescription = new ConcurrentHashMap<>();
    private volatile String mVideoInfo;
    private volatile String mDeviceVersionMsg;
    /** Latest first parameter per command number. */
    private final Map<String, String> mStates = new ConcurrentHashMap<>();

    public interface ResponseListener {
        void onResponse(boolean isSuccess);
    }

    public static synchronized ParseHelper getInstance() {
        if (instance == null) {
            instance = new ParseHelper();
        }
        return instance;
    }

    public void requestDescriptionText(Context context, String fileName, ResponseListener listener) {
        fetch(fileName, listener, text -> {
            Map<String, String> description = new ConcurrentHashMap<>();
            for (String line : text.split("\r?\n")) {
                int i = line.indexOf('=');
                if (i > 0) {
                    description.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                }
            }
            mDescription = description;
        });
    }

    public void requestVideoInfoText(Context context, String fileName, ResponseListener listener) {
        fetch(fileName, listener, text -> mVideoInfo = text);
    }

    public void requestDeviceVersionText(Context context, String fileName, ResponseListener listener) {
        fetch(fileName, listener, text -> mDeviceVersionMsg = text.trim());
    }

    /** The trimmed content of the last version file fetched, or null. */
    public String getDeviceVersionMsg() {
        return mDeviceVersionMsg;
    }

    public void updateState(String cmd, String value) {
        if (cmd != null && value != null) {
            mStates.put(cmd, value);
        }
    }

    /** Fetches the file on a worker thread; the listener hears true (200, kept) or false on the main thread. */
    private void fetch(String fileName, ResponseListener listener, Consumer<String> keep) {
        new Thread(() -> {
            boolean ok = false;
            try {
                String host = System.getProperty("dvr.device.host", "192.168.1.1");
                int port = Integer.getInteger("dvr.device.http.port", 8080);
                HttpURLConnection connection = (HttpURLConnection) new URL("http", host, port, "/" + fileName).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() == 200) {
                    try (InputStream in = connection.getInputStream()) {
                        keep.accept(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    }
                    ok = true;
                }
                connection.disconnect();
            } catch (IOException e) {
                ok = false;
            }
            boolean isSuccess = ok;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onResponse(isSuccess);
            });
        }, "ParseHelper").start();
    }
}
